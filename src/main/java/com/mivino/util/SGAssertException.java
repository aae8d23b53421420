package com.mivino.util;

/**
 * Thrown by SGAssert when a check fails.
 */
public class SGAssertException extends RuntimeException {
	public SGAssertException(String msg) {
		super(msg);
	}
}
