/*
 * Base for selector-driven sessions. It holds the receive and send buffers, the send queue, the
 * selection key and a receive-lock flag for the code that drives the session, and it declares the
 * channel operations that subclasses implement. isClosed is the inverse of isOpen0, so the
 * channel's own open state decides it.
 */
package com.mivino.net;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Queue;

abstract class SGNetNioSession extends SGAbstractNetSocketSession {

	ByteBuffer recvBuffer = null;
	ByteBuffer sendBuffer = null;
	Queue<byte[]> queueSend = null;
	byte[] recvData = null;

	SelectionKey selectKey = null;
	boolean isLockRecvbuf = false;

	abstract boolean isOpen0();

	abstract int read0(ByteBuffer buf);

	abstract SocketAddress receive0(ByteBuffer buf) throws IOException;

	abstract SelectionKey register0(Selector sel, int ops, Object att);

	abstract int send0(ByteBuffer buf, SocketAddress target);

	abstract int write0(ByteBuffer buf);

	public SGNetNioSession(SGAbstractNetSocketService socketService, int port) {
		super(socketService, port);
	}

	@Override
	public boolean isClosed() {
		return !isOpen0();
	}
}
