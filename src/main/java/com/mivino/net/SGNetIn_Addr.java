/*
 * Holds an IPv4 address in three forms: four bytes, two ints and one unsigned value. Both
 * serializeFrom and serializeTo use the same fixed order: the four bytes, then the two ints, then
 * the unsigned int. getAddr formats only the byte form as dotted text.
 */
package com.mivino.net;

import com.mivino.lang.SGByteStream;
import com.mivino.lang.SGStreamObject;

public class SGNetIn_Addr implements SGStreamObject {
	public byte[] s_un_b = new byte[4];
	public S_un_w s_un_w = new S_un_w();
	public long s_addr = 0;

	public class S_un_w {
		public int s_w1 = 0;
		public int s_w2 = 0;
	}

	public String getAddr() {
		int i;
		String ip = new String();

		for (i = 0; i < 4; i++) {
			if (i == 3) {
				// Masking with 0xff turns Java's signed bytes into 0–255, so a stored byte of -64
				// prints as 192.
				ip += (s_un_b[i] & 0xff);
				break;
			}
			ip += (s_un_b[i] & 0xff) + ".";
		}

		return ip;
	}

	@Override
	public void serializeFrom(SGByteStream is) {
		this.s_un_b[0] = is.readByte();
		this.s_un_b[1] = is.readByte();
		this.s_un_b[2] = is.readByte();
		this.s_un_b[3] = is.readByte();

		this.s_un_w.s_w1 = is.readInt();
		this.s_un_w.s_w2 = is.readInt();
		this.s_addr = is.readUInt();
	}

	@Override
	public void serializeTo(SGByteStream os) {
		os.writeByte(this.s_un_b[0]);
		os.writeByte(this.s_un_b[1]);
		os.writeByte(this.s_un_b[2]);
		os.writeByte(this.s_un_b[3]);

		os.writeInt(this.s_un_w.s_w1);
		os.writeInt(this.s_un_w.s_w2);
		os.writeUInt(this.s_addr);
	}

}
