package com.mivino.net.p2p.structs;

/**
 * Result carried in the lRet of a P2P TCP SYN; the ordinal goes on the wire.
 */
public enum SGTcpErrorCode {
	TCP_SUCCESS
}
