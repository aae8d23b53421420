/*
 * Accepts reliable-UDP connections over a set of underlying UDP sessions, creating one connector
 * session per accepted peer. The constructor installs one shared NetHandler on every UDP session
 * and starts receiving. The handler answers ping requests at once, queues connect requests into
 * the pool's receive list for later handling by processReceiveBuffer, and forwards every other
 * packet to the connector session whose id appears at offset 13. processConnectRequest checks the
 * header, rejects keys already in mapKey, creates the connector on the UDP session the request
 * arrived on, and notifies the service. closeConnectorSession undoes that registration, and close0
 * reports every remaining connector as a connect error and disposes the UDP sessions.
 */
package com.mivino.net;

import com.mivino.lang.SGByteStream;
import com.mivino.lang.SGMemoryStream;
import com.mivino.lang.SGUByte;
import com.mivino.util.SGAssert;
import com.mivino.util.SGFunction;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SGNetRudpAcceptorSession extends SGAbstractNetRudpSession {
	/**
	 * Holds the string form of each accepted connection key, mapped to the raw key, so a repeated
	 * connect request with the same key creates no second connector.
	 */
	ConcurrentHashMap<String, Object> mapKey = new ConcurrentHashMap<String, Object>();
	/**
	 * One connector manager per underlying UDP session; the key set is the list of UDP sessions
	 * this acceptor listens on.
	 */
	private HashMap<SGAbstractNetSocketSession, RudpConnectorSessionManager> mapUdpSessionMgr = new HashMap<SGAbstractNetSocketSession, RudpConnectorSessionManager>();
	private final NetHandler netHandler = new NetHandler();
	/**
	 * Passed on to each connector session this acceptor creates.
	 */
	private final boolean fastProcess;
	public SGNetRudpAcceptorSession(SGAbstractNetService service, int id,
			SGNetSession[] udpSessions, boolean fastProcess) {
		super(service, id);
		this.fastProcess = fastProcess;
		for(int i = 0; i < udpSessions.length; i++) {
			SGAbstractNetSocketSession udpSession = (SGAbstractNetSocketSession)udpSessions[i];
			RudpConnectorSessionManager mgr = new RudpConnectorSessionManager();
			mapUdpSessionMgr.put(udpSession, mgr);
			// All UDP sessions share the one handler, which looks up the right manager from the
			// session passed to each callback.
			udpSession.setHandler(netHandler);
			udpSession.postReceive(1);
		}
	}
	@Override	
	boolean close0() {
		// -1: closed
		if(channelStatus == -1) {
			return false;
		}
		// Marking the status first makes any later close0 return false at once.
		channelStatus = -1;
		mapKey.clear();
		for(Iterator<Map.Entry<SGAbstractNetSocketSession,RudpConnectorSessionManager>> iter = mapUdpSessionMgr.entrySet().iterator(); iter.hasNext();) {
			Map.Entry<SGAbstractNetSocketSession,RudpConnectorSessionManager> entry = iter.next();
			RudpConnectorSessionManager mgr = entry.getValue();
			SGAbstractNetSocketSession session = entry.getKey();
			for(Iterator<Map.Entry<Integer, SGNetRudpConnectorSession>> iter2 = mgr.mapSession.entrySet().iterator(); iter2.hasNext();) {
				Map.Entry<Integer, SGNetRudpConnectorSession> entry2 = iter2.next();
				SGNetRudpConnectorSession connectorSession = entry2.getValue();
				// Each still-registered connector is reported as a connect error before its
				// manager is emptied.
				getRudpService().onConnectError(connectorSession);
			}
			mgr.mapSession.clear();
			// Each UDP session is disposed through its own service.
			session.getService().dispose(session);
		}
		mapUdpSessionMgr.clear();
		return true;
	}
	@Override
	public SocketAddress getLocalAddress() {
		SocketAddress localAddress = null;
		
		// Only the first entry is read, and HashMap order is unspecified, so with several UDP
		// sessions the address comes from any one of them; with none it stays null.
		for(Iterator<Map.Entry<SGAbstractNetSocketSession,RudpConnectorSessionManager>> iter = mapUdpSessionMgr.entrySet().iterator(); iter.hasNext();) {
			Map.Entry<SGAbstractNetSocketSession,RudpConnectorSessionManager> entry = iter.next();
			SGAbstractNetSocketSession session = entry.getKey();
			localAddress = session.getLocalAddress();
			break;
		}
		return localAddress;
	}
	
	@Override
	public SocketAddress getRemoteAddress() 
	{
		SocketAddress remoteAddress = null;
		
		for(Iterator<Map.Entry<SGAbstractNetSocketSession,RudpConnectorSessionManager>> iter = mapUdpSessionMgr.entrySet().iterator(); iter.hasNext();) {
			Map.Entry<SGAbstractNetSocketSession,RudpConnectorSessionManager> entry = iter.next();
			SGAbstractNetSocketSession session = entry.getKey();
			remoteAddress = session.getRemoteAddress();
			break;
		}
		return remoteAddress;
	}
	
	@Override
	public SGSocketType getSocketType() {
		return SGSocketType.ACCEPT_RUDP;
	}
	
	@Override
	boolean processReceiveBuffer(ReceiverBuffer recvBuffer) {
		// 259: connect request
		if(SGByteStream.readUShort(recvBuffer.buffer, 4) == 259) {
			processConnectRequest(recvBuffer);
		}
		return true;
	}
	
	@Override
	boolean processSendBuffer() {
		return true;
	}
	
	@Override
	boolean processHasReadyData() {
		return true;
	}	
	
	void closeConnectorSession(SGNetRudpConnectorSession connectorSession, SGAbstractNetSocketSession udpSession) {
		// Removing the key lets the same key connect again later.
		mapKey.remove(connectorSession.keyString);
		RudpConnectorSessionManager mgr = mapUdpSessionMgr.get(udpSession);
		if(mgr != null) {
			mgr.mapSession.remove(connectorSession.getId());
		}
	}

	// Picks the UDP session with the fewest connector sessions
	private SGAbstractNetSocketSession allocAppropriateUdpSession() {
		// A session with zero connectors wins at once; otherwise the smallest count wins, with
		// ties going to the one met first, so counts 3, 1, 1 pick the first session with 1. The
		// assertion requires at least one UDP session.
		synchronized(mapUdpSessionMgr) {
			int min = Integer.MAX_VALUE;
			SGAbstractNetSocketSession appropriateSession = null;
			for(Iterator<Map.Entry<SGAbstractNetSocketSession,RudpConnectorSessionManager>> iter2 = mapUdpSessionMgr.entrySet().iterator(); iter2.hasNext();) {
				Map.Entry<SGAbstractNetSocketSession,RudpConnectorSessionManager> entry = iter2.next();
				RudpConnectorSessionManager mgr2 = entry.getValue();
				SGAbstractNetSocketSession session = entry.getKey();
				int size = mgr2.mapSession.size();
				if(size == 0) {
					appropriateSession = session;
					break;
				} else if(size < min) {
					min = size;
					appropriateSession = session;
				}
			}
			SGAssert.isTrue(appropriateSession != null);
			return appropriateSession;	
		}
	}
	
	class RudpConnectorSessionManager {
		ConcurrentHashMap<Integer, SGNetRudpConnectorSession> mapSession = new ConcurrentHashMap<Integer, SGNetRudpConnectorSession>();
	}
	
	class NetHandler extends SGNetHandlerAdapter {
		@Override
		public void onReceiveFrom(SGNetError error, SGNetSession session, byte[] buffer, int len,
				SocketAddress remote) {
			// The lock is held only while checking that this acceptor is still pooled and open;
			// dispatching happens after it is released.
			getPoolInfo().locker.lock();
			try {
				if(!getPoolInfo().mapSession.containsKey(getId())) {
					return;
				}
				// 3: opened
				if(channelStatus != 3) {
					return;
				}
			} finally {
				getPoolInfo().locker.unlock();
			}
			// Byte 0 of every packet is the command.
			SGUByte cmd = new SGUByte(buffer[0]);
			// 162: ping request, 255: udp package
			if((cmd.valueOfUByte()) == 162) {
				processPingRequest(session, buffer, len, remote);
			} else if(cmd.valueOfUByte() == 255) {
				// Six bytes are needed so the unsigned short at offset 4 can be read.
				if(len < 6) {
					return;
				}
				if(SGByteStream.readUShort(buffer, 4) == 259) {
					ReceiverBuffer recvBuffer = new ReceiverBuffer();
					recvBuffer.session = SGNetRudpAcceptorSession.this;
					recvBuffer.udpSession = (SGAbstractNetSocketSession)session;
					recvBuffer.remoteAddress = (InetSocketAddress)remote;
					// The packet is copied because it is processed later from the queue, after
					// this callback has returned.
					recvBuffer.buffer = new byte[len];
					System.arraycopy(buffer, 0, recvBuffer.buffer, 0, len);
					getPoolInfo().lstRecvBuffer.offer(recvBuffer);
				} else { //已连接
					// Seventeen bytes are needed so the 4-byte connection id at offset 13 can be
					// read.
					if(len < 17) {
						return;
					}
					int localConnId = SGByteStream.readInt(buffer, 13);
					RudpConnectorSessionManager mgr = mapUdpSessionMgr.get(session);
					// Packets whose id matches no registered connector are dropped.
					SGNetRudpConnectorSession connectorSession = mgr.mapSession.get(localConnId);
					if(connectorSession != null) {
						connectorSession.getNetHandler().onReceiveFrom(error, session, buffer, len, remote);
					}
				}
			}
		}
	}
	
	/**
	 * Turns the request into a ping response by overwriting byte 0 of the caller's buffer, then
	 * appends the port of the least-loaded UDP session as an unsigned short and sends it back to
	 * the pinger.
	 */
	void processPingRequest(SGNetSession session, byte[] buffer, int len, SocketAddress remote) {
		SGMemoryStream os = new SGMemoryStream();
		os.init();
		// ping response
		buffer[0] = (byte)0xA3;
		os.writeBytes(buffer, 0, len);
		os.writeUShort(((InetSocketAddress)allocAppropriateUdpSession().getLocalAddress()).getPort());
		session.sendTo(remote, os.getData(), os.getOffset(), os.tell());
	}
	
	private boolean processConnectRequest(ReceiverBuffer recvBuffer) {
		boolean ret = false;
		// The stream starts at offset 1, skipping the command byte.
		SGByteStream os = new SGByteStream(recvBuffer.buffer, 1, recvBuffer.buffer.length - 1, true);
		SGAbstractNetRudpSession.FixedHead fixedHead = new SGAbstractNetRudpSession.FixedHead();
		if(readFixedHead(os, fixedHead)) {
			// The header length must equal the whole packet, command byte included.
			if(fixedHead.pdulen != recvBuffer.buffer.length) {
				return false;
			}
			// A request that already carries a connection id, or spans more than one package, is
			// rejected.
			if(fixedHead.isUsedConnId || fixedHead.pkgCnt != 1) {
				return false;
			}
			// Twenty bytes cover the fields read next: 4 (id) + 2 + 2 + 8 + 4.
			if(os.getUnusedBufSize() < 20) {
				return false;
			}
		} else {
			return false;
		}
		int remoteConnId = os.readInt();
		int wndSize = os.readUShort();
		int mtu = os.readUShort();
		long timerLen = os.readLong();
		long target = os.readUInt();

		String keyString = SGFunction.bytesToString(fixedHead.key);
		// A retransmitted request with a known key returns false and creates nothing.
		if(!mapKey.containsKey(keyString)){
			mapKey.put(keyString, fixedHead.key);	
			// The connector uses the UDP session the request arrived on, not the least-loaded one.
			RudpConnectorSessionManager mgr = mapUdpSessionMgr.get(recvBuffer.udpSession);
			SGNetRudpConnectorSession connectorSession = getRudpService().createRudpConnectorSession(recvBuffer.udpSession, fastProcess); 
			connectorSession.acceptorSession = this;
			connectorSession.remoteConnId = remoteConnId;
			connectorSession.keyString = keyString;
			connectorSession.remoteAddress = recvBuffer.remoteAddress;
			// Registering by id before answering lets the handler route the peer's following
			// packets, whose offset-13 id equals this id, to the new connector.
			mgr.mapSession.put(connectorSession.getId(), connectorSession);
			
			connectorSession.processUdpConnectRequest(fixedHead.mask, fixedHead.pkgId, fixedHead.len, fixedHead.key);
			
			System.out.println("processConnectRequest "+connectorSession);
			
			// The service hears of the accept only after the connector is registered and has
			// answered the request.
			getRudpService().onAcceptConnecter(this, connectorSession);				
			ret = true;
		}
		return ret;
	}
	/**
	 * The acceptor owns no socket, so buffer sizes read as 0 and the setters do nothing.
	 */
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
