/*
 * TCP SYN request laid out like SGTcpSYN but without the result field, so the version record
 * follows the channel id directly. Reads mirror writes.
 */
package com.mivino.net.p2p.structs;

import com.mivino.lang.SGByteStream;
import com.mivino.lang.SGStreamObject;

public class SGTcpSYN_REQ implements SGStreamObject {
	public String src_user = new String();
	public String des_user = new String();	
	public short ChannelId; 
	public SGVERSION_T tVersion = new SGVERSION_T();
	
	public void serializeFrom(SGByteStream is) {		
		src_user = is.readString();
		des_user = is.readString();
		ChannelId = is.readUByte();
		tVersion.serializeFrom(is);	
	}
	
	public void serializeTo(SGByteStream os) {
		os.writeString(src_user);
		os.writeString(des_user);
		os.writeUByte(ChannelId);
		tVersion.serializeTo(os);
	}
}
