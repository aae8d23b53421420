/*
 * Encodes and decodes a 5-byte message: one unsigned byte nVer followed by an unsigned 32-bit
 * lCodeVer. getBytes writes these in that order. The array constructor reads them back in the same
 * order from buf starting at offset.
 */
package com.mivino.net.p2p.rudp.structs;

import com.mivino.lang.SGByteStream;
import com.mivino.lang.SGMemoryStream;

public class SGRudpSYN
{
	public static int getSize()
	{
		return 5;
	}

	public short nVer;
	public long lCodeVer;

	public SGRudpSYN()
	{
		nVer = 0;
		lCodeVer = 0;
	}

	public SGRudpSYN( byte[] buf, int offset, int len )
	{
		SGByteStream is = new SGByteStream( buf, offset, len, true );

		nVer = (short)is.readUByte();
		lCodeVer = is.readUInt();

	}

	public byte[] getBytes()
	{
		SGMemoryStream os = new SGMemoryStream();
		os.init();
		os.writeUByte( nVer );
		os.writeUInt( lCodeVer );
		return os.getData();
	}
}
