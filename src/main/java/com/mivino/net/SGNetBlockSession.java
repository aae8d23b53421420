/*
 * Base for blocking sessions: put queues outgoing bytes that the service's send thread drains
 * through send0, while receive state is shared with recv0.
 */
package com.mivino.net;

import java.net.SocketAddress;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

abstract class SGNetBlockSession extends SGAbstractNetSocketSession {

	final Queue<byte[]> queueSend = new ConcurrentLinkedQueue<byte[]>();

	abstract void send0(SGNetServiceListenter listenter);

	abstract void recv0(SGNetServiceListenter listenter);
	
	abstract int sendTo0(byte[] buf, int offset, int len, SocketAddress remoteAddr);
	
	public SGNetBlockSession(SGAbstractNetSocketService parent, int id) {
		super(parent, id);

	}

	/**
	 * Copies len bytes from offset so the caller may reuse buf at once. The queue is concurrent
	 * because the send thread polls it.
	 */
	public void put(byte[] buf, int offset, int len) {
		byte[] buffer = new byte[len];
		System.arraycopy(buf, offset, buffer, 0, len);
		queueSend.add(buffer);

	}

	byte[] recvBuf = new byte[131072];
	int recvBuflen = 131072;
	int startpos = 0;

	boolean setNoticeLen(int typeSize) {
		synchronized (this) {
			super.noticeLen = typeSize;
			return true;
		}
	}

}
