/*
 * Enum naming the two relay server transports, UDP and TCP.
 */
package com.mivino.net.p2p.structs;

public enum SGRelayServerType {
	UDP,
	TCP;
}
