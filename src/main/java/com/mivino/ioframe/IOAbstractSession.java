/*
 * Base session that carries its packed id, connection state, last send and receive times and an
 * attribute map, and forwards every network and timer operation to its owning service by id. The
 * service resolves the id back to this object under the pool lock, so calls made after the session
 * leaves its pool return false or -1 instead of acting. Equality and hashing use only the id.
 */
package com.mivino.ioframe;

import com.mivino.util.SGAssert;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.HashMap;

abstract class IOAbstractSession implements IOSession {
	/**
	 * Values stored in channelStatus.
	 */
	static final int CHANNEL_Connected = 3;
	static final int CHANNEL_Connecting = 2;
	static final int CHANNEL_StartConnect = 1;
	static final int CHANNEL_Ping = 0;
	static final int CHANNEL_Invalid = -1;
	static final int CHANNEL_Timeout = 4;
	static final int CHANNEL_WaitClose = 5;
	static final int CHANNEL_Closed = 6;
	static final int DEFAULT_TIMEOUT = 60000;
	static final int DEFAULT_BUFFER_LEN = 0x20000;
	int idIoSession = 0;
	int channelStatus = CHANNEL_Invalid;
	/**
	 * Both times start at construction and are read and reset by the service's idle timers under
	 * the pool lock, so a new session gets a full timeout before its first report.
	 */
	long lastRecvTime = System.currentTimeMillis();
	long lastSendTime = System.currentTimeMillis();
	int noticeLen = 0;
	final IOAbstractService ioService;
	volatile boolean isActive = false;
	final HashMap<Object, Object> mapAttribute = new HashMap<Object, Object>();
	final IOHandler handler;

	public IOAbstractSession(IOAbstractService service, int idSession,
			IOHandler handler) {
		ioService = service;
		idIoSession = idSession;
		this.handler = handler;
	}

	abstract void close0();

	public int getID() {
		return idIoSession;
	}

	public IOHandler getHandler() {
		return handler;
	}

	IOService getService() {
		return ioService;
	}

	public IOSessionType getType() {
		// Decodes bits 16 to 23 like the service's getSessionType and matches them against enum
		// ordinals; any other value yields IST_UNKNOW.
		int type = (idIoSession >> 16) & 0xff;
		return (type == IOSessionType.IST_TCP.ordinal()) ? IOSessionType.IST_TCP
				: (type == IOSessionType.IST_UDP.ordinal()) ? IOSessionType.IST_UDP
						: (type == IOSessionType.IST_ACCEPT_TCP.ordinal()) ? IOSessionType.IST_ACCEPT_TCP
								: (type == IOSessionType.IST_RUDP.ordinal()) ? IOSessionType.IST_RUDP
										: (type == IOSessionType.IST_ACCEPT_RUDP
												.ordinal()) ? IOSessionType.IST_ACCEPT_RUDP
												: IOSessionType.IST_UNKNOW;
	}

	/**
	 * A delay of zero or less connects at once; a positive delay only schedules the attempt.
	 */
	public boolean connect(SocketAddress target, long delay) {
		return ioService.safeConnect(idIoSession, target, delay);
	}

	public boolean connect(SocketAddress target) {
		return ioService.safeConnect(idIoSession, target, 0);
	}

	/**
	 * The InetSocketAddress constructor tries to resolve the host name before the service is
	 * involved.
	 */
	public boolean connect(String target, int port, long delay) {
		SGAssert.isTrue(target != null);
		return ioService.safeConnect(idIoSession, new InetSocketAddress(
				target, port), delay);
	}

	public boolean connect(String target, int port) {
		SGAssert.isTrue(target != null);
		return ioService.safeConnect(idIoSession, new InetSocketAddress(
				target, port), 0);
	}

	public boolean listen() {
		return ioService.safeListen(idIoSession);
	}

	public boolean postReceive(int noticeLen) {
		return ioService.safePostReceive(idIoSession, noticeLen);
	}

	public boolean send(byte[] buf, int offset, int len, long delay) {
		return ioService.safeSend(idIoSession, buf, offset, len, delay);
	}

	public boolean send(byte[] buf, int offset, int len) {
		return ioService.safeSend(idIoSession, buf, offset, len, 0);
	}

	public boolean sendRudp(int cmd, byte[] buf, int offset, int len,
			long delay) {
		return ioService.safeSendRudp(idIoSession, cmd, buf, offset, len, delay);
	}

	public boolean sendRudp(int cmd, byte[] buf, int offset, int len) {
		return ioService.safeSendRudp(idIoSession, cmd, buf, offset, len, 0);
	}

	public boolean sendRudpTo(int cmd, byte[] buf, int offset, int len) {
		return ioService.safeSendRudpTo(idIoSession, cmd, buf, offset, len);
	}

	public int sendTo(SocketAddress target, byte[] buf, int offset, int len) {
		return ioService.safeSendTo(idIoSession, target, buf, offset, len);
	}

	public int sendTo(String target, int port, byte[] buf, int offset, int len) {
		SGAssert.isTrue(target != null);
		return ioService.safeSendTo(idIoSession, new InetSocketAddress(target,
				port), buf, offset, len);
	}

	public int getUnSendNum() {
		return ioService.safeGetUnSendNum(idIoSession);
	}

	public boolean setTimer(int event, int milliseconds, Object data,
			boolean oneShot) {
		return ioService.safeSetTimer(idIoSession, event, milliseconds, data,
				oneShot);
	}

	public boolean setUnrecvTimer(int milliseconds) {
		return ioService.safeSetUnrecvTimer(idIoSession, milliseconds);
	}

	public boolean setUnsendTimer(int milliseconds) {
		return ioService.safeSetUnsendTimer(idIoSession, milliseconds);
	}

	public boolean killTimer(int event) {
		return ioService.safekillTimer(idIoSession, event);
	}

	public boolean killUnrecvTimer() {
		return ioService.safeKillUnrecvTimer(idIoSession);
	}

	public boolean killUnsendTimer() {
		return ioService.safeKillUnsendTimer(idIoSession);
	}

	/**
	 * setAttribute and replaceAttribute both put and return the previous value or null; nothing in
	 * these attribute methods locks the map.
	 */
	public Object setAttribute(Object key, Object value) {
		return mapAttribute.put(key, value);
	}

	public boolean containsAttribute(Object key) {
		return mapAttribute.containsKey(key);
	}

	public Object getAttribute(Object key) {
		return mapAttribute.get(key);
	}

	public void removeAllAttribute() {
		mapAttribute.clear();
	}

	public Object removeAttribute(Object key) {
		return mapAttribute.remove(key);
	}

	public Object replaceAttribute(Object key, Object value) {
		return mapAttribute.put(key, value);
	}

	/**
	 * Matches equals: sessions with the same id hash and compare equal, while other object types
	 * fall back to identity.
	 */
	@Override()
	public int hashCode() {
		return idIoSession;
	}

	@Override()
	public boolean equals(Object obj) {
		if (obj instanceof IOAbstractSession) {
			return idIoSession == ((IOAbstractSession) obj).idIoSession;
		} else {
			return super.equals(obj);
		}
	}
}
