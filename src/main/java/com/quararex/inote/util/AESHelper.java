package com.quararex.inote.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The cipher of the usage reports and the action log. The tree does not tell it: this is plain
 * AES-128 in "AES/ECB/PKCS5Padding" with the 16 UTF-8 bytes of the key text as the key (no IV,
 * since only the RSA-wrapped key travels with the data). The stub server decrypts the same way.
 */
public class AESHelper {

	private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

	public static byte[] encryptToBytes(String plain, String key) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
		return cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
	}
}
