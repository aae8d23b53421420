package com.mivino.ioframe;

/**
 * Result of an I/O operation passed to the IOHandler callbacks. The ordinals are the error codes
 * (0 success, 1 failure, 2 timeout).
 */
public enum IOError {
	SUCCESS, FAIL, TIMEOUT
}
