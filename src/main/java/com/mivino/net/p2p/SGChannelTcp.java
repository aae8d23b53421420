/*
 * Channel subclass that adds nothing; construction passes straight to the base channel.
 */
package com.mivino.net.p2p;

public class SGChannelTcp extends SGChannel{
	public SGChannelTcp(SGDefaultP2PService P2PClient, SGTransportUdp UdpChannel) {
		super(P2PClient, UdpChannel);
	}


}
