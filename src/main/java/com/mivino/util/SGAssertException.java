package com.mivino.util;

/**
 * Thrown by SGAssert when a check fails.
 */
public class SGAssertException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public SGAssertException(String msg) {
		super(msg);
	}
}
