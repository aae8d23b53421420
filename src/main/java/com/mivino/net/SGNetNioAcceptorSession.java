/*
 * Listening TCP session over a non-blocking ServerSocketChannel. Its only real work is registering
 * with a selector, reporting the local address and closing. Reading, writing, connecting,
 * disconnecting and remote-address or connection queries hit an assertion and return a failure
 * value. The buffer size getters return 0, and the setters do nothing.
 */
package com.mivino.net;

import com.mivino.util.SGAssert;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;

class SGNetNioAcceptorSession extends SGNetNioSession {

	private final boolean fastProcess;
	private final ServerSocketChannel serverSocketChannel;

	public SGNetNioAcceptorSession(SGAbstractNetSocketService socketService, int port, SocketAddress local,
			boolean fastProcess) throws IOException {
		super(socketService, port);
		this.fastProcess = fastProcess;
		serverSocketChannel = ServerSocketChannel.open();
		// If bind or switching to non-blocking mode fails, the channel is closed before
		// rethrowing. Any error from closing is attached as suppressed, so the first cause is
		// kept.
		try {
			serverSocketChannel.socket().bind(local);
			serverSocketChannel.configureBlocking(false);
		} catch (IOException | RuntimeException e) {
			try {
				serverSocketChannel.close();
			} catch (IOException ce) {
				e.addSuppressed(ce);
			}
			throw e;
		}
	}

	public boolean isFastProcess() {
		return this.fastProcess;
	}

	@Override
	boolean isOpen0() {
		return serverSocketChannel.isOpen();
	}

	@Override
	int read0(ByteBuffer buf) {
		SGAssert.isFalse(true);
		return -1;
	}

	@Override
	SocketAddress receive0(ByteBuffer buf) {
		SGAssert.isFalse(true);
		return null;
	}

	@Override
	SelectionKey register0(Selector sel, int ops, Object att) {
		SelectionKey key = null;
		if (serverSocketChannel.isOpen()) {
			try {
				key = serverSocketChannel.register(sel, ops, att);
			} catch (ClosedChannelException e) {
				e.printStackTrace();
			}
		}
		return key;
	}

	@Override
	int send0(ByteBuffer buf, SocketAddress target) {
		SGAssert.isFalse(true);
		return -1;
	}

	@Override
	int write0(ByteBuffer buf) {
		SGAssert.isFalse(true);
		return -1;
	}

	@Override
	boolean connect0(SocketAddress addr, long timeout) {
		SGAssert.isFalse(true);
		return false;
	}

	@Override
	boolean disconnect0() {
		SGAssert.isFalse(true);
		return false;
	}

	@Override
	public boolean close0() {
		if (serverSocketChannel.isOpen()) {
			try {
				serverSocketChannel.close();
				return true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	@Override
	public SocketAddress getLocalAddress() {
		return serverSocketChannel.socket().getLocalSocketAddress();
	}

	@Override
	public SocketAddress getRemoteAddress() {
		SGAssert.isFalse(true);
		return null;
	}

	@Override
	public SGSocketType getSocketType() {
		return SGSocketType.ACCEPT_TCP;
	}

	@Override
	public boolean isConnected() {
		SGAssert.isFalse(true);
		return false;
	}

	@Override
	public int getReceiveBufferSize() {
		return 0;
	}

	@Override
	public int getSendBufferSize() {
		return 0;
	}

	@Override
	public void setReceiveBufferSize(int size) {
	}

	@Override
	public void setSendBufferSize(int size) {
	}

}
