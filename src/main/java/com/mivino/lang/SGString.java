/*
 * Stream-serializable String box written in the stream's string format, and compared and hashed
 * through the held String.
 */
package com.mivino.lang;

public class SGString implements SGStreamObject {
	
	private String value;
	
	/**
	 * The no-argument form leaves value null until serializeFrom fills it.
	 */
	public SGString() { 
		value = null;
	}

	public SGString(String v) { 
		value = v;
	}

	public String valueOfString() {
		return value;
	}

	@Override
	public void serializeFrom(SGByteStream is) {
		value = is.readString();
	}

	@Override
	public void serializeTo(SGByteStream os) {
		os.writeString(value);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof SGString) {
			return value.equals(((SGString)obj).valueOfString());
		} else {
			return false;
		}
	}
	
	@Override
	public int hashCode() {
		return (int)value.hashCode();
	} 

	@Override
	public String toString() {
		return value;
	}
	
}
