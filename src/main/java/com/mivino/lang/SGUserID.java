/*
 * Holds a meeting number as two longs, high and low, parsed from or rendered as decimal text.
 * set(String) skips blanks and leading zeros, then uses the leading digit and the digit count to
 * choose between two forms: a single-part number kept whole in high, or an enterprise number with
 * leading digits in high and trailing digits in low. It returns a UID_ constant and zeroes both
 * parts whenever it rejects the input. getIDType derives the type again from numeric bands of
 * high, consulting isValidEnterpriseLow only in enterprise bands, and toString relies on it to
 * decide whether low is printed. Serialization streams high, then low, through readUInt and
 * writeUInt.
 */
package com.mivino.lang;

/**
 * 用户ID类.
 * <p>
 * 详细描述：用于6级企业会议号企业会议ID等。
 *
 * <P>
 */
public class SGUserID implements SGStreamObject {

    /**
     * 字符串形式的非法会议ID
     */
    public static final String INVALID_USER_ID = "Invalid ID";
    /**
     * 非法的会议号
     */
    public final static int UID_INVALID = 0;
    /**
     * 公共会议号
     */
    public final static int UID_PUBLIC = 1;
    /**
     * 企业会议号
     */
    public final static int UID_ENTERPRISE = 2;
    /**
     * 游客参会ID
     */
    public final static int UID_GUEST = 3;

    /**
     * 低位
     */
    private long low;
    /**
     * 高位
     */
    private long high;

    /**
     * 无参构造函数
     */
    public SGUserID() {
        low = 0L;
        high = 0L;
    }

    /**
     * 带参构造函数
     *
     * @param h 高位
     * @param l 低位
     */
    public SGUserID(long h, long l) {
        this.low = l;
        this.high = h;
    }

    /**
     * 带参构造函数
     *
     * @param h int值
     * @param l int值
     */
    public SGUserID(SGUInt h, SGUInt l) {

        // Each half goes through the unsigned conversion, so a raw int of -1 is stored as
        // 4294967295 rather than as a negative long.
        this.low = l.valueOfUInt();
        this.high = h.valueOfUInt();
    }

    /**
     * 带参构造函数
     *
     * @param id 用户id
     */
    public SGUserID(SGUserID id) {

        this.low = id.low;
        this.high = id.high;
    }

    /**
     * 带参构造函数
     *
     * @param userid 以字符串构造用户id类
     */
    public SGUserID(String userid) {
        // The type code returned by set is dropped here, so callers that need it use getIDType or
        // isValid afterwards. Input that set rejects leaves both parts zero.
        this.set(userid);
    }

    /**
     * 带参构造函数
     *
     * @param h 高位
     * @param l 低位
     */
    public SGUserID(String h, String l) {
        this.set(h, l);
    }

    /**
     * 观察器接口, 设置用户ID高位.
     *
     * @param h 高位
     */
    public void setHigh(long h) {
        this.high = h;
    }

    /**
     * 观察器接口, 设置用户ID低位.
     *
     * @param l 低位
     */
    public void setLow(long l) {
        this.low = l;
    }

    /**
     * 观察器接口, 设置用户ID高位.
     *
     * @param h 高位,int类型
     */
    public void setHigh(SGUInt h) {
        this.high = h.valueOfUInt();
    }

    /**
     * 观察器接口, 设置用户ID低位.
     *
     * @param l 低位，int类型
     */
    public void setLow(SGUInt l) {
        this.low = l.valueOfUInt();
    }

    /**
     * 设置ID的值.
     *
     * @param h 字符串形式的ID值
     */
    public void set(String h, String l) {

        // The halves are joined before parsing, so the split point is recomputed from the leading
        // digit rather than taken from the arguments: "90755" and "10" become "9075510", which
        // parses back to high 90755 and low 10.
        this.set(h + l);
    }

