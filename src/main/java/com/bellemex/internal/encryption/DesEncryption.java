package com.bellemex.internal.encryption;

import com.bellemex.internal.util.IOUtils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts values that the ad engine encrypted with the provisioned session key: DES in
 * "DES/ECB/PKCS5Padding" with the first 8 bytes of the key's UTF-8 bytes, on data given as hex.
 */
public class DesEncryption {
	private final byte[] keyBytes;

	public DesEncryption(String key) {
		keyBytes = IOUtils.getBytesFromString(key);
	}

	/**
	 * @param hexData the encrypted bytes as hex digits
	 * @return the UTF-8 plaintext
	 * @throws Exception when the key is shorter than 8 bytes or the data does not decrypt with it
	 */
	public String decrypt(String hexData) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, 0, 8, "DES"));
		return new String(cipher.doFinal(IOUtils.getBytesFromHexString(hexData)), "UTF-8");
	}
}
