package com.mivino.net;

/**
 * Result of a net operation. The ordinals are the error codes, with success as 0.
 */
public enum SGNetError {
	SUCCESS, FAIL, TIMEOUT, CALLBACK
}
