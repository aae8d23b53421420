/*
 * Wraps a native H.264 encoder handle: the static block loads one of two native libraries
 * depending on util.isNeon(), open creates the handle, encode and encodekey pass frames to it, and
 * close releases it. A handle of 0 means no open encoder, and the Java wrappers check it before
 * calling native code.
 */
package com.mivino.confcenter.videomgr;

import com.mivino.monitor.util.util;

public class H264Encoder {
	static{
		if (util.isNeon()) {
			System.loadLibrary("AVCEncoder");//Open Neon优化库
		}
		else {
			System.loadLibrary("AVCEncoder2");
		}
	}
	
	 public native int Open(int width, int height, int fram_interval, int qp, int fps);
	
	public native int Close(int handle);
	
	/**
	 * Zero means closed or failed to open.
	 */
	private int handleEncoder = 0;
	
	/**
	 * Defaults reported by the getters until open is called; after open they hold the requested
	 * values even if Open returned 0.
	 */
	private int mWidth = 320;
	private int mHeight = 240;
	private int mFps = 10;
	private int mFrameInterval = 100;
	private int mQP = 38;

	public boolean open(int width, int height, int fram_interval, int qp, int fps) {
		mWidth = width;
		mHeight = height;
		mFrameInterval = fram_interval;
		mQP = qp;
		mFps = fps;
		
		// Reopening first releases the old native encoder so only one handle is held at a time.
		if (handleEncoder != 0) {
			Close(handleEncoder);
		}
		
		handleEncoder = Open(width, height, fram_interval, qp, fps);
		
		return handleEncoder != 0;
	}

	public void close() {
		if (handleEncoder != 0) {
			Close(handleEncoder);
		}
		
		handleEncoder = 0;
	}

	public int getmWidth() {
		return mWidth;
	}

	public int getmHeight() {
		return mHeight;
	}

	public int getmFps() {
		return mFps;
	}

	public int getmFrameInterval() {
		return mFrameInterval;
	}

	public int getmQP() {
		return mQP;
	}
	public native int EncodeFrame(int handle, byte[] imageIn, byte[] frameOut);
	public native int EncodeKeyFrame(int handle, byte[] imageIn, byte[] frameOut);
	
	public int encode(byte[] imageIn, byte[] frameOut) {
		if (handleEncoder == 0) {
			// Returns 0 without calling native code when no encoder is open.
			return 0;
		}
		
		return EncodeFrame(handleEncoder, imageIn, frameOut);
	}
	
	public int encodekey(byte[] imageIn, byte[] frameOut) {
		if (handleEncoder == 0) {
			return 0;
		}
		
		return EncodeKeyFrame(handleEncoder, imageIn, frameOut);
	}
	
	public boolean isOpen() {
		return handleEncoder != 0;
	}
}
