/*
 * Abstract base for selector-driven sessions. It holds the buffers, send queue and SelectionKey
 * that NIO processing shares. It declares the channel primitives (read, write, connect, register,
 * datagram send and receive, state checks) that each concrete socket kind implements over its own
 * channel.
 */
package com.mivino.ioframe;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Queue;

abstract class IONioSession extends IOAbstractSession {
	// 共用内存
	ByteBuffer				sendBuffer			= null;
	byte[]					recvData			= null;
	// ----------------

	// socket 各类控制数据
	Queue<byte[]>			queueSend			= null;

	// Session 关联的SelectionKey
	SelectionKey			selectKey			= null;
	// 收包缓冲区一般和监听同线程，但很特殊时，也需要lock,比如关闭时的残留报文等。
	boolean					isLockRecvbuf		= false;

	/**
	 * Count of bytes currently held in recvData; starts at 0.
	 */
	int						recvlength			= 0;

	int						bufferSize			= 0;

	IONioSession(IOSocketService ioservice, int session_id, IOHandler handler) {
		super(ioservice, session_id, handler);
	}

	/**
	 * Each subclass supplies these primitives for its own channel type. A kind that cannot perform
	 * an operation returns 0, false or null, as IOTcpAcceptSession does for everything except
	 * register0 and isOpen0.
	 */
	abstract int read0(ByteBuffer buf);

	abstract boolean connect0(SocketAddress addr);

	abstract boolean disconnect0();

	abstract int write0(ByteBuffer buf);

	abstract SelectionKey register0(Selector sel, int ops, Object att);

	abstract int send0(ByteBuffer buf, SocketAddress addr);

	abstract SocketAddress receive0(ByteBuffer buf) throws IOException;

	abstract boolean isOpen0();

	abstract boolean isConnected0();

}
