/*
 * Holds one receive result: an error code, a sender address and an incoming packet. Both
 * non-default constructors put each non-null address and packet into a fresh object built by that
 * type's copy constructor, and keep null as null. The copied SGRudpInPacket still shares its data
 * array with the source.
 */
package com.mivino.net.p2p.rudp.structs;

import com.mivino.net.p2p.rudp.SGRudpCSockAddr;

public class SGRudpCRecvEntry
{

	public int nError;
	public SGRudpCSockAddr addrFrom;
	public SGRudpInPacket Packet;

	public SGRudpCRecvEntry()
	{
		nError = 0;
		addrFrom = null;
		Packet = null;
	}

	public SGRudpCRecvEntry( SGRudpCRecvEntry recventry )
	{
		nError = recventry.nError;

		if( recventry.addrFrom != null )
		{
			addrFrom = new SGRudpCSockAddr( recventry.addrFrom );
		}
		else
		{
			addrFrom = null;
		}

		// The null check is needed because SGRudpInPacket's copy constructor asserts that its
		// argument is non-null.
		if( recventry.Packet != null )
		{
			Packet = new SGRudpInPacket( recventry.Packet );
		}
		else
		{
			Packet = null;
		}
	}

	public SGRudpCRecvEntry( int nError, SGRudpCSockAddr addrFrom, SGRudpInPacket Packet )
	{
		this.nError = nError;

		if( addrFrom != null )
		{
			this.addrFrom = new SGRudpCSockAddr( addrFrom );
		}
		else
		{
			this.addrFrom = null;
		}

		if( Packet != null )
		{
			this.Packet = new SGRudpInPacket( Packet );
		}
		else
		{
			this.Packet = null;
		}
	}
}
