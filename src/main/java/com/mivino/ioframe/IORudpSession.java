/*
 * Base for reliable-UDP sessions. It defines the protocol constants (timeouts, PDU size, control
 * and command codes) and the structures for packages, send control and receive control. It also
 * provides a wrapping sequence generator, 1-based bit-mask helpers and the parser for the fixed
 * packet header. Subclasses supply the send, receive and ready-data processing steps.
 */
package com.mivino.ioframe;

import com.mivino.lang.SGByteStream;

import java.util.HashMap;
import java.util.LinkedList;

abstract class IORudpSession extends IOAbstractSession {
	static final long	INVALID_PROCESS_ID		= 0;
	static final int	MAX_ADJUST_TIME			= 2000;													// 调整发送频率时间
	/**
	 * getPkgSequence hands out values from MIN_UDP_SEQUENCE (255) up to this value, then wraps
	 * back to 255.
	 */
	static final long	MAX_UDP_SEQUENCE		= 0xFFFFFF00l;											// 最大序列值
	static final long	MIN_UDP_SEQUENCE		= 255l;													// 序列起始值
	static final int	MAX_UDP_PDU				= 512;													// 最大PDU尺寸
	static final int	MAX_UDP_SEND_TIMEOUT	= 2000;												// 最大超时发送等待
	static final int	MAX_UDP_RECV_TIMEOUT	= 18000;												// 最大接收延迟
	/**
	 * All 32 bits set; it lies above MAX_UDP_SEQUENCE, so getPkgSequence never issues it.
	 */
	static final long	INVALID_UDP_SEQUENCE	= 0xFFFFFFFFl;
	static final int	UDP_RESPONSE_TIMEOUT	= 300;

	static final short	PDU_PKGHEAD_RESPONSE	= 256;
	static final short	PDU_KEEP_LIVE			= 257;
	static final short	PDU_KEEP_LIVE_RESPONSE	= 258;
	static final short	PDU_CONNECT				= 259;
	static final short	PDU_CONNECT_RESPONSE	= 260;
	static final short	PDU_CONNECT_RESPONSE_ACK	= 261;
	static final short	PDU_CLOSE				= 262;

	static final short	UDP_T_TEST_REQUEST		= 160;
	static final short	UDP_T_TEST_RESPONSE		= 161;
	static final short	UDP_T_PING_RESQUEST		= 162;
	static final short	UDP_T_PING_RESPONSE		= 163;
	static final short	UDP_T_SEND_INNER_SRV	= 164;

	static final short	UDP_T_EXTENDED_COMMAND	= 165;

	static final short	UDP_T_AUTH_INFO			= 40;
	static final short	UDP_T_AUTH_INFO_BY_NAME	= 41;
	static final short	UDP_T_GET_NAME_BY_ID	= 42;

	static final short	UDP_T_HANDLE_DATA		= 255;

	static final short	UDP_T_MONITOR_INTO_REQUEST		= 250;
	static final short	UDP_T_MONITOR_INTO_RESPONSE		= 251;

	static final short UDP_T_QUERY_CONF_ATTENDEE_COUNT	= 224;
	static final short UDP_T_QUERY_SERVER_COUNT 		= 225;
	static final short UDP_T_SERVER_REAL_ATTENDEES		= 226;

	/**
	 * The counter is a boxed Long that is reassigned on every increment. A separate, fixed lock
	 * object is therefore needed, because synchronizing on pkgSequence would lock a different
	 * object each time.
	 */
	private Long				pkgSequence			= new Long(MIN_UDP_SEQUENCE);
	private final Object		pkgSequenceLock		= new Object();

	// --------------------
	// 数据缓冲结构
	class UdpPackage{
		/**
		 * One packet. The header fields are filled when it is received, and the timing and count
		 * fields are updated while it is being sent.
		 */
		long		pkgId			= INVALID_PROCESS_ID;

		// +++++++++++++++++ create when receive a pkg ++++++++++++++++++
		boolean		isUsedConnId	= false;
		int			localConnId		= 0;
		int			remoteConnId	= 0;
		byte[]	key				= null;

		boolean		isMore			= false;
		int			cmd				= 0;
		int			pkgCount		= 0;
		int			mask			= 0;

		// +++++++++++++ force information use in send pkg ++++++++++++++
		long		firstSendTime	= 0;
		long		lastSendTime	= 0;
		int			sendCount		= 0;
		int			sendAllCount	= 0;

		// buffer
		byte[]	buffer			= null;
	}

	// 发送控制结构
	class UdpSendControl{
		/**
		 * Per-peer send state. It holds statistics for adjusting the send rate, delay estimates
		 * seeded from UDP_RESPONSE_TIMEOUT, and the list of packages still held for sending.
		 */
		long		seq_id					= MIN_UDP_SEQUENCE;
		long		last_adjust_time		= 0;
		int			pkg_recv_all_count		= 0;
		int			pkg_send_all_count		= 0;
		int			pkg_send_all_count1		= 0;
		int			avg_send_count			= 20;
		int			avg_delay_time			= UDP_RESPONSE_TIMEOUT;
		int			max_delay_time			= UDP_RESPONSE_TIMEOUT;
		int			min_delay_time			= UDP_RESPONSE_TIMEOUT;
		long		peer_last_process_id	= INVALID_PROCESS_ID;
		int			diff_wait_count			= 0;

