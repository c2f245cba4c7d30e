/*
 * Static helpers for an activity's window and the app's status-bar notification. lowLight saves
 * the window's current brightness in the given preferences and dims the window, and cleanLowLight
 * reads that saved value back, so both must get the same SharedPreferences and lowLight must run
 * first. showNotification posts an ongoing notification under the id R.string.save, the same id
 * cancelNotification removes. The other helpers show or hide the soft keyboard for an EditText and
 * build a prompt dialog from a GuideDialogInfo.
 */
package com.quararex.inote.util;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.quararex.inote.R;
import com.quararex.inote.activity.NoteEditActivity;
import com.quararex.inote.activity.TabManagerActivity;
import com.quararex.inote.activity.view.MKDialog;
import com.quararex.inote.api.GuideDialogInfo;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Set;

public class UIUtil {

	/**
	 * Dims the window only when the dim level is at most 25. The level comes from the
	 * "BRIGHTNESS_DIM" preference, or, when that is 0, from a platform constant read by reflection
	 * with 20 as the fallback, so the first call normally dims.
	 */
	public static void lowLight(Activity activity, SharedPreferences pref) {
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		SharedPreferences.Editor editor = pref.edit();
		int BRIGHTNESS_DIM = pref.getInt("BRIGHTNESS_DIM", 0);
		if (BRIGHTNESS_DIM == 0) {
			PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);

			// fallback when the platform value cannot be read
			int brightness = 20;
			try {
				pm.getClass().getMethod("setBacklightBrightness", new Class[] { int.class });
			} catch (Exception e) {
			}
			// Reads a static int by reflection; any failure, such as the class not existing,
			// leaves brightness at 20.
			try {
				Field f = Class.forName("android.os.Power").getField("BRIGHTNESS_DIM");
				f.setAccessible(true);
				brightness = (Integer) f.get(Class.forName("android.os.Power"));
			} catch (Exception e) {
			}
			BRIGHTNESS_DIM = brightness;
			// Only positive values are cached, so a read of 0 sends the next call through the
			// lookup again.
			if (BRIGHTNESS_DIM > 0) {
				editor.putInt("BRIGHTNESS_DIM", BRIGHTNESS_DIM);
			}
		}
		// Saved before lp is changed so that cleanLowLight can restore it; commit writes
		// synchronously.
		editor.putFloat("screenBrightness", lp.screenBrightness);
		editor.commit();
		// A window on its default brightness has a negative value meaning follow the user setting,
		// so abs turns -1 into 1.0.
		float scrBrightness = Math.abs(lp.screenBrightness);
		// 10/255 is about 0.039.
		float newBrightness = Float.valueOf(10) * (1.0f / 255.0f);
		int newBright = 25;
		if (BRIGHTNESS_DIM <= newBright) {
			// Keeps the smaller of the two values: from the default -1, abs gives 1.0, which is
			// not below 0.039, so the window is set to 0.039; a window already at 0.02 stays at
			// 0.02.
			if (!(newBrightness > scrBrightness)) {
				scrBrightness = newBrightness;
			}
			lp.screenBrightness = scrBrightness;
			activity.getWindow().setAttributes(lp);
		}
	}

	/**
	 * Restores the value lowLight saved; if none was saved, the -1 default puts the window back to
	 * following the user brightness setting.
	 */
	public static void cleanLowLight(Activity activity, SharedPreferences pref) {
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		Float old_value = pref.getFloat("screenBrightness", -1);
		lp.screenBrightness = old_value;
		activity.getWindow().setAttributes(lp);
	}
	/**
	 * Any Throwable is swallowed, so on failure the caller gets no notification and no error.
	 */
	public static void showNotification(Context mContext) {
		try {
			int notification_item_background_colorID = -1;
			// getIdentifier returns 0 when the platform drawable is not found, and the later > 0
			// checks then skip setting the background.
			if (Build.VERSION.SDK_INT < 9) {
				notification_item_background_colorID = mContext.getResources()
						.getIdentifier("notification_row_legacy_bg", "drawable", "android");
			} else {
				notification_item_background_colorID = mContext.getResources()
						.getIdentifier("notification_bg", "drawable", "android");
			}

			NotificationManager mNotificationManager = (NotificationManager) mContext
					.getSystemService(Context.NOTIFICATION_SERVICE);
			RemoteViews remoteViews = new RemoteViews(mContext.getPackageName(), R.layout.notenotificationlayout);

			// Below API 11 a tap anywhere on the notification opens a new note and the three
			// buttons are hidden. From API 11 each button has its own intent, and a tap elsewhere
			// opens TabManagerActivity.
			if (Build.VERSION.SDK_INT < 11) {
				Notification mNotehNotification = new Notification(R.drawable.icon_status, mContext.getString(R.string.app_name),
						System.currentTimeMillis());
				// Ongoing and not clearable, so it stays until cancelNotification removes it.
				mNotehNotification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
				Intent addIntent = new Intent(mContext, NoteEditActivity.class);
				addIntent.setAction("widget.new.note");
				addIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				addIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				PendingIntent newNotePendingIntent = PendingIntent.getActivity(mContext, 0, addIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				mNotehNotification.contentIntent = newNotePendingIntent;
				remoteViews.setViewVisibility(R.id.addNote, View.GONE);
				remoteViews.setViewVisibility(R.id.photoNote, View.GONE);
				remoteViews.setViewVisibility(R.id.recordNote, View.GONE);

				remoteViews.setTextViewText(R.id.notifiTitle, mContext.getString(R.string.tap_to_create_a_note));
				if (notification_item_background_colorID > 0) {
					remoteViews.setInt(R.id.notifiLayout, "setBackgroundResource", notification_item_background_colorID);
				}
				mNotehNotification.contentView = remoteViews;
				mNotificationManager.notify(R.string.save, mNotehNotification);
			} else {
				Intent addIntent = new Intent(mContext, NoteEditActivity.class);
				addIntent.setAction("widget.new.note");
				addIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				addIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				addIntent.putExtra("from", "widgetcamera");

				// Every PendingIntent here uses request code 0 but stays distinct because its
				// action or target activity differs. Two intents with the same action and target
				// would share one PendingIntent, and FLAG_UPDATE_CURRENT would overwrite its
				// extras.
				PendingIntent newNotePendingIntent = PendingIntent.getActivity(mContext, 0, addIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				remoteViews.setOnClickPendingIntent(R.id.addNote, newNotePendingIntent);

				Intent photoIntent = new Intent(mContext, NoteEditActivity.class);
				photoIntent.setAction("widget.camear.note");
				photoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				photoIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				photoIntent.putExtra("from", "widgetcamera");
				PendingIntent photoNoteIntent = PendingIntent.getActivity(mContext, 0, photoIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				remoteViews.setOnClickPendingIntent(R.id.photoNote, photoNoteIntent);

				Intent soundIntent = new Intent(mContext, NoteEditActivity.class);
				soundIntent.setAction("widget.record.note");
				soundIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				soundIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				soundIntent.putExtra("from", "widgetcamera");
				PendingIntent soundNoteIntent = PendingIntent.getActivity(mContext, 0, soundIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				remoteViews.setOnClickPendingIntent(R.id.recordNote, soundNoteIntent);

				Notification.Builder mNotehNotificationBuilder = new Notification.Builder(mContext);
				Intent mainIntent = new Intent(mContext, TabManagerActivity.class);
				mainIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				mNotehNotificationBuilder.setContentIntent(PendingIntent.getActivity(mContext, 0, mainIntent,
						PendingIntent.FLAG_UPDATE_CURRENT));

				if (notification_item_background_colorID > 0) {
					remoteViews.setInt(R.id.notifiLayout, "setBackgroundResource", notification_item_background_colorID);
				}
				mNotehNotificationBuilder.setContent(remoteViews);
				mNotehNotificationBuilder.setSmallIcon(R.drawable.icon_status);
				if (Build.VERSION.SDK_INT >= 16) {
					mNotehNotificationBuilder.setPriority(Notification.PRIORITY_MIN);
				}

				Notification mNotehNotification;
				// build() exists from API 16; older versions use getNotification().
				if (Build.VERSION.SDK_INT >= 16) {
					mNotehNotification = mNotehNotificationBuilder.build();
				} else {
					mNotehNotification = mNotehNotificationBuilder.getNotification();
				}

				mNotehNotification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;

				mNotificationManager.notify(R.string.save, mNotehNotification);
			}
		} catch (Throwable e) {

		}
	}
	/**
	 * Uses the same id as showNotification; when no such notification is showing, nothing happens.
	 */
	public static void cancelNotification(Context mContext) {
		NotificationManager mNotificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(R.string.save);
	}
	/**
	 * Runs 200 ms later on the UI thread, through the view's queue. Exceptions are ignored.
	 */
	public static void popKeyboardWithEditText(final EditText editText, final Activity context) {
		Runnable tt = new Runnable() {

			@Override
			public void run() {
				try {
					editText.requestFocus();
					InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
				} catch (Exception e) {

				}
			}
		};
		editText.postDelayed(tt, 200);
	}

	/**
	 * Hides the keyboard of the window the EditText belongs to; exceptions are ignored.
	 */
	public static void hideKeyboardWithEditText(EditText editText, Activity context) {
		try {
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		} catch (Exception e) {

		}
	}
	
	/**
	 * 显示提示窗
	 */
	public static void showPromptDialog(Context context, GuideDialogInfo dialogInfo){
		/** 创建对话框需要用到的组件 */
		MKDialog dialog;
		LayoutInflater inflater;
		LinearLayout dialogView;
		TextView dialogMsgView;
		dialog = new MKDialog(context);
		inflater = LayoutInflater.from(context);
		dialogView = (LinearLayout) inflater.inflate(R.layout.guide_prompt_dialog, null);
		dialogMsgView = (TextView) dialogView.findViewById(R.id.dialog_message);
		dialogMsgView.setText(dialogInfo.getMessage());
		
		/**
		 * 获取button的组数, 创建button，有一个按钮就加一个
		 */
		Map<String, View.OnClickListener> buttonInfos = dialogInfo.getButtonInfoMap();
		// Button order follows the map's iteration order, so only an ordered map such as
		// LinkedHashMap fixes which button comes first and gets the special background.
		Set<String> keySet = buttonInfos.keySet();
		boolean isFirstButton = true;
		for (final String key : keySet) {
			View buttonView = inflater.inflate(R.layout.guide_dialog_button, null);
			TextView button = (TextView) buttonView.findViewById(R.id.button_text);
			button.setText(key);
			// A null listener makes the button just close the dialog. A given listener replaces
			// that behaviour, so the dialog stays open unless that listener closes it.
			if (buttonInfos.get(key) == null) {
				buttonView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
						dialog.cancel();
					}
				});
			} else {
				buttonView.setOnClickListener(buttonInfos.get(key));
			}
			// 第一个显示的button背景是特殊的
			if (isFirstButton) {
				buttonView.findViewById(R.id.background_id).setBackgroundResource(R.drawable.nav_save_btn_selector);
				isFirstButton = false;
			}
			dialogView.addView(buttonView);
		}
		dialog.setContentView(dialogView);
		dialog.show();
	}
}
