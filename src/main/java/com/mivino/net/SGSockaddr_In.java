/*
 * Holds the fields of an IPv4 socket address and moves them to or from an SGByteStream in a fixed
 * order: family, port, address, then eight padding bytes.
 */
package com.mivino.net;

import com.mivino.lang.SGByteStream;
import com.mivino.lang.SGStreamObject;

public class SGSockaddr_In implements SGStreamObject {

	public short sin_family;
	public int sin_port;
	public SGNetIn_Addr sin_addr;
	public byte[] sin_zero;

	public SGSockaddr_In() {
		// AF_INET
		sin_family = 2;
		sin_port = 0;
		sin_addr = new SGNetIn_Addr();
		sin_zero = new byte[8];
	}

	/**
	 * Reads fields in the same order serializeTo writes them, so the two methods must change
	 * together; sin_zero must hold at least 8 bytes.
	 */
	@Override
	public void serializeFrom(SGByteStream os) {
		sin_family = os.readShort();
		sin_port = os.readInt();
		sin_addr.serializeFrom(os);
		os.readBytes(sin_zero, 0, 8);
	}

	@Override
	public void serializeTo(SGByteStream os) {
		os.writeShort(sin_family);
		os.writeInt(sin_port);
		sin_addr.serializeTo(os);
		os.writeBytes(sin_zero, 0, 8);
	}
}
