/*
 * Static file helpers that read a stream into trimmed, non-blank lines, delete a file or a whole
 * directory tree, overwrite a path with text or raw bytes, and split a path at the last occurrence
 * of a marker. Charset names and message texts come from the strings table, which the static
 * initializer fills when the class loads, so every method that reads it depends on that
 * initializer having finished. Both writers create the target file when it is absent and replace
 * its old content. writeText turns every I/O failure into false, while writeBytes lets IOException
 * reach its caller.
 */
package cn.jpush.android.util;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public final class FileUtil2 {
    /**
     * Decodes the stream with the charset named by strings[0] and keeps each line trimmed of
     * surrounding whitespace; for input "  a \n\n b" the result is [a, b]. Any exception,
     * including an unknown charset, is printed, and the lines gathered up to that point are
     * returned, so the result is never null.
     */
    public static ArrayList<String> readLines(InputStream stream) {
        ArrayList<String> lines = new ArrayList<String>();

        try {
            InputStreamReader reader = new InputStreamReader(stream, strings[0]);
            BufferedReader buffered = new BufferedReader(reader, 2048);

            String line = null;
            while ((line = buffered.readLine()) != null) {
                line = line.trim();
                // A line holding only whitespace is empty after trim and is dropped here.
                if ("".equals(line)) continue;
                lines.add(line);
            }
            reader.close();
            buffered.close();

        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return lines;
    }

    /**
     * Removes path and, when it is a directory, everything beneath it, depth first; a missing path
     * returns at once without error.
     */
    public static void deleteRecursively(String path) {
        File file = new File(path);
        if (!file.exists()) return;

        if (file.isDirectory()) {
            // Children go before their parent because File.delete fails on a non-empty directory;
            // the recursive call already deletes the child at its end, so the delete that follows
            // is a second attempt on an entry that is normally gone.
            for (File child : file.listFiles()) {
                deleteRecursively(child.getAbsolutePath());
                child.delete();
            }
        }

        // Runs for a plain file and for a directory after it has been emptied; the boolean from
        // delete is ignored, so a failed removal is silent.
        file.delete();
    }

    /**
     * Overwrites the file at path with text and returns true only once the bytes are written and
     * flushed. A null context throws IllegalArgumentException before any check; an empty path or
     * empty text returns false without touching the disk.
     */
    public static boolean writeText(String path, String text, Context context) {

        if (context == null) {
            throw new IllegalArgumentException(strings[2]);
        }
        new StringBuilder(strings[4]).append(path).append(strings[1]).append(text).toString();
        Logger.init();


        boolean result = false;

        if (TextUtils.isEmpty(path)) return false;

        try {
            if (TextUtils.isEmpty(text)) return false;

            File file = new File(path);
            if (!file.exists()) {
                file.createNewFile();
            }

            FileOutputStream stream = null;
            try {
                // A FileOutputStream opened without append mode truncates existing content, so the
                // file ends up holding exactly text.
                stream = new FileOutputStream(file);

                // An unknown charset name in strings[3] raises UnsupportedEncodingException, which
                // is an IOException, so it reaches the catch below and yields false.
                stream.write(text.getBytes(strings[3]));
                stream.flush();
                result = true;

            } finally {
                // Closing runs whether or not the write succeeded; an IOException from close also
                // lands in the catch, turning the result into false even after a good write.
                if (null != stream) {
                    stream.close();
                }
            }

        } catch (IOException ioError) {
            Logger.recover();
            return false;

        }
        return result;
    }

    /**
     * Same overwrite steps as writeText for raw bytes, but with no catch: an IOException from
     * creating, writing or closing the file reaches the caller. An empty path or a zero-length
     * array returns false before any file is touched.
     */
    public static boolean writeBytes(String path, byte[] bytes, Context context) throws IOException {

        AppContext.init(context);
        boolean result = false;

        if (TextUtils.isEmpty(path)) return false;

        if (bytes.length <= 0) return false;

        File file = new File(path);
        if (!file.exists()) {
            file.createNewFile();
        }

        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(file);

            stream.write(bytes);
            stream.flush();
            result = true;

        } finally {
            if (null != stream) {
                stream.close();
            }

        }
        return result;
    }

    /**
     * Returns the tail of path from the last occurrence of the marker, marker included; for a
     * marker at index 4 of a 10-character path the result is characters 4 through 9. Empty input
     * yields "".
     */
    public static String getSuffix(String path) {
        if (StringUtil2.isEmpty(path)) return "";
        int lastMarker = path.lastIndexOf("");
        int length = path.length();

        // nothing to return when the marker is missing, first or last
        if ((lastMarker <= 0) || (lastMarker + 1 == length)) {
            return "";
        }

        return path.substring(lastMarker, path.length());
    }

    /**
     * Returns the part of path that starts one character past the last occurrence of the marker;
     * empty input yields "".
     */
    public static String getLastPart(String path) {
        if (StringUtil2.isEmpty(path)) return "";
        return path.substring(path.lastIndexOf("") + 1, path.length());
    }

    /**
     * Message texts and charset names read by the methods above, assigned once by the static
     * initializer.
     */
    private static final String[] strings;

    // XOR-decodes each entry with a five-value rolling key
    static {
        // Each pass of the outer loop turns the current encoded text into characters, XORs every
        // character with the key picked by its position mod 5, interns the result and stores it at
        // slot; step then chooses the next slot, and the last step publishes the filled array to
        // strings.
        String[] decoded = new String[5];
        String encoded = "";
        int step = -1;
        int slot = 0;
        outer:
        while (true) {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int index = 0;
            boolean checkLength = length > 1;
            while (true) {
                if (!checkLength) {
                    int keyIndex = index;
                    char[] target = chars;
                    while (true) {
                        char original = target[index];
                        int key;
                        // Positions 0 to 4 use keys 63, 57, 59, 91 and 89; position 5 starts the
                        // cycle again with 63.
                        switch (keyIndex % 5) {
                            case 0:
                                key = 63;
                                break;
                            case 1:
                                key = 57;
                                break;
                            case 2:
                                key = 59;
                                break;
                            case 3:
                                key = 91;
                                break;
                            default:
                                key = 89;
                                break;
                        }
                        target[index] = (char) (key ^ original);
                        index = keyIndex + 1;
                        if (length != 0) {
                            break;
                        }
                        target = chars;
                        keyIndex = index;
                        index = length;
                    }
                    checkLength = true;
                    continue;
                }
                if (length <= index) {
                    String value = new String(chars).intern();
                    // As step runs -1, 0, 1, 2, 3 the slots are filled in order 0, 1, 2, 3, 4;
                    // only step 3 assigns strings and leaves the loop.
                    switch (step) {
                        case 0:
                            decoded[slot] = value;
                            encoded = "";
                            slot = 2;
                            step = 1;
                            continue outer;
                        case 1:
                            decoded[slot] = value;
                            encoded = "";
                            slot = 3;
                            step = 2;
                            continue outer;
                        case 2:
                            decoded[slot] = value;
                            slot = 4;
                            encoded = "";
                            step = 3;
                            continue outer;
                        case 3:
                            decoded[slot] = value;
                            strings = decoded;
                            break outer;
                        default:
                            decoded[slot] = value;
                            encoded = "";
                            slot = 1;
                            step = 0;
                            continue outer;
                    }
                }
                checkLength = false;
            }
        }
    }
}
