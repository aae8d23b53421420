package com.mivino.net.p2p.structs;

/**
 * First byte of every P2P TCP packet; the ordinal goes on the wire as a u8.
 */
public enum SGTcpPduType {
	TCP_PDU_SYN_REQ,
	TCP_PDU_DATA,
	TCP_PDU_KEEPALIVE
}
