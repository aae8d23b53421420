/*
 * Holds the sub-protocol codes carried in the CM_Protocol header of action 4100 messages: start
 * and stop stakeout request/response pairs, and the monitor-mode setting.
 */
package com.mivino.monitor.center.videomgr;

public final class CM_VideoMgrProtocol
{
	//NC
	public static final short 	PDU_DVS_CHANNEL_START_STAKEOUT_REQUEST					= 0x0000;
	public static final short 	PDU_DVS_CHANNEL_START_STAKEOUT_RESPONSE					= 0x0001;
	public static final short PDU_DVS_CHANNEL_STOP_STAKEOUT_REQUEST = 0x0002;
	public static final short 	PDU_DVS_CHANNEL_STOP_STAKEOUT_RESPONSE				 	= 0x0003;
    public static final short  PDU_DVS_SET_MONITOR_MODEL =  0x0067; //设置监控模式(手机端)

	public static final int PDU_DVS_ZIP = 0xFFFF;
}
