/*
 * Adds optional RUDP support on top of a socket service and routes each session call to whichever
 * side owns the session. startNet0 starts the socket layer through startNet2. If asked, it then
 * starts an RUDP service that uses this service as its external service and attaches a listener
 * that relays events to this service's listenter. While netRudpService is null, every RUDP create
 * and accept call returns null and RUDP disposal returns false. Channel and UDP overloads fill in
 * a default address and map fastProcess to a channel type before calling abstract methods that
 * subclasses implement.
 */
package com.mivino.net;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

/**
 * 网络服务抽象类
 * 
 * <p>
 * <code>SGAbstractNetSocketService</code> 类是一个抽象类，本身不能实例化，只有衍生类可以。
 * </p>
 */
abstract class SGAbstractNetSocketService extends SGAbstractNetService {
	/**
	 * Set by startNet0 only when RUDP is requested and its start succeeds; stopNet0 resets it to
	 * null.
	 */
	private SGNetService netRudpService = null;
	private RudpServiceListenter rudpServiceListenter = null;

	@Override
	public boolean startNet0(int slowRudpProcessthreadCount, int fastRudpProcessthreadCount, boolean isUsedRudp) {
		boolean ret = false;

		// The socket layer starts first. The RUDP service is created and started only after
		// startNet2 returns true.
		if (startNet2()) {

			if (isUsedRudp) {
				netRudpService = SGNetRudpService.factory.getService();

				// If the RUDP start fails, the field is cleared so the RUDP methods keep returning
				// null, and startNet0 returns false.
				if (!((SGNetRudpService) netRudpService).startUseExternalNetService(this, slowRudpProcessthreadCount, fastRudpProcessthreadCount)) {
					netRudpService = null;
					return false;
				}

				// The listener is attached only after a successful start.
				rudpServiceListenter = new RudpServiceListenter();
				netRudpService.setListenter(rudpServiceListenter);
			}

			ret = true;
		}
		return ret;
	}

	@Override
	public void stopNet0() {
		// Only the RUDP service is stopped here. Clearing both fields makes later RUDP calls
		// return null or false.
		if (netRudpService != null) {
			netRudpService.stopNet();
			netRudpService = null;
			rudpServiceListenter = null;
		}
	}

	@Override
	public SGNetSession createChannel() {
		return createChannel(false);
	}

	@Override
	public SGNetSession createChannel(boolean fastProcess) {
		// 0: 快速处理, 1: 普通处理
		return fastProcess ? createChannel(0) : createChannel(1);
	}

	@Override
	public SGNetSession createUdpChannel() {
		// Passes a null local address down, leaving the choice of local endpoint to the subclass.
		return createUdpChannel(null);
	}

	@Override
	public SGNetSession createUdpChannel(boolean fastProcess) {
		return createUdpChannel(null, fastProcess);
	}

	@Override
	public SGNetSession createUdpChannel(int localPort) {
		return createUdpChannel(new InetSocketAddress(localPort));
	}

	@Override
	public SGNetSession createUdpChannel(int localPort, boolean fastProcess) {
		return createUdpChannel(new InetSocketAddress(localPort), fastProcess);
	}

	@Override
	public SGNetSession createUdpChannel(String localAddr, int localPort) {
		return createUdpChannel(new InetSocketAddress(localAddr, localPort), false);
	}

	@Override
	public SGNetSession createUdpChannel(String localAddr, int localPort, boolean fastProcess) {
		return createUdpChannel(new InetSocketAddress(localAddr, localPort), fastProcess);
	}

	@Override
	public SGNetSession createUdpChannel(SocketAddress local) {
		return createUdpChannel(local, false);
	}

	@Override
	public SGNetSession createUdpChannel(SocketAddress local, boolean fastProcess) {
		// fastProcess true maps to channel type 0 and false maps to 1, the same mapping
		// createChannel uses.
		return fastProcess ? createUdpChannel(local, 0)
				: createUdpChannel(local, 1);
	}

