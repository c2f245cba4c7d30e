/*
 * Drives a home-screen quick-note widget. It keeps one note in a static field and saves that
 * note's id per user in the default shared preferences. Each broadcast rebuilds the whole layout:
 * onReceive restores the note from the saved id when the field is empty, then acts on the intent
 * action. Begin opens the tracked note, creating one if none is saved. New always creates and
 * tracks a fresh note, reload switches to the note id in the intent, and any other action only
 * rewires clicks and text. updateWidget pushes the views to every placed instance.
 */
package com.quararex.inote.provider;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import com.quararex.inote.Inote;
import com.quararex.inote.R;
import com.quararex.inote.activity.NoteEditActivity;
import com.quararex.inote.activity.QuickNoteEditActivity;
import com.quararex.inote.activity.WelcomeActivity;
import com.quararex.inote.api.MaiKuStorageV2;
import com.quararex.inote.model.Note;

/**
 * Home screen widget for quickly editing a note.
 */
public class WidgetEditComponent extends AppWidgetProvider {

	/**
	 * Shared by all receiver instances and lost when the process ends, which is why onReceive
	 * recovers it from the saved id.
	 */
	private static Note note;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		// Only the button intents are set here, for each widget id; the content clicks and the
		// note text are set in onReceive.
		final int N = appWidgetIds.length;
		final String packageName = context.getPackageName();
		for (int i = 0; i < N; i++) {
			int appWidgetId = appWidgetIds[i];
			RemoteViews views = new RemoteViews(packageName,
					R.layout.widget_editor);
			updateBtnActionEvent(context, views);
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (note == null) {
			long oldID = getShowNoteID();
			if (oldID != 0) {
				note = MaiKuStorageV2.getNoteBy_ID(oldID);
			}
		}
		RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.widget_editor);

		String action = intent.getAction();
		if ("com.sdo.note.edit_wiget_begin".equals(action)) {
			// A saved id of 0 means no note yet, so a new one is created and its id saved;
			// otherwise the saved note is loaded.
			if (note == null) {
				long oldID = getShowNoteID();
				if (oldID == 0) {
					note = MaiKuStorageV2.addNoteByCreate(false);
					note.setUserID(Inote.getUserID());
					refreshShowNoteID();
				} else {
					note = MaiKuStorageV2.getNoteBy_ID(oldID);
				}
			}
			QuickNoteEditActivity.showNote(context, note.get_ID());

			// Hides the content preview; only the reload branch with a non-zero noteId makes it
			// visible again.
			views.setViewVisibility(R.id.widget_edit_contentview, View.GONE);
			updateWidget(context, views);
		} else if ("com.sdo.note.new_edit_item".endsWith(action)) {
			// Unlike the begin branch, this always starts a new note and overwrites the saved id,
			// so the widget tracks the new note from now on.
			note = MaiKuStorageV2.addNoteByCreate(false);
			note.setUserID(Inote.getUserID());
			refreshShowNoteID();

			QuickNoteEditActivity.showNote(context, note.get_ID());
			views.setViewVisibility(R.id.widget_edit_contentview, View.GONE);
			updateWidget(context, views);
		} else if ("com.sdo.note.widget_reload".endsWith(action)) {
			// 0 means no id was supplied; the current note is then kept and only the handlers and
			// text are refreshed.
			long noteId = intent.getLongExtra("noteId", 0);
			if (noteId != 0) {
				note = MaiKuStorageV2.getNoteBy_ID(noteId);
				refreshShowNoteID();
				updateTextViewText(views);
				views.setViewVisibility(R.id.widget_edit_contentview,
						View.VISIBLE);
			}
			updateContentClickEventHandler(context, views);
			updateBtnActionEvent(context, views);
			updateTextViewText(views);
			updateWidget(context, views);
		} else {
			updateContentClickEventHandler(context, views);
			updateBtnActionEvent(context, views);
			updateTextViewText(views);
			updateWidget(context, views);
		}
	}

	/**
	 * All three PendingIntents use request code 0 and flags 0. The two NoteEditActivity intents
	 * differ only in action, "2" and "3", and Intent.filterEquals compares actions, so they stay
	 * separate pending intents instead of collapsing into one.
	 */
	private void updateBtnActionEvent(Context context, RemoteViews views) {
		PendingIntent pendingIntent = null;
		Intent intent;
		intent = new Intent(context, WelcomeActivity.class);
		pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
		views.setOnClickPendingIntent(R.id.logo, pendingIntent);

		intent = new Intent(context, NoteEditActivity.class);
		intent.setAction("2");
		pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
		views.setOnClickPendingIntent(R.id.add_photo_note, pendingIntent);

		intent = new Intent(context, NoteEditActivity.class);
		intent.setAction("3");
		pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
		views.setOnClickPendingIntent(R.id.add_audio_note, pendingIntent);
	}

	/**
	 * Updating by ComponentName applies the same views to every placed instance of this widget,
	 * not to one id.
	 */
	private void updateWidget(Context context, RemoteViews views) {
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		manager.updateAppWidget(new ComponentName(context,
				WidgetEditComponent.class), views);
	}

	/**
	 * Nothing is set when there is no note; long content is cut to its first 240 characters, e.g.
	 * 500 characters become 240.
	 */
	private void updateTextViewText(RemoteViews views) {
		if (note != null) {
			try {
				String content = note.getContent();
				if (content != null && content.length() > 241) {
					content = content.substring(0, 240);
				}
				views.setTextViewText(R.id.note_edit_widget_content, content);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void updateContentClickEventHandler(Context context,
			RemoteViews views) {
		// Both broadcasts use request code 0 but different actions, so they stay separate; their
		// actions match the begin and new branches in onReceive.
		Intent intent = new Intent("com.sdo.note.edit_wiget_begin");
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);
		views.setOnClickPendingIntent(R.id.quicknote_content, pi);
		intent = new Intent("com.sdo.note.new_edit_item");
		pi = PendingIntent.getBroadcast(context, 0, intent, 0);
		views.setOnClickPendingIntent(R.id.add_plant_note, pi);
	}

	/**
	 * The key includes the user id, so each account keeps its own widget note; note must be
	 * non-null here, and commit writes synchronously.
	 */
	private void refreshShowNoteID() {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(Inote.instance);
		settings.edit()
				.putLong("widget_edit_note_id" + Inote.getUserID(),
						note.get_ID()).commit();
	}

	/**
	 * Returns 0 when nothing was saved for the current user, which onReceive treats as having no
	 * note.
	 */
	private long getShowNoteID() {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(Inote.instance);
		Long id = settings.getLong(
				"widget_edit_note_id" + Inote.getUserID(), 0L);
		return id != null ? id : 0;
	}

}
