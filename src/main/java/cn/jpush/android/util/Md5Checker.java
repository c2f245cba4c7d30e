/*
 * Checks a file against an expected hex digest string. verify accepts when no expectation is
 * given, rejects a missing or zero-length file, and otherwise compares the expectation with toHex
 * of the file. toHex hex-encodes the bytes from computeDigest, which streams the file through the
 * MessageDigest algorithm named in the first table entry. Any failure while reading or hashing
 * yields null bytes, then an empty hex string, and so a failed check. Messages are assembled from
 * the XOR-built string table and passed to Logger.drain.
 */
package cn.jpush.android.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

public final class Md5Checker {

    private static final String[] strings;

    // Decodes the obfuscated string table with a five-value rolling XOR key
    static {
        String[] strings2 = new String[5];
        String[] encoded = { "", "", "", "", "" };
        for (int index = 0; index < encoded.length; index++) {
            char[] charArray = encoded[index].toCharArray();
            int length = charArray.length;
            int i = 0;
            do {
                int key;
                // Key picked by character position modulo 5, as in the other tables.
                switch (i % 5) {
                    case 0:
                        key = 26;
                        break;
                    case 1:
                        key = 14;
                        break;
                    case 2:
                        key = 58;
                        break;
                    case 3:
                        key = 21;
                        break;
                    default:
                        key = 53;
                        break;
                }
                charArray[i] = (char) (key ^ charArray[i]);
                i++;
            } while (length > i);
            strings2[index] = new String(charArray).intern();
        }
        strings = strings2;
    }

    /**
     * Returns true for a null or empty expectation, false for a missing or empty file, and
     * otherwise true only on an exact string match.
     */
    public static boolean verify(String expectedMd5, File file) {
        new StringBuilder(strings[3]).append(expectedMd5).toString();
        Logger.drain();
        // Without an expected checksum there is nothing to compare against
        if (expectedMd5 == null || "".equals(expectedMd5)) {
            new StringBuilder(strings[2]).append(expectedMd5).append(strings[4])
                    .toString();
            Logger.drain();
            return true;
        }
        // A zero-length file is rejected before hashing, even though an empty file still has a
        // digest.
        if (!file.exists() || file.length() == 0) {
            return false;
        }

        String fileMD5 = toHex(file);
        new StringBuilder(strings[1]).append(fileMD5).toString();
        Logger.drain();
        // The comparison is case-sensitive, and toHex emits lowercase digits, so an uppercase
        // expected value never matches.
        if (fileMD5 != null && !"".equals(fileMD5)
                && fileMD5.equals(expectedMd5)) {
            Logger.drain();
        } else {
            Logger.drain();
            return false;
        }
        return true;
    }

    /**
     * Reads in 1024-byte chunks until read returns -1. Any exception, including an unknown
     * algorithm name, is logged and leaves null. A failing close also forces null, even after a
     * successful digest.
     */
    private static byte[] computeDigest(File file) {
        InputStream in = null;
        byte result[] = null;
        try {
            in = new FileInputStream(file);
            byte[] buffer = new byte[1024];
            MessageDigest messagedigest = MessageDigest.getInstance(strings[0]);
            int len;
            do {
                len = in.read(buffer);
                if (len > 0) {
                    messagedigest.update(buffer, 0, len);
                }
            } while (len != -1);
            result = messagedigest.digest();
        } catch (Exception e) {
            Logger.recover();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ioe) {
                    Logger.recover();
                    result = null;
                }
            }
        }
        return result;
    }

    private static String toHex(File file) {
        byte bytes[] = computeDigest(file);
        // Returns "" for a null or empty digest, which verify then treats as a mismatch.
        String result = "";
        if (bytes == null || bytes.length <= 0)
            return result;
        for (int i = 0; i < bytes.length; i++) {
            int num = bytes[i] & 0xff;
            // Adding 256 forces three hex digits so the leading one can be dropped: byte 0x0a
            // gives 266, then "10a", then "0a", keeping the zero padding.
            int col = num + 256;
            result += Integer.toString(col, 16).substring(1);
        }
        return result;
    }
}
