/*
 * Names P2P progress states: trying direct private, direct public or UDP relay paths, using direct
 * or relay, keepalive timeout and connect failure.
 */
package com.mivino.net.p2p.structs;

public enum SGP2PStatus{
	P2P_STATUS_START_TRY_DIRECT_PRIVATE,
	P2P_STATUS_START_TRY_DIRECT_PUBLIC,
	P2P_STATUS_START_TRY_UDP_RELAY,
	P2P_STATUS_USE_DIRECT,
	P2P_STATUS_USE_UDP_RELAY,
	P2P_STATUS_KEEPALIVE_TIMEOUT,
	P2P_STATUS_CONNECT_FAILED
}
