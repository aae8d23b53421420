/*
 * Reads and writes primitive values, length-prefixed UTF-8 strings and serializable objects over a
 * window of a byte array that starts at streamoff and spans buflen bytes. The load flag set in
 * init decides whether an instance reads or writes. Every instance transfer goes through
 * copyBuffer, which checks the cursor curpos against buflen and advances it. Fixed-width numbers
 * are little-endian. The variable-length counts from writeLength and readLength put the most
 * significant byte first, with the byte count marked in the top bits of the first byte. Static
 * helpers write the same formats at an explicit offset, with no cursor, and SGStreamObjectEx
 * values get a 4-byte length frame.
 */
package com.mivino.lang;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * SGByteStream -- byte stream operations.
 * 
 *
 */
public class SGByteStream
{
	/**
	 * The caller's array is stored as given. In a storing stream it may be null, and then writes
	 * only move the cursor, so a serialization pass can measure its output size without a buffer.
	 */
	protected byte[] streambuf = null;
	/**
	 * Absolute index in streambuf where stream position 0 lies; curpos and buflen are both
	 * relative to it.
	 */
	protected int streamoff = 0;
	/**
	 * After every successful move this stays within 0..buflen inclusive.
	 */
	protected int curpos = 0;
	/**
	 * Limit relative to streamoff; readStreamObjectEx lowers it for the length of one framed
	 * object.
	 */
	protected int buflen = 0;
	/**
	 * True for reading; it also picks the error message in checkBuffer.
	 */
	protected boolean load = false;
	
	/**
	 * Leaves buflen at 0, so every non-empty transfer fails until init has been called.
	 */
	SGByteStream()
	{
	}

	public SGByteStream(byte[] b, int offset, int len, boolean load)
	{
		init(b, offset, len, load);
	}
	
	void init(byte[] b, int offset, int len, boolean load)
	{
		// The assert runs only with assertions enabled, and offset is not checked, so a bad offset
		// shows up as an ArrayIndexOutOfBoundsException from System.arraycopy.
		assert(len >= 0 && b != null);
		
		streambuf = b;
		streamoff = offset;
		curpos = 0;
		buflen = len;
		this.load = load;
	}
	
	public final byte[] getData()
	{
		return streambuf;
	}
	
	public final int getOffset()
	{
		return streamoff;
	}
	
	public final boolean isLoading()
	{
		return load;
	}
	
	public final boolean isStoring()
	{
		return (!load);
	}
	
	protected void checkBuffer(int lNewPos, int lSize)
		throws IOException
	{
		// Comparing lSize with buflen - lNewPos avoids the int overflow that lNewPos + lSize could
		// cause under an Integer.MAX_VALUE limit. Example: buflen 10, lNewPos 8, lSize 3 gives 3 >
		// 2, so it throws.
		if(lNewPos < 0 || lSize < 0 || lSize > buflen - lNewPos)
			throw new IOException(load ? "ERROR_READ_BUF" : "ERROR_WRITE_BUF");
	}
		
	protected void copyBuffer(int lOffset, int lSize, byte[] b, int offset)
	{
		// lOffset is relative to the cursor; seek turns an absolute target into this difference.
		int lNewPos = curpos + lOffset;
		try
		{
			checkBuffer(lNewPos, lSize);
		}
		catch(IOException ex)
		{	
			// The checked exception becomes an unchecked one with the same message, so the read
			// and write methods need no throws clause.
			throw new IllegalStateException(ex.getMessage());
		}
		// The cursor moves even when b is null; that is how seek and skip reposition without
		// copying.
		curpos = lNewPos + lSize;
		
		if(b != null)
		{
			if(load)
				System.arraycopy(streambuf, streamoff + lNewPos, b, offset, lSize);
			else
			{
				// With no backing array a store only advances the cursor, which is enough to count
				// bytes.
				if(streambuf != null)
					System.arraycopy(b, offset, streambuf, streamoff + lNewPos, lSize);
			}
		}	
	}
	
