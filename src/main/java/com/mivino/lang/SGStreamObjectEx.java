/*
 * Marker stores a value shifted left by two, and its low two bits give the width: 0 for one byte,
 * 1 for two, 2 for four, 3 for eight.
 */
package com.mivino.lang;

public interface SGStreamObjectEx extends SGStreamObject {
	
	public static class Marker {

		public static long getMarkerValue(SGByteStream is) {
			long ullMarker = 0;
			short bl = is.readUByte();
			// Peeks at the first byte's tag, then steps back so the whole marker is read.
			is.skip(-1);
			if ((bl & 3) == 0x0) {	// 1 byte
				short b1 = is.readUByte();
				ullMarker = b1 >>> 2;
			} else if ((bl & 3) == 0x1) {	// 2 bytes
				int b2 = is.readUShort();
				ullMarker = b2 >>> 2;
			} else if ((bl & 3) == 0x2) {	// 4 bytes
				long b4 = is.readUInt();
				ullMarker = b4 >>> 2;
			} else if ((bl & 3) == 0x3) {	// 8 bytes
				long b8 = is.readLong();
				ullMarker = b8 >>> 2;
			}
			return ullMarker;
		}
		
		public static void writeMarkerValue(SGByteStream os, long value, int fieldCnt) {
			long l = value << 2;
			// A fieldCnt up to 6, 14, 30 or 62 (the bits minus the two tag bits) picks 1, 2, 4 or
			// 8 bytes; above 62 nothing is written.
			if (fieldCnt <= (7 - 1)) { // 1 byte
				os.writeUByte((short) l);
			} else if (fieldCnt <= (15 - 1)) { // 2 bytes
				l |= 0x1;
				os.writeUShort((int) l);
			} else if (fieldCnt <= (31 - 1)) { // 4 bytes
				l |= 0x2;
				os.writeUInt(l);
			} else if (fieldCnt <= (63 - 1)) { // 8 bytes
				l |= 0x3;
				os.writeLong(l);
			}
		}
		
	}

	public void serializeFrom(SGByteStream is);
	
	public void serializeTo(SGByteStream os);
	
}
