/*
 * Holds one channel's ID and name from a device-info reply; both directions use the same order,
 * unsigned int ID then string name.
 */
package com.mivino.monitor.center.devmgr;

import com.mivino.lang.SGByteStream;
import com.mivino.lang.SGStreamObject;

public class CM_ChannelInfo implements SGStreamObject {
	public long ID = 0;
	public String name;
	
	@Override
	public void serializeFrom(SGByteStream is) {
		ID = is.readUInt();
		name = is.readString();
	}

	@Override
	public void serializeTo(SGByteStream os) {
		os.writeUInt(ID);
		os.writeString(name);		
	}
}
