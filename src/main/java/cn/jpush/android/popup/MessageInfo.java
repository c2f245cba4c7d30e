/*
 * Holds a push message's fields and decides how the message is shown. parseFromJson fills the flat
 * fields from a JSON object, using keys from the jsonKeys table that the static initializer
 * builds. For type 1 messages it also fills richContent from a nested object returned by
 * DisplayPolicy.resolve. dispatch then uses the urgent flag, whether packageName is installed, and
 * displayMode to start a ShowTask or RetryTask, or to report status 997 to the service. deliver is
 * the static route that passes a message either to ServiceInterface or to MessageHandler.
 * parseFromJson has to run before dispatch, because dispatch reads only fields that the parse
 * sets.
 */
package cn.jpush.android.popup;

import android.content.Context;

import cn.jpush.android.api.MessageHandler;
import cn.jpush.android.service.ServiceInterface;
import cn.jpush.android.util.DeviceHelper;
import cn.jpush.android.util.JsonUtils;
import cn.jpush.android.util.Logger;
import cn.jpush.android.util.StringUtil2;

import org.json.JSONObject;

public class MessageInfo extends BaseMessage {
    public String content;
    public String extraInfo;
    public RichContent richContent;
    public boolean hasAction;
    /**
     * Starts true, and parseFromJson keeps it true only when its key holds exactly 1 or is
     * missing, so a value of 2 turns it false.
     */
    public boolean isEnabled = true;
    /**
     * Goes to DisplayPolicy.needsCheck together with checkType, and deliver clears it when the
     * device is not ready.
     */
    public boolean needsCheck;
    public boolean isMuted;
    public boolean isUrgent;
    public boolean isRead;
    public int checkType;
    public String title;
    public String url;
    /**
     * Read by dispatch: 1 starts a ShowTask and 0 starts a RetryTask. parseFromJson defaults it to
     * 1 when the key is missing.
     */
    public int displayMode;
    /**
     * Checked with DeviceHelper.isPackageInstalled in dispatch. Parsing defaults it to an empty
     * string, never null.
     */
    public String packageName;
    /**
     * Key table of 28 entries, filled once by the static initializer. parseFromJson and dispatch
     * refer to the keys only by index.
     */
    private static final String[] jsonKeys;

    public MessageInfo() {
        // Type 1 makes parseFromJson take the rich-content branch unless a caller changes type
        // before parsing.
        this.type = 1;
        // Gives the rich content a reference back to this message. parseFromJson fills it in place
        // rather than replacing it.
        this.richContent = new RichContent(this);
    }

    // Hands the message to the service when the policy allows it and the device is ready,
    // otherwise shows it directly.
    static void deliver(MessageInfo owner, MessageInfo message, Context context) {
        // Three outcomes. If the check applies and the device is ready, the message goes to the
        // service and nothing else runs. If the check applies but the device is not ready, the
        // flag is cleared and the message goes to MessageHandler. If the check does not apply, the
        // message goes straight to MessageHandler.
        if (DisplayPolicy.needsCheck(message.needsCheck, message.checkType, context)) {
            if (DeviceHelper.isReady(context)) {
                ServiceInterface.deliverMessage(context, message);
                return;
            }
            // Clearing the flag before the fall-through means MessageHandler receives the message
            // as no longer needing the check.
            message.needsCheck = false;
        }
        MessageHandler.handle(context, message);
    }

    /**
     * Picks a status code and a display task. Not urgent and installed: only status 997 is
     * reported and nothing is shown. Not installed: code 995, urgent or not. Urgent and installed:
     * code 998. For example, urgent with the package present and displayMode 1 starts a ShowTask
     * with 998.
     */
    @Override
    public void dispatch(Context context) {
        Logger.init();
        boolean installed = DeviceHelper.isPackageInstalled(context, packageName);
        // Stays at 995 on every path where the package is missing.
        int msgType = 995;
        if (isUrgent || !installed) {
            // Inside this branch, at least one of "urgent" and "not installed" holds, so this test
            // singles out the urgent-and-installed case.
            if (isUrgent && installed) {
                Logger.drain();
                msgType = 998;
            }
            // ShowTask receives this message twice and RetryTask receives it once at each end of
            // its argument list. Each task gets the code chosen above.
            if (displayMode == 1) {
                new ShowTask(this, this, context, msgType).start();
            } else if (displayMode == 0) {
                new RetryTask(this, context, msgType, this).start();
            } else {
                // A displayMode other than 0 or 1 starts no task, and dispatch reports nothing for
                // it either.
                new StringBuilder(jsonKeys[27]).append(displayMode).toString();
                Logger.release();
            }
        } else {
            Logger.drain();
            // pushInfo is inherited from BaseMessage and identifies the message in the status
            // report.
            ServiceInterface.reportStatus(pushInfo, 997, context);
        }
    }

