/*
 * Drives the note viewer under Robolectric. A note written offline is opened from the notes tab.
 * The first test checks the page and its reading controls, and the second uses the more menu to
 * star, share and delete the note. Both tests reach the viewer through Notes.open, so the list
 * activity that opened it stays alive and can still be checked after the viewer finishes.
 * More-menu items are picked by index, so the tests depend on the order of that menu's entries.
 */
package com.quararex.inote.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.quararex.inote.AppRunner;
import com.quararex.inote.Inote;
import com.quararex.inote.R;
import com.quararex.inote.activity.NoteListActivity;
import com.quararex.inote.activity.NoteViewActivity;
import com.quararex.inote.model.Note;
import com.quararex.inote.widgets.MkWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Reading a note: the page, font size, night mode, full screen, and the more menu. */
@RunWith(RobolectricTestRunner.class)
public class NoteViewTest {

	/**
	 * Opens the more menu and taps the item at this index of the AlertDialog it showed. It then
	 * drains the main looper so whatever the item posts has run before the caller asserts.
	 */
	private static void more(NoteViewActivity viewer, int which) {
		AppRunner.click(viewer, R.id.note_view_more);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(which);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void readANoteWithItsReadingControls() {
		NoteListActivity list = Notes.notesTab(AppRunner.tryOffline());
		Notes.note("trip", "<p>pack the tent</p>", null);
		NoteViewActivity viewer = Notes.open(list, "trip");
		MkWebView page = Notes.page(viewer);
		// Notes.shows waits until the last loadDataWithBaseURL data holds the text and returns
		// that whole page, which must also reference the bundled script asset.
		assertTrue(Notes.shows(page, "pack the tent").contains("file:///android_asset/inote.js"));
		assertTrue(AppRunner.texts(viewer).contains("trip"));

		// a tap on the page shows the reading controls: a larger font, then full screen and night
		int size = page.getSettings().getDefaultFontSize();
		// The result is compared with the size read before the tap, so the check holds whatever
		// default font size the settings start with.
		AppRunner.click(viewer, R.id.zoomIn);
		assertTrue(page.getSettings().getDefaultFontSize() > size);
		AppRunner.click(viewer, R.id.fullScreen);
		assertEquals(View.GONE, viewer.findViewById(R.id.note_top_bar_view).getVisibility());
		AppRunner.click(viewer, R.id.light_mode);
		// Night mode must agree in three places: the container's background colour, the colour
		// pair sent to the page as a javascript: URL, and a preference whose key is the name plus
		// the user id.
		assertEquals(0xff182431, ((ColorDrawable) viewer.findViewById(R.id.note_content_container).getBackground()).getColor());
		assertEquals("javascript:setColor('#182431', '#787878')", shadowOf(page).getLastLoadedUrl());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(viewer).getBoolean("light_mode" + Inote.getUserID(), false));
		// leaving night mode leaves full screen too
		AppRunner.click(viewer, R.id.light_mode);
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.note_top_bar_view).getVisibility());
	}

	@Test
	public void theMoreMenuStarsSharesAndDeletes() {
		NoteListActivity list = Notes.notesTab(AppRunner.tryOffline());
		Note note = Notes.note("trip", "<p>pack the tent</p>", null);
		NoteViewActivity viewer = Notes.open(list, "trip");
		Notes.shows(Notes.page(viewer), "pack the tent");

		// Index 0 stars the note, so the stored row's importance becomes "1".
		more(viewer, 0);
		assertEquals("1", Notes.stored(note).getMkimportance());
		// Index 2 shares. The started intent is a chooser that wraps an ACTION_SEND, and its text
		// is the body with the HTML tags dropped.
		more(viewer, 2);
		Intent chooser = AppRunner.nextStarted();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("trip", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("pack the tent", share.getStringExtra(Intent.EXTRA_TEXT));

		// Index 1 asks for confirmation. After the positive button, the row stays stored with
		// isDelete 1, the viewer finishes, and the list behind it drops the title.
		more(viewer, 1);
		AppRunner.click(AppRunner.latestDialog().findViewById(R.id.positive_button));
		assertEquals(1, Notes.stored(note).getDelete());
		assertTrue(viewer.isFinishing());
		Notes.gone(list, "trip");
	}
}
