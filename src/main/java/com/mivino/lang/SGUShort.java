/*
 * Wraps a 16-bit short and offers it as the signed short or as the unsigned value 0 to 65535, held
 * in an int. Streaming and equals use the raw short. hashCode and toString use the unsigned int,
 * so a stored -1 prints as 65535.
 */
package com.mivino.lang;

/**
 * 2字节无符号整数类型. <BR>
 * <P>
 * 详细描述：表示0~65535范围的整数
 * <P/>
 */
public class SGUShort implements SGStreamObject {
	
    private short value = 0;

    /**
     * 无参构造函数
     */
    public SGUShort() {
        this.value = 0;
    }

    /**
     * 带参构造函数
     *
     * @param value short类型
     */
    public SGUShort(short value) {
        this.value = value;
    }

    /**
     * 将short转换为无符号的ushort
     *
     * @param s short
     * @return 无符号short,用一个int表示
     */

    public static int short2UShort(short s) {

        if (s < 0) {
            // The short is widened with sign extension, the mask keeps its low 15 bits, and 32768
            // is added: -1 gives 32767 + 32768 = 65535, and -32768 gives 0 + 32768 = 32768.
            return (int) (((int) (s & 0x7fff)) + Short.MAX_VALUE + 1);
        } else {
            return s;
        }
    }

    /**
     * 返回short值
     *
     * @return short值
     */
    public short valueOfShort() {
        return value;
    }

    /**
     * 返回ushort值
     *
     * @return 返回ushort值,因为java中没有无符号类型，所以用int表示
     */
    public int valueOfUShort() {
        return SGUShort.short2UShort(this.value);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.mivino.lang.SGStreamObject#serializeFrom(com.mivino.lang.SGByteStream)
     */
    @Override
    public void serializeFrom(SGByteStream is) {
        this.value = is.readShort();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.mivino.lang.SGStreamObject#serializeTo(com.mivino.lang.SGByteStream)
     */
    @Override
    public void serializeTo(SGByteStream os) {
        os.writeShort(value);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof SGUShort
                && ((SGUShort) obj).valueOfShort() == value;
    }

    @Override
    public int hashCode() {
        // Hashes to the unsigned value, which already fits an int.
        return this.valueOfUShort();
    }

    @Override
    public String toString() {
        return Integer.toString(this.valueOfUShort());
    }
}
