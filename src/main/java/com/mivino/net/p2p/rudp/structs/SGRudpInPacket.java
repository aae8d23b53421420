/*
 * Holds one incoming packet: two lengths, an offset, its header and its byte data. The copy
 * constructor gives the copy its own SGRudpHeader with the five fields copied, but both packets
 * share one data array. packet.hdr must be non-null, because its fields are read directly.
 */
package com.mivino.net.p2p.rudp.structs;

import com.mivino.util.SGAssert;

public class SGRudpInPacket
{
	public int nLen, nDataLen;

	public int nOffset;

	public SGRudpHeader hdr;

	public byte[] data;

	public SGRudpInPacket()
	{

	}

	public SGRudpInPacket( SGRudpInPacket packet )
	{
		SGAssert.isTrue( packet != null );

		nLen = packet.nLen;
		nDataLen = packet.nDataLen;
		nOffset = packet.nOffset;
		hdr = new SGRudpHeader();
		hdr.sFlags = packet.hdr.sFlags;
		hdr.sChannelId = packet.hdr.sChannelId;
		hdr.seqSeq = packet.hdr.seqSeq;
		hdr.seqAck = packet.hdr.seqAck;
		hdr.winRecv = packet.hdr.winRecv;
		data = packet.data;
	}
}
