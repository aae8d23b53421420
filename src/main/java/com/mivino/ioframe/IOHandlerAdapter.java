/*
 * Gives every IOHandler callback an empty default, so a handler subclass overrides only the events
 * it needs. Both receive callbacks return the len they were given unchanged; every other method
 * has an empty body.
 */
package com.mivino.ioframe;

import java.net.SocketAddress;

public class IOHandlerAdapter implements IOHandler {

	public void onAccept(IOError error, IOSession session, IOSession acceptSession) {
	}

	public void onConnect(IOError error, IOSession session) {
	}

	public void onError(IOError error, IOSession session) {
	}

	public int onReceive(IOError error, IOSession session, byte[] buffer, int offset, int len) {
		return len;
	}

	public int onReceiveRudp(IOError error, IOSession session, int cmd, byte[] buffer, int len) {
		return len;
	}

	public void onReceiveFrom(IOError error, IOSession session, byte[] buffer, int len, SocketAddress remote) {
	}

	public void onSend(IOError error, IOSession session) {
	}

	public void onTimer(IOSession session, int event, Object obj) {
	}

	public void onUnrecvTimer(IOError error, IOSession session) {
	}

	public void onUnsendTimer(IOError error, IOSession session) {
	}

}
