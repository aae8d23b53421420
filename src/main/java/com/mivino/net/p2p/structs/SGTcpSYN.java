/*
 * TCP SYN record: two user names, a channel id written with writeUByte, a result field written
 * with writeUInt, then the version record. Both directions use this order, so a field added to one
 * method must go in the same place in the other.
 */
package com.mivino.net.p2p.structs;

import com.mivino.lang.SGByteStream;
import com.mivino.lang.SGStreamObject;

public class SGTcpSYN implements SGStreamObject {
	public String src_user = new String();
	public String des_user = new String();	
	public short ChannelId; 
	public long lRet;
	public SGVERSION_T tVersion = new SGVERSION_T();
	
	public void serializeFrom(SGByteStream is) {		
		src_user = is.readString();
		des_user = is.readString();
		ChannelId = is.readUByte();
		lRet = is.readUInt();
		tVersion.serializeFrom(is);	
	}
	
	public void serializeTo(SGByteStream os) {
		os.writeString(src_user);
		os.writeString(des_user);
		os.writeUByte(ChannelId);
		os.writeUInt(lRet);
		tVersion.serializeTo(os);
	}
}
