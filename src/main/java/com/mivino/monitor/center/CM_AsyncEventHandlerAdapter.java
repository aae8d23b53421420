/*
 * An empty implementation of the event handler, where netEvent returns null and timerEvent does
 * nothing, so a subclass can override either one alone.
 */
package com.mivino.monitor.center;

import com.mivino.ioframe.IOSession;
import com.mivino.net.SGNetResult;

public class CM_AsyncEventHandlerAdapter implements CM_AsyncEventHandler {
	@Override
	public SGNetResult netEvent(IOSession session, int protocol, byte[] data, int offset, int i) {
		return null;
	}

	@Override
	public void timerEvent(int eventID, Object userdata) {
	}
}
