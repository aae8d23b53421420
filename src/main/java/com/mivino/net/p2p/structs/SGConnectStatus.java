/*
 * Enum of handshake and keep-alive message kinds with integer codes; the codes skip 3, going 0, 1,
 * 2, then 4, 5.
 */
package com.mivino.net.p2p.structs;

public enum SGConnectStatus {
	connect_req(0),
	connect_rsp(1),
	connect_ack(2),
	keep_alive_req(4),
	keep_alive_rsp(5);
	
	private final int value;
	
	private SGConnectStatus(int value) {
		this.value = value;	
	}
	
	public int value() {
		return this.value;	
	}
}
