/*
 * Stand-in for the native H.264 decoder library (a JNI wrapper, like H264Encoder) that is not in
 * the tree. It keeps the open state and decodes nothing: decode() reports that no picture came
 * out, so the caller drops the frame.
 */
package com.mivino.h264decoder;

public class H264Decoder {
	private boolean open = false;

	public boolean isOpen() {
		return open;
	}

	public void open() {
		open = true;
	}

	public void close() {
		open = false;
	}

	/**
	 * Would decode inLen bytes of Annex-B H.264 into out as RGB565; outSize is unused.
	 */
	public boolean decode(byte[] in, int inLen, byte[] out, int[] outSize) {
		return false;
	}
}
