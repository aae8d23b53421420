/*
 * One RUDP session: it is opened by connect or accept on a channel id, exchanges data through send
 * and postReceive, and reports events to the SGRudpHandler set with setHandler. It also manages
 * user timers, the unsend and unrecv timers, and a key-value attribute map.
 */
package com.mivino.net.p2p.rudp;

import com.mivino.net.p2p.rudp.structs.SGRudpAddrT;

public interface SGRudpSession {

	boolean close();// 关闭

	boolean isActive();

	/**
	 * The overloads without buffer sizes and timeout take only the peer and channel.
	 */
	long connect(SGRudpAddrT peer, short channelId, int sndBufSize, int rcvBufSize);

	long connect(SGRudpAddrT peer, short channelId);

	boolean accept(short channelId, int sndBufSize, int rcvBufSize, int dwTimeout);

	boolean accept(short channelId);

	boolean postReceive(int len);

	SGRudpService getService();

	int getId();
	
	boolean setHandler(SGRudpHandler handler);
	
	SGRudpHandler getHandler();

	
	/**
	 * The overload without urgent takes only the buffer range and a context object.
	 */
	boolean send(byte[] buf, int off, int len, boolean urgent, Object context);
	
	boolean send(byte[] buf, int off, int len, Object context);
	
	/**
	 * event identifies the timer, so killTimer can cancel it by the same value.
	 */
	boolean setTimer(int event, int milli, Object context, boolean repeat);
	
	boolean killTimer(int event);
	
	boolean setUnsendTimer(int unsendInMilli);
	
	boolean killUnsendTimer();
	
	boolean setUnrecvTimer(int unrecvInMilli);
	
	boolean killUnrecvTimer();

	public Object setAttribute(Object key, Object value);

	public Object getAttribute(Object key);

	public Object removeAttribute(Object key);

	public boolean containsAttribute(Object key);
}
