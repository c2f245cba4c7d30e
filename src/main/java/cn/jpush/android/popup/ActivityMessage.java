/*
 * Message type 3 that chooses how to present itself when dispatched. DisplayPolicy is checked
 * first and, if it says so, the message goes to the service. Otherwise displayMode selects an
 * activity (1) or a notification (0), and any other value is only logged. parseFromJson lets the
 * superclass parse first, then reads displayMode.
 */
package cn.jpush.android.popup;

import android.content.Context;

import cn.jpush.android.api.NotificationDispatcher;
import cn.jpush.android.service.ServiceInterface;
import cn.jpush.android.util.DeviceHelper;
import cn.jpush.android.util.Logger;

import org.json.JSONObject;

public final class ActivityMessage extends MessageInfo {
    private static final String[] strings;

    // Decodes the obfuscated string constants
    static {
        // Same position-keyed XOR as the other classes, here with keys 52, '}', 67, 90 and 60.
        String[] encoded = new String[]{"", ""};
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int length = chars.length;
            int i = 0;
            do {
                char c2;
                switch (i % 5) {
                    case 0:
                        c2 = 52;
                        break;
                    case 1:
                        c2 = '}';
                        break;
                    case 2:
                        c2 = 67;
                        break;
                    case 3:
                        c2 = 90;
                        break;
                    default:
                        c2 = 60;
                        break;
                }
                chars[i] = (char) (chars[i] ^ c2);
                i++;
            } while (i < length);
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }

    public ActivityMessage() {
        super();
        this.type = 3;
        // Starts with no rich content, which parseFromJson in the superclass may replace.
        this.richContent = null;
    }

    @Override
    public final void dispatch(Context context) {
        Logger.init();
        // The policy check takes priority; displayMode is consulted only when it returns false.
        if (DisplayPolicy.shouldHandleInService(this.needsCheck, this.checkType, context)) {
            ServiceInterface.handleMessage(context, this);
        } else if (this.displayMode == 1) {
            // The intent is built with its final flag set to true and started directly from the
            // given context.
            context.startActivity(DeviceHelper.buildPushIntent(context, this, true));
        } else if (this.displayMode == 0) {
            NotificationDispatcher.showNotificationWithFlags(context, this, true, true);
        } else {
            // Unknown modes are only logged; nothing is shown and no status is reported.
            new StringBuilder(strings[0]).append(this.displayMode).toString();
            Logger.drain();
        }
    }

    @Override
    public final boolean parseFromJson(Context context, JSONObject json) {
        Logger.init();
        boolean result = super.parseFromJson(context, json);
        // A missing key defaults to 0, the notification path. displayMode is set even when the
        // superclass parse returned false, and that result is passed back unchanged.
        this.displayMode = json.optInt(strings[1], 0);
        return result;
    }
}
