/*
 * Mutable holder with no behavior that groups a byte buffer, a remote address, an int session and
 * two IOSession references.
 */
package com.mivino.ioframe;

import java.net.InetSocketAddress;

class ReceiverBuffer {
	IOSession udpSession;
	IOSession rudpSession;
	InetSocketAddress remoteAddress;
	int session;
	byte[] buffer = null;
}
