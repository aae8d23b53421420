package com.mivino.monitor.center.videomgr;

/**
 * Why a video channel failed: the first connection, or a reconnection.
 */
public enum VidoeError {
	CONNECT_ERROR,
	RECONNECT_ERROR
}
