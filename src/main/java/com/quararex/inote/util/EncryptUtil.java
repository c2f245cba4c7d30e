package com.quararex.inote.util;

import java.security.GeneralSecurityException;

/**
 * The body of the action-log report. The tree does not tell the algorithm: the text is AES
 * encrypted with AESHelper under a key made from the report URL (the first 16 hex characters of
 * md5(url), so each ticket has its own key), and sent as Base64 text. The stub server, which sees
 * the same URL, decrypts it the same way.
 */
public class EncryptUtil {

	public static String getEncryptTextByUrl(String url, String data) throws GeneralSecurityException {
		return Base64.encodeBytes(AESHelper.encryptToBytes(data, StringUtil.md5(url).substring(0, 16)));
	}
}
