/*
 * Takes notes through each recycle-bin path: a delete from the notes list, recovery, a permanent
 * delete from the bin, and emptying the bin. The stored isDelete value records each step: 0 for a
 * live note, 1 for one in the bin, and 2 for one deleted for good. Every note gets an rid, so it
 * counts as one the server holds. The bin is the notebooks tab's entry at position 3.
 */
package com.quararex.inote.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.quararex.inote.AppRunner;
import com.quararex.inote.R;
import com.quararex.inote.activity.NoteListActivity;
import com.quararex.inote.activity.TabManagerActivity;
import com.quararex.inote.model.Note;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The recycle bin: a deleted note goes there, comes back, or goes for good; the bin empties. */
@RunWith(RobolectricTestRunner.class)
public class RecycleBinTest {

	/**
	 * Deletes through the row's long-press menu and confirms the dialog. The store changes after
	 * that, so callers poll it.
	 */
	private static void delete(Activity list, String title) {
		Notes.longPress(list, title, list.getString(R.string.delete));
		AppRunner.click(AppRunner.latestDialog().findViewById(R.id.positive_button));
	}

	@Test
	public void deleteRecoverDeleteForeverAndEmptyTheBin() {
		TabManagerActivity main = AppRunner.tryOffline();
		Note kept = Notes.note("kept", "a", "r-kept");
		Note gone = Notes.note("gone", "b", "r-gone");
		Note cleared = Notes.note("cleared", "c", "r-cleared");
		NoteListActivity list = Notes.notesTab(main);
		for (Note note : new Note[] { kept, gone, cleared }) {
			delete(list, note.getTitle());
			// The lambda reads the store again on each poll. The list is checked on its own
			// afterwards because it reloads separately.
			AppRunner.waitUntil("the note in the bin", () -> Notes.stored(note).getDelete() == 1);
			Notes.gone(list, note.getTitle());
		}

		NoteListActivity bin = Notes.group(main, 3);
		assertTrue(Notes.titles(bin).containsAll(java.util.Arrays.asList("kept", "gone", "cleared")));
		Notes.longPress(bin, "kept", bin.getString(R.string.recover));
		assertEquals(0, Notes.stored(kept).getDelete());
		// The recovered note reappears in the notes list, which stays open in its own tab.
		Notes.position(list, "kept");

		Notes.gone(bin, "kept");
		// The same delete entry, used inside the bin, moves isDelete from 1 to 2.
		delete(bin, "gone");
		AppRunner.waitUntil("the note deleted for good", () -> Notes.stored(gone).getDelete() == 2);

		Notes.gone(bin, "gone");
		// Delete-all is reached through a row's menu. Only "cleared" is left in the bin, so its
		// row is the one pressed.
		Notes.longPress(bin, "cleared", bin.getString(R.string.delete_all));
		AppRunner.click(AppRunner.latestDialog().findViewById(R.id.positive_button));
		AppRunner.waitUntil("the bin emptied", () -> Notes.stored(cleared).getDelete() == 2);
		// the task says so when it ends, after the notes are gone
		AppRunner.waitUntil("the notice", () -> ShadowToast.showedToast(bin.getString(R.string.deleted_successfully)));
		Notes.gone(bin, "cleared");
	}
}
