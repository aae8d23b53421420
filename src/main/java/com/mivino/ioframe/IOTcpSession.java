/*
 * Wraps a non-blocking SocketChannel as a TCP session by overriding the base session's hooks. Each
 * hook maps onto a channel or socket call, and IO errors are printed and swallowed, so they show
 * up as sentinel results: -1 from reads and writes, false from connect, null from register and 0
 * from buffer-size getters. Both constructors set up an empty send buffer and a send queue, and
 * they leave the channel non-blocking. The datagram hooks and disconnect0 are not supported for
 * TCP and assert false.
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
import java.nio.channels.SocketChannel;
import java.util.LinkedList;

final class IOTcpSession extends IONioSession {

	/**
	 * The channel is either handed in by the caller or opened unconnected by the second
	 * constructor; close0 is the only place it is closed.
	 */
	final SocketChannel socketChannel;

	public IOTcpSession(IOSocketService socketService, int idSession, IOHandler ioHandler, SocketChannel channel) 
		throws IOException {
		super(socketService, idSession, ioHandler);
		
		// Allocating one byte and flipping sets limit to 0, so remaining() is 0 and the send
		// buffer starts out holding nothing to write.
		sendBuffer = ByteBuffer.allocate(1);
		sendBuffer.flip();
		queueSend = new LinkedList<byte[]>();
		
		socketChannel = channel;
		// A channel must be non-blocking before Selector registration, or register throws
		// IllegalBlockingModeException.
		socketChannel.configureBlocking(false);
	}
	
	public IOTcpSession(IOSocketService socketService, int idSession, IOHandler ioHandler) 
		throws IOException {
		super(socketService, idSession, ioHandler);

		sendBuffer = ByteBuffer.allocate(1);
		sendBuffer.flip();
		queueSend = new LinkedList<byte[]>();
		
		socketChannel = SocketChannel.open();
		socketChannel.configureBlocking(false);
	}

	
	@Override
	void close0() {
		// The isOpen check means repeated close0 calls close the channel only once.
		if(socketChannel.isOpen()){
			try {
				socketChannel.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}		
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
	public void setReceiveBufferSize(int i) {
		if(socketChannel != null) {
			try {
				socketChannel.socket().setReceiveBufferSize(i);
			} catch (SocketException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void setSendBufferSize(int i) {
		if(socketChannel != null) {
			try {
				socketChannel.socket().setSendBufferSize(i);
			} catch (SocketException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public int getReceiveBufferSize() {
		if(socketChannel != null) {
			try {
				return socketChannel.socket().getReceiveBufferSize();
			} catch (SocketException e) {
				e.printStackTrace();
			}
		}
		// Falls back to 0 when the channel is null or the option can't be read.
		return 0;
	}

	@Override
	public int getSendBufferSize() {
		if(socketChannel != null) {
			try {
				return socketChannel.socket().getSendBufferSize();
			} catch (SocketException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}
	
	@Override
	public String toString() {
		return socketChannel.toString();
	}
	
	@Override
	boolean connect0(SocketAddress remote) {
		boolean bSuccess = false;
		
		try {
			// In non-blocking mode connect can return false while the connection is still pending,
			// and that result is ignored here, so true only means the attempt started without
			// throwing; isConnected0 turns true only after the connect completes through
			// finishConnect.
			socketChannel.connect(remote);
			bSuccess = true;
		}catch(Exception e) {
			e.printStackTrace();
		}
		
		return bSuccess;
	}

	@Override
	boolean disconnect0() {
		// TCP sessions don't support disconnect, so the assert fails on every call.
		SGAssert.isTrue(false);
		return false;
	}
	
	@Override
	SelectionKey register0(Selector selector, int ops, Object att) {
		SelectionKey key = null;
		// Null is returned when the channel is already closed or closes before register runs.
		if(socketChannel.isOpen()){
			try {
				key = socketChannel.register(selector, ops, att);
			} catch (ClosedChannelException e) {
				e.printStackTrace();
			}
		}	
		return key;
	}

	@Override
	int write0(ByteBuffer buffer) {
		int writeLen = -1;
		
		try {
			// A non-blocking write may send fewer bytes than remain, even 0, and it advances the
			// buffer's position by the amount written.
			writeLen = socketChannel.write(buffer);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return writeLen;
	}

	@Override
	int read0(ByteBuffer buffer) {
		int readLen = -1;
		
		try {
			// read returns -1 at end of stream, and an IOException also yields -1, so callers
			// can't tell the two apart.
			readLen = socketChannel.read(buffer);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return readLen;
	}
	
	@Override
	int send0(ByteBuffer buffer, SocketAddress remote) {
		// Datagram-style send and receive are not supported on a TCP session.
		SGAssert.isTrue(false);
		return -1;
	}
	
	@Override
	SocketAddress receive0(ByteBuffer buffer) throws IOException {
		SGAssert.isTrue(false);
		return null;
	}

	@Override
	boolean isOpen0() {
		return socketChannel.isOpen();
	}

	@Override
	public boolean isConnected0() {
		return socketChannel.isConnected();
	}

}
