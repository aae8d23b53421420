/*
 * Enum of P2P result codes: P2P_E_SUCCESS is 0 and the failure kinds take 1 through 4, returned by
 * value().
 */
package com.mivino.net.p2p.structs;

public enum SGP2PError {
	P2P_E_SUCCESS(0),
	P2P_E_UNKNOWN(1),
	P2P_E_REMOTE_DISCONNECT(2),
	P2P_E_RETRANSMIT_TIMEOUT(3),
	P2P_E_NET_TIMEOUT(4); 
	
	private final int value;
	
	private SGP2PError(int value) {
		this.value = value;	
	}
	
	public int value() {
		return this.value;	
	}
}
