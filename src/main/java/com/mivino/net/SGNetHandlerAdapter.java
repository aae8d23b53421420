/*
 * No-op implementation of SGNetHandler, so a subclass overrides only the events it needs; every
 * receive variant consumes nothing and returns 0.
 */
package com.mivino.net;

import java.net.SocketAddress;

public class SGNetHandlerAdapter implements SGNetHandler {
	@Override
	public void onConnect(SGNetError error, SGNetSession session) {
	}

	@Override
	public int onReceive(SGNetError error, SGNetSession session, byte[] buf,int len) {
		// In SGNetBlockUdpSession, a return of 0 here, when the listener also consumes nothing,
		// makes the session drop all of its buffered bytes.
		return 0;
	}
	
	@Override
	public int onReceive(SGNetError error, SGNetSession session, int cmd, byte[] buf, int len) {
		return 0;
	}
	
	@Override
	public int onReceive(SGNetError error, SGNetSession session, int cmd, byte[] buf, int len, int reserve) {
		return 0;
	}

	@Override
	public void onReceiveFrom(SGNetError error, SGNetSession session, byte[] buf,int len, SocketAddress addr) {
	}

	@Override
	public void onSend(SGNetError error, SGNetSession session) {
	}

	@Override
	public void onSend(SGNetError error, SGNetSession session, boolean issend) {
	}

	@Override
	public void onError(SGNetError error, SGNetSession session) {
	}

	@Override
	public void onTimer(SGNetSession session, int id, Object obj) {
	}

	@Override
	public void onUnrecvTimer(SGNetError error, SGNetSession session) {
	}

	@Override
	public void onUnsendTimer(SGNetError error, SGNetSession session) {
	}
}