	public final void readBytes(byte[] b, int offset, int lSize)
	{
		assert(load && b != null);
		
		// A zero-length transfer returns before copyBuffer, so the cursor is not touched.
		if(lSize != 0)
			copyBuffer(0, lSize, b, offset);
	}
	
	public final void writeBytes(byte[] b, int offset, int lSize)
	{
		assert(!load && b != null);
		
		if(lSize != 0)
			copyBuffer(0, lSize, b, offset);		
	}
	
	/**
	 * lNewPos is relative to streamoff and may be any value from 0 to buflen. The previous
	 * position is returned.
	 */
	public final int seek(int lNewPos) 
	{
		int lOldPos = curpos;
		copyBuffer(lNewPos - curpos, 0, null, 0);

		return lOldPos;
	}
	
	/**
	 * A negative lOffset moves backwards; the result must still lie within 0..buflen.
	 */
	public final void skip(int lOffset) 
	{
		copyBuffer(lOffset, 0, null, 0);
	}
	
	public final int tell()
	{
		return curpos;
	}
	
	public final int getUnusedBufSize()
	{
		// Under the Integer.MAX_VALUE limit used by readStreamObject this does not reflect the
		// array's real size.
		return buflen - curpos;
	}
	
	public String readString(boolean bFixedLen)
	{
		int lLen = 0;
		String str = null;
		try
		{
			// The prefix format must match what the writer chose: a 4-byte little-endian int, or
			// the variable-length count.
			if(bFixedLen)
				lLen = readInt();
			else
				lLen = readLength();
			
			// The count is checked against the remaining bytes before the array is allocated. A
			// corrupt or negative length then fails with IllegalStateException instead of
			// allocating a huge array.
			checkBuffer(curpos, lLen);
		}
		catch(IOException ex)
		{	
			lLen = 0;
			throw new IllegalStateException(ex.getMessage());
		}
		
		byte[] buf = new byte[lLen];
		readBytes(buf, 0, lLen);
		
		try
		{
			str = new String(buf, "UTF8");
		} 
		catch (UnsupportedEncodingException e)
		{
		}
		
		return str;
	}
	
	public String readString()
	{
		return readString(false);
	}
	
	/**
	 * str must not be null. The prefix counts UTF-8 bytes, not chars, so "é" writes the prefix 2
	 * and then the bytes C3 A9.
	 */
	public void writeString(String str, boolean bFixedLen)
	{
		byte[] b = null;
		try
		{
			b = str.getBytes("UTF8");
		} 
		catch (UnsupportedEncodingException e)
		{
		}
		
		if(bFixedLen)
			writeInt(b.length);
		else
			writeLength(b.length);
		
		// An empty string writes only its prefix.
		if(b.length != 0)
			writeBytes(b, 0, b.length);			
	}
	
	public void writeString(String str)
	{
		writeString(str, false);
	}
	
