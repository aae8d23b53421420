package com.mivino.net;

import java.math.BigInteger;

/**
 * Converts an IPv4 address between its dotted text and its number, the first part being the
 * highest byte.
 */
public class SGNetIPLimit {
	public static String BigIntToString(BigInteger ip) {
		long value = ip.longValue();
		return ((value >> 24) & 0xff) + "." + ((value >> 16) & 0xff) + "."
				+ ((value >> 8) & 0xff) + "." + (value & 0xff);
	}

	public static BigInteger StringToBigInt(String ip) {
		String[] parts = ip.split("\\.");
		long value = 0;
		for (int i = 0; i < parts.length; i++) {
			value = (value << 8) | (Long.parseLong(parts[i]) & 0xff);
		}
		return BigInteger.valueOf(value);
	}
}
