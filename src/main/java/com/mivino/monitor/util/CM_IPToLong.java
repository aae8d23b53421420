package com.mivino.monitor.util;

/**
 * IPv4 address bytes to an unsigned 32-bit number, the first byte highest.
 */
public class CM_IPToLong {
	public static long ipToLong(byte[] ip) {
		return ((long) (ip[0] & 0xff) << 24) | ((ip[1] & 0xff) << 16)
				| ((ip[2] & 0xff) << 8) | (ip[3] & 0xff);
	}
}