	@Override
	public SGNetSession createRudpChannel(int channelType) {
		// Returns null when RUDP was not started; the other RUDP overloads below follow the same
		// pattern.
		return netRudpService != null ? netRudpService.createRudpChannel(channelType) : null;
	}

	@Override
	public SGNetSession createRudpChannel(int channelType, boolean fastProcess) {
		return netRudpService != null ? netRudpService.createRudpChannel(channelType, fastProcess) : null;
	}

	@Override
	public SGNetSession createRudpChannel(int channelType, int port) {
		return netRudpService != null ? netRudpService.createRudpChannel(channelType, port) : null;
	}

	@Override
	public SGNetSession createRudpChannel(int channelType, int port, boolean fastProcess) {
		return netRudpService != null ? netRudpService.createRudpChannel(channelType, port, fastProcess) : null;
	}

	@Override
	public SGNetSession createRudpChannel(int channelType, SocketAddress address) {
		return netRudpService != null ? netRudpService.createRudpChannel(channelType, address) : null;
	}

	@Override
	public SGNetSession createRudpChannel(int channelType, SocketAddress address, boolean fastProcess) {
		return netRudpService != null ? netRudpService.createRudpChannel(channelType, address, fastProcess) : null;
	}

	@Override
	public SGNetSession createRudpChannel(int channelType, String ip, int port) {
		return netRudpService != null ? netRudpService.createRudpChannel(channelType, ip, port) : null;
	}

	@Override
	public SGNetSession createRudpChannel(int channelType, String ip, int port, boolean fastProcess) {
		return netRudpService != null ? netRudpService.createRudpChannel(channelType, ip, port, fastProcess) : null;
	}

	@Override
	public SGNetSession acceptRudp(int port) {
		return netRudpService != null ? netRudpService.acceptRudp(port) : null;
	}

	@Override
	public SGNetSession acceptRudp(int port, boolean fastProcess) {
		return netRudpService != null ? netRudpService.acceptRudp(port, fastProcess) : null;
	}

	@Override
	public SGNetSession acceptRudp(SocketAddress[] address) {
		return netRudpService != null ? netRudpService.acceptRudp(address) : null;
	}

	@Override
	public SGNetSession acceptRudp(SocketAddress[] address, boolean fastProcess) {
		return netRudpService != null ? netRudpService.acceptRudp(address, fastProcess) : null;
	}

	@Override
	public SGNetSession acceptRudp(String localAddr, int port) {
		return netRudpService != null ? netRudpService.acceptRudp(localAddr, port) : null;
	}

	@Override
	public SGNetSession acceptRudp(String localAddr, int port, boolean fastProcess) {
		return netRudpService != null ? netRudpService.acceptRudp(localAddr, port, fastProcess) : null;
	}

	@Override
	public SGNetSession accept(int port) {
		// InetSocketAddress(port) uses the wildcard address on that port.
		return accept(new InetSocketAddress(port));
	}

	@Override
	public SGNetSession accept(int port, boolean fastProcess) {
		return accept(new InetSocketAddress(port), fastProcess);
	}

	@Override
	public SGNetSession accept(String localAddr, int port) {
		return accept(new InetSocketAddress(localAddr, port));
	}

	@Override
	public SGNetSession accept(String localAddr, int port, boolean fastProcess) {
		return accept(new InetSocketAddress(localAddr, port), fastProcess);
	}

	@Override
	public SGNetSession accept(SocketAddress address) {
		// The default fastProcess is false.
		return accept(address, false);
	}

	@Override
	public boolean sendRudp(SGNetSession session, int cmd, byte[] buf, int offset, int len, boolean isArrived) {
		// 此类不处理 RUDP 发送。
		return false;
	}

	@Override
	public boolean dispose(SGNetSession session) {
		// Goes through the two-argument dispose with isCallback false, so the session type decides the route.
		return dispose(session, false);
	}

