/*
 * Carries a header, a count nCnt, and up to MAX_SACK_COUNT SGSACK ranges. The Ack array always
 * holds 8 preallocated entries, but getBytes and serializeTo write only the first nCnt of them,
 * after the header and nCnt as one unsigned byte. serializeFrom reads the same layout back.
 * getSize gives the largest form, 12 + 1 + 8 × 8 = 77 bytes; with nCnt of 2 only 12 + 1 + 16 = 29
 * bytes are written.
 */
package com.mivino.net.p2p.rudp.structs;

import com.mivino.lang.SGByteStream;
import com.mivino.lang.SGMemoryStream;
import com.mivino.lang.SGStreamObject;
import com.mivino.util.SGAssert;

//sgRudpHeader(12 Bytes) , nCnt(1 Bytes) , SSACK (8 Bytes * MAX_SACK_COUNT )
public class SGRudpSACK implements SGStreamObject
{
	public static int getSize()
	{
		return SGRudpHeader.getSize() + 1 + SGSACK.getSize() * MAX_SACK_COUNT;
	}

	public static final int MAX_SACK_COUNT = 8;

	public SGRudpHeader hdr;

	public short nCnt;

	/**
	 * Both constructors fill every slot, so each entry is non-null even beyond nCnt.
	 */
	public SGSACK[] Ack = new SGSACK[MAX_SACK_COUNT];

	public SGRudpSACK()
	{
		// hdr starts null and must be set before getBytes, serializeTo or serializeFrom, which all
		// use it without creating one.
		hdr = null;
		nCnt = 0;

		for( int index = 0; index < MAX_SACK_COUNT; ++index )
		{
			Ack[index] = new SGSACK();
		}
	}

	public SGRudpSACK( SGRudpSACK SACK )
	{
		SGAssert.isTrue( SACK != null );

		// SACK.hdr must be non-null. All 8 ranges are copied into fresh SGSACK objects whatever
		// nCnt is, so the copy shares no range objects with the source.
		hdr = new SGRudpHeader();
		hdr.sFlags = SACK.hdr.sFlags;
		hdr.sChannelId = SACK.hdr.sChannelId;
		hdr.seqSeq = SACK.hdr.seqSeq;
		hdr.seqAck = SACK.hdr.seqAck;
		hdr.winRecv = SACK.hdr.winRecv;

		nCnt = SACK.nCnt;
		for( int index = 0; index < MAX_SACK_COUNT; ++index )
		{
			SGSACK sgSack = SACK.Ack[index];

			Ack[index] = new SGSACK();
			Ack[index].seqBegin = sgSack.seqBegin;
			Ack[index].seqEnd = sgSack.seqEnd;
		}

	}

	public byte[] getBytes()
	{
		SGMemoryStream os = new SGMemoryStream();
		os.init();
		hdr.serializeTo( os );
		os.writeUByte( nCnt );
		// nCnt must stay within 0 to MAX_SACK_COUNT here, because the loop indexes Ack directly.
		for( int index = 0; index < nCnt; index++ )
		{
			Ack[index].serializeTo( os );
		}
		return os.getData();
	}

	@Override
	public void serializeFrom( SGByteStream is )
	{
		hdr.serializeFrom( is );
		nCnt = (short)is.readUByte();
		// The count byte can be up to 255, so it is clamped to keep Ack indexing in bounds. For
		// example, a read value of 12 becomes 8, only 8 ranges are read, and the remaining range
		// bytes stay in the stream.
		if( nCnt > MAX_SACK_COUNT )
		{
			nCnt = MAX_SACK_COUNT;
		}
		for( int index = 0; index < nCnt; index++ )
		{
			Ack[index].serializeFrom( is );
		}
	}

	@Override
	public void serializeTo( SGByteStream os )
	{
		hdr.serializeTo( os );
		os.writeUByte( nCnt );
		for( int index = 0; index < nCnt; index++ )
		{
			Ack[index].serializeTo( os );
		}
	}
}
