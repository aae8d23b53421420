/*
 * Keeps a channel status that starts at CHANNEL_INIT and logs every transition through the
 * inherited myprintf. LookupChannelStatus turns each status into a short name. An unlisted value
 * hits the assert and yields null.
 */
package com.mivino.net.p2p;

import com.mivino.net.p2p.structs.SGChannelStatus;
import com.mivino.util.SGAssert;
import com.mivino.util.SGTrace;

public class SGStatus extends SGTrace{
	public SGChannelStatus m_eStatus = SGChannelStatus.CHANNEL_INIT;

	public static String LookupChannelStatus(SGChannelStatus iStatus)
	{
		String Str = null;

		switch(iStatus)
		{
		case CHANNEL_INIT:
			Str = "INIT";
			break;
		case CHANNEL_CONNECT:
			Str = "CONNECT";
			break;
		case CHANNEL_CONNECTING:
			Str = "CONNECTING";
			break;
		case CHANNEL_CONNECTING_UDP:
			Str = "CONNECTING_UDP";
			break;
		case CHANNEL_CONNECTED:
			Str = "CONNECTED";
			break;
		case CHANNEL_DISCONNECTED:
			Str = "DISCONNECTED";
			break;
		case CHANNEL_NULL:
			Str = "NULL";
			break;
		default:		
			SGAssert.isTrue(false);
			break;
		}

		return Str;
	}

	public void SetStatus(String strFormat, SGChannelStatus eStatus)
	{
		// Logs before assigning, so the old value is still available. For example, going from
		// CONNECTING to CONNECTED with tag TransportRudp prints "[TransportRudp]
		// CONNECTING->CONNECTED". A repeated status is logged as well.
		OutputChannelStatus(strFormat, m_eStatus, eStatus);
		m_eStatus = eStatus;
	}

	public void OutputChannelStatus(String strFormat, SGChannelStatus nOldStatus, SGChannelStatus nNewStatus)
	{
		myprintf("[{0}] {1}->{2}",strFormat, 
				LookupChannelStatus(nOldStatus),
				LookupChannelStatus(nNewStatus));
	}
}
