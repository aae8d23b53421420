package com.mivino.net.p2p.rudp;

/**
 * RUDP error codes. LookupRudpErr compares against the ordinals, so keep this order.
 */
public enum SGRudpError {
	RUDP_E_SUCCESS,
	RUDP_E_UNKNOWN,
	RUDP_E_REMOTE_DISCONNECT,
	RUDP_E_RETRANSMIT_TIMEOUT
}
