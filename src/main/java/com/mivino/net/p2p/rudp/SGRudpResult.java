package com.mivino.net.p2p.rudp;

/**
 * Result of handing an RUDP datagram to the UDP layer.
 */
public enum SGRudpResult {
	RUDP_RET_SUCCESS,
	RUDP_RET_ERROR
}
