/*
 * Gathers the shared tuning values for the RUDP code: retransmit timeouts and their bounds, MTU,
 * connection and idle timeouts, window and handle limits, timer counts, congestion settings and
 * debug switches. Times are in milliseconds, as the 60s note on DEFAULT_CONN_TIMEOUT shows.
 */
package com.mivino.net.p2p.rudp;

public final class SGRudpConstants {

	public static final int  CLOCK_UNIT =50;
	public static final int     DEFAULT_REXMTO =3000;
	public static final int  MIN_REXMTO =300;
	public static final int  MAX_REXMTO =5000;
	public static final int  DEFAULT_MTU	= 572;
	public static final int  DEFAULT_CONN_TIMEOUT = 1 * 60 * 1000;	//60s
	public static final int  TIMEOUT_SYNFIN_REXMT				= 200;
	/**
	 * 1 * 6 * 1000 evaluates to 6000 ms.
	 */
	public static final int  TIMEOUT_UNSEND						= 1 * 6 * 1000;
	/**
	 * 1 * 6 * 10000 evaluates to 60000 ms, ten times TIMEOUT_UNSEND.
	 */
	public static final int  TIMEOUT_WAIT						= 1 * 6 * 10000;
	public static final int  TIMEOUT_UNRECV						= 75 * 1000;
	public static final int  WINPROBE_TIMEOUT					= 700;
	/**
	 * -1 is the sentinel for an unbounded wait.
	 */
	public static final long INFINITE								= -1L;		//Wait forever
	public static final long INVALID_RUDP 							= -1;

	public static final int SOCKET_ERROR 							= -1;	


	public static final int UDP_IP_HDR_LEN			= 28;	// sizeof(IP) + sizeof(UDP) = 20 + 8


	public static final int SRC_VER = 0;
	// LID (Level ID)
	public static final int LID = 1;


	public static final int USE_RECV_THREAD  = 0;
	public static final int USE_RECV_NOTICE = 1;

	
	public static final int DBG_PACKET_LOST  = 0;
	

	public static final int DBG_STATUS_DUMP = 0;
	public static final int DBG_PROFILE			= 0;
	public static final int DBG_OUTPUT			= 1;
	public static final int DBG_MEM_DUMP		= 1;

	
	public static final int DBG_ASSERT = 0;

	
	
	public static final int RECV_WND			= 65536;
	
	public static final int MAX_SACK_COUNT	= 8;
	public static final int MAX_TIMER_COUNT  = 32 ;
	/**
	 * Derived from the event enum: RUDP_EVENT_BASE has ordinal 5, so this is 32 - 5 = 27, and
	 * inserting events before BASE lowers it.
	 */
	public static final int MAX_EXTERNAL_TIMER_COUNT = 32 - SGRudpTypes.RUDP_ENENT.RUDP_EVENT_BASE.ordinal();
	
	
	public static final int RUDP_HANDLE_LIMIT = 65536;
	
	public static final int FAST_REXMT_THRESH = 3;
	/**
	 * Sequence value one before zero.
	 */
	public static final int SEQ_M1				  = -1;
	public static final int SEQ_0					  = 0;

	public static final int REXMT_COEFF_K_FACTOR =2;
	public static final int REXMT_COEFF_K         =4;

	/**
	 * Equals Integer.MAX_VALUE, the largest positive int.
	 */
	public static final int    DEFAULT_SSTHRESH = 0x7FFFFFFF;
	
	public static final int __DEBUG__ = 0;		//0 is release
	
}