	/**
	 * The first byte selects the width. 0x00-0x7F is the value itself; 0x80-0xBF adds 1 byte for
	 * 14 bits; 0xC0-0xDF adds 2 bytes for 21 bits; 0xE0-0xEF adds 3 bytes for 28 bits; 0xF0 adds 4
	 * bytes for a full 32 bits. Any other first byte throws.
	 */
	public int readLength() throws IOException
	{
		int len0 = 0, len1 = 0, len2 = 0, len3 = 0, len4 = 0;
		byte[] lenBytes = new byte[5];
		
		readBytes(lenBytes, 0, 1);
		len0 = lenBytes[0];
		// Java bytes are signed, so adding 256 restores the unsigned value; for example -127
		// becomes 0x81.
		if(len0 < 0)
			len0 += 256;		
		if(len0 <= 0x0007F)
			return len0;
		if(len0 <= 0x000BF)
		{
			readBytes(lenBytes, 1, 1);
			len1 = lenBytes[1];
			if(len1 < 0)
				len1 += 256;
			// Example: bytes 0x81 0x2C give (0x01 << 8) + 0x2C = 300.
			return ((len0 & 0x3F) << 8) + len1;
		}
		if(len0 <= 0x000DF)
		{
			readBytes(lenBytes, 1, 2);
			len1 = lenBytes[1];
			if(len1 < 0)
				len1 += 256;
			len2 = lenBytes[2];
			if(len2 < 0)
				len2 += 256;
			// + binds tighter than <<, so this computes ((((len0 & 0x1F) << 8) + len1) << 8) +
			// len2.
			return (((len0 & 0x1F) << 8) + len1 << 8) + len2;
		}
		if(len0 <= 0x000EF)
		{
			readBytes(lenBytes, 1, 3);
			len1 = lenBytes[1];
			if(len1 < 0)
				len1 += 256;
			len2 = lenBytes[2];
			if(len2 < 0)
				len2 += 256;
			len3 = lenBytes[3];
			if(len3 < 0)
				len3 += 256;
			return (((((len0 & 0xF) << 8) + len1 << 8) + len2 << 8) + len3);
		}
		// Here the marker byte carries no value bits, and the four following bytes hold the whole
		// int, most significant first.
		if(len0 == 0x000F0)
		{
			readBytes(lenBytes, 1, 4);
			len1 = lenBytes[1];
			if(len1 < 0)
				len1 += 256;
			len2 = lenBytes[2];
			if(len2 < 0)
				len2 += 256;
			len3 = lenBytes[3];
			if(len3 < 0)
				len3 += 256;
			len4 = lenBytes[4];
			if(len4 < 0)
				len4 += 256;
			return (((len1 << 8) + len2 << 8) + len3 << 8) + len4;
		}
		
		throw new IOException("ERROR_READ_BUF");
	}
	
	/**
	 * This writes the format that readLength parses and returns the byte count. Example: 300
	 * (0x12C) takes the two-byte branch as ((0x12C & 0xFF00) >>> 8) + 0x80 = 0x81, then 0x2C.
	 */
	public int writeLength(int len)
	{
		int count = 0;
		byte[] lenBytes = new byte[5];
        if(len <= 0x00000007F)
        {
            lenBytes[count++] = (byte)len;
        }
        else if(len <= 0x000003FFF)
        {
            lenBytes[count++] = (byte)(((len & 0x00000FF00) >>> 8) + 0x0080);
            lenBytes[count++] = (byte)(len & 0x000000FF);
        }
        else if(len <= 0x0001FFFFF)
        {
            lenBytes[count++] = (byte)(((len & 0x00FF0000) >>> 16) + 0x00C0);
            lenBytes[count++] = (byte)((len & 0x0000FF00) >>> 8);
            lenBytes[count++] = (byte)(len & 0x000000FF);
        }
        else if(len <= 0x00FFFFFFF)
        {
            // The top byte is at most 0x0F here, so adding 0xE0 keeps it inside the four-byte
            // marker range.
            lenBytes[count++] = (byte)(((len & ~0x00FFFFFF) >>> 24) + 0x00E0);
            lenBytes[count++] = (byte)((len & 0x00FF0000) >>> 16);
            lenBytes[count++] = (byte)((len & 0x0000FF00) >>> 8);
            lenBytes[count++] = (byte)(len & 0x000000FF);
        }
        else
        {
            // Values above 0x0FFFFFFF use the 0xF0 marker with four plain value bytes.
            lenBytes[count++] = (byte)0xf0;
            lenBytes[count++] = (byte)((len & ~0x00FFFFFF) >>> 24);
            lenBytes[count++] = (byte)((len & 0x00FF0000) >>> 16);
            lenBytes[count++] = (byte)((len & 0x0000FF00) >>> 8);
            lenBytes[count++] = (byte)(len & 0x000000FF);
        }
        
        writeBytes(lenBytes, 0, count);
        
        return count;
	}
	
	public static final int readStreamObject(byte[] b, int offset, SGStreamObject so)
	{
		// The Integer.MAX_VALUE limit removes the stream-level bound, so only the array end stops
		// a read. The return value is the absolute offset just past the object.
		SGByteStream is = new SGByteStream(b, offset, Integer.MAX_VALUE, true);
		so.serializeFrom(is);
		
		return offset + is.tell();
	}
	
