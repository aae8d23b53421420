/*
 * TCP SYN response holding only a result value, written and read with a single UInt call.
 */
package com.mivino.net.p2p.structs;

import com.mivino.lang.SGByteStream;
import com.mivino.lang.SGStreamObject;

public class SGTcpSYN_RSP implements SGStreamObject {
	public long lRet;

	public void serializeFrom(SGByteStream is) {
		lRet = is.readUInt();
	}

	public void serializeTo(SGByteStream os) {
		os.writeUInt(lRet);
	}
}