    /**
     * 设置ID的值.
     *
     * @param userid 字符串形式的ID值
     * @return 返回一个整数，表示ID的类型，取值参见本类的常量说明
     */
    public int set(String userid) {

        // Sized beyond the longest digit run step 2 can store before rejecting, so no write runs
        // past its end.
        char[] seq = new char[19];

        // 清0
        for (int i = 0; i < seq.length; i++) {
            seq[i] = 0;
        }

        // 需要保存的有效数字个数
        int effectch = 0;
        // 字符串开始的位置
        int pos = 0;
        boolean trim = true;
        int len = userid.length();
        char ch;

        if (trim) {
            // steep 1:escape white spaces
            for (; pos < len; pos++) {
                ch = userid.charAt(pos);
                // Leading whitespace (tab through carriage return, and space) and leading '0'
                // characters are skipped, so "  0012345" starts at '1'. Any other character before
                // the first nonzero digit makes the whole id invalid, and a NUL character stops
                // the scan.
                if (ch >= '1' && ch <= '9') { // meet non-zero digit
                    break;
                } else if (ch == 0) { // end of string
                    break;
                } else if ((ch >= 0x09 && ch <= 0x0D) || ch == 0x20
                        || ch == '0') { // 空白字符或者为0
                    continue;
                } else { // non number string
                    return this.setInvalid();
                }
            }

            // steep 2:count number digit
            for (; pos < len; pos++) {
                ch = userid.charAt(pos);
                if (ch == 0) {
                    break;
                } else if (ch >= '0' && ch <= '9') {
                    // Digits after the first nonzero one, zeros included, are copied in order, so
                    // seq[0] is a nonzero digit whenever effectch is positive.
                    seq[effectch++] = ch;
                    if (effectch >= 18) { // at most 17 digits
                        return this.setInvalid();
                    }
                } else {
                    // A non-digit ends the digit run without rejecting the id; step 3 then decides
                    // whether what follows is allowed.
                    break;
                }
            }

            // step 3:escape tail spaces
            while (pos < len) {
                ch = userid.charAt(pos);
                if (ch == 0) {
                    break;
                } else if (ch < 0x09 || ch > 0x0D) {
                    if (ch != 0x20) {
                        return this.setInvalid();
                    }
                }

                pos++;
            }
        }

        // Fewer than five significant digits is invalid, as is an empty or all-blank string, which
        // leaves effectch at zero.
        if (effectch > 4) {
            switch (seq[0]) {
                // 小id
                case '1':
                case '2':
                case '3':
                case '4':
                    // Leading digits 1 to 4 keep the whole number in high with low zero, and
                    // values above 0xFFFFFFFF are rejected: "12345" is public, "4000000123" is a
                    // guest, and "4300000000" is invalid.
                    String str = new String(seq, 0, effectch);
                    long id = Long.parseLong(str);
                    if (id < 10000) { // invalid ID
                        return this.setInvalid();
                    } else if (id > 0xFFFFFFFFL) { // 43亿即满编
                        return this.setInvalid();
                    } else {
                        high = id;
                        low = 0;
                        if (id < 4000000000L) {
                            return UID_PUBLIC;
                        } else {
                            return UID_GUEST;
                        }
                    }

                    // 6级企业会议号
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                    // 中级ID
                    if (effectch < 14 - (seq[0] - '0')) {
                        // 直接将其当一个long数值读入
                        String str1 = new String(seq, 0, effectch);
                        // Reached when, with d as the leading digit, there are fewer than 14 - d
                        // digits: for example 5 to 8 digits for d = 5, and only 5 for d = 8. For d
                        // = 9 no length reaches this branch, since at least five digits are
                        // required.
                        high = Long.parseLong(str1);
                        low = 0;
                        return UID_PUBLIC;
                    } else if (effectch >= 16 - (seq[0] - '0') // 企业ID，含高位和低位
                            && effectch <= 23 - (seq[0] - '0')) {
                        // 中/大高位
                        int lowbegin = 14 - (seq[0] - '0');
                        // Enterprise form, taken for 16 - d to 23 - d digits; counts of 14 - d and
                        // 15 - d fall to the rejection below. High takes the first 14 - d digits
                        // (5 for '9', up to 9 for '5'), so it lands in the enterprise band that
                        // isValidEnterpriseID accepts for that digit, such as 800000 to 899999 for
                        // '8'. Low gets the remaining 2 to 9 digits.
                        String strhigh = new String(seq, 0, lowbegin);
                        high = Long.parseLong(strhigh);
                        String strlow = new String(seq, lowbegin, effectch - lowbegin);
                        low = Long.parseLong(strlow);
                        // Only low needs checking, since high's band is fixed by its length and
                        // leading digit. A failing low zeroes both parts, so no partly parsed
                        // value survives.
                        if (isValidEnterpriseLow(high, low)) {
                            return UID_ENTERPRISE;
                        } else {
                            setInvalid();
                            return UID_INVALID;
                        }
                    } else {
                        return this.setInvalid();
                    }

                default:
                    return this.setInvalid();
            }
        } else {
            return this.setInvalid();
        }
    }

    /**
     * 观察器接口, 获取用户ID高位.
     *
     * @return 获取用户ID高位
     */
    public long getHigh() {
        return high;
    }

    /**
     * 观察器接口, 获取用户ID低位.
     *
     * @return 获取用户ID低位
     */
    public long getLow() {
        return low;
    }

