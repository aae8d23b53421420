/*
 * Non-blocking SocketChannel session that either wraps an accepted channel or opens a new one for
 * an outgoing connect. Both constructors create a 128 KiB receive array and an empty send buffer.
 * read0 and write0 update the byte counters and return -1 on an I/O failure. The datagram
 * operations and disconnect0 assert, because this type is stream-only.
 */
package com.mivino.net;

import com.mivino.util.SGAssert;

import java.io.IOException;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.LinkedList;

class SGNetNioTcpSession extends SGNetNioSession {

	private final SocketChannel socketChannel;

	public SGNetNioTcpSession(SGAbstractNetSocketService netService, int port, SocketChannel socketChannel) throws IOException {
		super(netService, port);
		// 131072 bytes is 128 KiB. recvBuffer wraps this same array, so bytes read through
		// recvBuffer show up directly in recvData.
		recvData = new byte[131072];
		recvBuffer = ByteBuffer.wrap(recvData);
		sendBuffer = ByteBuffer.allocate(1);
		recvBuffer.clear();
		// Flipping a freshly allocated buffer sets its limit to 0, so remaining() is 0 and nothing
		// is pending to write.
		sendBuffer.flip();
		queueSend = new LinkedList<byte[]>();
		this.socketChannel = socketChannel;
		// Non-blocking mode is needed for the selector registration in register0. If it cannot be
		// set, the constructor throws.
		this.socketChannel.configureBlocking(false);
	}

	public SGNetNioTcpSession(SGAbstractNetSocketService netService, int port) throws IOException {
		super(netService, port);
		recvData = new byte[131072];
		recvBuffer = ByteBuffer.wrap(recvData);
		sendBuffer = ByteBuffer.allocate(1);
		recvBuffer.clear();
		sendBuffer.flip();
		queueSend = new LinkedList<byte[]>();
		socketChannel = SocketChannel.open();
		socketChannel.configureBlocking(false);
	}

	@Override
	public SocketAddress getLocalAddress() {
		return socketChannel.socket().getLocalSocketAddress();
	}

	@Override
	public SocketAddress getRemoteAddress() {
		return socketChannel.socket().getRemoteSocketAddress();
	}

	@Override
	public SGSocketType getSocketType() {
		return SGSocketType.TCP;
	}

	@Override
	public boolean close0() {
		if (socketChannel.isOpen()) {
			try {
				socketChannel.close();
				return true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	@Override
	public boolean isConnected() {
		return socketChannel.isConnected();
	}

	@Override
	boolean connect0(SocketAddress addr, long timeout) {
		boolean ret = false;

		try {
			socketChannel.connect(addr);
			ret = true;
		}
		catch (Exception e) {
			ret = false;
			e.printStackTrace();
		}

		return ret;
	}

	@Override
	boolean disconnect0() {
		SGAssert.isTrue(false);
		return false;
	}

	@Override
	SelectionKey register0(Selector sel, int ops, Object att) {
		SelectionKey key = null;
		if (socketChannel.isOpen()) {
			try {
				key = socketChannel.register(sel, ops, att);
			} catch (ClosedChannelException e) {
				e.printStackTrace();
			}
		}
		return key;
	}

	@Override
	int write0(ByteBuffer buf) {
		int sendLen = 0;
		try {
			// A non-blocking write can send fewer than buf.remaining() bytes, even none; the
			// buffer position advances by the count sent.
			sendLen = socketChannel.write(buf);
			writtenBytes += sendLen;
		}
		catch (IOException e) {
			sendLen = -1;
			e.printStackTrace();
		}
		return sendLen;
	}

	@Override
	int read0(ByteBuffer buf) {
		int recvLen = 0;
		try {
			// Returns 0 when no data is available. Both end of stream from the channel and an I/O
			// failure give -1, and only positive counts are added to readBytes.
			recvLen = socketChannel.read(buf);
			if (recvLen > 0) {
				readBytes += recvLen;
			}
		}
		catch (IOException e) {
			recvLen = -1;
			e.printStackTrace();
		}
		return recvLen;
	}

	@Override
	int send0(ByteBuffer buf, SocketAddress target) {
		SGAssert.isTrue(false);
		return -1;
	}

	@Override
	SocketAddress receive0(ByteBuffer buf) throws IOException {
		SGAssert.isTrue(false);
		return null;
	}

	@Override
	boolean isOpen0() {
		return socketChannel.isOpen();
	}

	@Override
	public String toString() {
		return socketChannel.toString();
	}

	@Override
	public int getReceiveBufferSize() {
		if (socketChannel != null) {
			try {
				return socketChannel.socket().getReceiveBufferSize();
			} catch (SocketException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}

	@Override
	public int getSendBufferSize() {
		if (socketChannel != null) {
			try {
				return socketChannel.socket().getSendBufferSize();
			} catch (SocketException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}

	@Override
	public void setReceiveBufferSize(int size) {
		if (socketChannel != null) {
			try {
				socketChannel.socket().setReceiveBufferSize(size);
			} catch (SocketException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void setSendBufferSize(int size) {
		if (socketChannel != null) {
			try {
				socketChannel.socket().setSendBufferSize(size);
			} catch (SocketException e) {
				e.printStackTrace();
			}
		}
	}
}