	public static final byte readByte(byte[] b, int offset)
	{
		return b[offset];
	}
	
	public static final short readUByte(byte[] b, int offset)
	{
		return SGUByte.byte2UByte(b[offset]);
	}
	
	public static final SGUByte readUByteEx(byte[] b, int offset)
	{
		return new SGUByte(b[offset]);
	}
	
	public static final boolean readBool(byte[] b, int offset)
	{
		// Any nonzero byte counts as true here, while the instance readBool accepts only exactly
		// 1.
		return b[offset] != 0;
	}
	
	public static final short readShort(byte[] b, int offset)
	{
		// Little-endian: bytes 0x34, 0x12 give 0x1234. The high byte sign-extends, the low byte is
		// masked, and the cast to short drops the extra bits.
		return (short)(b[offset+1] <<  8 | b[offset+0] & 0xff);
	}
	
	public static final int readUShort(byte[] b, int offset)
	{
		return SGUShort.short2UShort(readShort(b, offset));
	}
	
	public static final SGUShort readUShortEx(byte[] b, int offset)
	{
		return new SGUShort(readShort(b, offset));
	}
	
	public static final char readChar(byte[] b, int offset)
	{
		// Same layout as readShort; the char cast gives the 16 bits as an unsigned value.
		return (char)(b[offset+1] <<  8 | b[offset+0] & 0xff);
	}
	
	public static final int readInt(byte[] b, int offset)
	{
		return	((b[offset+3] & 0xff) << 24) |
				((b[offset+2] & 0xff) << 16) |
				((b[offset+1] & 0xff) <<  8) |
				((b[offset+0] & 0xff) <<  0);
	}
	
	public static final long readUInt(byte[] b, int offset)
	{
		return SGUInt.int2UInt(readInt(b, offset));
	}
	
	public static final SGUInt readUIntEx(byte[] b, int offset)
	{
		return new SGUInt(readInt(b, offset));
	}
	
	public static final long readLong(byte[] b, int offset)
	{
        return	((b[offset+7] & 0xffL) << 56) |
        		((b[offset+6] & 0xffL) << 48) |
        		((b[offset+5] & 0xffL) << 40) |
        		((b[offset+4] & 0xffL) << 32) |
        		((b[offset+3] & 0xffL) << 24) |
        		((b[offset+2] & 0xffL) << 16) |
        		((b[offset+1] & 0xffL) <<  8) |
        		((b[offset+0] & 0xffL) <<  0);	     
	}
	
	public static final float readFloat(byte[] b, int offset)
	{
		return Float.intBitsToFloat(readInt(b, offset));
	}
	
	public static final double readDouble(byte[] b, int offset)
	{
		return Double.longBitsToDouble(readLong(b, offset));
	}
	
	/**
	 * Same decoding as the instance readLength, but an unknown first byte returns 0 instead of
	 * throwing. The bytes consumed are not reported; GetLengthSBC gives them for a decoded value.
	 */
	public static int readLength(byte[] b, int offset)
	{
		int len0 = 0, len1 = 0, len2 = 0, len3 = 0, len4 = 0;
		byte[] length = new byte[5];
		
        length[0] = b[offset++];
        len0 = length[0];
        if(len0 < 0)
        	len0 += 256;        
        if(len0 <= 0x0007F)
        {
            return len0;
        }

        if(len0 <= 0x000BF)
        {
            length[1] = b[offset++];
            len1 = length[1];
            if(len1 < 0)
            	len1 += 256;
            return ((len0 & 0x3F) << 8) + len1;
        }

        if(len0 <= 0x000DF)
        {
            length[1] = b[offset++];
            length[2] = b[offset++];
            len1 = length[1];
            if(len1 < 0)
            	len1 += 256;
            len2 = length[2];
            if(len2 < 0)
            	len2 += 256;
            return (((len0 & 0x1F) << 8) + len1 << 8) + len2;
        }

        if(len0 <= 0x000EF)
        {
            length[1] = b[offset++];
            length[2] = b[offset++];
            length[3] = b[offset++];
            len1 = length[1];
            if(len1 < 0)
            	len1 += 256;
            len2 = length[2];
            if(len2 < 0)
            	len2 += 256;
            len3 = length[3];
            if(len3 < 0)
            	len3 += 256;
            return (((((len0 & 0xF) << 8) + len1 << 8) + len2 << 8) + len3);
        }

        if(len0 == 0x000F0)
        {
            length[1] = b[offset++];
            length[2] = b[offset++];
            length[3] = b[offset++];
            length[4] = b[offset++];
            len1 = length[1];
            if(len1 < 0)
            	len1 += 256;
            len2 = length[2];
            if(len2 < 0)
            	len2 += 256;
            len3 = length[3];
            if(len3 < 0)
            	len3 += 256;
            len4 = length[4];
            if(len4 < 0)
            	len4 += 256;
            return (((len1 << 8) + len2 << 8) + len3 << 8) + len4;
        }
        
        return 0;
	}
		
