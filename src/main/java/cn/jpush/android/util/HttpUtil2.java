/*
 * Blocking HTTP GET helpers built on the Apache HttpClient, plus a wrapper that runs a request on
 * its own thread. fetchString and fetchBytesOnce each get a fresh client from createHttpClient for
 * every attempt, send the same request with an extra header, and loop until they reach a final
 * answer or use up their attempts, sleeping between tries; fetchBytes repeats fetchBytesOnce in
 * rounds. fetchString reports failure through marker strings from the decoded table, and isUnset
 * is the check that recognizes those markers. requestSent is a shared static flag raised before
 * every request.
 */
package cn.jpush.android.util;

import android.text.TextUtils;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public final class HttpUtil2 {
    /**
     * Cleared when the class loads and set to true just before each attempt in either fetch
     * method; nothing in this class clears it afterwards.
     */
    public static boolean requestSent;
    /**
     * Header names, charset, user agent, log texts and failure markers, read by index and filled
     * once by the static initializer.
     */
    private static final String[] strings;

    /**
     * Returns the response body for a 2xx status or a marker otherwise: strings[3] for 400,
     * strings[2] after five attempts with no usable response, strings[1] for most other failures,
     * and null for a 4xx status not handled below. Only a missing response, a missing status line
     * or a thrown exception leads to another attempt; every HTTP status ends the call.
     */
    public static String fetchString(String url, int maxAttempts, long delay) {

        String body = null;

        new StringBuilder(strings[21]).append(url).toString();


        Logger.drain();


        int attempt = 0;


        // A delay outside 200..60000 ms becomes 2000, so 100 and 90000 both turn into 2000; the
        // same pause is used before every retry.
        if (delay < 200 || delay > 60000) {
            delay = 2000;
        }
        HttpGet get = new HttpGet(url);

        // The header stays on this request object, so each retry sends it again when the same
        // HttpGet is executed.
        get.addHeader(strings[7], strings[12]);

        while (true) {


            attemptBlock:
            try {
                // Raised before execute, so the flag is already true even when the attempt then
                // throws.
                requestSent = true;
                // Every attempt builds a new client, so no connection is reused and each attempt
                // gets the 30 s timeouts set in createHttpClient.
                HttpResponse response = HttpUtil2.createHttpClient().execute(get);
                // no usable response, try again
                if (response == null || response.getStatusLine() == null)
                    break attemptBlock;
                int status = response.getStatusLine().getStatusCode();


                if (status >= 200 && status < 300) {
                    HttpEntity entity = null;
                    try {
                        entity = response.getEntity();

                        // The body is decoded with the charset from strings[6]; a null result is
                        // reported as strings[1] rather than returned.
                        body = EntityUtils.toString(entity, strings[6]);

                        if (null == body) {
                            Logger.recover();
                            return strings[1];
                        }

                        return body;

                    } catch (Exception e) {
                        // A failure while reading sets body to strings[1]; the break after the
                        // finally block then ends the loop, so this case is not retried.
                        Logger.flushQuiet();
                        body = strings[1];
                    } finally {
                        // Consuming the entity releases what is left of the response; an
                        // IOException here is swallowed, so it cannot replace the value already
                        // chosen for return.
                        if (null != response && null != entity) {
                            try {
                                entity.consumeContent();

                            } catch (IOException ioe) {
                                Logger.handleFailure();
                            }
                        }
                    }
                    // Reached only after a read failure, so the call returns strings[1].
                    break;

                } else if (status >= 400 && status < 500) {

                    // 400 is the only client error that yields strings[3]; 401, 404, 406, 408 and
                    // 409 all yield strings[1].
                    if (HttpStatus.SC_BAD_REQUEST == status) {
                        new StringBuilder(strings[20]).append(url).toString();
                        Logger.drain();
                        return strings[3];
                    }

                    if (HttpStatus.SC_UNAUTHORIZED == status) {
                        new StringBuilder(strings[15]).append(url).toString();
                        Logger.drain();
                        return strings[1];
                    }

                    if (HttpStatus.SC_NOT_FOUND == status) {
                        new StringBuilder(strings[10]).append(url).toString();
                        Logger.drain();
                        return strings[1];
                    }

                    if (HttpStatus.SC_NOT_ACCEPTABLE == status) {
                        new StringBuilder(strings[16]).append(url).toString();
                        Logger.drain();
                        return strings[1];
                    }

                    if (HttpStatus.SC_REQUEST_TIMEOUT == status) {
                        new StringBuilder(strings[19]).append(url).toString();
                        Logger.drain();
                        return strings[1];
                    }

                    if (HttpStatus.SC_CONFLICT == status) {
                        new StringBuilder(strings[18]).append(url).toString();
                        Logger.drain();
                        return strings[1];
                    }
                    // Any other 4xx, such as 403, leaves the loop with body still null, so the
                    // caller gets null.
                    break;

                } else if (status >= 500 && status < 600) {

                    // Every 5xx status gives up at once with strings[1] and is not retried.
                    new StringBuilder(strings[17]).append(status).append(strings[8]).append(url).toString();
                    Logger.drain();
                    return strings[1];

                } else {
                    // Remaining status classes, such as 1xx and 3xx, also end the call with
                    // strings[1].
                    new StringBuilder(strings[13]).append(status).append(strings[8]).append(url).toString();
                    Logger.drain();

                    return strings[1];
                }
            } catch (Exception e) {
                // Network errors, timeouts and a status line that throws land here and fall
                // through to the attempt count below.
                Logger.recover();
            }

            // Five attempts are allowed in all: after the fifth failure the request is aborted and
            // strings[2] returned.
            if (++attempt >= 5) {
                get.abort();
                return strings[2];
            }

            try {
                Thread.sleep(delay);
            } catch (InterruptedException ie) {
                // An interrupted sleep starts the next attempt at once; the interrupt is consumed
                // here and not raised again.
                continue;
            }
        }
        // Reached only through the break statements above, with body holding strings[1] or null.
        return body;
    }

    /**
     * Sets HTTP/1.1, the charset strings[6], the user agent strings[5], TCP no-delay and 30000 ms
     * limits for both connecting and waiting for data, so one stalled attempt can block for about
     * 30 s.
     */
    public static DefaultHttpClient createHttpClient() {
        BasicHttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, strings[6]);
        HttpProtocolParams.setUserAgent(params, strings[5]);
        HttpConnectionParams.setTcpNoDelay(params, true);
        HttpConnectionParams.setConnectionTimeout(params, 30000);
        HttpConnectionParams.setSoTimeout(params, 30000);
        return new DefaultHttpClient(params);
    }

    /**
     * Starts the request on a new thread and returns without waiting; the class lock only covers
     * this short setup, not the request. With an empty url or null parameters the callback runs on
     * the caller's thread with false and an empty string.
     */
    public static synchronized void fetchAsync(String url, String parameters, HttpCallback callback) {
        new StringBuilder(strings[0]).append(url).toString();
        Logger.init();
        if (!TextUtils.isEmpty(url) && (parameters != null)) {
            String requestUrl = url.trim();
            HttpRequestTask task = new HttpRequestTask(requestUrl, parameters, callback);
            new Thread(task).start();
        } else {
            callback.onResult(false, "");
        }
    }

    /**
     * True for null or empty input and for the markers strings[1] through strings[4]; every
     * failure marker fetchString returns (strings[1], strings[2], strings[3]) tests true, so one
     * call tells a real body from a failure.
     */
    public static boolean isUnset(String value) {
        if (TextUtils.isEmpty(value)) return true;

        if (value.equals(strings[1])) return true;
        if (value.equals(strings[3])) return true;
        if (value.equals(strings[2])) return true;
        if (value.equals(strings[4])) return true;

        return false;
    }

    /**
     * Runs up to four rounds of fetchBytesOnce, each with 5 attempts and a 5000 ms base delay,
     * returning the first non-null array or null after the last round, so at most 20 requests are
     * sent.
     */
    public static byte[] fetchBytes(String url, int maxAttempts, long delay, int expectedBufferSize) {
        byte[] result = null;

        for (int turn = 0; turn < 4; turn++) {
            result = fetchBytesOnce(url, 5, 5000);

            if (result != null) {
                return result;
            }
        }
        return result;
    }

    /**
     * Downloads a GET body as bytes, returning them only for a 200 status whose length header,
     * named by strings[9], is non-zero and no larger than the bytes received; every other outcome
     * gives null. Only a missing response or an exception from the request leads to another
     * attempt.
     */
    private static byte[] fetchBytesOnce(String url, int maxAttempts, long delay) {

        byte[] result = null;

        // maxAttempts outside 1..10 becomes 1, so 0 or 11 means a single try; the delay is clamped
        // the same way as in fetchString.
        if (maxAttempts <= 0 || maxAttempts > 10) {
            maxAttempts = 1;
        }

        if (delay < 200 || delay > 60000) {
            delay = 2000;
        }

        new StringBuilder(strings[14]).append(url).toString();
        Logger.drain();

        HttpGet request = null;
        try {
            // A URL that HttpGet rejects makes the method return null without sending anything.
            request = new HttpGet(url);
        } catch (Exception e) {
            return result;
        }
        request.addHeader(strings[7], strings[12]);

        int attempts = 0;
        while (true) {
            attemptBlock:
            try {


                requestSent = true;

                HttpResponse response = HttpUtil2.createHttpClient().execute(request);
                // no response, try again
                if (response == null) {
                    break attemptBlock;
                }


                // A missing status line throws here and is caught by the outer catch, so it is
                // retried like a network error.
                final int status = response.getStatusLine().getStatusCode();


                if (HttpStatus.SC_OK == status) {
                    HttpEntity entity = null;
                    try {

                        entity = response.getEntity();
                        if (entity == null) {
                            Logger.drain();
                            break;
                        }

                        Header lengthHeader = response.getFirstHeader(strings[9]);
                        String lengthValue = lengthHeader != null ? lengthHeader.getValue() : null;
                        // A missing header counts as length 0, which is rejected below; a
                        // non-numeric value throws NumberFormatException, which the catch turns
                        // into a null result.
                        int length = lengthValue != null ? Integer.parseInt(lengthValue) : 0;


                        // The whole body is read into memory before any length check.
                        byte[] responseBytes = EntityUtils.toByteArray(response.getEntity());


                        // With a header of 1000, a body of 800 bytes is treated as truncated and
                        // dropped, while 1000 bytes or more are returned.
                        if (length == 0) {

                            Logger.drain();
                            break;
                        } else if (responseBytes.length < length) {
                            Logger.drain();
                            break;
                        }
                        result = responseBytes;

                        return result;

                    } catch (Exception e) {

                        // A read failure is not retried: the break after the finally block ends
                        // the call with null.
                        Logger.recover();

                    } finally {
                        if (null != entity) {
                            try {
                                entity.consumeContent();
                            } catch (IOException ioe) {
                                Logger.recover();
                            }
                        }

                    }
                    break;

                } else if (HttpStatus.SC_BAD_REQUEST == status) {
                    // Every status other than 200, including 400 and 404, ends the call with null
                    // without another attempt.
                    new StringBuilder(strings[11]).append(url).toString();
                    Logger.drain();
                    break;
                } else if (HttpStatus.SC_NOT_FOUND == status) {
                    new StringBuilder(strings[10]).append(url).toString();
                    Logger.drain();
                    break;
                } else {
                    new StringBuilder(strings[13]).append(status).append(strings[8]).append(url).toString();
                    Logger.drain();
                    break;
                }

            } catch (Exception e) {

                Logger.recover();
            }

            // Once the attempt budget is spent the request is aborted and the loop ends with
            // result still null.
            if (++attempts >= maxAttempts) {
                request.abort();
                break;
            }

            try {
                // The pause grows with each attempt: with delay 5000 and 5 attempts the waits are
                // 5, 10, 15 and 20 s, 50 s in all before giving up.
                Thread.sleep(attempts * delay);
            } catch (InterruptedException ie) {
                // An interrupted sleep goes straight to the next attempt without waiting.
                continue;
            }
        }
        return result;
    }

    // XOR-decodes each entry with a five-value rolling key
    static {
        // Fills the 22 slots in order while step runs from -1 to 20, XOR-ing each entry as
        // described; the last step publishes the array to strings and clears requestSent.
        String[] decoded = new String[22];
        int slot = 0;
        String encoded = "";
        int step = -1;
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
                        // Positions 0 to 4 use keys 92, 28, 56, 101 and 22, then the cycle
                        // repeats.
                        switch (keyIndex % 5) {
                            case 0:
                                key = 92;
                                break;
                            case 1:
                                key = 28;
                                break;
                            case 2:
                                key = 56;
                                break;
                            case 3:
                                key = 101;
                                break;
                            default:
                                key = 22;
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
                            slot = 2;
                            encoded = "";
                            step = 1;
                            continue outer;
                        case 1:
                            decoded[slot] = value;
                            slot = 3;
                            encoded = "";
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
                            slot = 5;
                            encoded = "";
                            step = 4;
                            continue outer;
                        case 4:
                            decoded[slot] = value;
                            slot = 6;
                            encoded = "";
                            step = 5;
                            continue outer;
                        case 5:
                            decoded[slot] = value;
                            slot = 7;
                            encoded = "";
                            step = 6;
                            continue outer;
                        case 6:
                            decoded[slot] = value;
                            slot = 8;
                            encoded = "";
                            step = 7;
                            continue outer;
                        case 7:
                            decoded[slot] = value;
                            slot = 9;
                            encoded = "";
                            step = 8;
                            continue outer;
                        case 8:
                            decoded[slot] = value;
                            slot = 10;
                            encoded = "";
                            step = 9;
                            continue outer;
                        case 9:
                            decoded[slot] = value;
                            slot = 11;
                            encoded = "";
                            step = 10;
                            continue outer;
                        case 10:
                            decoded[slot] = value;
                            slot = 12;
                            encoded = "";
                            step = 11;
                            continue outer;
                        case 11:
                            decoded[slot] = value;
                            slot = 13;
                            encoded = "";
                            step = 12;
                            continue outer;
                        case 12:
                            decoded[slot] = value;
                            slot = 14;
                            encoded = "";
                            step = 13;
                            continue outer;
                        case 13:
                            decoded[slot] = value;
                            slot = 15;
                            encoded = "";
                            step = 14;
                            continue outer;
                        case 14:
                            decoded[slot] = value;
                            slot = 16;
                            encoded = "";
                            step = 15;
                            continue outer;
                        case 15:
                            decoded[slot] = value;
                            slot = 17;
                            encoded = "";
                            step = 16;
                            continue outer;
                        case 16:
                            decoded[slot] = value;
                            slot = 18;
                            encoded = "";
                            step = 17;
                            continue outer;
                        case 17:
                            decoded[slot] = value;
                            slot = 19;
                            encoded = "";
                            step = 18;
                            continue outer;
                        case 18:
                            decoded[slot] = value;
                            slot = 20;
                            encoded = "";
                            step = 19;
                            continue outer;
                        case 19:
                            decoded[slot] = value;
                            slot = 21;
                            encoded = "";
                            step = 20;
                            continue outer;
                        case 20:
                            decoded[slot] = value;
                            strings = decoded;
                            requestSent = false;
                            break outer;
                        default:
                            decoded[slot] = value;
                            slot = 1;
                            encoded = "";
                            step = 0;
                            continue outer;
                    }
                }
                checkLength = false;
            }
        }
    }
}
