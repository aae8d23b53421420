/*
 * Wraps a non-blocking NIO DatagramChannel as a session, mapping each low-level operation the NIO
 * session base class calls (connect0, read0, write0, send0, receive0, register0, close0) onto the
 * channel. The constructor opens the channel and sets up the receive and send buffers. Each
 * successful transfer adds to the readBytes and writtenBytes counters. Most failures are printed
 * and turned into false, null, 0 or -1 returns, but receive0 lets IOException propagate to its
 * caller. A failed bind also closes the channel, so the session reports itself closed afterwards.
 */
package com.mivino.net;

import java.io.IOException;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.LinkedList;

class SGNetNioUdpSession extends SGNetNioSession {

	//----------------------------------------------------------------------------------------
	// 成员
	//----------------------------------------------------------------------------------------
	private final DatagramChannel datagramChannel;
	
	//----------------------------------------------------------------------------------------
	// 构造/析构
	//----------------------------------------------------------------------------------------
	public SGNetNioUdpSession(SGAbstractNetSocketService service, int id) throws IOException {
		super(service, id);
		// 131072 bytes (128 KiB) is larger than the biggest possible UDP payload, so a datagram
		// received into the empty buffer is never truncated by DatagramChannel.receive.
		this.recvData = new byte[ 131072 ];
		// Wrapping the array means bytes the channel puts into recvBuffer appear in recvData
		// without a copy.
		this.recvBuffer = ByteBuffer.wrap(recvData);
		this.sendBuffer = ByteBuffer.allocate(1);
		// clear sets position 0 and limit to capacity, ready to be filled by a read.
		this.recvBuffer.clear();
		// Flipping the fresh 1-byte buffer sets its limit to 0, so it starts with nothing
		// remaining to send.
		this.sendBuffer.flip();
		
		this.queueSend = new LinkedList<>();
		this.datagramChannel = DatagramChannel.open();
		// Non-blocking mode is required before the channel can be registered with a Selector in
		// register0.
		this.datagramChannel.configureBlocking(false);
	}

	//----------------------------------------------------------------------------------------
	// 属性
	//----------------------------------------------------------------------------------------
	@Override
	public SocketAddress getLocalAddress() {
		// Returns null while the socket is not yet bound.
		return this.datagramChannel.socket().getLocalSocketAddress();
	}

	@Override
	public SocketAddress getRemoteAddress() {
		// Returns null unless connect0 has set a peer.
		return this.datagramChannel.socket().getRemoteSocketAddress();
	}

	@Override
	public SGSocketType getSocketType() {
		return SGSocketType.UDP;
	}

	//----------------------------------------------------------------------------------------
	// 功能
	//----------------------------------------------------------------------------------------
	@Override
	boolean connect0(SocketAddress target, long timeout) {
		boolean ret = false;
		try {
			// A UDP connect sends nothing; it only fixes the peer used by read0 and write0, so the
			// timeout argument has no effect here.
			this.datagramChannel.connect(target);
			ret = true;
		} catch (IOException e) {
			e.printStackTrace();
			ret = false;
		}
		return ret;
	}

	@Override
	boolean disconnect0() {
		boolean ret = false;
		// Returns false when there is no peer to drop, which close0 ignores.
		if(this.datagramChannel.isConnected()) {
			try {
				this.datagramChannel.disconnect();
				ret = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	@Override
	SelectionKey register0(Selector sel, int ops, Object att) {
		SelectionKey key = null;
		// Registering a closed channel would throw, so a closed session yields a null key instead.
		if(this.datagramChannel.isOpen()) {
			try {
				key = this.datagramChannel.register(sel, ops, att);
			} catch (ClosedChannelException e) {
				e.printStackTrace();
			}
		}
		return key;
	}

	@Override
	int write0(ByteBuffer buffer) {
		int ret = 0;
		try {
			// Returns 0 when the non-blocking write could not go out, and -1 on I/O failure, so
			// callers can tell the two apart.
			ret = this.datagramChannel.write(buffer);
			this.writtenBytes += ret;
		} catch (IOException e) {
			e.printStackTrace();
			ret = -1;
		}
		return ret;
	}

	@Override
	int read0(ByteBuffer buffer) {
		int ret = 0;
		try {
			ret = this.datagramChannel.read(buffer);
			this.readBytes += ret;
		} catch (IOException e) {
			e.printStackTrace();
			ret = -1;
		}
		return ret;
	}

	@Override
	int send0(ByteBuffer buffer, SocketAddress target) {
		int ret = 0;
		try {
			// A datagram is sent whole or not at all: the result is either every remaining byte of
			// the buffer or 0 when the socket's output buffer has no room.
			ret = this.datagramChannel.send(buffer, target);
			this.writtenBytes += ret;
		} catch (IOException e) {
			e.printStackTrace();
			ret = -1;
		}
		return ret;
	}

	@Override
	SocketAddress receive0(ByteBuffer buffer) throws IOException {
		// In non-blocking mode this returns null when no datagram is waiting.
		SocketAddress addr = this.datagramChannel.receive(buffer);
		// The counter adds the buffer's position, which equals the datagram length only when the
		// buffer started at position 0; for example an empty buffer that receives 100 bytes adds
		// 100.
		this.readBytes += buffer.position();
		return addr;
	}

	@Override
	public boolean close0() {
		// Returns true only for the call that actually closes the channel, so a second close0
		// returns false.
		disconnect0();
		if(this.datagramChannel.isOpen()) {
			try {
				this.datagramChannel.close();
				return true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	@Override
	boolean isOpen0() {
		return this.datagramChannel.isOpen();
	}

	@Override
	public boolean isConnected() {
		return this.datagramChannel.isConnected();
	}

	@Override
	public String toString() {
		return this.datagramChannel.toString();
	}
	
	public boolean bind(SocketAddress local) {
		boolean ret = false;
		try 
		{
			// A null address binds to an ephemeral port on the wildcard address.
			this.datagramChannel.socket().bind(local);
			ret = true;
		} 
		catch (SocketException e) 
		{
			e.printStackTrace();
			try {
				// Closing on failure leaves isOpen0 false, so the session cannot be registered
				// afterwards.
				this.datagramChannel.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		return ret;
	}	
	
	@Override
	public int getReceiveBufferSize()
	{
		if(this.datagramChannel != null)
		{
			try 
			{
				// On a SocketException the method falls through and reports 0.
				return this.datagramChannel.socket().getReceiveBufferSize();
			} 
			catch (SocketException e) 
			{
				e.printStackTrace();
			}
		}

		return 0;
	}
	
	@Override
	public int getSendBufferSize()
	{
		if(this.datagramChannel != null)
		{
			try 
			{
				return this.datagramChannel.socket().getSendBufferSize();
			} 
			catch (SocketException e) 
			{
				e.printStackTrace();
			}
		}

		return 0;
	}
	  
	@Override
	public void setReceiveBufferSize(int size)
	{
		if(this.datagramChannel != null)
		{
			try 
			{
				// The operating system treats the size as a hint and may use a different value.
				this.datagramChannel.socket().setReceiveBufferSize(size);
			} 
			catch (SocketException e) 
			{
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void setSendBufferSize(int size)
	{
		if(this.datagramChannel != null)
		{
			try 
			{
				this.datagramChannel.socket().setSendBufferSize(size);
			} 
			catch (SocketException e) 
			{
				e.printStackTrace();
			}
		}
	}	
	
}