	@Override
	public boolean dispose(SGNetSession session, boolean isCallback) {
		// Socket sessions go to the subclass's dispose0 along with the callback flag. Any other
		// session goes to the RUDP service, which is not given isCallback. If RUDP is off, the
		// call returns false.
		return (session instanceof SGAbstractNetSocketSession) ? dispose0(session, isCallback) : (netRudpService != null ? netRudpService.dispose(session) : false);
	}

	@Override
	public SGNetSession getSession(int sessionId) {
		// Looks in the base service first and falls back to the RUDP service only on a miss. An id
		// found in both therefore resolves to the base one.
		SGNetSession session = super.getSession(sessionId);

		if (session == null && netRudpService != null) {
			session = netRudpService.getSession(sessionId);
		}

		return session;
	}

	@Override
	abstract boolean DisconnectTo(SGNetSession session);

	@Override
	abstract boolean connect(SGNetSession session, SocketAddress target, int connectTimeoutInMillis);

	@Override
	abstract boolean connectTo(SGNetSession session, SocketAddress target);

	/**
	 * The subclass creates a channel of the given processing type, which the overloads above set
	 * to 0 or 1.
	 */
	abstract SGNetSession createChannel(int channelType);

	abstract SGNetSession createUdpChannel(SocketAddress local, int channelType);

	/**
	 * Called from dispose only for SGAbstractNetSocketSession instances.
	 */
	abstract boolean dispose0(SGNetSession session, boolean isCallback);

	@Override
	abstract boolean postReceive(SGNetSession session, int noticeLen);

	@Override
	abstract boolean send(SGNetSession session, byte[] buf, int offset, int len);

	@Override
	abstract int sendTo(SGNetSession session, SocketAddress target, byte[] buf, int offset, int len);

	/**
	 * Subclass start-up hook. When it returns false, startNet0 returns false without touching
	 * RUDP.
	 */
	abstract boolean startNet2();

	/**
	 * Relays each RUDP event unchanged to the enclosing service's listenter. It checks that field
	 * for null on every call, because the field is read at event time.
	 */
	class RudpServiceListenter extends SGNetServiceListenterAdapter {

		@Override
		public void onAccept(SGNetError errCode, SGNetSession acceptSession, SGNetSession session) {
			if (listenter != null)
				listenter.onAccept(errCode, acceptSession, session);
		}

		@Override
		public void onChannelConnect(SGNetError errCode, SGNetSession session) {
			if (listenter != null) {
				listenter.onChannelConnect(errCode, session);
			}
		}

		@Override
		public void onChannelError(SGNetError errCode, SGNetSession session) {
			if (listenter != null) {
				listenter.onChannelError(errCode, session);
			}
		}

		@Override
		public int onChannelRecv(SGNetError errCode, SGNetSession session, byte[] buf, int len) {
			// With no listener, reports 0 bytes handled.
			int hasHandlelen = 0;
			if (listenter != null) {
				hasHandlelen = listenter.onChannelRecv(errCode, session, buf, len);
			}
			return hasHandlelen;
		}

		@Override
		public void onChannelSend(SGNetError errCode, SGNetSession session) {
			if (listenter != null) {
				listenter.onChannelSend(errCode, session);
			}
		}

		@Override
		public void onChannelTimer(SGNetSession session, int event, Object data) {
			if (listenter != null) {
				listenter.onChannelTimer(session, event, data);
			}
		}

		@Override
		public void onChannelUnrecvTimer(SGNetError errCode, SGNetSession session) {
			if (listenter != null) {
				listenter.onChannelUnrecvTimer(errCode, session);
			}
		}

		@Override
		public void onChannelUnsendTimer(SGNetError errCode, SGNetSession session) {
			if (listenter != null) {
				listenter.onChannelUnsendTimer(errCode, session);
			}
		}
	}
}
