/*
 * Forms the base of reliable-UDP sessions: it defines sequence ranges, timeouts and command codes,
 * holds nested state types for packets, parsed headers and send and receive bookkeeping, and hands
 * out packet sequence numbers. readFixedHead parses a packet header from an SGByteStream into a
 * FixedHead. Connection status checks read channelStatus under the lock of this session's pool
 * entry. Concrete subclasses supply the data, send-buffer and receive-buffer processing steps.
 */
package com.mivino.net;

import com.mivino.lang.SGByteStream;

import java.util.HashMap;
import java.util.LinkedList;

abstract class SGAbstractNetRudpSession extends SGAbstractNetSession {

	final static long INVALID_PROCESS_ID = 0;

	/**
	 * The invalid marker lies above MAX_UDP_SEQUENCE, so it can never collide with a sequence
	 * produced by getPkgSequence, whose range runs from 0xff to 0xffffff00 inclusive.
	 */
	final static long INVALID_UDP_SEQUENCE = 0xffffffffL;
	final static long MIN_UDP_SEQUENCE = 0xff;
	final static long MAX_UDP_SEQUENCE = 0xffffff00L;
	final static int MAX_UDP_PDU = 512;

	final static int MAX_UDP_SEND_TIMEOUT = 2000;
	final static int MAX_UDP_RECV_TIMEOUT = 18000;
	/**
	 * 300 ms; it also seeds the delay averages in UdpSendControl.
	 */
	final static int UDP_RESPONSE_TIMEOUT = 3 * 100;
	final static int MAX_ADJUST_TIME = 2000;

	final static short UDP_T_TEST_REQUEST = 0xA0;
	final static short UDP_T_TEST_RESPONSE = 0xA1;
	final static short UDP_T_PING_RESQUEST = 0xA2;
	final static short UDP_T_PING_RESPONSE = 0xA3;
	final static short UDP_T_SEND_INNER_SRV = 0xA4;
	final static short UDP_T_EXTENDED_COMMAND = 0xA5;
	final static short UDP_T_HANDLE_DATA = 0xFF;

	final static short UDP_T_AUTH_INFO = 0x28;
	final static short UDP_T_AUTH_INFO_BY_NAME = 0x29;
	final static short UDP_T_GET_NAME_BY_ID = 0x2A;

	final static short PDU_PKGHEAD_RESPONSE = 0x0100;

	final static short PDU_KEEP_LIVE = 0x0101;
	final static short PDU_KEEP_LIVE_RESPONSE = 0x0102;
	final static short PDU_CONNECT = 0x0103;
	final static short PDU_CONNECT_RESPONSE = 0x0104;
	final static short PDU_CONNECT_RESPONSE_ACK = 0x0105;
	final static short PDU_CLOSE = 0x0106;

	final static short UDP_T_QUERY_CONF_ATTENDEE_COUNT = 0xE0;
	final static short UDP_T_QUERY_SERVER_COUNT = 0xE1;
	final static short UDP_T_SERVER_REAL_ATTENDEES = 0xE2;
	
	final static short UDP_T_MONITOR_INTO_REQUEST = 0xFA;
	final static short UDP_T_MONITOR_INTO_RESPONSE = 0xFB;

	class UdpPackage {
		long pkgId = INVALID_PROCESS_ID;
		boolean isUsedConnId = false;
		int localConnId = 0;
		int remoteConnId = 0;
		byte key[] = null;
		boolean isMore = false;
		int cmd = 0;
		int pkgCount = 0;
		int mask = 0;
		long firstSendTime = 0;
		long lastSendTime = 0;

		int sendCount = 0;
		int sendAllCount = 0;
		byte buffer[] = null;
	}

	/**
	 * Filled by readFixedHead; key is set only when connection ids are not used, and the two
	 * connection ids only when they are.
	 */
	class FixedHead {
		int pdulen;
		boolean isMore;
		int cmd;
		int len;
		boolean isUsedConnId;
		int localConnId;
		int remoteConnId;
		byte key[];
		long pkgId;
		int mask;
		int pkgCnt;
	}

	class UdpSendControl {
		long seq_id = 255;

		long last_adjust_time = 0;
		int pkg_recv_all_count = 0;
		int pkg_send_all_count = 0;
		int pkg_send_all_count1 = 0;

		int avg_send_count = 20;
		int avg_delay_time = UDP_RESPONSE_TIMEOUT;
		int max_delay_time = avg_delay_time;
		int min_delay_time = avg_delay_time;

		long peer_last_process_id = 0;
		int diff_wait_count = 0;
		/**
		 * 2000 / 5 gives an initial resend wait of 400 ms.
		 */
		long resend_wait_time = MAX_UDP_SEND_TIMEOUT / 5;

