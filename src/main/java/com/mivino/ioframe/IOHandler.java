/*
 * Callbacks a session's service reports into; the timer methods are called from the pool timer
 * after the pool lock is released, with the idle-timer ones passed IOError.SUCCESS and onTimer
 * given the caller's event and data.
 */
package com.mivino.ioframe;

import java.net.SocketAddress;

public interface IOHandler {

	int onReceive(IOError error, IOSession Session, byte[] buf, int offset,
			int len);

	int onReceiveRudp(IOError error, IOSession Session, int cmd, byte[] buf,
			int len);

	void onReceiveFrom(IOError error, IOSession Session, byte[] buf,
			int offset, SocketAddress source);

	void onAccept(IOError error, IOSession listenSession,
			IOSession acceptSession);

	void onConnect(IOError error, IOSession Session);

	void onSend(IOError error, IOSession Session);

	void onUnrecvTimer(IOError error, IOSession Session);

	void onUnsendTimer(IOError error, IOSession Session);

	void onTimer(IOSession Session, int event, Object data);

	void onError(IOError error, IOSession Session);
}
