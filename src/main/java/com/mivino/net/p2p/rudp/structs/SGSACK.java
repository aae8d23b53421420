/*
 * Holds two unsigned 32-bit values, seqBegin then seqEnd, and writes and reads them in that order
 * at 4 bytes each, which matches getSize of 8.
 */
package com.mivino.net.p2p.rudp.structs;

import com.mivino.lang.SGByteStream;
import com.mivino.lang.SGStreamObject;

public class SGSACK implements SGStreamObject
{
	public static int getSize()
	{
		return 8;
	}

	public long seqBegin;
	public long seqEnd;

	public SGSACK()
	{
		seqBegin = 0;
		seqEnd = 0;
	}

	@Override
	public void serializeFrom( SGByteStream is )
	{
		seqBegin = is.readUInt();
		seqEnd = is.readUInt();
	}

	@Override
	public void serializeTo( SGByteStream os )
	{
		os.writeUInt( seqBegin );
		os.writeUInt( seqEnd );
	}
}
