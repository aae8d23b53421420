/*
 * Audio constants: a reconnect event code, data type tags for raw, GSM610, ADPCM and compressed
 * wave data, and the sizes the player uses.
 */
package com.mivino.monitor.center.audiomgr;

public class CMAudioConstants {
	
	public final static int RECONNECT_EVENT              = 0x02;
	public static final int KK_DT_ORIGINAL_WAVE          = 0x80;        // 原始采集数据
	public static final int KK_DT_GSM610_WAVE            = 0x81;        // GSM610压缩过的音频数据
	public static final int KK_DT_ADPCM_WAVE             = 0x8b;        // ADPCM压缩过的音频数据
	public static final int KK_DT_COMPRESS_WAVE          = 0xa0;        // Compress压缩过的音频数据
	/**
	 * CMAudioPlayer splits each ADPCM packet into this many equal slices.
	 */
	public static final int SUB_AUDIO_COUNT              = 5;
	/**
	 * Samples per played chunk, used to turn the track head position into a chunk index.
	 */
	public static final int CAPTURE_SIZE                 = 800;
	
	public enum CompressType {
		GSM,//gsm6.10
		ADPCM//adpcm
	}
}
