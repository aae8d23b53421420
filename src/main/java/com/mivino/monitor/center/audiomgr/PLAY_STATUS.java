/*
 * Three playback state constants with no behaviour of their own.
 */
package com.mivino.monitor.center.audiomgr;

public enum PLAY_STATUS {
	INIT_STATUS, // 初始状态
	INDISPUTE_STATUS, ENSURE 
}