	public static final int writeStreamObject(byte[] b, int offset, SGStreamObject so)
	{
		// Returns the number of bytes written, not the end offset that readStreamObject returns.
		SGByteStream os = new SGByteStream(b, offset, Integer.MAX_VALUE, false);
		so.serializeTo(os);

		return os.tell();
	}
	
	public final void writeDate(SGDate d)
	{
		d.serializeTo(this);
	}
	
	public final void writeTime(SGTime t)
	{
		t.serializeTo(this);
	}
	
	public final void writeDateTime(SGDateTime dt)
	{
		dt.serializeTo(this);
	}
	
	public final void writeUserID(SGUserID id)
	{
		id.serializeTo(this);
	}
	
	public final void writeByteArray(SGByteArray ar)
	{
		ar.serializeTo(this);
	}
	
	/**
	 * The static writers return the byte count so callers can add it to their offset.
	 */
	public static final int writeByte(byte[] buf, int offset, byte b)
	{
		buf[offset] = b;
		
		return 1;
	}
	
	public static final int writeUByte(byte[] buf, int offset, short b)
	{
		return writeByte(buf, offset, (byte)b);
	}
	
	public static final int writeUByteEx(byte[] buf, int offset, SGUByte b)
	{
		return writeByte(buf, offset, b.valueOfByte());
	}
	
	public static final int writeBool(byte[] buf, int offset, boolean b)
	{
		buf[offset] = b ? (byte)1 : (byte)0;
		
		return 1;
	}
	
	public final void writeByte(byte b)
	{
		// Sending even one byte through writeBytes keeps the bounds check and the null-buffer
		// measuring path.
		byte[] buf = new byte[1];
		buf[0] = b;
		writeBytes(buf, 0, 1);
	}
	
	public final void writeUByte(short b)
	{
		writeByte((byte)b);
	}
	
	public final void writeUByteEx(SGUByte b)
	{
		b.serializeTo(this);
	}
	
	public final void writeChar(char ch)
	{
		byte[] b = new byte[2];
		writeChar(b, 0, ch);
		writeBytes(b, 0, 2);
	}
	
	public final void writeBool(boolean b)
	{
		writeByte(b ? (byte)1 : (byte)0);
	}
	
	//0为false 1为true
	public final void WriteBoolArray(boolean b0, boolean b1, boolean b2, boolean b3,boolean b4, boolean b5, boolean b6, boolean b7)
	{		
		byte bb;		
		// b0 goes to bit 0 and b7 to bit 7; for example, only b0 and b2 true gives 0x05.
		bb = (byte)((b7 ? 1 << 7 : 0)| (b6 ? 1 << 6 : 0) | (b5 ? 1 << 5 : 0) | (b4 ? 1 << 4 : 0) | (b3 ? 1 << 3 : 0) | (b2 ? 1 << 2 : 0)
						| (b1 ? 1 << 1 : 0) | (b0 ? 1 : 0));
		writeByte(bb);
	}
	
	public static final int writeChar(byte[] buf, int offset, char c)
	{
		buf[offset+1] = (byte)(c >>>  8);
		buf[offset+0] = (byte)(c >>>  0);
		
		return 2;
	}
	
