/*
 * Enum of packet type codes. The relay kinds use 0xD0 to 0xD2 and the p2p kinds use 0xF0 to 0xF7,
 * so the high nibble separates the two groups.
 */
package com.mivino.net.p2p.structs;

public enum SGRudpWorkStatus {
	udpt_relay_syn(0xD0),
	udpt_relay_data1(0xD1),
	udpt_relay_data2(0xD2),
	udpt_p2p_syn(0xF0),
	udpt_p2p_synack(0xF1),
	udpt_p2p_keepalive(0xF2),
	udpt_p2p_keepaliveack(0xF3),
	udpt_p2p_rudp(0xF4),
	udpt_p2p_udp(0xF5),
	udpt_p2p_udp_notify_req(0xF6),
	udpt_p2p_udp_notify_rsp(0xF7);
	
	private final int value;
	
	private SGRudpWorkStatus(int value) {
		this.value = value;	
	}
	
	public int value() {
		return this.value;	
	}
}
