/*
 * Static checks that throw SGAssertException when a condition has the wrong value. The overloads
 * that take a message append it after "Assertion failed: ".
 */
package com.mivino.util;

public class SGAssert {
	public static final void isTrue(boolean exp) {
		if (!exp) {
			onError("Assertion failed");
		}
	}

	public static final void isFalse(boolean exp) {
		if (exp) {
			onError("Assertion failed");
		}
	}

	public static final void isTrue(boolean exp, String msg) {
		if (!exp) {
			onError("Assertion failed: " + msg);
		}
	}

	public static final void isFalse(boolean exp, String msg) {
		if (exp) {
			onError("Assertion failed: " + msg);
		}
	}

	private static void onError(String msg) {
		throw new SGAssertException(msg);
	}
}
