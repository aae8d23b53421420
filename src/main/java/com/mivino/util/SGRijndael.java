package com.mivino.util;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Rijndael (AES) block cipher with 128, 192 or 256 bit keys, applied block by block (ECB) to
 * data whose length is a multiple of the block size.
 */
public class SGRijndael {

	/** Block size in bytes. */
	public static int blockSize() {
		return 16;
	}

	public static byte[] blockEncrypt(byte[] in, byte[] key, int blockSize) throws InvalidKeyException {
		return crypt(Cipher.ENCRYPT_MODE, in, key, blockSize);
	}

	public static byte[] blockDecrypt(byte[] in, byte[] key, int blockSize) throws InvalidKeyException {
		return crypt(Cipher.DECRYPT_MODE, in, key, blockSize);
	}

	private static byte[] crypt(int mode, byte[] in, byte[] key, int blockSize) throws InvalidKeyException {
		byte[] out = new byte[in.length];
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(mode, new SecretKeySpec(key, "AES"));
			for (int i = 0; i + blockSize <= in.length; i += blockSize)
				cipher.doFinal(in, i, blockSize, out, i);
		} catch (InvalidKeyException e) {
			throw e;
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
		return out;
	}
}
