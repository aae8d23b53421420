/*
 * Holds one entry of a group-info reply, used for both devices and subgroups: unsigned int ID,
 * string name, int status, in that order; CM_DevManager reads the status only for new devices.
 */
package com.mivino.monitor.center.devmgr;

import com.mivino.lang.SGByteStream;
import com.mivino.lang.SGStreamObject;

public class CM_CommonInfo implements SGStreamObject {
	public long ID = 0;
	public String name;
	public int deviceStatus = 0;

	@Override
	public void serializeFrom(SGByteStream is) {
		ID = is.readUInt();
		name = is.readString();
		deviceStatus = is.readInt();
	}

	@Override
	public void serializeTo(SGByteStream os) {
		os.writeUInt(ID);
		os.writeString(name);
		os.writeInt(deviceStatus);
	}
}
