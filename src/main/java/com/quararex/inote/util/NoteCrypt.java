package com.quararex.inote.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts a locked note's content with its password. The tree does not tell the cipher: this is
 * AES-256 in "AES/GCM/NoPadding" (128-bit tag) with key = SHA-256 of the UTF-8 password and a
 * random 12-byte IV; the stored text is Base64(IV + ciphertext). GCM checks the key, so a wrong
 * password throws (AEADBadTagException) instead of giving text back. The stub server decrypts
 * the same way for X-Note-Password.
 */
public class NoteCrypt {

	private static final int IV_LENGTH = 12;

	public static String encrypt(String content, String pwd) throws GeneralSecurityException {
		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		byte[] data = cipher(Cipher.ENCRYPT_MODE, pwd, iv).doFinal(content.getBytes(StandardCharsets.UTF_8));
		byte[] out = new byte[IV_LENGTH + data.length];
		System.arraycopy(iv, 0, out, 0, IV_LENGTH);
		System.arraycopy(data, 0, out, IV_LENGTH, data.length);
		return Base64.encodeBytes(out);
	}

	public static String decrypt(String content, String pwd) throws GeneralSecurityException {
		byte[] in = Base64.decode(content);
		if (in.length < IV_LENGTH) {
			throw new GeneralSecurityException("not an encrypted note");
		}
		byte[] iv = new byte[IV_LENGTH];
		System.arraycopy(in, 0, iv, 0, IV_LENGTH);
		byte[] plain = cipher(Cipher.DECRYPT_MODE, pwd, iv).doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
		return new String(plain, StandardCharsets.UTF_8);
	}

	private static Cipher cipher(int mode, String pwd, byte[] iv) throws GeneralSecurityException {
		byte[] key = MessageDigest.getInstance("SHA-256").digest(pwd.getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
		return cipher;
	}
}
