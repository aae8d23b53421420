/*
 * Contract for one socket-level session. It covers connecting (with optional timeout), addresses
 * and buffer sizes, stream, datagram and reliable-UDP sends, posting receives, listening,
 * per-session timers including unsent and unreceived watchdogs, and a key-value attribute store.
 */
package com.mivino.ioframe;

import java.net.SocketAddress;

public interface IOSession {
	public static final int	CHANNEL_MIN_TIMER_EVENT	= 0;
	/**
	 * Like the service range, this spans every non-negative int (Integer.MAX_VALUE).
	 */
	public static final int	CHANNEL_MAX_TIMER_EVENT	= 2147483647;

	public boolean connect(String address, int port);
	public boolean connect(SocketAddress remoteAddr);
	public boolean connect(String address, int port, long timeout);
	public boolean connect(SocketAddress remote, long timeout);

	public SocketAddress getLocalAddress();

	public SocketAddress getRemoteAddress();
	
	public int getID();
	public IOSessionType getType();
	public IOHandler getHandler();

	public int getReceiveBufferSize();
	public int getSendBufferSize();
	public void setReceiveBufferSize(int recvLen);
	public void setSendBufferSize(int size);
	
	public int getUnSendNum();

	/**
	 * IORudpAcceptorSession calls this with 1 on each UDP session it takes over.
	 */
	public boolean postReceive(int conv);

	public boolean send(byte[] data, int offset, int length);
	public boolean send(byte[] data, int offset, int length, long timeout);

	/**
	 * The pdu argument carries the reliable-UDP packet type; the timeout overload adds a time
	 * bound.
	 */
	public boolean sendRudp(int pdu, byte[] data, int offset, int length);
	public boolean sendRudp(int pdu, byte[] data, int offset, int length, long timeout);

	public boolean sendRudpTo(int pdu, byte[] data, int offset, int length);

	/**
	 * Unlike the boolean send methods, both sendTo overloads return an int.
	 */
	public int sendTo(SocketAddress remote, byte[] data, int offset, int length);

	public int sendTo(String key, int port, byte[] data, int offset, int length);

	public boolean setTimer(int id, int event, Object obj, boolean daemon);

	public boolean killTimer(int id);

	public boolean setUnsendTimer(int id);

	public boolean killUnsendTimer();

	public boolean setUnrecvTimer(int id);

	public boolean killUnrecvTimer();

	public boolean listen();

	/**
	 * Arbitrary per-session values. IORudpAcceptorSession stores its own ID under "SessionID" on
	 * each UDP session.
	 */
	public Object getAttribute(Object key);

	public Object setAttribute(Object key, Object value);

	public Object removeAttribute(Object key);

	public void removeAllAttribute();

	public Object replaceAttribute(Object key, Object value);
	public boolean containsAttribute(Object key);

}
