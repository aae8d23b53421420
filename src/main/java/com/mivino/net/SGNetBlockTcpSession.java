/*
 * Implements a TCP session over a blocking Socket created unconnected. connect0 connects with a
 * timeout and sets a 200 ms read timeout. send0 writes one queued buffer per call. recv0 reads the
 * available bytes into recvBuf and hands the buffered bytes to the listener and handler until they
 * consume none. Errors are reported only while the session is active.
 */
package com.mivino.net;

import com.mivino.util.SGAssert;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

class SGNetBlockTcpSession extends SGNetBlockSession {
	Socket socket = null;
	byte[] recvBuf = new byte[131072];
	int recvBuflen = 131072;
	int startpos = 0;
	
	public SGNetBlockTcpSession(SGAbstractNetSocketService parent, int id) {
		super(parent, id);
		socket = new Socket();
	}
	
	@Override
	public SocketAddress getLocalAddress() {
		return socket.getLocalSocketAddress();
	}

	@Override
	public SocketAddress getRemoteAddress() {
		return socket.getRemoteSocketAddress();
	}

	@Override
	public SGSocketType getSocketType() {
		return SGSocketType.TCP;
	}

	@Override
	public boolean isConnected() {
		return socket.isConnected();
	}
	
	@Override
	public boolean isClosed() {
		return socket.isClosed();
	}

	@Override
	boolean connect0(SocketAddress remoteAddr, long timeoutInMilliSeconds) {
		boolean b = false;
		// A socket already connected gives false without reconnecting; an IOException also gives
		// false and its reason is dropped.
		if (!socket.isConnected()) {
			try {
				socket.connect(remoteAddr, (int) timeoutInMilliSeconds);
				// A read waits at most 200 ms, as in the UDP sessions, so an idle session does not
				// hold up the others that the same thread reads.
				socket.setSoTimeout(200);
				b = true;
			} catch (IOException e) {
			}
		}
		return b;
	}

	@Override
	boolean disconnect0() {
		return false;
	}

	@Override
	void send0(SGNetServiceListenter listenter) {
		if (!isConnected())
			return;
		// One buffer per call lets each polling round give every session one write. After an
		// IOException the polled buffer is not put back.
		byte[] byteToSend = queueSend.poll();

		if (byteToSend != null) {
			try {
				socket.getOutputStream().write(byteToSend, 0, byteToSend.length);
				socket.getOutputStream().flush();
				lastSendTime = System.currentTimeMillis();
				writtenBytes += byteToSend.length;
				writtenMessages++;
			} catch (IOException e) {
				if (isActive) 
				{//如果还处于激活的情况下，才调用，否则在hashMap里面先remove后根据已经remove出去的id来调用已经remove出去的session，明显不符合常理。
					if (listenter != null)
						listenter.onChannelError(SGNetError.FAIL, this);
					if (handler != null)
						handler.onError(SGNetError.FAIL, this);
				}
				e.printStackTrace();
				return;
			}
			// 整个队列为空才进行通知

			if (queueSend.isEmpty() && isActive) {
				//如果还处于激活的情况下，才调用，否则在hashMap里面先remove后根据已经remove出去的id来调用已经remove出去的session，明显不符合常理。
				if (listenter != null)
					listenter.onChannelSend(SGNetError.SUCCESS, this);
				if (handler != null)
					handler.onSend(SGNetError.SUCCESS, this);
			}
		}

	}

