package com.mivino.net.p2p;

/**
 * Not the structs SGP2PSocketType used by SGP2PSession and SGTransportRudp.
 */
public enum SGP2PSocketType {
	P2P_SOCKET_NONE,
	P2P_SOCKET_RUDP,
	P2P_SOCKET_UDP,
	P2P_SOCKET_TCP_SEND,
	P2P_SOCKET_TCP
}
