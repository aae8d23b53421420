/*
 * Wraps a 32-bit int and offers it either as the signed Java int or as the unsigned value 0 to
 * 2^32-1, held in a long. The raw int is streamed through SGByteStream and compared by equals. The
 * unsigned long feeds hashCode and the decimal text from toString.
 */
package com.mivino.lang;

/**
 * 4字节无符号整数类. <BR>
 * <P>
 * 详细描述：Java的int用于表示从-2^31~2^31-1的数字,而无符号int(即0~2^32-1的数字)必须用long才能表示
 * <BR>
 * <P>
 */
public class SGUInt implements SGStreamObject {
    private int value = 0;

    /**
     * 无参构造函数
     */
    public SGUInt() {
        this.value = 0;
    }

    /**
     * 带参构造函数
     *
     * @param value int
     */
    public SGUInt(int value) {
        this.value = value;
    }

    /**
     * 将int转换为无符号的int值
     *
     * @param i int
     * @return 无符号int值,以一个long表示
     */
    public static long int2UInt(int i) {

        if (i < 0) {
            // The sign bit is cleared and 2^31 is added back in long arithmetic, because the cast
            // on Integer.MAX_VALUE widens the sum before it can overflow: -1 gives 2147483647 +
            // 2147483647 + 1 = 4294967295.
            return (i & 0x7fffffff) + (long) Integer.MAX_VALUE + 1;
        } else {
            return (long) i;
        }
    }

    /**
     * 返回Java的int值
     *
     * @return int
     */
    public int valueOfInt() {
        return value;
    }

    /**
     * 返回无符号的int值
     *
     * @return 无符号int值,用一个long表示
     */
    public long valueOfUInt() {
        return SGUInt.int2UInt(this.value);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.mivino.lang.SGStreamObject#serializeFrom(com.mivino.lang.SGByteStream)
     */
    @Override
    public void serializeFrom(SGByteStream is) {
        value = is.readInt();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.mivino.lang.SGStreamObject#serializeTo(com.mivino.lang.SGByteStream)
     */
    @Override
    public void serializeTo(SGByteStream os) {
        os.writeInt(value);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof SGUInt
                && ((SGUInt) obj).valueOfInt() == value;
    }

    @Override
    public int hashCode() {
        long ui = this.valueOfUInt();
        // The unsigned value always fits in 32 bits, so the shifted half is zero and the hash
        // equals the raw int.
        return (int) (ui ^ (ui >>> 32));
    }

    @Override
    public String toString() {
        return Long.toString(this.valueOfUInt());
    }
}
