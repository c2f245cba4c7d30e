/*
 * Tests the two ways to create notes outside the main screen after an offline start. One is a home
 * screen widget made through Robolectric's widget manager shadow. The other is the ongoing
 * notification, whose content view is inflated by hand. Each button is clicked on the inflated
 * views, and the activity it started is followed to read the intent action or note id it carries.
 */
package com.quararex.inote.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.widget.FrameLayout;

import com.quararex.inote.AppRunner;
import com.quararex.inote.R;
import com.quararex.inote.activity.NoteEditActivity;
import com.quararex.inote.activity.QuickNoteEditActivity;
import com.quararex.inote.activity.WelcomeActivity;
import com.quararex.inote.provider.WidgetEditComponent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The home screen widget and the ongoing notification: new, photo and audio notes, quick edit. */
@RunWith(RobolectricTestRunner.class)
public class QuickCreateTest {

	@Test
	public void theWidgetOpensTheAppTheEditorAndTheQuickNote() {
		AppRunner.tryOffline();
		Context app = AppRunner.app();
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		// The shadow manager hands out a widget id bound to the widget layout. The update
		// broadcast then asks WidgetEditComponent to fill in that id's views.
		int id = widgets.createWidget(WidgetEditComponent.class, R.layout.widget_editor);
		// the home screen asks the new widget's provider to draw it
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.setComponent(new ComponentName(app, WidgetEditComponent.class))
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id }));
		// idleFor(0) runs the queued broadcast without moving the clock, so the provider has drawn
		// the widget before getViewFor reads it.
		AppRunner.idleFor(0);
		View widget = widgets.getViewFor(id);

		AppRunner.click(widget.findViewById(R.id.logo));
		AppRunner.follow(WelcomeActivity.class);
		AppRunner.click(widget.findViewById(R.id.add_photo_note));
		// The widget's photo and audio buttons mark the editor intent with the actions "2" and
		// "3". The photo button also goes on to start the camera.
		assertEquals("2", AppRunner.follow(NoteEditActivity.class).getIntent().getAction());
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, AppRunner.nextStarted().getAction());
		AppRunner.click(widget.findViewById(R.id.add_audio_note));
		assertEquals("3", AppRunner.follow(NoteEditActivity.class).getIntent().getAction());

		AppRunner.click(widget.findViewById(R.id.add_plant_note));
		// The plain-note button opens the quick editor on a stored note, and an id above 0 shows
		// that a note was created for it.
		long quickNote = AppRunner.follow(QuickNoteEditActivity.class).getIntent().getLongExtra("noteId", 0);
		assertTrue(quickNote > 0);
		// The widget's view is read again, so that the click lands on its current views when the
		// quick note's content is tapped.
		widget = widgets.getViewFor(id);
		AppRunner.click(widget.findViewById(R.id.quicknote_content));
		// Tapping the quick note's content reopens the quick editor on that same note id.
		assertEquals(quickNote, AppRunner.follow(QuickNoteEditActivity.class).getIntent().getLongExtra("noteId", 0));
	}

	@Test
	public void theNotificationsButtonsOpenTheEditor() {
		AppRunner.tryOffline();
		Context app = AppRunner.app();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is looked up by the id R.string.save. It must have FLAG_ONGOING_EVENT
		// set, which keeps it in place when the user clears notifications.
		Notification ongoing = shadowOf(manager).getNotification(R.string.save);
		assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		// RemoteViews.apply inflates the notification's layout into real views under a spare
		// FrameLayout, so its buttons can be clicked.
		View row = ongoing.contentView.apply(app, new FrameLayout(app));

		AppRunner.click(row.findViewById(R.id.addNote));
		// Each notification button starts the editor with its own action string.
		assertEquals("widget.new.note", AppRunner.follow(NoteEditActivity.class).getIntent().getAction());
		AppRunner.click(row.findViewById(R.id.photoNote));
		assertEquals("widget.camear.note", AppRunner.follow(NoteEditActivity.class).getIntent().getAction());
		AppRunner.click(row.findViewById(R.id.recordNote));
		assertEquals("widget.record.note", AppRunner.follow(NoteEditActivity.class).getIntent().getAction());
	}
}
