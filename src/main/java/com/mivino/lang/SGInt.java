/*
 * Stream-serializable int box written as one int, with equals, hashCode and toString all based on
 * the value.
 */
package com.mivino.lang;

public class SGInt implements SGStreamObject {
	
	private int value = 0;
	
	public SGInt() { 
		value = 0; 
	}

	public SGInt(int v) {
		value = v;
	}
	
	public int valueOfInt() {
		return value;
	}

	@Override
	public void serializeFrom(SGByteStream is) {
		value = is.readInt();
	}

	@Override
	public void serializeTo(SGByteStream os) {
		os.writeInt(value);
	}

	@Override
	public boolean equals(Object obj) {
		// Only another SGInt can be equal; an SGShort holding the same number is not.
		if (obj instanceof SGInt) {
			return ((SGInt)obj).valueOfInt() == value;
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
		return Integer.toString(value);
	}
}
