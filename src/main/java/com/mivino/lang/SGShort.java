/*
 * Stream-serializable short box written as one short, compared, hashed and printed by value.
 */
package com.mivino.lang;

public class SGShort implements SGStreamObject {
	
	private short value = 0;
	
	public SGShort() { 
		value = 0; 
	}
	
	public SGShort(short v) {
		value = v;
	}
	
	public short valueOfShort() {
		return value;
	}

	@Override
	public void serializeFrom(SGByteStream is) {
		value = is.readShort();
	}

	@Override
	public void serializeTo(SGByteStream os) {
		os.writeShort(value);
	}

	@Override
	public boolean equals(Object obj) {
		// Only another SGShort can be equal, not an SGInt holding the same number.
		if (obj instanceof SGShort) {
			return ((SGShort)obj).valueOfShort() == value;
		} else {
			return false;
		}
	}
	
	@Override
	public int hashCode() {
		return (int)value;
	} 

	@Override
	public String toString() {
		return Short.toString(value);
	}
}
