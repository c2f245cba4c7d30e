/*
 * Message type 2 that fills its title, content, sound, URL and action type from JSON and acts on
 * them when dispatched. dispatch always reports status 0x3E3 first, then by actionType passes the
 * message to the service (0, only with a network connection), shows a notification (1) or just
 * logs. parseFromJson does not call the superclass and always returns true.
 */
package cn.jpush.android.popup;

import android.content.Context;

import cn.jpush.android.api.NotificationDispatcher;
import cn.jpush.android.service.ServiceInterface;
import cn.jpush.android.util.DeviceHelper;
import cn.jpush.android.util.Logger;

import org.json.JSONObject;

public final class ServiceMessage extends BaseMessage {
    public int actionType;
    public String content;
    /**
     * Not filled by parseFromJson in this class.
     */
    public String extras;
    public String sound;
    public String title;
    public String url;

    private static final String[] strings;

    // Decodes the obfuscated string constants
    static {
        // Same position-keyed XOR as the other classes, here with keys 'm', 22, ';', 9 and 'S'.
        String[] encoded = new String[]{"", "", "", "", "", ""};
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int length = chars.length;
            int i = 0;
            do {
                char c2;
                switch (i % 5) {
                    case 0:
                        c2 = 'm';
                        break;
                    case 1:
                        c2 = 22;
                        break;
                    case 2:
                        c2 = ';';
                        break;
                    case 3:
                        c2 = 9;
                        break;
                    default:
                        c2 = 'S';
                        break;
                }
                chars[i] = (char) (chars[i] ^ c2);
                i++;
            } while (i < length);
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }

    public ServiceMessage() {
        this.messageType = 2;
    }

    @Override
    public final void dispatch(Context context) {
        Logger.init();
        // Reported before the branch, so it is sent even when the device is offline or the action
        // type is unknown.
        ServiceInterface.reportStatus(this.messageId, 0x3E3, context);
        if (this.actionType == 0) {
            if (DeviceHelper.isNetworkConnected(context)) {
                // With no network connection, action type 0 does nothing after the status report.
                ServiceInterface.handleMessage(context, this);
            }
        } else if (this.actionType == 1) {
            NotificationDispatcher.showNotification(context, this);
        } else {
            // Unknown action types are only logged.
            new StringBuilder(strings[5]).append(this.actionType).toString();
            Logger.drain();
        }
    }

    @Override
    public final boolean parseFromJson(Context context, JSONObject json) {
        Logger.init();
        // Missing keys give actionType 0, which means hand to the service, and empty strings for
        // the text fields; the result is true whatever the JSON holds.
        this.actionType = json.optInt(strings[4], 0);
        this.title = json.optString(strings[2], "");
        this.content = json.optString(strings[1], "");
        this.sound = json.optString(strings[0], "");
        this.url = json.optString(strings[3], "");
        return true;
    }
}
