/*
 * Integer codes tagging audio and video data kinds, with no methods. Video formats use 1–14 plus
 * 32, a generic stream is 64, audio uses 128–148 plus 160, and 0 means no data. Most audio codecs
 * come in pairs where the XOR variant is the plain code plus one, for example GSM610 at 129 and
 * 130.
 */
package com.mivino.lang;

public final class SGAVDataType
{

	/**
	 * Every audio code is at least 128, while every video code is below 64.
	 */
	public final static int KK_DT_ORIGINAL_WAVE  = 128;
	public final static int KK_DT_GSM610_WAVE  = 129;
	public final static int KK_DT_GSM610_WAVE_XOR = 130;

	public final static int KK_DT_ORIGINAL_VIDEO = 1;
	
	public final static int KK_DT_STREAM = 64;
	public final static int KK_DT_G723_1_WAVE = 131;
	public final static int KK_DT_G723_1_WAVE_XOR = 132;
	public final static int KK_DT_ILBC_WAVE = 133;
	public final static int KK_DT_ILBC_WAVE_XOR = 134;
	public final static int KK_DT_SPEEX_WAVE = 135;
	public final static int KK_DT_SPEEX_WAVE_XOR = 136;
	/**
	 * 137 and 138 are a header code and a data code for the same format, not a plain and XOR pair.
	 */
	public final static int KK_DT_HIKCARD_WAVE_HEADER = 137;
	public final static int KK_DT_HIKCARD_WAVE = 138;
	public final static int KK_DT_ADPCM_WAVE = 139;
	public final static int KK_DT_ADPCM_WAVE_XOR = 140;
	public final static int KK_DT_G729A_WAVE = 141;
	public final static int KK_DT_G729A_WAVE_XOR = 142;
	public final static int KK_DT_AAC_WAVE = 143;
	public final static int KK_DT_AAC_WAVE_XOR = 144;
	public final static int KK_DT_G711A_WAVE = 145;
	public final static int KK_DT_G711A_WAVE_XOR = 146;
	public final static int KK_DT_G711U_WAVE = 147;
	public final static int KK_DT_G711U_WAVE_XOR = 148;
	
	/**
	 * 160 sits apart from the contiguous 128–148 codec block.
	 */
	public final static int KK_DT_COMPRESS_WAVE = 160;
	// H261视频格式数据流
	public final static int KK_DT_H261_VIDEO = 2;
	public final static int KK_DT_H263_VIDEO = 3;
	// MPEG1视频格式数据流
	public final static int KK_DT_MPEG1_VIDEO = 4;
	// MPEG2视频格式数据流
	public final static int KK_DT_MPEG2_VIDEO = 5;
	public final static int KK_DT_DIV2_VIDEO = 6;
	public final static int KK_DT_DIVX_VIDEO = 7;
	public final static int KK_DT_VP31_VIDEO = 8;
	public final static int KK_DT_XVID_VIDEO = 9;
	public final static int KK_DT_MP42_VIDEO = 10;
	public final static int KK_DT_H264_VIDEO = 11;
	public final static int KK_DT_HIKCARD_VIDEO = 12;
	public final static int KK_DT_ESSTREAM_VIDEO = 13;
	public final static int KK_DT_TSSTREAM_VIDEO = 14;

	// 什么都没有的数据流
	public final static int KK_DT_INVALID = 0;
	
	/**
	 * 32 falls outside the 1–14 video run but still lies below the stream code 64.
	 */
	public final static int KK_DT_VP31_DIV2_XVID = 32;
}
