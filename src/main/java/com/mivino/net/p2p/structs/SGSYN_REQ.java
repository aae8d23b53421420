/*
 * SYN request holding source and destination user names followed by a nested version record.
 * serializeFrom reads the fields in the order serializeTo writes them.
 */
package com.mivino.net.p2p.structs;

import com.mivino.lang.SGByteStream;
import com.mivino.lang.SGStreamObject;

public class SGSYN_REQ implements SGStreamObject {
	public String src_user = new String();
	public String des_user = new String();
	public SGVERSION_T tVersion = new SGVERSION_T();
	
	public void serializeFrom(SGByteStream is) {
		src_user = is.readString();
		des_user = is.readString();
		tVersion.serializeFrom(is);
	}
	
	public void serializeTo(SGByteStream os) {
		os.writeString(src_user);
		os.writeString(des_user);
		tVersion.serializeTo(os);
	}
}
