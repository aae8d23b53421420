/*
 * Implements every SGRudpHandler callback as a no-op, so a subclass overrides only the events it
 * needs; onRecv reports 0.
 */
package com.mivino.net.p2p.rudp;

public class SGRudpHandlerAdapter implements SGRudpHandler {

	public void onConnect(SGRudpError error, long hRudp) {

	}

	public int onRecv(SGRudpError nError, long hRudp, byte[] buf,
			int off,
			int len) {
		return 0;
	}

	public void onSend(SGRudpError error, long hRudp) {

	}

	public void onError(SGRudpError error, long hRudp) {

	}

	public void onUnrecvTimer(SGRudpError error, long hRudp) {

	}

	public void onUnsendTimer(SGRudpError error, long hRudp) {

	}

	public void OnTimer(long hRudp, int event, Object context) {

	}

}
