/*
 * Version record of two fields, protocol then code, written and read with writeUInt and readUInt
 * in that order and nested inside several SYN records.
 */
package com.mivino.net.p2p.structs;

import com.mivino.lang.SGByteStream;
import com.mivino.lang.SGStreamObject;

public class SGVERSION_T implements SGStreamObject {
	public long lProtocol;
	public long lCode;
	
	public void serializeFrom(SGByteStream is) {
		lProtocol = is.readUInt();
		lCode = is.readUInt();
	}
	
	public void serializeTo(SGByteStream os) {
		os.writeUInt(lProtocol);
		os.writeUInt(lCode);
	}
}
