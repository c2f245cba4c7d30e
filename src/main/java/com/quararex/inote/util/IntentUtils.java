package com.quararex.inote.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.quararex.inote.R;
import com.quararex.inote.activity.NoteEditActivity;
import com.quararex.inote.activity.NoteViewActivity;
import com.quararex.inote.activity.SettingListActivity;
import com.quararex.inote.model.Note;

/**
 * Intents the note screens send to other apps and to the editor.
 */
public class IntentUtils {

	/**
	 * True when some activity answers the action.
	 */
	public static boolean isIntentAvailable(Context context, String action) {
		return SettingListActivity.isIntentAvailable(context, new Intent(action));
	}

	public static void shareNoteToYouNi(String content, Context context) {
		Intent intent = new Intent("com.quararex.youni.newchat.send");
		intent.putExtra(Intent.EXTRA_TEXT, toText(content));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Shares the note as plain text through the system chooser.
	 */
	public static void shareNote(String title, String content, Context context) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, toText(content));
		Intent chooser = Intent.createChooser(intent, context.getString(R.string.share));
		chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(chooser);
	}

	/**
	 * Asks the launcher for a desktop shortcut that opens the note in the viewer.
	 */
	public static void sendNoteToDesk(Context context, Note note) {
		Intent open = new Intent(Intent.ACTION_MAIN);
		open.setClass(context, NoteViewActivity.class);
		open.putExtra("id", note.get_ID());
		open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

		Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, note.getTitle());
		shortcut.putExtra("duplicate", false);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, open);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
				Intent.ShortcutIconResource.fromContext(context, R.drawable.icon));
		context.sendBroadcast(shortcut);
	}

	/**
	 * Opens the editor on a note for a result; the action and extras of the intent that led here
	 * go along, the note id replaces any id among them.
	 */
	public static void openEditNoteNewActivity(Activity activity, int requestCode, long noteId, Intent from) {
		Intent intent = new Intent(activity, NoteEditActivity.class);
		if (from != null) {
			intent.setAction(from.getAction());
			if (from.getExtras() != null) {
				intent.putExtras(from.getExtras());
			}
		}
		intent.putExtra("id", noteId);
		activity.startActivityForResult(intent, requestCode);
	}

	public static void openURI(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, normalizeScheme(Uri.parse(url)));
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/**
	 * The scheme in lower case, as browsers match it ("HTTP://a" becomes "http://a").
	 */
	public static Uri normalizeScheme(Uri uri) {
		return uri.normalizeScheme();
	}

	private static String toText(String content) {
		return content == null ? "" : StringUtil.removeHtmlTag(content, false);
	}
}
