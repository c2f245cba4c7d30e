/*
 * Runs on its own thread to deliver a push described by two records: pushInfo, which controls the
 * display, and pushMessage, which is shown. showMode 1 shows pushInfo at once and then goes on to
 * process pushMessage. A one-character type code with showMode 0 also proceeds; other cases stop
 * early. pushMessage is shown directly, or its remote content is fetched, its resources downloaded
 * and the text saved locally before it is shown. Each outcome reports a status for the message id.
 */
package cn.jpush.android.popup;

import android.content.Context;

import cn.jpush.android.api.NotificationDispatcher;
import cn.jpush.android.service.ServiceInterface;
import cn.jpush.android.util.AppContext;
import cn.jpush.android.util.DeviceHelper;
import cn.jpush.android.util.FileUtil2;
import cn.jpush.android.util.HttpUtil2;
import cn.jpush.android.util.Logger;

final class PushTask extends Thread {
    final Context context;
    final ErrorCodes pushInfo;
    final ErrorCodes pushMessage;

    private static final String[] strings;

    // Decodes the obfuscated string constants
    static {
        // Same position-keyed XOR as the other classes, here with keys 95, 64, 59, 79 and 2.
        String[] encoded = new String[]{"", "", ""};
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int length = chars.length;
            int i = 0;
            do {
                char c2;
                switch (i % 5) {
                    case 0:
                        c2 = 95;
                        break;
                    case 1:
                        c2 = 64;
                        break;
                    case 2:
                        c2 = 59;
                        break;
                    case 3:
                        c2 = 79;
                        break;
                    default:
                        c2 = 2;
                        break;
                }
                chars[i] = (char) (chars[i] ^ c2);
                i++;
            } while (i < length);
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }

    PushTask(ErrorCodes pushInfo, Context context, ErrorCodes pushMessage) {
        this.pushInfo = pushInfo;
        this.context = context;
        this.pushMessage = pushMessage;
    }

    @Override
    public final void run() {
        // There is no return after this branch, so showMode 1 falls through and also handles
        // pushMessage below.
        if (this.pushInfo.showMode == 1) {
            ServiceInterface.reportStatus(this.pushInfo.messageId, 0x3E3, this.context);
            NotificationDispatcher.showNotification(this.context, this.pushInfo);
        } else if (!this.pushInfo.typeCode.equals("") && this.pushInfo.typeCode.length() <= 1) {
            if (this.pushInfo.showMode != 0) {
                // A non-zero showMode with a one-character type code is only logged, and the task
                // ends.
                new StringBuilder(strings[0]).append(this.pushInfo.showMode).toString();
                Logger.drain();
                return;
            }
        } else {
            // An empty type code, or one longer than one character, ends the task without
            // reporting anything.
            return;
        }
        String localMsgId = this.pushMessage.messageId;
        String msgContentUrl = this.pushMessage.contentUrl;
        if (!this.pushInfo.hasRemoteContent) {
            // Without remote content the message is shown as is; 0x3E3 is reported right before
            // every notification this task shows.
            ServiceInterface.reportStatus(localMsgId, 0x3E3, this.context);
            NotificationDispatcher.showNotification(this.context, this.pushMessage);
        } else if (DisplayPolicy.isValidUrl(msgContentUrl)) {
            String content = null;
            boolean success = false;
            // Up to four attempts to fetch the content
            for (int i = 0; i < 4; i++) {
                content = HttpUtil2.fetchString(msgContentUrl, 5, 5000L);
                // The loop stops at the first value that is not unset; each call passes 5 and a
                // 5000 ms argument.
                if (!HttpUtil2.isUnset(content)) {
                    success = true;
                    break;
                }
            }
            if (!success) {
                Logger.drain();
                // A fetch that fails on all four attempts reports 0x3F6, plus a detail record with
                // device info and the URL.
                ServiceInterface.reportStatus(localMsgId, 0x3F6, this.context);
                ServiceInterface.reportStatusDetail(localMsgId, 0x3FD, DeviceHelper.getDeviceInfoJson(this.context, msgContentUrl), this.context);
                return;
            }
            int lastIndex = msgContentUrl.lastIndexOf("");
            String baseUrl = msgContentUrl.substring(0, lastIndex + 1);
            // A download failure aborts only when pushInfo requires resources; otherwise the
            // content is still saved and shown.
            if (!BaseMessage.downloadResources(this.pushMessage.resources, this.context, baseUrl, localMsgId, this.pushMessage.isRichPage()) && this.pushInfo.resourcesRequired) {
                Logger.drain();
                ServiceInterface.reportStatus(localMsgId, 0x3F6, this.context);
                return;
            }
            String messageFilePath;
            if (this.pushMessage.isRichPage()) {
                // Rich pages are saved under the rich-page directory with a suffix from
                // strings[2]; other messages are saved under the message directory with only the
                // id as the file name.
                messageFilePath = AppContext.getRichPageDir(this.context, localMsgId) + localMsgId + strings[2];
            } else {
                messageFilePath = AppContext.getMessageDir(this.context, localMsgId) + localMsgId;
            }
            if (FileUtil2.writeText(messageFilePath, content, this.context)) {
                // Points the message at the saved file through a prefix from strings[1], so the
                // notification can open the local copy.
                this.pushMessage.localContentUrl = new StringBuilder(strings[1]).append(messageFilePath).toString();
                ServiceInterface.reportStatus(localMsgId, 0x3E3, this.context);
                NotificationDispatcher.showNotification(this.context, this.pushMessage);
                return;
            }
            // A failed write reports the same code as a failed fetch or download.
            ServiceInterface.reportStatus(localMsgId, 0x3F6, this.context);
        } else {
            // An invalid content URL reports 0x3E4 and shows nothing.
            ServiceInterface.reportStatus(localMsgId, 0x3E4, this.context);
        }
    }
}
