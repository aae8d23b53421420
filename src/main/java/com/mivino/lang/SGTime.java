package com.mivino.lang;

/**
 * 时间类. <BR>
 * <P>
 * 详细描述：表示一天内的时间,没有日期的概念. <BR>
 * <P>
 */
public class SGTime extends SGDateTime {

    /*
     * (non-Javadoc)
     * 
     * @see com.mivino.lang.SGStreamObject#serializeFrom(com.mivino.lang.SGByteStream)
     */
    public void serializeFrom(SGByteStream is) {

        // Wire format is a single 4-byte int holding getTime(). serializeTo writes the same form,
        // so the two must change together.
        int t = is.readInt();

        this.setTime(t);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.mivino.lang.SGStreamObject#serializeTo(com.mivino.lang.SGByteStream)
     */
    public void serializeTo(SGByteStream os) {

        os.writeInt(getTime());
    }

}