	@Override
	void recv0(SGNetServiceListenter listenter) {
		boolean hasError = false;
		
		// noticeLen is read under this lock, as setNoticeLen writes it; 0 means no receive was
		// requested.
		synchronized (this) {
			if (!socket.isConnected()) {
				// 之前连通了，之后连接断开，由于必须要在同时socket.isConnected和getInputStream()才能知道，因此，
				// 这里不通知断开的连接
				return;
			}
			if (noticeLen == 0)
				return;
		}

		// 读取 inputstream 的可用数量，最少为 1 字节
		int canRecvCount = 0;
		try {
			canRecvCount = socket.getInputStream().available();//该方法可能引发异常，因此，在不可用时，canRecvCount仍为系统赋值的初值：0
		
			// Even when available reports 0, one byte is requested, so the read waits up to 200 ms
			// and a SocketTimeoutException just returns.
			if(canRecvCount==0)
				canRecvCount = 1;

			int r = socket.getInputStream().read(recvBuf, startpos, 1);
			if (r >= 0) {
				readBytes += 1;
				startpos++;
				canRecvCount--;
				// 缓冲区剩余空间不足时扩容
				if (canRecvCount >= recvBuflen - startpos) {
					// Example: recvBuflen 131072, startpos 131000 after the first byte, 100 more
					// bytes available: 100 >= 72, so the buffer becomes 131101 bytes.
					byte[] tempBuf = new byte[startpos + canRecvCount + 1];
					System.arraycopy(recvBuf, 0, tempBuf, 0, startpos);
					recvBuf = tempBuf;
					recvBuflen = startpos + canRecvCount + 1;
				}
				// read may return fewer than canRecvCount bytes; startpos advances only by r.
				r = socket.getInputStream().read(recvBuf, startpos, canRecvCount);
				if (r >= 0) {
					readBytes += r;
					startpos += r;
					lastRecvTime = System.currentTimeMillis();
				} else {
					hasError = true;
				}
			} else {
				hasError = true;
			}
		} catch (SocketTimeoutException e) {
			// Nothing arrived within the read timeout.
			return;
		} catch (Exception e) {
			hasError = true;
		}

		if (hasError) {
			// read 返回负值或出现异常，视为断开
			if (isActive) 
			{//如果还处于激活的情况下，才调用，否则在hashMap里面先remove后根据已经remove出去的id来调用已经remove出去的session，明显不符合常理。
				if (listenter != null)
					listenter.onChannelError(SGNetError.FAIL, this);
				if (handler != null)
					handler.onError(SGNetError.FAIL, this);
			}
		}
		// The whole buffered prefix is offered each pass. The larger of the listener's and
		// handler's consumed counts is dropped from the front. The loop stops when nothing is
		// consumed or fewer than noticeLen bytes remain.
		while (true) {
			if (!hasError && isActive) 
			{//如果还处于激活的情况下，才调用，否则在hashMap里面先remove后根据已经remove出去的id来调用已经remove出去的session，明显不符合常理。
				synchronized (this) {
					if (startpos < noticeLen || noticeLen == 0) {
						// 跳出循环
						break;
					}
				}
				int procsize = 0;

				if (listenter != null)
					procsize = listenter.onChannelRecv(SGNetError.SUCCESS, this, recvBuf, startpos);
				if (handler != null) {
					int procsize0 = handler.onReceive(SGNetError.SUCCESS, this, recvBuf, startpos);
					procsize = Math.max(procsize0, procsize);
				}

				if (procsize == 0)
					break;

				readMessages++;

				// Example: 10 bytes buffered and 4 consumed leave startpos 6, and bytes 4..9 move
				// to 0..5. A grown buffer emptied to 0 is replaced by a fresh 131072-byte one.
				startpos -= procsize;

				if (startpos == 0 && recvBuflen > 131072) {
					recvBuf = null;

					// 缓冲区回收的点
					recvBuf = new byte[131072];
					recvBuflen = 131072;
				} else {
					System.arraycopy(recvBuf, procsize, recvBuf, 0, startpos);
				}
			} else {
				// 跳出循环
				break;
			}
		}
	}

	@Override
	int sendTo0(byte[] buf, int offset, int len, SocketAddress remoteAddr) {
		SGAssert.isFalse(true);
		return -1;
	}
	
	
	@Override
	public boolean close0() {
		// True only when this call closed an open socket.
		if(!socket.isClosed())
		{
			try {
				socket.close();
				return true;
			} catch (IOException e) {
			}
		}
		return false;
	}

	@Override
	public String toString(){
		return socket.toString();
		
	}

	@Override
	public int getReceiveBufferSize() {
		// 0 is returned when the option cannot be read.
		int r = 0;
		try {
			r = socket.getReceiveBufferSize();
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return r;
	}

	@Override
	public int getSendBufferSize() {
		int r = 0;
		try {
			r = socket.getSendBufferSize();
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return r;
	}

	@Override
	public void setReceiveBufferSize(int size) {
		try {
			socket.setReceiveBufferSize(size);
		} catch (SocketException e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public void setSendBufferSize(int size) {
		try {
			socket.setSendBufferSize(size);
		} catch (SocketException e) {
			e.printStackTrace();
		}
	}

}
