package com.mivino.lang;

import java.io.IOException;

/**
 * A byte array on the stream: its length (in the variable-length form strings use), then the
 * bytes.
 */
public class SGByteArray implements SGStreamObject {

	private byte[] value = new byte[0];

	@Override
	public void serializeFrom(SGByteStream is) {
		int len = 0;
		try {
			len = is.readLength();
		} catch (IOException e) {
			throw new IllegalStateException(e.getMessage());
		}
		value = new byte[len];
		is.readBytes(value, 0, len);
	}

	@Override
	public void serializeTo(SGByteStream os) {
		os.writeLength(value.length);
		os.writeBytes(value, 0, value.length);
	}

}
