package com.mivino.net.p2p.structs;

/**
 * State of a P2P channel. The ordinals are compared as ranges (CONNECT up to CONNECTED), so keep
 * this order.
 */
public enum SGChannelStatus {
	CHANNEL_INIT,
	CHANNEL_CONNECT,
	CHANNEL_CONNECTING,
	CHANNEL_CONNECTING_UDP,
	CHANNEL_CONNECTED,
	CHANNEL_DISCONNECTED,
	CHANNEL_NULL
}
