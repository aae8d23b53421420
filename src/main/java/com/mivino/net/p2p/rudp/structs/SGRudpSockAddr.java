/*
 * Identifies an endpoint by an SGRudpAddrT plus a channel id, and equals and hashCode use both
 * together. The same address on two channels therefore gives two distinct values. The copy
 * constructor builds a new SGRudpAddrT, but that object still shares its InetSocketAddress with
 * the source.
 */
package com.mivino.net.p2p.rudp.structs;

import com.mivino.util.SGAssert;

public class SGRudpSockAddr
{
	public SGRudpAddrT RudpAddr;
	public short ChannelId;

	public SGRudpSockAddr()
	{
		RudpAddr = new SGRudpAddrT();
	}

	public SGRudpSockAddr( SGRudpSockAddr sockaddr )
	{
		SGAssert.isTrue( sockaddr != null );
		ChannelId = sockaddr.ChannelId;
		RudpAddr = new SGRudpAddrT( sockaddr.RudpAddr );
	}

	@Override
	public boolean equals( Object obj )
	{
		if( obj instanceof SGRudpSockAddr )
		{
			SGRudpSockAddr sockaddr = (SGRudpSockAddr)obj;
			// RudpAddr must be non-null; both constructors set it.
			return ChannelId == sockaddr.ChannelId && RudpAddr.equals( sockaddr.RudpAddr );
		}

		return super.equals( obj );
	}

	@Override
	public int hashCode()
	{
		int nHash = 0;
		// The hash is the channel id XOR the address hash. For example, channel 3 with an empty
		// address (hash 0) gives 3.
		return ( (int)ChannelId ) ^ nHash ^ RudpAddr.hashCode();
	}

}
