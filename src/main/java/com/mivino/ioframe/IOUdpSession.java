/*
 * Wraps a DatagramSocket that is bound at construction with address reuse and given a 50 ms
 * receive timeout. Sends go either through send0 to the connected peer or through sendTo0 to an
 * explicit address, and both stamp lastSendTime. recv0 polls the socket into a single reused
 * UdpRecvInfo, records the length and sender, and stamps lastRecvTime. Connect, disconnect, open
 * checks and buffer-size calls pass straight to the socket, and their errors are printed and
 * swallowed.
 */
package com.mivino.ioframe;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

final class IOUdpSession extends IOAbstractSession
{
	/**
	 * Every successful recv0 returns this one instance, and the next receive overwrites its
	 * buffer, so data must be copied out before calling recv0 again.
	 */
	private final UdpRecvInfo recvInfo = new UdpRecvInfo();
	private DatagramSocket socket;
	
	class UdpRecvInfo {
		/**
		 * Datagrams longer than 2048 bytes are truncated by receive, so recvlen never exceeds
		 * 2048.
		 */
		byte[]             buffer = new byte[2048];
		int                recvlen = 0;
		/**
		 * This is true when the socket is unconnected, and in that case remote holds the sender of
		 * the last datagram.
		 */
		boolean            isRecvfrom = true;
		SocketAddress      remote = null;
	}
	
	public IOUdpSession(IOSocketService socketService, int idSession, IOHandler ioHandler, SocketAddress localAddress) throws SocketException {
		super(socketService, idSession, ioHandler);
		
		if(socket == null) {
			// Passing null creates an unbound socket, so address reuse can be set before bind; the
			// option has no effect once the socket is bound.
			socket = new DatagramSocket(null);
			boolean bound = false;
			try {
				socket.setReuseAddress(true);
				socket.bind(localAddress);
				bound = true;
			} finally {
				// If setReuseAddress or bind throws, the socket is closed and the exception
				// propagates out of the constructor.
				if(!bound) socket.close();
			}
		}
		
		// With a 50 ms timeout, receive throws SocketTimeoutException rather than blocking
		// forever, which lets recv0 act as a poll.
		socket.setSoTimeout(50);
	}
	
	public boolean isConnected0()
	{
		return socket.isConnected();
	}
	
	public boolean isOpen0()
	{
		return !socket.isClosed();
	}

	boolean connect0(SocketAddress remote) {
		boolean bres = false;
		// A second connect while already connected does nothing and returns false.
		if(!socket.isConnected()){
			try {
				socket.connect(remote);
				bres = true;
			} catch (SocketException e) {
				e.printStackTrace();
			}
		}
		return bres;
	}

	boolean disconnect0() {
		boolean bres = false;
		if(!socket.isConnected()){
			bres = false;
		}
		else {
			socket.disconnect();
			bres = true;
		}
		return bres;
	}

	boolean send0(byte[] data, int offset, int length) {
		boolean bres = false;
		// The packet has no address, so it only works on a connected socket, where it goes to the
		// connected peer.
		if (isConnected0()){
			try {
				DatagramPacket packet = new DatagramPacket(data, offset, length);
				socket.send(packet);
				lastSendTime = System.currentTimeMillis();
				bres = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bres;
	}
	
	int sendTo0(byte[] data, int offset, int length, SocketAddress remote) {
		
		int sendlen = -1;
		// Returns -1 when the socket is closed, when the arguments are invalid or when send fails,
		// and 0 (not a byte count) on success.
		if(socket.isClosed()) return sendlen;
		
		DatagramPacket sendPacket = null;
		try {
			// The DatagramPacket constructor rejects a bad offset or length, or an unsupported
			// address, with IllegalArgumentException.
			sendPacket = new DatagramPacket(data,offset,length,remote);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return sendlen;
		}
		try {
			socket.send(sendPacket);
			lastSendTime = System.currentTimeMillis();
			sendlen = 0;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sendlen;	
	}

	// Returns the shared receive buffer, or null on timeout, error, or when nothing is expected
	UdpRecvInfo recv0() {
		
		UdpRecvInfo recvInfo = null;
		
		// When noticeLen is 0, no receive is attempted at all.
		if(noticeLen == 0)return recvInfo;
		if(socket.isClosed())return recvInfo;
		
		try {
			// A fresh packet spanning the whole buffer is needed each time, because receive
			// shrinks a packet's length to the size of the datagram it got.
			DatagramPacket recvPacket = new DatagramPacket(this.recvInfo.buffer, 0, this.recvInfo.buffer.length);
			socket.receive(recvPacket);
			
			this.recvInfo.recvlen = recvPacket.getLength();
			this.recvInfo.isRecvfrom = !isConnected0();
			// When the socket is connected, remote is not updated and keeps whatever value it held
			// before.
			if(this.recvInfo.isRecvfrom)this.recvInfo.remote = recvPacket.getSocketAddress();
			lastRecvTime = System.currentTimeMillis();

			recvInfo = this.recvInfo;

		} catch (SocketTimeoutException e) {
			// A timeout after 50 ms is the normal empty-poll case and yields null.
			recvInfo = null;
		} catch (IOException e) {
			recvInfo = null;
		}
		
		return recvInfo;
	}



	@Override
	void close0() {
		
		if(!socket.isClosed()){
			socket.close();
		}
	
	}

	@Override
	public SocketAddress getLocalAddress() {
		return socket.getLocalSocketAddress();
	}

	@Override
	public SocketAddress getRemoteAddress() {
		// Null while the socket is not connected.
		return socket.getRemoteSocketAddress();
	}

	
	@Override
	public int getReceiveBufferSize() {
		int bsize = 0;
		try {
			bsize = socket.getReceiveBufferSize();
		} catch (SocketException e) {
			// A failed query reports a size of 0.
			bsize = 0;
			e.printStackTrace();
		}
		return bsize;
	}
	
	@Override
	public int getSendBufferSize() {
		int bsize = 0;
		try {
			bsize = socket.getSendBufferSize();
		} catch (SocketException e) {
			bsize = 0;
			e.printStackTrace();
		}
		return bsize;
	}
	
	@Override
	public void setReceiveBufferSize(int bsize) {
		try {
			socket.setReceiveBufferSize(bsize);
		} catch (SocketException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void setSendBufferSize(int bsize) {	
		try {
			socket.setSendBufferSize(bsize);
		} catch (SocketException e) {
			e.printStackTrace();
		}
	}

	
	@Override
	public String toString() {
		return socket.toString();
	}
}
