/*
 * Shared constants for the center client: timer event ids, reconnect, heartbeat and timeout
 * durations, port and protocol numbers. Also holds enums for timer events, UI module, device
 * status and supported network type. One of them, the version string, is mutable.
 */
package com.mivino.monitor.center.outlet;

public final class CM_Constants
{
	// CenterController
	public static final int NETWORK_MESSAGE = 101;

	public static final int TIMER_MESSAGE = 100;

	public static enum TIMEREVENT
	{
		TEVT_ACCEPT, TEVT_HEARTBIT, TEVT_LISTENTASK,
	};

	public static enum UI_MODULE_ID
	{
		CM_CLIENT_UI_ID,
	};
		
	// 设备上下线状态
	public static enum DEV_STATUS 
	{
		DEV_OFFLINE,
		DEV_NORMAL,
		DEV_ABNORMAL;
		
		/**
		 * Maps an integer to a status by ordinal: 0 gives DEV_OFFLINE, 1 DEV_NORMAL, 2
		 * DEV_ABNORMAL. Any value outside 0..2, such as -1 or 3, also gives DEV_ABNORMAL rather
		 * than throwing.
		 */
		public static DEV_STATUS valueOf(int value)
		{
			if(value >= 0 && value < DEV_STATUS.values().length)
				return DEV_STATUS.values()[value];
			return DEV_ABNORMAL;
		}
	}
	
	public static enum SUPPORT_NET_TYPE
	{
		ALL,
		//only support ChinaTel
		CHINA_TEL,
	};
	
	/**
	 * Not final: CM_CenterController.setVersion overwrites it for every user of this class.
	 */
	public static String CM_USERMGR_SRV_VERSION = "V1.1.1.2014.09.22";

	public static final int CM_SEEGLEGROUP_ID = 1;
	
	/**
	 * Same value as the 4 bytes skipped at the head of each outgoing PDU stream.
	 */
	public static final int PDU_HEAD_SIKP_BYTES = 4;
	
	public static final int PDU_DVS_HEAD_SIKP_BYTES = 4;
	
	public static final int CM_RECONNECT_NUM = 15;
	
	public static final int CM_RECONNECT_DELAY_TIME = 7 * 1000;
	
	//重连间隔基本时间
	public static final int CM_RECONNECT_SPACE_BASE_TIME = 3 * 1000;
	
	public static final int TIMER_KEEPLIVE_EVENT = 1;
	
	public static final int TIMER_RECONNECT_EVENT = 2;
	
	public static final int DEV_NET_TYPE_WAIT_TIME = 3000;
	
	public static final int DVS_UDP_BROADCAST_PORT = 5002;
	
	public static final int PUSHTO_DECODE_THREAD = 0;
	
	public static final int TT_PING = 2000;
	
	public static final int CM_CLT_UNRECVDATA_TIME = 30 * 1000;

	public static final int CM_CLT_SEND_HEARTBEAT_TIME = 2 * 1000;
	
	public static final int TCPCONNECT_TIMEOUT = 40 * 1000;
	
	public static final int UDPCONNECT_TIMEOUT = 18 * 1000;
	
	//Android桥接板远程端的dvsprotocal值
	public static final int CM_ANDROID_REMOTE = 107;
}