		long		resend_wait_time		= 400L;

		long		last_send_head_pkg_time	= System.currentTimeMillis();

		LinkedList<UdpPackage>			lstSendBuffer		= new LinkedList<UdpPackage>();
		int			last_send_pos			= -1;
	}

	// 接收处理控制结构
	class UdpRecvControl{
		/**
		 * Per-peer receive state. It tracks acknowledgement timing and counts, and holds a map,
		 * keyed by package ID, used to collect large packages.
		 */
		long		last_preocess_id		= INVALID_PROCESS_ID;
		long		waiting_exec_time		= 0;
		long		last_send_ack_time		= System.currentTimeMillis();
		int			ack_count				= 0;

		long		recv_same_count			= 0;
		long		recv_diff_count			= 0;

		// 记录每个序列区间内收包数目，即减去收包后就剩余实际丢包率
		int			large_pkg_count			= 0;
		long[]		large_pkg_array			= new long[34];
		
		/**
		 * Starts one below MIN_UDP_SEQUENCE, the first value getPkgSequence issues.
		 */
		long last_inorder_id = 254;

		// recv big package
		HashMap<Long,UdpPackage>	mapRecvBuffer 		= new HashMap<Long,UdpPackage>();
	}

	public IORudpSession(IOAbstractService ioservice, int session_id, IOHandler handler) {
		super(ioservice, session_id, handler);
	}
	
	protected IORudpService getRudpService()
	{
		return (IORudpService)this.getService();
	}

	// Protocol--------------------------
	static int setMask(int mask, int idx, boolean bit) {
		// idx is 1-based and maps to bit idx-1. For example, setMask(0, 3, true) = 0 | 4 = 4, and
		// setMask(7, 1, false) = 7 & ~1 = 6. idx must be 1 to 32; Java masks shift counts to 5
		// bits, so idx 0 would address bit 31.
		int ret = 0;

		if (bit)
			ret = mask | (0x1 << (idx - 1));
		else
			ret = mask & (~(0x1 << (idx - 1)));
		return ret;
	}

	static boolean getMask(int mask, int idx) {
		// The unsigned shift brings the tested bit down to 1 even for idx 32, where the masked
		// value is negative. For example, getMask(4, 3) gives (4 & 4) >>> 2 = 1, so it returns
		// true.
		if ((((0x1 << (idx - 1)) & mask) >>> (idx - 1)) == 1)
			return true;
		else
			return false;
	}

	protected long getPkgSequence() {
		// The bound is checked before the increment. MAX_UDP_SEQUENCE itself is returned once; the
		// next call sees MAX+1, resets the counter and returns 255.
		synchronized (pkgSequenceLock) {
			if (pkgSequence > MAX_UDP_SEQUENCE)
				pkgSequence = MIN_UDP_SEQUENCE;
			return pkgSequence++;
		}
	}

	abstract boolean processSendBuffer();

	abstract boolean processReceiveBuffer(ReceiverBuffer recvBuffer);

	abstract boolean processHasReadyData();

	// **************************************************************
	// region protocol
	static boolean readFixedHead(SGByteStream buffer, FixedHead fh) {
		// Parses the header in stages and returns false as soon as too few bytes remain. In that
		// case fh is partly filled and the stream has already advanced. The first stage needs 8
		// bytes (pdulen, isMore, cmd, len, isUsedConnId). Then come either 8 bytes of connection
		// IDs or a 32-byte key, and finally 10 bytes (pkgId, mask, pkgCnt). A full header is
		// therefore 26 bytes with IDs, or 50 with a key.
		boolean ret = false;

		if ((buffer.getUnusedBufSize() < 8))
			return ret;
		fh.pdulen = buffer.readUShort(); // PktHead ushort
		fh.isMore = buffer.readBool();
		fh.cmd = buffer.readUShort();
		fh.len = buffer.readUShort();
		fh.isUsedConnId = buffer.readBool();
		if (fh.isUsedConnId) {
			if (buffer.getUnusedBufSize() < 8)
				return ret;
			fh.localConnId = buffer.readInt();
			fh.remoteConnId = buffer.readInt();
		} else {
			if (buffer.getUnusedBufSize() < 32)
				return ret;
			fh.key = new byte[32];
			buffer.readBytes(fh.key, 0, 32);
		}

		if (buffer.getUnusedBufSize() < 10)
			return ret;
		fh.pkgId = buffer.readUInt();
		fh.mask = buffer.readInt(); // PktHead end
		fh.pkgCnt = buffer.readUShort(); // PktHead end

		ret = true;

		return ret;
	}

}