		long last_send_head_pkg_time = System.currentTimeMillis();
		LinkedList<UdpPackage> lstSendBuffer = new LinkedList<UdpPackage>();

		int last_send_pos = -1;
		boolean isCanSend = true;
	};

	class UdpRecvControl {
		long last_preocess_id = INVALID_PROCESS_ID;
		long waiting_exec_time = INVALID_PROCESS_ID;
		long last_send_ack_time = System.currentTimeMillis();
		int ack_count = 0;
		long recv_same_count = 0;
		long recv_diff_count = 0;
		int large_pkg_count = 0;
		long large_pkg_array[] = new long[34];
		/**
		 * Starts one below MIN_UDP_SEQUENCE, so the first in-order id expected is 0xff.
		 */
		long last_inorder_id = MIN_UDP_SEQUENCE - 1;
		HashMap<Long, UdpPackage> mapRecvBuffer = new HashMap<Long, UdpPackage>();
	};

	/**
	 * Kept as a boxed Long that is reassigned on each increment, so a separate final object serves
	 * as the lock.
	 */
	private Long pkgSequence = new Long(MIN_UDP_SEQUENCE);
	private final Object pkgSequenceLock = new Object();

	public SGAbstractNetRudpSession(SGAbstractNetService service, int poolIndex) {
		super(service, poolIndex);
	}

	protected SGNetRudpService getRudpService() {
		return (SGNetRudpService) getService();
	}

	protected SGNetRudpService.RudpChannelPoolInfo getPoolInfo() {
		return (SGNetRudpService.RudpChannelPoolInfo) getRudpService().channelPool[getPoolIndex()];
	}

	/**
	 * Positions are 1-based: pos 1 is bit 0. Example: setMask(0, 3, true) gives 4, and setMask(4,
	 * 3, false) gives 0.
	 */
	protected int setMask(int mask, int pos, boolean v) {
		if (v) {
			mask = (mask | (1 << (pos - 1)));
		} else {
			mask = (mask & ~(1 << (pos - 1)));
		}
		return mask;
	}

	protected boolean getMask(int mask, int pos) {
		// Shifts the isolated bit down to bit 0 with an unsigned shift, so pos 32 also yields 1
		// when the sign bit is set.
		return ((((1 << (pos - 1)) & mask) >>> (pos - 1)) == 1);
	}

	protected long getPkgSequence() {
		synchronized (pkgSequenceLock) {
			// Returns the current value and then increments it; after 0xffffff00 is handed out the
			// value exceeds the maximum, so the next call restarts at 0xff.
			if (pkgSequence > MAX_UDP_SEQUENCE) {
				pkgSequence = MIN_UDP_SEQUENCE;
			}
			return pkgSequence++;
		}
	}

	protected boolean readFixedHead(SGByteStream os, FixedHead fixedHead) {
		boolean isOk = false;
		// Each group of fields is read only after its size check passes; a failed check returns
		// false with fixedHead partly filled and the stream already advanced past the fields read
		// so far.
		if (os.getUnusedBufSize() >= 8) {
			fixedHead.pdulen = os.readUShort();
			fixedHead.isMore = os.readBool();
			fixedHead.cmd = os.readUShort();
			fixedHead.len = os.readUShort();
			fixedHead.isUsedConnId = os.readBool();
			if (fixedHead.isUsedConnId) {
				if (os.getUnusedBufSize() < 8)
					return isOk;
				fixedHead.localConnId = os.readInt();
				fixedHead.remoteConnId = os.readInt();
			} else {
				if (os.getUnusedBufSize() < 32)
					return isOk;
				fixedHead.key = new byte[32];
				os.readBytes(fixedHead.key, 0, 32);
			}
			if (os.getUnusedBufSize() < 10)
				return isOk;
			fixedHead.pkgId = os.readUInt();
			fixedHead.mask = os.readInt();
			fixedHead.pkgCnt = os.readUShort();

			isOk = true;
		}
		return isOk;
	}

	@Override
	public boolean isClosed() {
		// Reads channelStatus while holding the pool entry's lock, and the finally block releases
		// the lock even if the read throws.
		getPoolInfo().locker.lock();
		try {
			// -1: channel closed
			return channelStatus == -1;
		} finally {
			getPoolInfo().locker.unlock();
		}
	}

	@Override
	public boolean isConnected() {
		getPoolInfo().locker.lock();
		try {
			// 3: channel connected
			return channelStatus == 3;
		} finally {
			getPoolInfo().locker.unlock();
		}
	}

	/**
	 * Processing steps supplied by concrete sessions; processReceiveBuffer receives one datagram
	 * wrapped in a ReceiverBuffer.
	 */
	abstract boolean processHasReadyData();

	abstract boolean processSendBuffer();

	abstract boolean processReceiveBuffer(ReceiverBuffer recvBuffer);
}
