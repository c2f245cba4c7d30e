/*
 * Edits an existing note in two ways and checks the stored note afterwards. From the viewer, the
 * edit button opens the editor in the edit state with the title and body already filled in. The
 * editor's result goes back to the viewer, which must then show the new text and title. From the
 * list's long-press menu, only the stored content after saving is checked.
 */
package com.quararex.inote.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.quararex.inote.AppRunner;
import com.quararex.inote.R;
import com.quararex.inote.activity.NoteEditActivity;
import com.quararex.inote.activity.NoteListActivity;
import com.quararex.inote.activity.NoteViewActivity;
import com.quararex.inote.model.Note;
import com.quararex.inote.widgets.MkWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Changing a note: from the viewer, which then shows the new text, and from the list's menu. */
@RunWith(RobolectricTestRunner.class)
public class NoteEditTest {

	@Test
	public void editFromTheViewerAndComeBackToIt() {
		NoteListActivity list = Notes.notesTab(AppRunner.tryOffline());
		Note note = Notes.note("trip", "<p>pack the tent</p>", "r-trip");
		NoteViewActivity viewer = Notes.open(list, "trip");
		Notes.shows(Notes.page(viewer), "pack the tent");

		AppRunner.click(viewer, R.id.note_edit_btn);
		// This is the request that the editor's result answers; returnResult needs a request that
		// names the edit screen.
		Intent request = new Intent(viewer, NoteEditActivity.class);
		NoteEditActivity editor = AppRunner.follow(NoteEditActivity.class);
		EditText title = (EditText) editor.findViewById(R.id.iptNoteTitle);
		assertEquals("trip", title.getText().toString());
		assertEquals(NoteEditActivity.STATE_EDIT, editor.mState);
		// The editor's web page shows the note's body and also loads editinote.js.
		assertTrue(Notes.shows((MkWebView) editor.findViewById(R.id.editWebview), "pack the tent").contains("editinote.js"));

		title.setText("trip north");
		Notes.write(editor, "<p>pack the tent and the map</p>");
		Notes.save(editor, "<p>pack the tent and the map</p>");
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		// Hands the OK result to the viewer; the viewer's new text and title below are checked
		// only after this.
		AppRunner.returnResult(viewer, request, editor);

		Notes.shows(Notes.page(viewer), "pack the tent and the map");
		assertTrue(AppRunner.texts(viewer).contains("trip north"));
		Note saved = Notes.stored(note);
		assertEquals("trip north", saved.getTitle());
		// Update is 1 after a change, and the summary is the new body's text without its HTML
		// tags.
		assertEquals(1, saved.getUpdate());
		assertEquals("pack the tent and the map", saved.getSummary());
	}

	@Test
	public void editFromTheListMenu() {
		NoteListActivity list = Notes.notesTab(AppRunner.tryOffline());
		Note note = Notes.note("trip", "<p>pack the tent</p>", null);
		Notes.longPress(list, "trip", list.getString(R.string.edit_note));
		NoteEditActivity editor = AppRunner.follow(NoteEditActivity.class);
		Notes.save(editor, "<p>pack the stove</p>");
		assertEquals("<p>pack the stove</p>", Notes.stored(note).getContent());
		Notes.titles(list, "trip");
	}
}
