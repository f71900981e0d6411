package com.bellemex.internal.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class EncryptionUtil {
	private EncryptionUtil() {
	}

	/**
	 * @return the SHA-1 of the UTF-8 bytes of the value, as 40 lower-case hex digits
	 */
	public static String convertToSha1(String value) throws UnsupportedEncodingException {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(value.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform has SHA-1.
			throw new IllegalStateException(e);
		}
	}
}
