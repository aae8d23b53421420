/*
 * Relay SYN request record: send time, source and destination users, then source and destination
 * auth strings. Reads follow the same field order as writes, so both methods must keep that order.
 */
package com.mivino.net.p2p.structs;

import com.mivino.lang.SGByteStream;
import com.mivino.lang.SGStreamObject;

public class SGRelaySYN_REQ implements SGStreamObject {
	public long src_time;
	public String src_user = new String();
	public String des_user = new String();
	public String src_auth = new String();
	public String des_auth = new String();
	
	public void serializeFrom(SGByteStream is) {
		src_time = is.readUInt();
		src_user = is.readString();
		des_user = is.readString();
		src_auth = is.readString();
		des_auth = is.readString();
	}
	
	public void serializeTo(SGByteStream os) {
		os.writeUInt(src_time);
		os.writeString(src_user);
		os.writeString(des_user);
		os.writeString(src_auth);
		os.writeString(des_auth);
	}
}
