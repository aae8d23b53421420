/*
 * Reads bit fields, most significant bit first, from a byte array. The constructor loads byte 0 as
 * the current byte with 8 unread bits. It counts the other sz - 1 bytes as bits not yet loaded.
 * Each GetBits call first drains the current byte, then pulls whole bytes, then takes the top bits
 * of one more byte, which becomes the new current byte. Calls must follow field order, because
 * every call moves the position forward and nothing rewinds it.
 */
package com.mivino.monitor.center.videomgr;

public class BitStream {
    private byte[] m_chDecBuffer;
    /**
     * 缓存数据长度
     */
    private int m_chDecBufferSize;
    /**
     * Unread bits sit at the low end of m_chDecData; the bits above them are already consumed and
     * are masked off by GetBits.
     */
    private int m_uNumOfBitsInBuffer;
    private int curDecIndex = 0;
    private byte m_chDecData = 0;


    public BitStream(byte[] sourceData, int sz) {
        m_chDecBuffer = sourceData;
        m_chDecBufferSize = (sz - 1) * 8;
        m_uNumOfBitsInBuffer = 8;
        curDecIndex = 1;
        // sz must be at least 1 and sourceData non-empty, because byte 0 is read here without a
        // check.
        m_chDecData = sourceData[0];
    }

    private int MIN(int a, int b) {
        return (a <= b) ? a : b;
    }

    public int GetBits(int numBits) {
        int i = 0;
        int retData = 0;
        // msk[n] has the low n bits set and msk[0] stays 0; the table is rebuilt on every call.
        int[] msk = new int[33];
        msk[1] = 0x01;
        msk[2] = 0x03;
        msk[3] = 0x07;
        msk[4] = 0x0f;
        msk[5] = 0x1f;
        msk[6] = 0x3f;
        msk[7] = 0x7f;
        msk[8] = 0xff;
        msk[9] = 0x1ff;
        msk[10] = 0x3ff;
        msk[11] = 0x7ff;
        msk[12] = 0xfff;
        msk[13] = 0x1fff;
        msk[14] = 0x3fff;
        msk[15] = 0x7fff;
        msk[16] = 0xffff;
        msk[17] = 0x1ffff;
        msk[18] = 0x3ffff;
        msk[19] = 0x7ffff;
        msk[20] = 0xfffff;
        msk[21] = 0x1fffff;
        msk[22] = 0x3fffff;
        msk[23] = 0x7fffff;
        msk[24] = 0xffffff;
        msk[25] = 0x1ffffff;
        msk[26] = 0x3ffffff;
        msk[27] = 0x7ffffff;
        msk[28] = 0xfffffff;
        msk[29] = 0x1fffffff;
        msk[30] = 0x3fffffff;
        msk[31] = 0x7fffffff;
        msk[32] = 0xffffffff;

        // An out-of-range width gives 0, the same value as a real zero field or running out of
        // data.
        if ((numBits > 32) || (numBits == 0))
            return i;

        if (m_uNumOfBitsInBuffer >= numBits) {
            m_uNumOfBitsInBuffer -= numBits;
            // m_chDecData is a signed byte, so this shift can carry sign bits; the mask at the
            // return keeps only numBits. Example: with current byte 0x67 and 8 bits left,
            // GetBits(1) gives 0, then GetBits(2) gives 3, then GetBits(5) gives 7.
            retData = m_chDecData >> (m_uNumOfBitsInBuffer);
        } else {
            int nbits = (numBits - m_uNumOfBitsInBuffer);
            if (nbits == 32) {
                for (int k = 0; k < 4; k++) {
                    nbits -= 8;
                    if (m_chDecBufferSize < 8) {
                        return i;
                    } else {
                        m_chDecBufferSize -= 8;
                        retData |= ((m_chDecBuffer[curDecIndex++] & 0xff) << nbits);
                    }
                }
            } else {
                retData = m_chDecData << nbits;
            }

            // Each whole byte still needed is shifted by the bits left after it. Example:
            // GetBits(32) right after construction shifts byte 0 by 24 and reads bytes 1 to 3 at
            // 16, 8 and 0, which gives the first four bytes big-endian.
            switch (nbits / 8) {
                case 3:
                    for (int k = 0; k < 3; k++) {
                        nbits -= 8;
                        if (m_chDecBufferSize < 8) {
                            return i;
                        } else {
                            m_chDecBufferSize -= 8;
                            retData |= ((m_chDecBuffer[curDecIndex++] & 0xff) << nbits);
                        }
                    }
                    break;
                case 2:
                    for (int k = 0; k < 2; k++) {
                        nbits -= 8;
                        if (m_chDecBufferSize < 8) {
                            return i;
                        } else {
                            m_chDecBufferSize -= 8;
                            retData |= ((m_chDecBuffer[curDecIndex++] & 0xff) << nbits);
                        }
                    }
                    break;
                case 1:
                    nbits -= 8;
                    if (m_chDecBufferSize >= 8) {
                        retData |= ((m_chDecBuffer[curDecIndex++] & 0xff) << nbits);
                        m_chDecBufferSize -= 8;
                    } else {

                        return i;
                    }
                    break;
                default:
                    break;
            }
            /* check if there is any data */
            if (m_chDecBufferSize < nbits) {
                // A 0 returned here or above leaves the bytes already read consumed.
                return i;
            }
            /* read one more byte */
            if (m_chDecBufferSize > 0) {
                m_chDecData = m_chDecBuffer[curDecIndex++];
            }
            // The newly loaded byte keeps MIN(8, remaining) - nbits unread bits; with nbits 0 and
            // nothing left to load, it keeps 0.
            m_uNumOfBitsInBuffer = MIN(8, m_chDecBufferSize) - nbits;
            m_chDecBufferSize -= MIN(8, m_chDecBufferSize);
            retData |= (((m_chDecData >> m_uNumOfBitsInBuffer) & msk[nbits]));
        }
        return ((retData) & msk[numBits]);
    }
}