	public static final int writeShort(byte[] buf, int offset, short s)
	{
		buf[offset+1] = (byte)(s >>>  8);
		buf[offset+0] = (byte)(s >>>  0);
		
		return 2;
	}
	
	public static final int writeUShort(byte[] buf, int offset, int s)
	{
		return writeShort(buf, offset, (short)s);
	}
	
	public static final int writeUShortEx(byte[] buf, int offset, SGUShort s)
	{
		return writeShort(buf, offset, s.valueOfShort());
	}
	
	public static final int writeInt(byte[] buf, int offset, int i)
	{
		buf[offset+3] = (byte)(i >>> 24);
		buf[offset+2] = (byte)(i >>> 16);
		buf[offset+1] = (byte)(i >>>  8);
		buf[offset+0] = (byte)(i >>>  0);
		
		return 4;
	}
	
	public static final int writeUInt(byte[] buf, int offset, long i)
	{
		return writeInt(buf, offset, (int)i);
	}
	
	public static final int writeUIntEx(byte[] buf, int offset, SGUInt i)
	{
		return writeInt(buf, offset, i.valueOfInt());
	}
	
	public final void writeShort(short s)
	{
		byte[] b = new byte[2];
		writeShort(b, 0, s);
		writeBytes(b, 0, 2);
	}
	
	public final void writeUShort(int s)
	{
		writeShort((short)s);
	}
	
	public final void writeUShortEx(SGUShort s)
	{
		s.serializeTo(this);
	}
	
	public final void writeInt(int i)
	{
		byte[] b = new byte[4];
		writeInt(b, 0, i);
		writeBytes(b, 0, 4);
	}
	
	public final void writeUInt(long i)
	{
		writeInt((int)i);
	}
	
	public final void writeUIntEx(SGUInt i)
	{
		i.serializeTo(this);
	}
	
	public static final int writeLong(byte[] buf, int offset, long l)
	{
		// The signed shift is harmless because each cast keeps only the low 8 bits.
		buf[offset+7] = (byte)(int)(l >> 56);
		buf[offset+6] = (byte)(int)(l >> 48);
		buf[offset+5] = (byte)(int)(l >> 40);
		buf[offset+4] = (byte)(int)(l >> 32);
		buf[offset+3] = (byte)(int)(l >> 24);
		buf[offset+2] = (byte)(int)(l >> 16);
		buf[offset+1] = (byte)(int)(l >>  8);
		buf[offset+0] = (byte)(int)(l >>  0);
		
		return 8;
	}
	
	public final void writeLong(long l)
	{
		byte[] b = new byte[8];
		writeLong(b, 0, l);
		writeBytes(b, 0, 8);
	}
	
	public static final int writeFloat(byte[] buf, int offset, float f)
	{
		// floatToIntBits maps every NaN to one bit pattern, so NaN payloads are not kept.
		int i = Float.floatToIntBits(f);
		writeInt(buf, offset, i);
		
		return 4;
	}
	
	public final void writeFloat(float f)
	{
		byte[] b = new byte[4];
		writeFloat(b, 0, f);
		writeBytes(b, 0, 4);
	}
	
	public static final int writeDouble(byte[] buf, int offset, double d)
	{
		long l = Double.doubleToLongBits(d);
		writeLong(buf, offset, l);
		
		return 8;
	}
	
	public final void writeDouble(double d)
	{
		byte[] b = new byte[8];
		writeDouble(b, 0, d);
		writeBytes(b, 0, 8);
	}
	
