/*
 * Groups several UDP sessions behind one reliable-UDP acceptor, and keeps for each UDP session a
 * registry of the connector sessions bound to it. A key-string set, shared across all registries,
 * rejects a second connector with the same key. New connectors are placed on the least-loaded UDP
 * session, through getUdpPort. close0 reports a connect error for each connector still registered
 * and destroys every UDP session. The three process methods do no work and report true.
 */
package com.mivino.ioframe;

import com.mivino.util.SGAssert;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

final class IORudpAcceptorSession extends IORudpSession {
	/**
	 * Per-UDP-session registry of connector sessions, keyed by the connector's ID.
	 */
	class RudpConnectorSessionManager {
		HashMap<Integer, IORudpConnectorSession>	mapSession	= new HashMap<Integer, IORudpConnectorSession>();
	}

	/**
	 * Filled once in the constructor with one manager per UDP session passed in; only close0
	 * empties it.
	 */
	private final HashMap<IOSession, RudpConnectorSessionManager>	mapUdpSessionMgr	= new HashMap<IOSession, RudpConnectorSessionManager>();
	/**
	 * Used as a set: each value is its own key. It spans every UDP session, so a key string can be
	 * registered only once across the whole acceptor.
	 */
	private final HashMap<String, Object>							mapKey				= new HashMap<String, Object>();

	// ------------

	public IORudpAcceptorSession(IOAbstractService ioservice, int session_id, IOHandler handler,
			IOSession[] udpSessions) {
		super(ioservice, session_id, handler);

		// Each UDP session gets an empty registry, is tagged with this acceptor's ID under the
		// "SessionID" attribute, and has postReceive(1) called on it.
		for (int i = 0; i < udpSessions.length; i++) {
			IOSession udpSession = udpSessions[i];

			RudpConnectorSessionManager mgr = new RudpConnectorSessionManager();
			mapUdpSessionMgr.put(udpSession, mgr);

			udpSession.setAttribute("SessionID", new Integer(session_id));
			udpSession.postReceive(1);
		}
	}

	public IORudpConnectorSession getConnectorSession(IOSession udpSession, int localConnId) {
		RudpConnectorSessionManager mgr = mapUdpSessionMgr.get(udpSession);
		// udpSession must be one passed to the constructor, or mgr is null and this line throws
		// NullPointerException. An unknown localConnId returns null.
		IORudpConnectorSession connectorSession = mgr.mapSession.get(Integer.valueOf(localConnId));
		return connectorSession;
	}

	int getUdpPort() {
		// Reports the port of the UDP session with the fewest connectors. With registries holding
		// 3, 1 and 2 connectors, this is the port of the session holding 1.
		IOSession udpSession = allocAppropriateUdpSession();
		return ((InetSocketAddress) udpSession.getLocalAddress()).getPort();
	}

	boolean registerConnectorSession(IORudpConnectorSession connectorSession, IOSession udpSession, String keyString) {
		boolean ret = false;

		// A duplicate key leaves both maps unchanged and returns false. Otherwise the key is
		// recorded first and the connector is then filed under its own ID in the given UDP
		// session's registry.
		if (!mapKey.containsKey(keyString)) {
			mapKey.put(keyString, keyString);

			RudpConnectorSessionManager mgr = mapUdpSessionMgr.get(udpSession);
			mgr.mapSession.put(Integer.valueOf(connectorSession.getID()), connectorSession);

			ret = true;
		}

		return ret;
	}

	void unRegisterConnectorSession(IORudpConnectorSession connectorSession, IOSession udpSession) {
		// The key is removed even when udpSession has no registry. The null check below lets this
		// run after close0 has cleared the maps.
		mapKey.remove(connectorSession.keyString);

		RudpConnectorSessionManager mgr = mapUdpSessionMgr.get(udpSession);
		if (mgr != null) {
			mgr.mapSession.remove(Integer.valueOf(connectorSession.getID()));
		}
	}