    /**
     * 判断是否有效ID.
     *
     * @return 有效返回true. 否则返回false.
     */
    public boolean isValid() {
        // Requires high in an enterprise band and a valid low, so public and guest numbers report
        // false here even though getIDType classifies them.
        return isValidEnterpriseID(high) && isValidEnterpriseLow(high, low);
    }

    /**
     * 将用户会议号转换为字符串.
     * <p>
     * 详细说明：使用用户ID前缀和字符串用作显示. 如果无效，将返回"Invalid ID".
     * <P>
     *
     * @return 用户会议号.
     */
    public String toString() {

        String text;

        int idtype = this.getIDType();
        switch (idtype) {
            case UID_ENTERPRISE:
                // Enterprise text is the two decimal parts written back to back, mirroring set:
                // high 90755 and low 10 give "9075510".
                text = Long.toString(high) + Long.toString(low);
                break;
            case UID_PUBLIC:
            case UID_GUEST:
                text = Long.toString(high);
                break;

            case UID_INVALID:
            default:
                text = INVALID_USER_ID;
                break;
        }

        return text;
    }

    /*
     * 置为非法ID
     */
    private int setInvalid() {
        low = 0;
        high = 0;

        return UID_INVALID;
    }

    /**
     * 是否为6级企业会议号低位有效.
     *
     * @param h 高位
     * @param l 低位
     * @return 有效返回true. 否则返回false.
     */
    public static boolean isValidEnterpriseLow(String h, String l) {
        boolean res = false;

        try {
            long h_id = Long.parseLong(h);
            long l_id = Long.parseLong(l);

            res = isValidEnterpriseLow(h_id, l_id);
        } catch (NumberFormatException e) {
        }

        return res;
    }

    /**
     * 是否为6级企业会议号低位有效.
     *
     * @param h 高位
     * @param l 低位
     * @return 有效返回true. 否则返回false.
     */
    public static boolean isValidEnterpriseLow(long h, long l) {
        boolean res = false;

        //判断是否为保留编号
        if (h == 90755) {
            if (l >= 10) //从10开始
                res = true;
        } else if (h == 92000 || h == 92001 || h == 92002) {
            if (l >= 10) //从10开始
                res = true;
        } else {
            //正常范围
            if (l >= 10) {
                if (l < 10000)
                    res = true;
                else if (l >= 900000) {
                    if (l < 1000000)
                        res = true;
                    else if (l >= 8000000) { // 8级
                        if (l < 9000000)
                            res = true;
                        else if (l >= 70000000) {//9级
                            if (l < 80000000)
                                res = true;
                            else if (l >= 600000000) {//10级
                                if (l < 700000000)
                                    res = true;
                            }
                        }
                    }
                }
            }
        }

        return res;
    }


    /**
     * 获取6级企业会议号的低位的下一个可用值.
     *
     * @param l 低位
     * @return 一个可用的低位值.
     */
    public static long getNextEnterpriseLow(long l) {
        // A low below 10 yields 10, and a low inside a band yields the next value. A low in a gap,
        // or at a band's last value, jumps to the next band's start, and 699999999 or above wraps
        // to 10. So 5000 gives 5001, 9999 gives 900000, and 999999 gives 8000000. Each result lies
        // in a band that isValidEnterpriseLow accepts for non-reserved highs.
        long res = 10;
        if (l >= 10) {//从10开始
            if (l < 9999) {
                res = ++l;
            } else if (l < 900000) {//下一区域的开始
                res = 900000;
            } else if (l < 999999) { //区域内部
                res = ++l;
            } else if (l < 8000000) {//下一区域的开始
                res = 8000000;
            } else if (l < 8999999) {
                res = ++l;
            } else if (l < 70000000) {//下一区域的开始
                res = 70000000;
            } else if (l < 79999999) {
                res = ++l;
            } else if (l < 600000000) {//下一区域的开始
                res = 600000000;
            } else if (l < 699999999) {
                res = ++l;
            }
        }

        return res;
    }

    /**
     * 是否为有效的6级企业级会议号.
     *
     * @param h 高位
     * @return 有效返回true. 否则返回false.
     */
    public static boolean isValidEnterpriseID(String h) {
        boolean res = false;

        try {
            long h_id = Long.parseLong(h);

            res = isValidEnterpriseID(h_id);
        } catch (NumberFormatException e) {
        }

        return res;
    }

