/*
 * Checks the round trip through the background picker. The editor starts
 * BackgroundSettingsActivity for a result, and the picker returns the chosen drawable's resource
 * id in the Background extra. The editor then uses that id as the background of its web view
 * layout. pick() carries the picker's result back to the editor itself and idles the main looper,
 * so each check sees the background already applied.
 */
package com.quararex.inote.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.quararex.inote.AppRunner;
import com.quararex.inote.R;
import com.quararex.inote.activity.NoteEditActivity;
import com.quararex.inote.activity.TabManagerActivity;
import com.quararex.inote.activity.richtext.BackgroundSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The note background picker, opened from the note editor. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundPickerTest {

	private static int editorBackground(NoteEditActivity editor) {
		// Reads which drawable resource the background was created from, so the tests compare
		// resource ids, not pixels.
		return shadowOf(editor.findViewById(R.id.editWebViewLayout).getBackground()).getCreatedFromResId();
	}

	/** Opens the picker from the editor, taps the tiles given, then OK; gives the result back to the editor. */
	private static Intent pick(NoteEditActivity editor, int... tiles) {
		AppRunner.click(editor, R.id.background_id);
		// The request is peeked before following the picker, so the same intent can be passed to
		// receiveResult and match the editor's request.
		Intent request = shadowOf(editor).peekNextStartedActivityForResult().intent;
		BackgroundSettingsActivity picker = AppRunner.follow(BackgroundSettingsActivity.class);
		for (int tile : tiles) {
			AppRunner.click(picker, tile);
		}
		AppRunner.click(picker, R.id.okbutton);
		assertTrue(picker.isFinishing());
		// OK must finish the picker with RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		Intent result = shadowOf(picker).getResultIntent();
		shadowOf(editor).receiveResult(request, Activity.RESULT_OK, result);
		// Runs the main looper so the editor has handled the result before the caller checks its
		// background.
		shadowOf(Looper.getMainLooper()).idle();
		return result;
	}

	@Test
	public void theChosenBackgroundIsKept() {
		TabManagerActivity main = AppRunner.tryOffline();
		NoteEditActivity editor = AppRunner.newNote(main, R.id.create_new_note);

		Intent result = pick(editor, R.id.bgImage2);
		// Tile bgImage2 maps to linebg02image, both in the extra and on the editor.
		assertEquals(R.drawable.linebg02image, result.getIntExtra("Background", 0));
		assertEquals(R.drawable.linebg02image, editorBackground(editor));

		// the next note opens on it, and the picker shows it chosen; OK alone keeps it
		editor.finish();
		NoteEditActivity next = AppRunner.newNote(main, R.id.create_new_note);
		assertEquals(R.drawable.linebg02image, editorBackground(next));
		AppRunner.click(next, R.id.background_id);
		BackgroundSettingsActivity picker = AppRunner.follow(BackgroundSettingsActivity.class);
		// The picker marks the stored tile's layout as selected and the first tile's as not.
		assertTrue(picker.findViewById(R.id.bgImage2Layout).isSelected());
		assertFalse(picker.findViewById(R.id.bgImage0Layout).isSelected());
		AppRunner.click(picker, R.id.okbutton);
		// OK with no tap returns the stored drawable, not the first one.
		assertEquals(R.drawable.linebg02image, shadowOf(picker).getResultIntent().getIntExtra("Background", 0));
	}

	@Test
	public void okWithTheFirstBackgroundGivesItsDrawable() {
		NoteEditActivity editor = AppRunner.newNote(AppRunner.tryOffline(), R.id.create_new_note);

		// nothing stored yet, then index 0 stored
		assertEquals(R.drawable.linebg00image, pick(editor).getIntExtra("Background", 0));
		// The later tap, bgImage0, wins over bgImage3, so index 0 is stored and a bare OK then
		// gives linebg00image again.
		pick(editor, R.id.bgImage3, R.id.bgImage0);
		assertEquals(R.drawable.linebg00image, pick(editor).getIntExtra("Background", 0));
		assertEquals(R.drawable.linebg00image, editorBackground(editor));
	}
}
