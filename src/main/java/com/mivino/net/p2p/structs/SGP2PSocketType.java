/*
 * Lists the transport kinds a peer-to-peer socket can take, including none.
 */
package com.mivino.net.p2p.structs;

public enum SGP2PSocketType {
	P2P_SOCKET_NONE,
	P2P_SOCKET_RUDP,
	P2P_SOCKET_UDP,
	P2P_SOCKET_TCP_SEND,
	P2P_SOCKET_TCP
}
