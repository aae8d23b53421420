/*
 * Holds compile-time switches and tuning values for the P2P layer: log and debug flags, rudp
 * buffer sizes, protocol versions, periods and timer type ids. The int and String fields are
 * constant expressions. Code using them has the values inlined at compile time and must be
 * recompiled after a change.
 */
package com.mivino.net.p2p;

import com.mivino.net.p2p.structs.SGTcpPduType;

/**
 * 此类用于定义一些P2P协议中常用的变量
 * 
 * <li>USE_LOG 此变量类似于一个开关，是否打印Log。
 * <li>__DEBUG__ 此变量控制我们在代码里添加了的打印内容。
 */
public final class SGP2PConstants {
	// 1. 第一层最表面：是否输出Log
	public static final int USE_LOG = 1;
	public static final int __DEBUG__ = 0; // 是否Debug，方便控制Log界面的输出

	
	// Rudp底层参数
	public final static int SEND_BUF = 2048;
	public final static int RUDP_MTU = 768;
	
	// p2p配置信息
	public final static String LOG_NAME = "P2P"; // log的名称
	public static final int LID = 1;		//  Log项目的cid的项目id
	public static final int PID = 2;		//	Log项目的cid的进程id值
	public static final int TCP_SKIP_SIZE = 2;
	
	// 协议相关
	public static final int PROTOCOL_VER = 1;
	public static final int SRC_VER = 1;

	public static final int PERIOD_TICK = 100;
	public static final int PERIOD_PROBE_PUBLIC_ADDR = 200; // 探测公网ip/port的间隔
	public static final int PERIOD_UPDATE_PUBLIC_ADDR = 30000;
	public static final int PERIOD_KEEP_ALIVE = 15000;
	public static final int PERIOD_CONNECT = 60000;


	// p2p各种等待的事件
	public static final int TIMER_TCP_CONNECT = 2;
	public static final int PERIOD_UNRECV = 75000;
	public static final int USE_SACK = 0; // 是否使用SACK

	// 公共缓存
	public static final int LINE_BUFFER_SIZE = 1024;

	// 检查用户信息
	public static final int CHECK_USERINFO = 0;
	public static final int DBG_USERINFO = 1;
	
	// 内存dump
	public static final int DBG_MEM_DUMP = 1;
	
	public static final int DBG_CID = 1;
	
	// 断言
	public static final int DBG_ASSERT = 0;
		
	
	// SGP2PCommonMethod的输出
	public final static int DBG_OUTPUT = 1;

	// 丢包
	public static final int DBG_PACKET_LOST = 0;

	// 输出不同的P2P信息
	public static final int DBG_TCP_RELAY = 1;
	public static final int DBG_TCP_DIRECT = 1;
	public static final int DBG_UDP_PUBLIC = 1;
	public static final int DBG_UDP_PRIVATE = 1;
	public static final int DBG_UDP_RELAY = 1;

	public static final int USE_STATISTIC = 0;
	/**
	 * Derived from two other flags. With USE_STATISTIC 0 and __DEBUG__ 0, both tests fail, giving
	 * 0; setting either one to 1 gives 1.
	 */
	public static final int DBG_PROFILE = ((1 == USE_STATISTIC) || (1 == __DEBUG__)) ? 1 : 0;

	public static final int USE_RECV_THREAD = 0; // tcp和relay是否新建一个线程做recv

	public static final int TYPE_CONNECT = 1;
	public static final int TYPE_UNRECV = 2; // 长时间未收到数据
	public static final int TYPE_KEEP_ALIVE = 3;
	public static final int ID_OFFSET = 12;
	/**
	 * An enum reference is not a constant expression, so unlike the int fields it is read at run
	 * time. It names the same value as SGTcpPduType.TCP_PDU_SYN_REQ.
	 */
	public static final SGTcpPduType TCP_PDU_SYN = SGTcpPduType.TCP_PDU_SYN_REQ;
}
