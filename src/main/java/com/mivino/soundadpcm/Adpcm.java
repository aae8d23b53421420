/*
 * Wraps a native frame codec loaded from the "adpcm" library. Encode and Decode each copy the
 * caller's slice into a fresh array, run one native frame routine on it and copy the whole result
 * back at the caller's offset. The two size helpers give the total output length when an input is
 * split into equal frames.
 */
package com.mivino.soundadpcm;

import android.util.Log;

public class Adpcm
{
    static{
        try{
            System.loadLibrary("adpcm");
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Example: 1024 samples in 2 frames give 512 per frame and (256+4)*2 = 520 bytes. A length
     * that does not split evenly returns 0, and a subCount of 0 throws ArithmeticException.
     */
    public int getEncodeOutSize(int inSize,int subCount)
    {
        if(inSize%subCount!=0)
        {
            return 0;
        }
        int perSz=inSize/subCount;
        return (perSz/2+4)*subCount;
    }

    public int getDecodeOutSize(int inSize,int subCount)
    {
        if(inSize%subCount!=0)
        {
            Log.e("decode", "inSize%subCount!=0");
            return 0;
        }
        int perSz=inSize/subCount;
        // Reverses the encode sizing: 520 bytes in 2 frames give 260 per frame and (260-4)*2*2 =
        // 1024 samples.
        return (perSz-4)*2*subCount;
    }

    public int Encode(short[] in,int inOffset,int insize,byte[] out,int outOffset){
        short[] inData=new short[insize];
        System.arraycopy(in,inOffset,inData,0,insize);
        // The output buffer is sized by the same per-frame rule as getEncodeOutSize, and its full
        // length is copied into out, so out needs that much room past outOffset.
        byte[] outData=new byte[insize/2+4];
        EncodeFrame(inData,insize,outData);
        System.arraycopy(outData,0,out,outOffset,outData.length);
        return outData.length;
    }

    public int Decode(byte[] in,int inOffset,int insize,short[] out,int outOffset){
        byte[] inData=new byte[insize];
        System.arraycopy(in,inOffset,inData,0,insize);
        short[] outData=new short[(insize-4)*2];
        DecodeFrame(inData,insize,outData);
        System.arraycopy(outData,0,out,outOffset,outData.length);
        return outData.length;
    }

    private native int DecodeFrame(byte[] in,int insize,short[] out);

    private native int EncodeFrame(short[] in,int insize,byte[] out);
}
