package com.mivino.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of a string.
 */
public class SGMd5 {

	/**
	 * The MD5 of the string's bytes in the given charset, as its 32 lowercase hex characters
	 * encoded in that charset.
	 */
	public byte[] getMD5ofStr32Byte(String str, String charsetName) {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		byte[] digest = md.digest(SGFunction.stringToBytes(str, charsetName));
		return SGFunction.stringToBytes(SGFunction.toString(digest), charsetName);
	}
}
