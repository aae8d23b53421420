/*
 * Socket key made of a remote user name and a channel id, usable as a hash key and as a stream
 * record. serializeTo writes the name, then the id with writeUByte, and serializeFrom reads them
 * back in that same order, so the two methods must change together.
 */
package com.mivino.net.p2p.structs;

import com.mivino.lang.SGByteStream;
import com.mivino.lang.SGStreamObject;

public class SGP2PSocketKey implements SGStreamObject {
	public String strRemoteUser = new String();
	public short ChannelId = 0;
	
	public void serializeFrom(SGByteStream is) {
		strRemoteUser = is.readString();
		ChannelId = is.readUByte();
	}
	
	public void serializeTo(SGByteStream os) {
		os.writeString(strRemoteUser);
		os.writeUByte(ChannelId);
	}
	
	public int hashCode() {
		// Example: a name hash of 6 and ChannelId 3 give 6 ^ 3 = 5.
		return strRemoteUser.hashCode() ^ ChannelId;
	}

	public boolean equals(Object obj) {
		if (obj instanceof SGP2PSocketKey) {
			SGP2PSocketKey other = (SGP2PSocketKey) obj;
			if (strRemoteUser.equals(other.strRemoteUser) &&
					ChannelId == other.ChannelId) {
				return true;
			}
		}
		
		return false;
	}
}
