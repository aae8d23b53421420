/*
 * Relay SYN acknowledgement record for an SGByteStream. The field order is send time, source user,
 * destination user, connection id, then the nested version record. serializeFrom reads in exactly
 * the order serializeTo writes, so reordering one side breaks the other.
 */
package com.mivino.net.p2p.structs;

import com.mivino.lang.SGByteStream;
import com.mivino.lang.SGStreamObject;

public class SGRelaySYN_ACK implements SGStreamObject {
	public long src_time;
	public String src_user = new String();
	public String des_user = new String();
	public long conn_id;
	public SGVERSION_T tVersion = new SGVERSION_T();
	
	public void serializeFrom(SGByteStream is) {
		src_time = is.readUInt();
		src_user = is.readString();
		des_user = is.readString();
		conn_id = is.readUInt();
		tVersion.serializeFrom(is);
	}
	
	public void serializeTo(SGByteStream os) {
		os.writeUInt(src_time);
		os.writeString(src_user);
		os.writeString(des_user);
		os.writeUInt(conn_id);
		tVersion.serializeTo(os);
	}
}