	/**
	 * Uses the same encoding as the instance writeLength. The caller must make sure buf has up to
	 * 5 free bytes from offset.
	 */
	public static int writeLength(byte[] buf, int offset, int len)
	{
		int i = 0;
        if(len <= 0x00000007F)
        {
            buf[offset + i++] = (byte)len;
            return 1;
        }
        else if(len <= 0x000003FFF)
        {
            buf[offset + i++] = (byte)(((len & 0x00000FF00) >>> 8) + 0x00000080);
            buf[offset + i++] = (byte)(len & 0x000000FF);
            return 2;
        }
        else if(len <= 0x0001FFFFF)
        {
        	buf[offset + i++] = (byte)(((len & 0x00FF0000) >>> 16) + 0x000000C0);
        	buf[offset + i++] = (byte)((len & 0x0000FF00) >>> 8);
        	buf[offset + i++] = (byte)(len & 0x000000FF);
            return 3;
        }
        else if(len <= 0x00FFFFFFF)
        {
        	buf[offset + i++] = (byte)(((len & ~0x00FFFFFF) >>> 24) + 0x000000E0);
        	buf[offset + i++] = (byte)((len & 0x00FF0000) >>> 16);
        	buf[offset + i++] = (byte)((len & 0x0000FF00) >>> 8);
        	buf[offset + i++] = (byte)(len & 0x000000FF);
            return 4;
        }
        else
        {
        	buf[offset + i++] = (byte)0xf0;
        	buf[offset + i++] = (byte)((len & ~0x00FFFFFF) >>> 24);
        	buf[offset + i++] = (byte)((len & 0x00FF0000) >>> 16);
        	buf[offset + i++] = (byte)((len & 0x0000FF00) >>> 8);
        	buf[offset + i++] = (byte)(len & 0x000000FF);
            return 5;
        }
	}

	/**
	 * Gives the byte count that writeLength would produce for len, using the same thresholds.
	 */
	public final static int GetLengthSBC(int len)
	{
        if(len <= 0x00000007F)
            return 1;
        else if(len <= 0x000003FFF)
            return 2;
        else if(len <= 0x0001FFFFF)
            return 3;
        else if(len <= 0x00FFFFFFF)
            return 4;

        return 5;            
	}
	
	public final static int GetStringSBC(String str, boolean bFixedLen)
	{
		byte[] b = null;
		try
		{
			b = str.getBytes("UTF8");
		} 
		catch (UnsupportedEncodingException e)
		{
		}
		
		int nStringLen = b.length;
		
		// Example: "abc" takes 3 + 4 = 7 bytes with a fixed prefix, or 1 + 3 = 4 with a
		// variable-length one.
		return bFixedLen ? nStringLen + 4 : GetLengthSBC(nStringLen) + nStringLen;
	}
	
	public final void writeStreamObject(SGStreamObject ob)
	{
		// Only SGStreamObjectEx values get the length frame; the matching readStreamObject must
		// see the same runtime type.
		if(ob instanceof SGStreamObjectEx)
			writeStreamObjectEx((SGStreamObjectEx)ob);
		else
			ob.serializeTo(this);
	}
	
	public final void writeStreamObjectEx(SGStreamObjectEx ob)
	{
		int startpos = tell();
		// Reserves 4 bytes for the frame length, which is filled in after the object has been
		// written.
		skip(4);
		ob.serializeTo(this);
		int curpos = tell();
		
		seek(startpos);
		// The length includes its own 4-byte prefix. Example: an object writing 10 bytes from
		// startpos 20 ends at 34, so 14 is stored; seeking back relies on startpos still being in
		// range.
		writeUInt(curpos - startpos);
		seek(curpos);
	}
	
	public final byte readByte()
	{
		byte[] b = new byte[1];
		readBytes(b, 0, 1);
		
		return b[0];
	}
	
	public final short readUByte()
	{
		return SGUByte.byte2UByte(readByte());
	}
	
	public final SGUByte readUByteEx()
	{
		return new SGUByte(readByte());
	}
	
	public final boolean readBool()
	{
		byte[] b = new byte[1];
		readBytes(b, 0, 1);
		// Only the value 1 reads as true; any other byte is false.
		return b[0] == 1;		
	}
	
	/**
	 * Each of these overloads reads the single packed byte that WriteBoolArray writes and moves
	 * the cursor by one.
	 */
	public final void readBool(boolean b0, boolean b1)
	{
		readByte();
	}
	