    /**
     * Missing keys never throw, because every read uses an opt call with a default. Integer flags
     * count as set only when greater than zero, so -1 and 0 both read as false. Returns false only
     * when the type is 1 and resolve gives no rich object, and in that case the top-level fields
     * stay filled. Otherwise it returns true.
     */
    @Override
    public boolean parseFromJson(Context context, JSONObject jsonObject) {
        boolean closeOnTap;
        boolean hasImages;
        Logger.init();
        packageName = jsonObject.optString(jsonKeys[21], "");
        isUrgent = jsonObject.optInt(jsonKeys[18], 0) > 0;
        needsCheck = jsonObject.optInt(jsonKeys[25], 0) > 0;
        checkType = jsonObject.optInt(jsonKeys[8], 0);
        isMuted = jsonObject.optInt(jsonKeys[13], 0) > 0;
        displayMode = jsonObject.optInt(jsonKeys[6], 1);
        // Only title is trimmed among these top-level strings; content and url keep their
        // surrounding spaces.
        title = jsonObject.optString(jsonKeys[20], "").trim();
        content = jsonObject.optString(jsonKeys[4], "");
        url = jsonObject.optString(jsonKeys[7], "");
        hasAction = jsonObject.optInt(jsonKeys[14], 0) > 0;
        isEnabled = jsonObject.optInt(jsonKeys[16], 1) == 1;
        // The nested rich object is looked up only for type 1, so other types return true after
        // the flat fields.
        if (type == 1) {
            // resolve receives the whole object and the key at index 0, and returns the nested
            // object holding the rich fields.
            JSONObject richJson = DisplayPolicy.resolve(context, pushInfo, jsonObject, jsonKeys[0]);
            if (richJson == null) {
                return false;
            }
            RichContent rich = richContent;
            Logger.init();
            rich.title = richJson.optString(jsonKeys[9], "");
            rich.subtitle = richJson.optString(jsonKeys[26], "").trim();
            rich.message = richJson.optString(jsonKeys[23], "");
            rich.detail = richJson.optString(jsonKeys[3], "");
            // The meaning is inverted: 0 or a missing key gives closeOnTap true, and any other
            // value, including negatives, gives false.
            if (richJson.optInt(jsonKeys[12], 0) == 0) {
                closeOnTap = true;
            } else {
                closeOnTap = false;
            }
            rich.closeOnTap = closeOnTap;
            rich.buttonText = richJson.optString(jsonKeys[19], "");
            rich.buttonUrl = richJson.optString(jsonKeys[11], "");
            rich.imageUrl = richJson.optString(jsonKeys[10], "").trim();
            rich.footer = richJson.optString(jsonKeys[22], "").trim();
            // showDate turns on only for exactly 1; a value of 2 leaves it off.
            rich.options.showDate = richJson.optInt(jsonKeys[2], 0) == 1;
            // Also inverted: hasImages is true when the key is 0 or missing.
            if (richJson.optInt(jsonKeys[17], 0) == 0) {
                hasImages = true;
            } else {
                hasImages = false;
            }
            rich.hasImages = hasImages;
            if (rich.hasImages) {
                // When hasImages is false the images list is not touched, so it keeps whatever
                // value it already had.
                rich.images = JsonUtils.parseArray(richJson.optJSONArray(jsonKeys[1]));
            }
            // Labels are filled only while empty, so a label already present is not overwritten by
            // the JSON.
            if (StringUtil2.isEmpty(rich.rightLabel)) {
                rich.rightLabel = richJson.optString(jsonKeys[24], "").trim();
            }
            if (StringUtil2.isEmpty(rich.leftLabel)) {
                rich.leftLabel = richJson.optString(jsonKeys[5], "").trim();
            }
            // If the first left-label key gave nothing, the key at index 15 is tried as a
            // fallback.
            if (StringUtil2.isEmpty(rich.leftLabel)) {
                rich.leftLabel = richJson.optString(jsonKeys[15], "").trim();
            }
        }
        return true;
    }

