/*
 * Enum of channel types with integer codes: CHANNEL_UDP is 0, and the two reserved constants hold
 * the bounds 1 and 10.
 */
package com.mivino.net.p2p.structs;

public enum SGChannelType {
	CHANNEL_UDP(0),
	MIN_CHANNEL_RESERVED(1),
	MAX_CHANNEL_RESERVED(10);
	
	private final int value;
	
	private SGChannelType(int value) {
		this.value = value;	
	}
	
	public int value() {
		return this.value;	
	}
}
