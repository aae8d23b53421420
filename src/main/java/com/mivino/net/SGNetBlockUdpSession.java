/*
 * Wraps a blocking DatagramSocket as a session whose receive calls wait at most 200 ms, so each
 * recv0 call returns promptly. When the socket is connected, recv0 appends datagrams to recvBuf at
 * startpos and hands the collected bytes to the listener and the handler until they consume them.
 * When it is not connected, each datagram is delivered alone with its sender address. send0 drains
 * queued buffers to the connected peer, and sendTo0 sends to an explicit address. Errors reach the
 * listener and handler only while isActive is set.
 */
package com.mivino.net;

import com.mivino.util.SGAssert;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class SGNetBlockUdpSession extends SGNetBlockSession {

	private DatagramSocket socket = null;

	/**
	 * The socket is created unbound so that SO_REUSEADDR can be set before bind, since the option
	 * only takes effect before binding. On a SocketException the socket is closed and the
	 * exception rethrown, so no bound socket is kept by a half-built session.
	 */
	public SGNetBlockUdpSession(SGAbstractNetSocketService netService, int port, SocketAddress addr) throws SocketException {
		super(netService, port);
		try {
			if (socket == null) {
				socket = new DatagramSocket(null);
				socket.setReuseAddress(true);
				socket.bind(addr);
			}
			// The 200 ms timeout bounds each receive. recv0 treats a timeout as having no data,
			// not as an error.
			socket.setSoTimeout(200);
		} catch (SocketException e) {
			if (socket != null)
				socket.close();
			throw e;
		}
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
		return SGSocketType.UDP;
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
	boolean connect0(SocketAddress addr, long timeout) {
		if (!socket.isConnected()) {
			try {
				socket.connect(addr);
				return true;
			} catch (SocketException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	@Override
	boolean disconnect0() {
		if (!socket.isConnected()) {
			return false;
		}

		socket.disconnect();
		return true;
	}

	@Override
	void send0(SGNetServiceListenter listener) {
		if (!isConnected())
			return;
		byte[] buf = queueSend.poll();
		if (buf != null) {
			try {
				DatagramPacket packet = new DatagramPacket(buf, 0, buf.length);
				socket.send(packet);
				lastSendTime = System.currentTimeMillis();
				writtenBytes += buf.length;
				writtenMessages++;
			} catch (IOException e) {
				if (isActive) {
					if (listener != null)
						listener.onChannelError(SGNetError.FAIL, this);
					if (handler != null)
						handler.onError(SGNetError.FAIL, this);
				}
				e.printStackTrace();
				return;
			}
			if (queueSend.isEmpty() && isActive) {
				if (listener != null)
					listener.onChannelSend(SGNetError.SUCCESS, this);
				if (handler != null)
					handler.onSend(SGNetError.SUCCESS, this);
			}
		}
	}

	@Override
	int sendTo0(byte[] buf, int offset, int len, SocketAddress to) {
		try {
			DatagramPacket packet = new DatagramPacket(buf, offset, len, to);
			try {
				socket.send(packet);
				int sendLen = packet.getLength();
				lastSendTime = System.currentTimeMillis();
				writtenBytes += sendLen;
				if (sendLen == len)
					writtenMessages++;
				return sendLen;
			} catch (IOException e) {
				e.printStackTrace();
				return -1;
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return -1;
		}
	}

	@Override
	void recv0(SGNetServiceListenter listener) {
		if (socket.isConnected()) {
			boolean timeout = false;
			synchronized (this) {
				// A noticeLen of 0 means no receive threshold is set, so nothing is read at all;
				// the check is made under the session lock.
				if (!socket.isConnected() || noticeLen == 0) {
					return;
				}
			}

			try {
				// Receives into the free tail of recvBuf after startpos. For example, startpos 100
				// in a 4096-byte buffer leaves room for 3996 bytes.
				DatagramPacket dp = new DatagramPacket(recvBuf, startpos, recvBuf.length - startpos);
				socket.receive(dp);
				int readlen = dp.getLength();
				readBytes += readlen;
				startpos += readlen;
				lastRecvTime = System.currentTimeMillis();
			} catch (SocketTimeoutException e) {
				timeout = true;
			} catch (IOException e) {
				if (isActive) {
					if (listener != null) {
						listener.onChannelError(SGNetError.FAIL, this);
					}
					if (handler != null) {
						handler.onError(SGNetError.FAIL, this);
					}
				}
				e.printStackTrace();
				return;
			}

			while (!timeout && isActive) {
				synchronized (this) {
					// Dispatches only once at least noticeLen bytes have collected; fewer bytes
					// stay buffered for the next call.
					if (startpos < noticeLen || noticeLen == 0) {
						return;
					}
				}

				int processLen = 0;
				if (listener != null) {
					processLen = listener.onChannelRecv(SGNetError.SUCCESS, this, recvBuf, startpos);
				}

				if (handler != null) {
					int processLen2 = handler.onReceive(SGNetError.SUCCESS, this, recvBuf, startpos);
					// The larger count wins, so a listener that consumes 10 bytes and a handler
					// that consumes 40 bytes remove 40 bytes.
					processLen = Math.max(processLen2, processLen);
				}
			
				// When nothing is consumed, all buffered bytes are dropped and the call ends.
				if (processLen == 0) {
					SGAssert.isTrue(false);
					startpos = 0;
					return;
				}

				readMessages++;
				// Leftover bytes move to the front of the buffer. For example, startpos 60 and
				// processLen 40 copy bytes 40–59 to positions 0–19 and leave startpos at 20. The
				// check that follows requires every buffered byte to have been consumed.
				startpos -= processLen;
				if (startpos > 0)
					System.arraycopy(recvBuf, processLen, recvBuf, 0, startpos);
				SGAssert.isTrue(startpos == 0);
			}
		}
		else {
			synchronized (this) {
				if (noticeLen == 0) {
					return;
				}
			}

			try {
				// When the socket is not connected, each datagram fills the buffer from offset 0
				// and is delivered on its own with its length and sender. Nothing carries over
				// between calls.
				DatagramPacket dp = new DatagramPacket(recvBuf, recvBuf.length);
				socket.receive(dp);
				int readlen = dp.getLength();
				readBytes += readlen;
				readMessages++;
				lastRecvTime = System.currentTimeMillis();

				if (isActive) {
					if (listener != null)
						listener.onChannelRecvFrom(SGNetError.SUCCESS, this, recvBuf, dp.getLength(), dp.getSocketAddress());
					if (handler != null)
						handler.onReceiveFrom(SGNetError.SUCCESS, this, recvBuf, dp.getLength(), dp.getSocketAddress());
				}
			} catch (SocketTimeoutException e) {
				// A timeout only means that no datagram arrived within 200 ms.
				return;
			} catch (IOException e) {
				if (isActive) {
					if (listener != null)
						listener.onChannelError(SGNetError.FAIL, this);
					if (handler != null)
						handler.onError(SGNetError.FAIL, this);
				}
				e.printStackTrace();
				return;
			}
		}
	}

	@Override
	public boolean close0() {
		if (!socket.isClosed()) {
			socket.close();
			return true;
		}
		return false;
	}

	@Override
	public String toString() {
		return socket.toString();
	}

	@Override
	public int getReceiveBufferSize() {
		// Returns 0 when the option cannot be read.
		try {
			return socket.getReceiveBufferSize();
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return 0;
	}

	@Override
	public int getSendBufferSize() {
		try {
			return socket.getSendBufferSize();
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return 0;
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
