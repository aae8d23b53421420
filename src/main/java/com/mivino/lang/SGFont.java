/*
 * Describes a font with Windows-style fields and their defaults, streamed as a type byte, a 2-byte
 * body length and then the fields. When the type is not KK_FONT_WINDOWS, serializeFrom skips the
 * body by that length and leaves the field values as they were. serializeTo writes the body first
 * and fills in the length afterwards.
 */
package com.mivino.lang;

public class SGFont implements SGStreamObject {
	
	public final static int KK_FONT_INVALID = 0;
	public final static int KK_FONT_WINDOWS = 1;	// windows font desc
	
	public int lfHeight = 16;
	public int lfWidth = 0;
	public int lfEscapement = 0;
	public int lfOrientation = 0;
	public int lfWeight = 400;
	public byte lfItalic = 0;
	public byte lfUnderline = 0;
	public byte lfStrikeOut = 0;
	public byte lfCharSet = 1;
	public byte lfOutPrecision = 0;
	public byte lfClipPrecision = 0;
	public byte lfQuality = 1;
	public byte lfPitchAndFamily = 0;
	public String lfFaceName = "宋体";
	public int lfColor = 0;
	public int lfPointSize = 100;
	
	public byte type = KK_FONT_WINDOWS;

	@Override
	public void serializeFrom(SGByteStream is) {
		type = is.readByte();
		int size = is.readUShort();
		if (type != KK_FONT_WINDOWS) {
			is.skip(size);
			return;
		}
		lfHeight = is.readInt();
		lfWidth = is.readInt();
		lfEscapement = is.readInt();
		lfOrientation = is.readInt();
		lfWeight = is.readInt();
		lfItalic = is.readByte();
		lfUnderline = is.readByte();
		lfStrikeOut = is.readByte();
		lfCharSet = is.readByte();
		lfOutPrecision = is.readByte();
		lfClipPrecision = is.readByte();
		lfQuality = is.readByte();
		lfPitchAndFamily = is.readByte();
		lfFaceName = is.readString(true);
		lfColor = is.readInt();
		lfPointSize = is.readInt();
	}

	@Override
	public void serializeTo(SGByteStream os) {
		os.writeByte(type);
		// Position of the 2-byte length slot, which the skip reserves and which is filled in once
		// the body size is known.
		int pos1 = os.tell();
		os.skip(2);
		os.writeInt(lfHeight);
		os.writeInt(lfWidth);
		os.writeInt(lfEscapement);
		os.writeInt(lfOrientation);
		os.writeInt(lfWeight);
		os.writeByte(lfItalic);
		os.writeByte(lfUnderline);
		os.writeByte(lfStrikeOut);
		os.writeByte(lfCharSet);
		os.writeByte(lfOutPrecision);
		os.writeByte(lfClipPrecision);
		os.writeByte(lfQuality);
		os.writeByte(lfPitchAndFamily);
		os.writeString(lfFaceName, true);
		os.writeInt(lfColor);
		os.writeInt(lfPointSize);
		int pos2 = os.tell();
		os.seek(pos1);
		// The body size leaves out the length slot itself, hence the −2; seeking back to pos2
		// afterwards leaves the stream at the end of the font.
		os.writeUShort(pos2 - pos1 - 2);
		os.seek(pos2);
	}

}
