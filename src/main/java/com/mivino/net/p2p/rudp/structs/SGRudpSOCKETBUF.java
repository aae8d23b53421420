/*
 * Holds a byte array with three numbers: a buffer length, a data length and an offset. The copy
 * constructor and operatorEquals copy the three numbers and share the same Buf array with the
 * source, which must be non-null.
 */
package com.mivino.net.p2p.rudp.structs;

import com.mivino.util.SGAssert;

public class SGRudpSOCKETBUF
{
	public long lBufLen;
	public long lDataLen;
	public byte[] Buf;
	public long lOffset;

	public SGRudpSOCKETBUF()
	{

	}

	public SGRudpSOCKETBUF( SGRudpSOCKETBUF buff )
	{
		operatorEquals( buff );
	}

	public void operatorEquals( SGRudpSOCKETBUF buff )
	{
		SGAssert.isTrue( buff != null );
		this.lBufLen = buff.lBufLen;
		this.lDataLen = buff.lDataLen;
		this.lOffset = buff.lOffset;
		this.Buf = buff.Buf;
	}
}
