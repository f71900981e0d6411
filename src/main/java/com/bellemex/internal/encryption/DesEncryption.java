package com.bellemex.internal.encryption;

import com.bellemex.internal.util.IOUtils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts values sent by the ad engine with the provisioned session key. The scheme is DES in
 * "DES/ECB/PKCS5Padding"; the key is the first 8 bytes of the key string's UTF-8 bytes, the data
 * is hex, and the plaintext is a UTF-8 string.
 */
public class DesEncryption {
	private static final String ALGORITHM = "DES";
	private static final String TRANSFORMATION = "DES/ECB/PKCS5Padding";
	private static final int KEY_LENGTH = 8;

	// null when the key string is blank or shorter than 8 bytes; decrypt then throws
	private final byte[] keyBytes;

	/**
	 * Never throws: a missing or short key is only reported when decrypting.
	 */
	public DesEncryption(String key) {
		byte[] bytes = IOUtils.getBytesFromString(key);
		keyBytes = (bytes != null && bytes.length >= KEY_LENGTH) ? Arrays.copyOf(bytes, KEY_LENGTH) : null;
	}

	/**
	 * @param hexData the encrypted bytes as hex digits
	 * @return the UTF-8 plaintext
	 * @throws GeneralSecurityException if the key is shorter than 8 bytes or the data does not
	 *             decrypt (wrong key or padding)
	 * @throws IllegalArgumentException if the data is blank, of odd length or not hex
	 */
	public String decrypt(String hexData) throws GeneralSecurityException {
		if (keyBytes == null) {
			throw new GeneralSecurityException("DES key must be at least " + KEY_LENGTH + " bytes");
		}
		byte[] data = IOUtils.getBytesFromHexString(hexData);
		if (data == null || !isHex(hexData)) {
			throw new IllegalArgumentException("Data is not hex (blank, odd length or a non-hex character)");
		}
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, ALGORITHM));
		return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
	}

	// IOUtils.getBytesFromHexString does not reject non-hex characters, so check them here.
	private static boolean isHex(String value) {
		for (int i = 0; i < value.length(); i++) {
			if (Character.digit(value.charAt(i), 16) < 0) {
				return false;
			}
		}
		return true;
	}
}
