/*
 * Sends log messages to android.util.Log under the fixed tag strings[0], prefixing each message
 * with the caller's tag and the separator strings[1]. Each level method first checks
 * PushService.pushEnabled and then whether its Android priority reaches the threshold
 * PushService.retryCount; both are read on every call, so changing them takes effect at once. The
 * parameterless hooks such as init, drain and recover have empty bodies, so the calls the file and
 * HTTP helpers make to them do no work.
 */
package cn.jpush.android.util;

import android.util.Log;

import cn.jpush.android.service.PushService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public final class Logger {
    /**
     * Holds the log tag at index 0 and the separator at index 1, assigned once by the static
     * initializer.
     */
    private static final String[] strings;
    private static boolean ready;
    private static boolean failed;
    private static final SimpleDateFormat dateFormat;
    private static ArrayList<String> pendingLogs;

    public static void init() {
    }

    public static void release() {
    }

    public static void sync() {
    }

    public static void reset() {
    }

    public static void flushQuiet() {
    }

    public static void drain() {
    }

    public static void handleFailure() {
    }

    public static void recover() {
    }

    public static void shutdown() {
    }


    /**
     * A call with tag "Net" and message "ok" logs "Net" + strings[1] + "ok" under the tag
     * strings[0]; nothing is written while push is disabled.
     */
    public static void logVerbose(String tag, String message) {
        if(!PushService.pushEnabled || !isLoggable(Log.VERBOSE)){
            return;
        }
        Log.v(strings[0], tag + strings[1] + message);
    }

    public static void logDebug(String tag, String message) {
        if(!PushService.pushEnabled|| !isLoggable(Log.DEBUG)){
            return;
        }
        Log.d(strings[0], tag + strings[1] + message);

    }

    public static void logInfo(String tag, String message) {
        if(!PushService.pushEnabled || !isLoggable(Log.INFO)){
            return;
        }
        Log.i(strings[0], tag + strings[1] + message);
    }

    public static void logWarn(String tag, String message) {
        if(!PushService.pushEnabled|| !isLoggable(Log.WARN)){
            return;
        }
        Log.w(strings[0], tag + strings[1] + message);
    }

    /**
     * Passes through the same gate as logWarn and hands error to Log.w, which adds its stack
     * trace.
     */
    public static void logWarnWithError(String tag, String message, Throwable error) {
        if(!PushService.pushEnabled||!isLoggable(Log.WARN)){
            return;
        }
        Log.w(strings[0], tag + strings[1] + message, error);
    }

    public static void logError(String tag, String message) {
        if(!PushService.pushEnabled|| !isLoggable(Log.ERROR)){
            return;
        }
        Log.e(strings[0], tag + strings[1] + message);
    }

    public static void logErrorWithError(String tag, String message, Throwable error) {
        if(!PushService.pushEnabled || !isLoggable(Log.ERROR))
            return;
        Log.e(strings[0], tag + strings[1] + message, error);
    }

    /**
     * Compares the Android priority (VERBOSE 2, DEBUG 3, INFO 4, WARN 5, ERROR 6) with
     * PushService.retryCount; with a threshold of 4, verbose and debug are dropped and info, warn
     * and error pass, while a threshold of 2 or less lets every level through.
     */
    private static boolean isLoggable(int level) {
        return level >= PushService.retryCount;
    }

    // XOR-decodes each entry with a five-value rolling key
    static {
        // Two passes fill slots 0 and 1; the second pass publishes strings and sets the remaining
        // fields in the same place, so each final field is assigned exactly once as Java requires.
        String[] decoded = new String[2];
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
                        // Positions 0 to 4 use keys 122, 23, 13, 46 and 121, then the cycle
                        // repeats.
                        switch (keyIndex % 5) {
                            case 0:
                                key = 122;
                                break;
                            case 1:
                                key = 23;
                                break;
                            case 2:
                                key = 13;
                                break;
                            case 3:
                                key = 46;
                                break;
                            default:
                                key = 121;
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
                    switch (step) {
                        case 0:
                            decoded[slot] = value;
                            strings = decoded;
                            dateFormat = new SimpleDateFormat();
                            pendingLogs = new ArrayList<String>();
                            ready = false;
                            failed = false;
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
