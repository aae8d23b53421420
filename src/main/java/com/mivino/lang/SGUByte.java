/*
 * Wraps one signed byte and presents it either as Java's signed byte or as its unsigned value 0 to
 * 255, widened to a short. The raw byte is what SGByteStream reads and writes and what equals
 * compares. hashCode and toString use the unsigned value, so a stored -1 prints as 255.
 */
package com.mivino.lang;

/**
 * 无符号1字节数据. <BR>
 * <P>
 * 详细描述：Java的byte用于表示从-128~127的数字,而无符号byte(即0~255的数字)必须用short才能表示
 * <BR>
 * <P>
 */
public class SGUByte implements SGStreamObject {
	
    private byte value = 0;

    /**
     * 无参构造函数
     */
    public SGUByte() {
        this.value = 0;
    }

    /**
     * 带参构造函数
     *
     * @param value
     */
    public SGUByte(byte value) {
        this.value = value;
    }

    /**
     * 将byte转换为无符号的ubyte
     *
     * @param b
     * @return
     */

    public static short byte2UByte(byte b) {

        if (b < 0) {
            // Clearing the sign bit with 0x7f and adding 128 gives the unsigned reading: -1
            // becomes 127 + 128 = 255, and -128 becomes 0 + 128 = 128.
            return (short) (((short) (b & 0x7f)) + 127 + 1);
        } else {
            return (short) b;
        }
    }

    /**
     * 返回byte值
     *
     * @return byte值
     */
    public byte valueOfByte() {
        return value;
    }

    /**
     * 返回ubyte值(因为没有真正的无符号数类，所以返回short类型)
     *
     * @return ubyte值
     */
    public short valueOfUByte() {
        return SGUByte.byte2UByte(value);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.mivino.lang.SGStreamObject#serializeFrom(com.mivino.lang.SGByteStream)
     */
    @Override
    public void serializeFrom(SGByteStream is) {
        value = is.readByte();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.mivino.lang.SGStreamObject#serializeTo(com.mivino.lang.SGByteStream)
     */
    @Override
    public void serializeTo(SGByteStream os) {
        os.writeByte(value);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof SGUByte
                && ((SGUByte) obj).valueOfByte() == value;
    }

    @Override
    public int hashCode() {
        // Hashes to the unsigned value 0 to 255, so equal bytes hash alike.
        return this.valueOfUByte();
    }

    @Override
    public String toString() {
        return Short.toString(this.valueOfUByte());
    }
}
