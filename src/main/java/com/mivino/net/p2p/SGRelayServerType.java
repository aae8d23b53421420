/*
 * Lists the two transports a relay server can use, UDP or TCP.
 */
package com.mivino.net.p2p;

public enum SGRelayServerType{
	UDP,
	TCP
}