	public final void readBool(boolean b0, boolean b1, boolean b2)
	{
		readByte();
	}
	
	public final void readBool(boolean b0, boolean b1, boolean b2, boolean b3)
	{
		readByte();
	}
	
	public final void readBool(boolean b0, boolean b1, boolean b2, boolean b3, boolean b4)
	{
		readByte();
	}
	
	public final void readBool(boolean b0, boolean b1, boolean b2, boolean b3, boolean b4, boolean b5)
	{
		readByte();
	}
	
	public final void readBool(boolean b0, boolean b1, boolean b2, boolean b3, boolean b4, boolean b5, boolean b6)
	{
		readByte();
	}
	
	public final void readBool(boolean b0, boolean b1, boolean b2, boolean b3, boolean b4, boolean b5, boolean b6, boolean b7)
	{
		readByte();
	}
	
	public final char readChar()
	{
		byte[] b = new byte[2];
		readBytes(b, 0, 2);
		
		return readChar(b, 0);
	}
	
	public final short readShort()
	{
		byte[] b = new byte[2];
		readBytes(b, 0, 2);

		return readShort(b, 0);
	}
	
	public final int readUShort()
	{
		return SGUShort.short2UShort(readShort());
	}
	
	public final SGUShort readUShortEx()
	{
		return new SGUShort(readShort());
	}
	
	public final int readInt()
	{
		byte[] b = new byte[4];
		readBytes(b, 0, 4);
		
		return readInt(b, 0);
	}
	
	public final long readUInt()
	{
		return SGUInt.int2UInt(readInt());
	}
	
	public final SGUInt readUIntEx()
	{
		return new SGUInt(readInt());
	}
	
	public final long readLong()
	{
		byte[] b = new byte[8];
		readBytes(b, 0, 8);
		
		return readLong(b, 0);
	}
	
	public final float readFloat()
	{
		byte[] b = new byte[4];
		readBytes(b, 0, 4);
		
		return readFloat(b, 0);
	}
	
	public final double readDouble()
	{
		byte[] b = new byte[8];
		readBytes(b, 0, 8);
		
		return readDouble(b, 0);
	}
	
	public final void readStreamObject(SGStreamObject ob)
	{
		if(ob instanceof SGStreamObjectEx)
			readStreamObjectEx((SGStreamObjectEx)ob);
		else
			ob.serializeFrom(this);
	}
	
	public final void readStreamObjectEx(SGStreamObjectEx ob)
	{
		int posStart = tell();
		// The stored length counts from posStart and includes this 4-byte prefix, as
		// writeStreamObjectEx writes it.
		long len =  readUInt();
		
		try
		{
			// The whole frame must fit within the current limit before the object is read.
			checkBuffer(posStart, (int)len);
		}
		catch(IOException ex)
		{
			ex.printStackTrace();
			throw new IllegalStateException(ex.getMessage());
		}
		
		int templen = buflen;
		// Lowering the limit to the frame end makes the object's own reads fail rather than run
		// into the data that follows.
		buflen = (int)len + posStart;
		
		ob.serializeFrom(this);
		
		buflen = templen;
		// Seeking to the frame end skips any bytes the object did not read, so the next read
		// starts after the frame.
		seek((int)len + posStart);
	}
	
	public final SGDate readDate()
	{
		// Each read builds a new object and fills it from the cursor with its own serializeFrom.
		SGDate d = new SGDate();
		d.serializeFrom(this);
		
		return d;
	}
	
	public final SGTime readTime()
	{
		SGTime t = new SGTime();
		t.serializeFrom(this);
		
		return t;
	}
	
	public final SGDateTime readDateTime()
	{
		SGDateTime dt = new SGDateTime();
		dt.serializeFrom(this);
		
		return dt;
	}
	
	public final SGUserID readUserID()
	{
		SGUserID idUser = new SGUserID();
		idUser.serializeFrom(this);
		
		return idUser;
	}
	
	public final SGByteArray readByteArray()
	{
		SGByteArray byteArray = new SGByteArray();
		byteArray.serializeFrom(this);
		
		return byteArray;
	}
}
