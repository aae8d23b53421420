/*
 * Defines a fixed 12-byte wire header made of two unsigned bytes, two unsigned 32-bit values and
 * one unsigned 16-bit value. getBytes and serializeTo write these fields in that order, and
 * serializeFrom reads them back in the same order. Each unsigned field is kept in a wider Java
 * type (short, long, int) so it fits without losing its sign. getSize must stay in step with those
 * writes: 1 + 1 + 4 + 4 + 2 = 12.
 */
package com.mivino.net.p2p.rudp.structs;

import com.mivino.lang.SGByteStream;
import com.mivino.lang.SGMemoryStream;
import com.mivino.lang.SGStreamObject;

public class SGRudpHeader implements SGStreamObject
{

	//sFlags(1 Byte), sChanNelId(1 Byte) , seqSeq(4 Bytes) ,seqAck(4 Bytes) , winRecv(2 Bytes).
	public static int getSize()
	{
		return 12;
	}

	public short sFlags;
	public short sChannelId;
	public long seqSeq;
	public long seqAck;
	public int winRecv;

	public SGRudpHeader()
	{
		sFlags = 0;
		sChannelId = 0;
		seqSeq = 0;
		seqAck = 0;
		winRecv = 0;
	}

	public SGRudpHeader( SGRudpHeader hdr )
	{
		sFlags = hdr.sFlags;
		sChannelId = hdr.sChannelId;
		seqSeq = hdr.seqSeq;
		seqAck = hdr.seqAck;
		winRecv = hdr.winRecv;
	}

	public byte[] getBytes()
	{
		// Repeats serializeTo's write sequence into a new SGMemoryStream and returns the result,
		// so the two methods must change together.
		SGMemoryStream os = new SGMemoryStream();
		os.init();
		os.writeUByte( sFlags );
		os.writeUByte( sChannelId );
		os.writeUInt( seqSeq );
		os.writeUInt( seqAck );
		os.writeUShort( winRecv );
		return os.getData();
	}

	@Override
	public void serializeFrom( SGByteStream is )
	{
		sFlags = (short)is.readUByte();
		sChannelId = (short)is.readUByte();
		seqSeq = is.readUInt();
		seqAck = is.readUInt();
		winRecv = (int)is.readUShort();
	}

	@Override
	public void serializeTo( SGByteStream os )
	{
		os.writeUByte( sFlags );
		os.writeUByte( sChannelId );
		os.writeUInt( seqSeq );
		os.writeUInt( seqAck );
		os.writeUShort( winRecv );
	}

	public boolean equals( Object obj )
	{
		if( obj instanceof SGRudpHeader )
		{
			SGRudpHeader sgRudpHeader = (SGRudpHeader)obj;
			// Two headers are equal only if all five fields match.
			boolean flag = ( sFlags == sgRudpHeader.sFlags )&&
				( sChannelId == sgRudpHeader.sChannelId )&&
				( seqSeq == sgRudpHeader.seqSeq )&&
				( seqAck == sgRudpHeader.seqAck )&&
				( winRecv == sgRudpHeader.winRecv );

			return flag;
		}

		// Object.equals is identity, so for null or any object of another type this returns false.
		return super.equals( obj );
	}
}