    /**
     * 是否为有效的6级企业级会议号..
     *
     * @param h 高位
     * @return 有效返回true. 否则返回false.
     */
    public static boolean isValidEnterpriseID(long h) {
        boolean res = false;

        // Enterprise highs lie in [90000, 100000), [800000, 900000), [7000000, 8000000),
        // [60000000, 70000000) or [500000000, 600000000). These are the same bands that set
        // produces for high when the leading digit is 9, 8, 7, 6 or 5.
        if (h >= 90000L) {
            if (h < 100000L) {
                // 中级保留区域
                res = true;
            } else if (h >= 800000L) {
                if (h < 900000L) {
                    // 高级保留区域
                    res = true;
                } else if (h >= 7000000L) { // 8级
                    if (h < 8000000L) {
                        res = true;
                    } else if (h >= 60000000L) { // 9级
                        if (h < 70000000L) {
                            res = true;
                        } else if (h >= 500000000L) { // 10 级
                            if (h < 600000000L) {
                                res = true;
                            }
                        }
                    }
                }
            }
        }

        return res;
    }

    /**
     * 是否为游客参会.
     *
     * @param id 会议号.
     * @return 有效返回true. 否则返回false.
     */
    public static boolean isGusetAttendee(SGUserID id) {

        // True for the all-zero id that setInvalid leaves, or for low zero with high from
        // 4,000,000,000 to 4,099,999,999. getIDType, by contrast, treats every high of
        // 4,000,000,000 or more as a guest.
        return ((id.getHigh() == 0 && id.getLow() == 0) ||
                (id.getLow() == 0 && id.getHigh() >= 4000000000L && id.getHigh() < 4100000000L));
    }

    /**
     * 根据编号信息确定ID的类型，参见本类的常量说明.
     *
     * @return 返回一个整数，表示用户ID的类型，取值参见本类的常量说明
     */
    public int getIDType() {

        int idtype = UID_INVALID;

        // Classifies by high alone, checking low only in enterprise bands. Public bands are
        // [10000, 90000), [100000, 800000), [1000000, 7000000), [10000000, 60000000), [100000000,
        // 500000000) and [1000000000, 4000000000). Anything below 10000 and the gaps [900000,
        // 1000000), [8000000, 10000000), [70000000, 100000000) and [600000000, 1000000000) stay
        // invalid. High 123456, for example, is public whatever low holds.
        if (high < 10000L) {
            // 非法区域
        } else if (high < 90000L) {
            // 公共会议号
            idtype = UID_PUBLIC;
        } else if (high < 100000L) {
            // 企业会议号
            idtype = isValidEnterpriseLow(high, low) ? UID_ENTERPRISE
                    : UID_INVALID;
        } else if (high < 800000L) {
            // 公共会议号
            idtype = UID_PUBLIC;
        } else if (high < 900000L) {
            // 企业会议号
            idtype = isValidEnterpriseLow(high, low) ? UID_ENTERPRISE
                    : UID_INVALID;
        } else if (high < 1000000L) {
            // 非法区域
        } else if (high < 7000000L) {
            // 公共会议号
            idtype = UID_PUBLIC;
        } else if (high < 8000000L) {
            // 8级企业
            idtype = isValidEnterpriseLow(high, low) ? UID_ENTERPRISE
                    : UID_INVALID;
        } else if (high < 10000000L) {
            // 非法区域
        } else if (high < 60000000L) {
            // 公共会议号
            idtype = UID_PUBLIC;
        } else if (high < 70000000L) {
            // 9级企业
            idtype = isValidEnterpriseLow(high, low) ? UID_ENTERPRISE
                    : UID_INVALID;
        } else if (high < 100000000L) {
            // 非法区域
        } else if (high < 500000000L) {
            // 公共会议号
            idtype = UID_PUBLIC;
        } else if (high < 600000000L) {
            // 10级企业
            idtype = isValidEnterpriseLow(high, low) ? UID_ENTERPRISE
                    : UID_INVALID;

        } else if (high < 1000000000L) {
            // 非法区域
        } else if (high < 4000000000L) {
            // 公共会议号
            idtype = UID_PUBLIC;
        } else {
            // 游客参加会议的编码，分布在40亿以上
            idtype = UID_GUEST;
        }

        return idtype;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj) {
        boolean res = false;
        if (obj instanceof SGUserID) {

            res = (low == ((SGUserID) obj).low)
                    && (high == ((SGUserID) obj).high);
        }

        return res;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        // Both longs are XORed and truncated to int, so equal ids hash alike.
        return (int) (low ^ high);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.mivino.lang.SGStreamObject#serializeFrom(com.mivino.lang.SGByteStream)
     */
    public void serializeFrom(SGByteStream is) {
        // High is read before low, the same order serializeTo writes them.
        high = is.readUInt();
        low = is.readUInt();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.mivino.lang.SGStreamObject#serializeTo(com.mivino.lang.SGByteStream)
     */
    public void serializeTo(SGByteStream os) {

        os.writeUInt(high);
        os.writeUInt(low);
    }

}