	@Override
	boolean processReceiveBuffer(ReceiverBuffer recvBuffer) {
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

	@Override
	void close0() {
		// channelStatus -1 marks the acceptor closed. A second call returns here, so connectors
		// are not reported or UDP sessions destroyed twice.
		if (channelStatus == -1) {
			return;
		}
		channelStatus = -1;

		this.mapKey.clear();

		Set<Map.Entry<IOSession, RudpConnectorSessionManager>> entries = mapUdpSessionMgr.entrySet();
		Iterator<Map.Entry<IOSession, RudpConnectorSessionManager>> iter = entries.iterator();
		while (iter.hasNext()) {
			Map.Entry<IOSession, RudpConnectorSessionManager> entry = iter.next();
			RudpConnectorSessionManager mgr = entry.getValue();
			IOSession udpSession = entry.getKey();

			Set<Map.Entry<Integer, IORudpConnectorSession>> e = mgr.mapSession.entrySet();
			Iterator<Map.Entry<Integer, IORudpConnectorSession>> i = e.iterator();
			while (i.hasNext()) {
				Map.Entry<Integer, IORudpConnectorSession> _entry = i.next();
				IORudpConnectorSession connectorSession = _entry.getValue();

				// Each connector still registered receives onConnectError through the RUDP
				// service. Only then are the registry cleared and the UDP session destroyed
				// through its own service.
				getRudpService().onConnectError(connectorSession);
			}
			mgr.mapSession.clear();

			((IOAbstractSession) udpSession).getService().destroyIOSession(udpSession);
		}
		mapUdpSessionMgr.clear();
	}

	@Override
	public SocketAddress getLocalAddress() {
		// Returns the local address of whichever UDP session the HashMap iterates first. It
		// returns null when there are none, for example after close0.
		SocketAddress localAddress = null;

		Set<Map.Entry<IOSession, RudpConnectorSessionManager>> entries = mapUdpSessionMgr.entrySet();
		Iterator<Map.Entry<IOSession, RudpConnectorSessionManager>> iter = entries.iterator();
		if (iter.hasNext()) {
			Map.Entry<IOSession, RudpConnectorSessionManager> entry = iter.next();
			IOSession udpSession = entry.getKey();

			localAddress = udpSession.getLocalAddress();
		}

		return localAddress;
	}

	@Override
	public SocketAddress getRemoteAddress() {
		// Same first-entry choice as getLocalAddress, so with several UDP sessions the answer
		// depends on hash order.
		SocketAddress remoteAddress = null;

		Set<Map.Entry<IOSession, RudpConnectorSessionManager>> entries = mapUdpSessionMgr.entrySet();
		Iterator<Map.Entry<IOSession, RudpConnectorSessionManager>> iter = entries.iterator();
		if (iter.hasNext()) {
			Map.Entry<IOSession, RudpConnectorSessionManager> entry = iter.next();
			IOSession udpSession = entry.getKey();

			remoteAddress = udpSession.getRemoteAddress();
		}

		return remoteAddress;
	}

	@Override
	public int getSendBufferSize() {
		// No buffer sizes are kept here: both getters return 0 and both setters ignore their
		// argument.
		return 0;
	}

	@Override
	public int getReceiveBufferSize() {
		return 0;
	}

	@Override
	public void setReceiveBufferSize(int size) {
	}

	@Override
	public void setSendBufferSize(int size) {
	}

	// --------------------

	private IOSession allocAppropriateUdpSession() {
		IOSession appropriateSession = null;
		// Starting at Integer.MAX_VALUE makes the first session seen the provisional choice,
		// whatever its count.
		int max = Integer.MAX_VALUE;

		Set<Map.Entry<IOSession, RudpConnectorSessionManager>> entries = null;

		synchronized (mapUdpSessionMgr) {
			entries = mapUdpSessionMgr.entrySet();
			Iterator<Map.Entry<IOSession, RudpConnectorSessionManager>> iter = entries.iterator();
			while (iter.hasNext()) {
				Map.Entry<IOSession, RudpConnectorSessionManager> entry = iter.next();
				RudpConnectorSessionManager mgr = entry.getValue();
				IOSession udpSession = entry.getKey();

				int size = mgr.mapSession.size();
				// 最大为零，也就不用继续找了。
				if (size == 0) {
					appropriateSession = udpSession;
					break;
				} else if (size < max) {
					max = size;
					appropriateSession = udpSession;
				}
			}
		}

		// Fails when the acceptor was built with no UDP sessions or has been closed, since the map
		// is then empty.
		SGAssert.isTrue(appropriateSession != null);
		return appropriateSession;
	}
}