    // Decodes the XOR-obfuscated string table.
    static {
        // Fills the 28 slots with a state machine. State starts at -1, and the default branch
        // stores slot 0 and moves to state 0. Each state k then stores slot k+1 and moves to k+1,
        // until state 26 stores slot 27 and publishes the array.
        String[] decoded = new String[28];
        int index = 0;
        String encoded = "";
        int state = -1;
        outer: while (true) {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int skipDecode;
            // An array longer than one character first reaches the length check. That check fails
            // at position 0, and control switches to the transform.
            if (length <= 1) {
                skipDecode = 0;
            } else {
                skipDecode = 1;
            }
            while (true) {
                if (skipDecode == 0) {
                    int keyIndex = pos;
                    char[] target = chars;
                    while (true) {
                        char c = target[pos];
                        char key;
                        // The key cycles through five values by position modulo 5, so positions 0,
                        // 5 and 10 share one key and positions 1, 6 and 11 share the next.
                        switch (keyIndex % 5) {
                            case 0:
                                key = 3;
                                break;
                            case 1:
                                key = 17;
                                break;
                            case 2:
                                key = 'f';
                                break;
                            case 3:
                                key = 'N';
                                break;
                            default:
                                key = 'G';
                                break;
                        }
                        target[pos] = (char) (key ^ c);
                        pos = keyIndex + 1;
                        // Any non-empty array leaves after one character, so each pass of the
                        // middle loop transforms exactly one character and then returns to the
                        // length check.
                        if (length != 0) {
                            break;
                        }
                        target = chars;
                        keyIndex = pos;
                        pos = length;
                    }
                    skipDecode = 1;
                    continue;
                }
                // Once pos reaches the length, every character has been transformed. The result is
                // interned and stored in the slot that index names.
                if (length <= pos) {
                    String value = new String(chars).intern();
                    switch (state) {
                        case 0:
                            decoded[index] = value;
                            index = 2;
                            encoded = "";
                            state = 1;
                            continue outer;
                        case 1:
                            decoded[index] = value;
                            index = 3;
                            encoded = "";
                            state = 2;
                            continue outer;
                        case 2:
                            decoded[index] = value;
                            index = 4;
                            encoded = "";
                            state = 3;
                            continue outer;
                        case 3:
                            decoded[index] = value;
                            index = 5;
                            encoded = "";
                            state = 4;
                            continue outer;
                        case 4:
                            decoded[index] = value;
                            index = 6;
                            encoded = "";
                            state = 5;
                            continue outer;
                        case 5:
                            decoded[index] = value;
                            index = 7;
                            encoded = "";
                            state = 6;
                            continue outer;
                        case 6:
                            decoded[index] = value;
                            index = 8;
                            encoded = "";
                            state = 7;
                            continue outer;
                        case 7:
                            decoded[index] = value;
                            index = 9;
                            encoded = "";
                            state = 8;
                            continue outer;
                        case 8:
                            decoded[index] = value;
                            index = 10;
                            encoded = "";
                            state = 9;
                            continue outer;
                        case 9:
                            decoded[index] = value;
                            index = 11;
                            encoded = "";
                            state = 10;
                            continue outer;
                        case 10:
                            decoded[index] = value;
                            index = 12;
                            encoded = "";
                            state = 11;
                            continue outer;
                        case 11:
                            decoded[index] = value;
                            index = 13;
                            encoded = "";
                            state = 12;
                            continue outer;
                        case 12:
                            decoded[index] = value;
                            index = 14;
                            encoded = "";
                            state = 13;
                            continue outer;
                        case 13:
                            decoded[index] = value;
                            index = 15;
                            encoded = "";
                            state = 14;
                            continue outer;
                        case 14:
                            decoded[index] = value;
                            index = 16;
                            encoded = "";
                            state = 15;
                            continue outer;
                        case 15:
                            decoded[index] = value;
                            index = 17;
                            encoded = "";
                            state = 16;
                            continue outer;
                        case 16:
                            decoded[index] = value;
                            index = 18;
                            encoded = "";
                            state = 17;
                            continue outer;
                        case 17:
                            decoded[index] = value;
                            index = 19;
                            encoded = "";
                            state = 18;
                            continue outer;
                        case 18:
                            decoded[index] = value;
                            index = 20;
                            encoded = "";
                            state = 19;
                            continue outer;
                        case 19:
                            decoded[index] = value;
                            index = 21;
                            encoded = "";
                            state = 20;
                            continue outer;
                        case 20:
                            decoded[index] = value;
                            index = 22;
                            encoded = "";
                            state = 21;
                            continue outer;
                        case 21:
                            decoded[index] = value;
                            index = 23;
                            encoded = "";
                            state = 22;
                            continue outer;
                        case 22:
                            decoded[index] = value;
                            index = 24;
                            encoded = "";
                            state = 23;
                            continue outer;
                        case 23:
                            decoded[index] = value;
                            index = 25;
                            encoded = "";
                            state = 24;
                            continue outer;
                        case 24:
                            decoded[index] = value;
                            index = 26;
                            encoded = "";
                            state = 25;
                            continue outer;
                        case 25:
                            decoded[index] = value;
                            index = 27;
                            encoded = "";
                            state = 26;
                            continue outer;
                        case 26:
                            decoded[index] = value;
                            // The array becomes visible to the class only here, after all 28 slots
                            // are set.
                            jsonKeys = decoded;
                            break outer;
                        default:
                            decoded[index] = value;
                            index = 1;
                            encoded = "";
                            state = 0;
                            continue outer;
                    }
                }
                skipDecode = 0;
            }
        }
    }
}
