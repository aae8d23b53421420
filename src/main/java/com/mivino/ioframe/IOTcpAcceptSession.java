/*
 * Listening TCP session built on a non-blocking ServerSocketChannel. The constructor binds the
 * channel to the local address, and register0 hands it to a selector for accept readiness. Because
 * a listener has no peer, the data-path primitives return 0, false or null, and getRemoteAddress
 * asserts. Closing closes the channel only if it is still open.
 */
package com.mivino.ioframe;

import com.mivino.util.SGAssert;

import java.io.IOException;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;

final class IOTcpAcceptSession extends IONioSession {
	/**
	 * Opened during field initialization, before the constructor body runs, so a failure to open
	 * surfaces as the constructor's IOException.
	 */
	private final ServerSocketChannel serverSocketChannel = ServerSocketChannel.open();

	public IOTcpAcceptSession(IOSocketService ioservice, int sessionid, IOHandler handler, SocketAddress local)
			throws IOException {
		super(ioservice, sessionid, handler);

		try {
			serverSocketChannel.socket().bind(local);
			// Selector registration requires non-blocking mode; SelectableChannel.register throws
			// IllegalBlockingModeException on a blocking channel.
			serverSocketChannel.configureBlocking(false);
		} catch (IOException e) {
			// Closes the already-opened channel when binding or configuration fails, then rethrows
			// the original exception.
			close0();
			throw e;
		}
	}

	@Override
	boolean isOpen0() {
		return serverSocketChannel.isOpen();
	}

	@Override
	SelectionKey register0(Selector sel, int ops, Object att) {
		SelectionKey key = null;
		// Returns null when the channel is closed or registration throws ClosedChannelException,
		// so callers must handle a null key.
		if (serverSocketChannel.isOpen()) {
			try {
				key = serverSocketChannel.register(sel, ops, att);
			} catch (ClosedChannelException e) {
				e.printStackTrace();
			}
		}

		return key;
	}

	public void close0() {
		if (serverSocketChannel.isOpen()) {

			try {
				serverSocketChannel.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public SocketAddress getLocalAddress() {
		return serverSocketChannel.socket().getLocalSocketAddress();
	}

	@Override
	public SocketAddress getRemoteAddress() {
		// A listening socket has no peer, so this asserts and then returns null.
		SGAssert.isFalse(true);
		return null;
	}

	@Override
	public void setReceiveBufferSize(int size) {
		if (null != serverSocketChannel) {
			try {
				// Set on the ServerSocket, this is the size proposed for connections it later
				// accepts.
				serverSocketChannel.socket().setReceiveBufferSize(size);
			} catch (SocketException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void setSendBufferSize(int size) {

	}

	@Override
	public int getReceiveBufferSize() {
		if (null != serverSocketChannel) {
			try {
				return serverSocketChannel.socket().getReceiveBufferSize();
			} catch (SocketException e) {
				e.printStackTrace();
			}
		}

		// Reached when the getter throws SocketException.
		return 0;
	}

	/**
	 * The send size is not tracked: the setter above ignores its argument, and this always returns
	 * 0.
	 */
	public int getSendBufferSize() {
		return 0;
	}

	public String toString() {
		return serverSocketChannel.toString();
	}

	@Override
	int read0(ByteBuffer buf) {
		// A listener never reads, writes, connects or exchanges datagrams, so these primitives
		// return 0, false or null without touching the channel.
		return 0;
	}

	@Override
	boolean connect0(SocketAddress addr) {
		return false;
	}

	@Override
	boolean disconnect0() {
		return false;
	}

	@Override
	int write0(ByteBuffer buf) {
		return 0;
	}

	@Override
	int send0(ByteBuffer buf, SocketAddress addr) {
		return 0;
	}

	@Override
	SocketAddress receive0(ByteBuffer buf) throws IOException {
		return null;
	}

	@Override
	boolean isConnected0() {
		return false;
	}
}
