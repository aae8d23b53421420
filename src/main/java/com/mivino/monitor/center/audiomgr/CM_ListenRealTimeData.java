/*
 * Mutable state of one listen. The channel and caller come from startListen, while the address,
 * port, auth and UDP flag come from the start reply.
 */
package com.mivino.monitor.center.audiomgr;

import com.mivino.monitor.center.outlet.CM_Constants;
import com.mivino.monitor.util.CM_Channel;

public class CM_ListenRealTimeData
{
	boolean m_bIsUdp;
	String m_strObjAddr;
	int m_usPort;
	int m_usReconnNums;
	CM_Constants.UI_MODULE_ID m_eCaller;

	String m_strAuth;

	public CM_AudioManagerListener listener;
	CM_Channel channel;
}
