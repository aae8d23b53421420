package com.mivino.net.p2p.rudp;

/**
 * RUDP error codes. The explicit values 0 to 3 match declaration order; LookupRudpErr compares
 * against the ordinals.
 */
public enum SGRudpError {
	// Success or (customised or no more specific) failure
	RUDP_E_SUCCESS(0),

	// Unknown res
	RUDP_E_UNKNOWN(1),

	// Remote end terminated the connection ungracefully
	RUDP_E_REMOTE_DISCONNECT(2),

	// Max retransmit count reached
	RUDP_E_RETRANSMIT_TIMEOUT(3);

	private final int value;

	private SGRudpError(int iv) {
		this.value = iv;
	}

	public int value() {
		return value;
	}

}
