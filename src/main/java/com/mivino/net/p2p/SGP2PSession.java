/*
 * Declares the operations of one P2P session: access to its service and handler, a key/value
 * attribute store, and per-peer operations. Most per-peer calls name a remote user plus a channel
 * id and return a boolean. Those operations cover sending and posting receives, unsend/unrecv and
 * numbered timers, connecting with optional relay info, exchanging local and remote network info,
 * closing and querying the socket type.
 */
package com.mivino.net.p2p;

import com.mivino.net.p2p.structs.SGP2PRelayInfo;

public interface SGP2PSession {
	
	SGP2PService getService();

	SGP2PHandler getHandler();

	boolean setHandler(SGP2PHandler handler);

	int getId();
	
	Object removeAttribute(Object key);

	Object setAttribute(Object key, Object value);
	
	boolean containsAttribute(Object key);

	Object getAttribute(Object key);

	/**
	 * Sends the length bytes of data starting at offset to the given remote user's channel.
	 */
	boolean send(String strRemoteUser, short channelId, byte[] data,
			int offset, int length);

	boolean postReceive(String strRemoteUser, short channelId, int recvBufNum);

	boolean setUnsendTimer(String strRemoteUser, short channelId, int timeout);

	boolean killUnsendTimer(String strRemoteUser, short channelId);

	boolean setUnrecvTimer(String strRemoteUser, short channelId, int timeout);

	boolean killUnrecvTimer(String strRemoteUser, short channelId);

	boolean setTimer(String strRemoteUser, short channelId, int nTimerId,
			int nInterval, Object pObject, boolean ready);

	boolean killTimer(String strRemoteUser, short channelId, int nTimerId);

	boolean isActive();

	boolean connect(String strRemoteUser, short channelId, SGP2PRelayInfo[] RelayInfo);
	
	boolean onLocalNetInfoReceived(String strRemoteUser, short channelId);
	
	byte[] getLocalNetInfo(String strRemoteUser, short channelId);
	
	/**
	 * The remote network info is passed as NetSize bytes of NetInfo starting at offset, together
	 * with optional relay entries.
	 */
	boolean setRemoteNetInfo(String strRemoteUser, short channelId, byte[] NetInfo, int offset, int NetSize,
			SGP2PRelayInfo[] RelayInfo);
	
	boolean close(String strRemoteUser, short channelId);
	
	com.mivino.net.p2p.structs.SGP2PSocketType getSocketType(String strRemoteUser, short channelId);
}
