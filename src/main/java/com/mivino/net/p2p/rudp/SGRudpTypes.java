/*
 * Enumerations shared across RUDP: callback queue ids, packet control flags, timer events,
 * connection states, internal timer kinds, thread task types, protocol version and wait kinds.
 */
package com.mivino.net.p2p.rudp;

/**
 * RUDP type definitions.
 */
public class SGRudpTypes {

	/**
	 * Each value is QUEUE_FIRST plus an offset, so they run from 1365 for QUEUE_FIRST to 1372 for
	 * Recv_Data; changing QUEUE_FIRST shifts all of them.
	 */
	public enum CALLBACK_TYPE {
		QUEUE_FIRST(1365),
		Callback_OnError(QUEUE_FIRST.value() + 1),
		Callback_OnAccept(QUEUE_FIRST.value() + 2),
		Callback_OnConnect(QUEUE_FIRST.value() + 3),
		Callback_OnSend(QUEUE_FIRST.value() + 4),
		Callback_OnRecv(QUEUE_FIRST.value() + 5),
		Callback_OnRecvNotice(QUEUE_FIRST.value() + 6),
		Recv_Data(QUEUE_FIRST.value() + 7);
		private final int value;
		private CALLBACK_TYPE(int iv) {
			this.value = iv;
		}
		public int value() {
			return value;
		}
	}


	/**
	 * Each flag is a separate bit between 0x01 and 0x80, so all eight fit in one byte and combine
	 * with OR; for example, CF_SYN | CF_ACK gives 0x03.
	 */
	public enum RUDPControlFlags {
		/** synchronize sequence numbers */
		CF_SYN(0x01),

		/** acknowledgement field significant */
		CF_ACK(0x02),

		/** selective acknowledgment field significant */
		CF_SACK(0x04),

		/** keep-alive */
		CF_KA(0x08),

		/** keep-alive ack */
		CF_KAS(0x10),

		/** no more data from sender */
		CF_FIN(0x20),

		/** probe signal */
		CF_PROBE(0x40),

		/** probe-ack signal */
		CF_PROBEACK(0x80);

		
		private final int value;

		private RUDPControlFlags(int iv) {
			this.value = iv;
		}

		public int value() {
			return value;
		}

	}

	/**
	 * RUDP_EVENT_BASE sits last with ordinal 5, and SGRudpConstants subtracts that ordinal from
	 * 32. Adding events before it reduces MAX_EXTERNAL_TIMER_COUNT.
	 */
	public enum RUDP_ENENT {
		RUDP_EVENT_UNSEND,
		RUDP_EVENT_UNRECV,
		RUDP_EVENT_TICK,
		RUDP_EVENT_TIME_WAIT,
		RUDP_EVENT_USER_CUSTOM,
		RUDP_EVENT_BASE
	}
	
	
	/**
	 * The connection states range from closed through the handshake, established and the closing
	 * sequence to aborted.
	 */
	public enum RUDP_STATUS {

		SS_CLOSED,

		/**
		 * Connection is passive
		 */
		SS_LISTEN,

		SS_SYN_RCVD_PASSIVE,

		SS_SYN_RCVD_ACTIVE,

		SS_SYN_SENT,

		/**
		 * Connection established
		 */
		SS_ESTABLISHED,

		/**
		 * 在关闭连接时，客户端向服务端发送FIN时进入此状态
		 */
		SS_FIN_WAIT_1,

		/**
		 * 在关闭连接时，客户端收到服务端发送对FIN的ACK时进入此状态
		 */
		SS_FIN_WAIT_2,

		SS_CLOSING,

		SS_TIME_WAIT,

		/**
		 * 等待远程关闭
		 */
		SS_CLOSE_WAIT,

		SS_LAST_ACK,

		/**
		 * Remotely force-closed.
		 */
		SS_ABORTED

	}

	/**
	 * TM_MAX is the last entry; its ordinal of 8 equals the number of entries before it.
	 */
	public enum TM_TYPE {
		TM_COUNTER_START, TM_TIMER_START, TM_REXMT, TM_IDLE, TM_RTO, TM_WINPROBE, TM_UNSEND, TM_UNRECV, TM_MAX
	}

	public enum TT_TYPE {
		/**
		 * These task types carry fixed codes 102, 103 and 104 that do not depend on the
		 * declaration order.
		 */
		TT_SEND(102), TT_RECEIVE(103), TT_CALLBACK(104);

		private final int value;

		private TT_TYPE(int iv) {
			this.value = iv;
		}

		public int value() {
			return value;
		}
	}

	public enum VER {
		VER_1(1);

		private final int value;

		private VER(int iv) {
			this.value = iv;
		}

		public int value() {
			return value;
		}
	}

	public enum WAIT_TYPE {
		WAIT_2MSL, WAIT_REMOVE
	}

}
