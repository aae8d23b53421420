/*
 * Carries one received datagram with its sessions and sender address.
 */
package com.mivino.net;

import java.net.InetSocketAddress;

class ReceiverBuffer {
	SGAbstractNetRudpSession session;
	SGAbstractNetSocketSession udpSession;
	InetSocketAddress remoteAddress;
	byte[]buffer=null;
}
