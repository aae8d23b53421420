/*
 * Contract for objects that read and write their own state on an SGByteStream.
 */
package com.mivino.lang;

public interface SGStreamObject {

	public void serializeFrom(SGByteStream is);

	public void serializeTo(SGByteStream os);

}
