/*
 * Relay SYN response record: send time, the two user names and a connection id, read and written
 * in that order. Unlike the acknowledgement, it carries no version record.
 */
package com.mivino.net.p2p.structs;

import com.mivino.lang.SGByteStream;
import com.mivino.lang.SGStreamObject;

public class SGRelaySYN_RSP implements SGStreamObject {
	public long src_time;
	public String src_user = new String();
	public String des_user = new String();
	public long conn_id;
	
	public void serializeFrom(SGByteStream is) {
		src_time = is.readUInt();
		src_user = is.readString();
		des_user = is.readString();
		conn_id = is.readUInt();
	}
	
	public void serializeTo(SGByteStream os) {
		os.writeUInt(src_time);
		os.writeString(src_user);
		os.writeString(des_user);
		os.writeUInt(conn_id);
	}
}
