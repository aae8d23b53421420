/*
 * Callback contract for network packets arriving on a session and for timer events carrying caller
 * data.
 */
package com.mivino.monitor.center;

import com.mivino.ioframe.IOSession;
import com.mivino.net.SGNetResult;

public interface CM_AsyncEventHandler {
	SGNetResult netEvent(IOSession session, int protocol, byte[] data, int offset, int i);

	void timerEvent(int eventID, Object userdata);
}
