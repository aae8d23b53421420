/*
 * Holds one outgoing packet: nCnt, the ulFirstTS and ulLastTS values, ulDupAcks, seqRecover,
 * ulSending, its header and its payload. serializeTo writes the six numeric fields, then the
 * 12-byte header, then every byte of data. serializeFrom reads them back in the same order.
 * ulDataLen is copied by the copy constructor but is never serialized or compared. The copy
 * constructor builds a new header, shares the data array, and requires packet.hdr to be non-null.
 */
package com.mivino.net.p2p.rudp.structs;

import com.mivino.lang.SGByteStream;
import com.mivino.lang.SGStreamObject;
import com.mivino.util.SGAssert;

public class SGRudpOutPacket implements SGStreamObject
{

	public SGRudpHeader hdr;

	public int nCnt;

	public long ulFirstTS;
	public long ulLastTS;

	public long ulDupAcks;

	public long seqRecover;

	public long ulSending;

	public long ulDataLen;

	public byte[] data;

	public SGRudpOutPacket()
	{
	}

	public SGRudpOutPacket( SGRudpOutPacket packet )
	{
		SGAssert.isTrue( packet != null );

		nCnt = packet.nCnt;
		ulFirstTS = packet.ulFirstTS;
		ulLastTS = packet.ulLastTS;
		ulDupAcks = packet.ulDupAcks;
		seqRecover = packet.seqRecover;
		ulSending = packet.ulSending;

		ulDataLen = packet.ulDataLen;
		hdr = new SGRudpHeader();
		hdr.sFlags = packet.hdr.sFlags;
		hdr.sChannelId = packet.hdr.sChannelId;
		hdr.seqSeq = packet.hdr.seqSeq;
		hdr.seqAck = packet.hdr.seqAck;
		hdr.winRecv = packet.hdr.winRecv;
		data = packet.data;
	}

	@Override
	public void serializeFrom( SGByteStream is )
	{
		nCnt = is.readInt();
		ulFirstTS = is.readUInt();
		ulLastTS = is.readUInt();
		ulDupAcks = is.readUInt();
		seqRecover = is.readUInt();
		ulSending = is.readUInt();

		// Reuses an existing header or creates one, so a packet made with the no-argument
		// constructor can be read.
		if( hdr == null )
		{
			hdr = new SGRudpHeader();
		}
		hdr.serializeFrom( is );

		// The payload length is is.tell() minus is.getOffset(). It is worked out once to size the
		// array and again for the read, so both must give the same value.
		data = new byte[is.tell() - is.getOffset()];
		is.readBytes( data, 0, is.tell() - is.getOffset() );
	}

	@Override
	public void serializeTo( SGByteStream os )
	{
		os.writeInt( nCnt );
		os.writeUInt( ulFirstTS );
		os.writeUInt( ulLastTS );
		os.writeUInt( ulDupAcks );
		os.writeUInt( seqRecover );
		os.writeUInt( ulSending );

		hdr.serializeTo( os );

		// data must be non-null. The whole array is written with no length prefix, so a reader has
		// to get the payload size from the stream's own bounds.
		os.writeBytes( data, 0, data.length );
	}

	@Override
	public boolean equals( Object obj )
	{
		if( obj instanceof SGRudpOutPacket )
		{
			SGRudpOutPacket outPack = (SGRudpOutPacket)obj;

			// Equality needs all six numeric fields and the header to match, and both data arrays
			// to be non-null and the same length. Two packets with null data are never equal. hdr
			// must be non-null here.
			if( nCnt == outPack.nCnt && ulFirstTS == outPack.ulFirstTS && ulLastTS == outPack.ulLastTS
				&& ulDupAcks == outPack.ulDupAcks && seqRecover == outPack.seqRecover
				&& ulSending == outPack.ulSending && hdr.equals( outPack.hdr ) && data != null
				&& outPack.data != null && data.length == outPack.data.length )
			{
				// Compares byte by byte and returns false at the first difference.
				for( int i = 0; i < data.length; i++ )
				{
					if( data[i] != outPack.data[i] )
					{
						return false;
					}
				}

				return true;
			}

			return false;
		}

		// Object.equals is identity, so for null or any object of another type this returns false.
		return super.equals( obj );
	}

}
