/*
 * Callback interface through which sessions report connect, receive, send, timer, error and
 * idle-timer events to application code.
 */
package com.mivino.net;

import java.net.SocketAddress;

public interface SGNetHandler {
	void onConnect(SGNetError error, SGNetSession session);

	/**
	 * TCP下接收的消息
	 * 
	 * @return 如返回0, flush session之前的数据
	 */
	int onReceive(SGNetError error, SGNetSession session, byte[] buf, int len);

	int onReceive(SGNetError error, SGNetSession session, int cmd, byte[] buf, int len);
	
	int onReceive(SGNetError error, SGNetSession session, int cmd, byte[] buf, int len, int reservelen);
	
	/**
	 * UDP下的消息
	 */
	void onReceiveFrom(SGNetError error, SGNetSession session, byte[] buf, int len, SocketAddress addr);

	/**
	 * SGNetBlockUdpSession calls this only when its send queue has become empty after a send.
	 */
	void onSend(SGNetError error, SGNetSession session);

	void onSend(SGNetError error, SGNetSession session, boolean issend);

	void onTimer(SGNetSession session, int id, Object obj);

	/**
	 * SGNetBlockUdpSession calls this on a send or receive I/O failure, and only while the session
	 * is active.
	 */
	void onError(SGNetError error, SGNetSession session);

	void onUnrecvTimer(SGNetError error, SGNetSession session);

	void onUnsendTimer(SGNetError error, SGNetSession session);
}
