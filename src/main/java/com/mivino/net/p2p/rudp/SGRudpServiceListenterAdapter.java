/*
 * Implements every SGRudpServiceListenter callback with an empty body, so a subclass overrides
 * only the events it handles.
 */
package com.mivino.net.p2p.rudp;

import com.mivino.net.p2p.rudp.structs.SGRudpAddrT;

public class SGRudpServiceListenterAdapter implements
		SGRudpServiceListenter {

	/**
	 * Returns null instead of an SGRudpResult, so any caller relying on the default sendTo
	 * receives null and must check for it.
	 */
	public SGRudpResult sendTo(SGRudpAddrT remoteAddr, byte[] buf, int off,
			int len) {
		return null;
	}


	public void onRudpAccept(SGRudpError error, long hRudp,
			SGRudpAddrT remote, short channel) {
		
	}


	public void onRudpConnect(SGRudpError error, long hRudp) {
		
	}


	/**
	 * Reports 0 by default for received data.
	 */
	public int onRudpRecv(SGRudpError nError, long hRudp, byte[] buf, int off,
			int len) {
		return 0;
	}


	public void onRudpSend(SGRudpError error, long hRudp) {
		
	}


	public void onRudpError(SGRudpError error, long hRudp) {
		
	}


	public void onRudpUnrecvTimer(SGRudpError error, long hRudp) {
		
	}


	public void onRudpUnsendTimer(SGRudpError error, long hRudp) {
		
	}


	public void onRudpTimer(long hRudp, int event, Object context) {
		
	}


}
