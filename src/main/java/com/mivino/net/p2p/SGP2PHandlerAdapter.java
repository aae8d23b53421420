/*
 * Implements every SGP2PHandler callback with an empty body, so a subclass overrides only the
 * events it needs.
 */
package com.mivino.net.p2p;

import com.mivino.net.SGNetError;

public class SGP2PHandlerAdapter implements SGP2PHandler {

	@Override
	public void onConnect(SGNetError error, SGP2PSession session) {
	}

	@Override
	public void onError(SGNetError error, SGP2PSession session) {
	}

	@Override
	public int onReceive(SGNetError error, SGP2PSession session,
			byte[] buffer, int len) {
		// The SGP2PHandler contract describes this result as the length processed, so the default
		// reports 0 bytes handled.
		return 0;
	}

	@Override
	public void onSend(SGNetError error, SGP2PSession session) {
	}

	@Override
	public void onTimer(SGP2PSession session, int event, Object data) {
	}

	@Override
	public void onUnrecvTimer(SGNetError error, SGP2PSession session) {
	}

	@Override
	public void onUnsendTimer(SGNetError error, SGP2PSession session) {
	}

}
