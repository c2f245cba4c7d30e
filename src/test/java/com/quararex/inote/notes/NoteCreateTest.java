/*
 * Creates notes through the editor and checks what the store holds afterwards. One test fills in a
 * new note's title and body, then goes out to three pickers in turn: notebook, tags and
 * background. Each picker is started by a button, answered inside the picker and handed back to
 * the editor. The test then saves and looks the note up by its title. Two more tests leave the
 * editor. An empty note is refused with a toast and, on back, leaves the note count unchanged. A
 * titled note asks before it is left and is kept after the dialog's answer.
 */
package com.quararex.inote.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.quararex.inote.AppRunner;
import com.quararex.inote.R;
import com.quararex.inote.activity.NoteEditActivity;
import com.quararex.inote.activity.NoteListActivity;
import com.quararex.inote.activity.TabManagerActivity;
import com.quararex.inote.activity.TagPickerActivity;
import com.quararex.inote.activity.richtext.BackgroundSettingsActivity;
import com.quararex.inote.activity.view.CategoryChooseActivity;
import com.quararex.inote.api.Consts;
import com.quararex.inote.api.MaiKuStorageV2;
import com.quararex.inote.model.Category;
import com.quararex.inote.model.Note;
import com.quararex.inote.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A new note from the list and from the "+" menu: title, body, notebook, tags, background. */
@RunWith(RobolectricTestRunner.class)
public class NoteCreateTest {

	/**
	 * Searches every stored note for an exact title match and returns the first one; it returns
	 * null when none matches, which the empty-note test relies on.
	 */
	private static Note find(String title) {
		for (Note note : MaiKuStorageV2.getAllNotesList()) {
			if (title.equals(note.getTitle())) {
				return note;
			}
		}
		return null;
	}

	/**
	 * Returns the first chip whose texts include the name; it returns null while no such chip is
	 * in the grid, which lets waitUntil poll on it.
	 */
	private static View chip(ViewGroup chips, String name) {
		for (int i = 0; i < chips.getChildCount(); i++) {
			if (AppRunner.texts(chips.getChildAt(i)).contains(name)) {
				return chips.getChildAt(i);
			}
		}
		return null;
	}

	/** Opens a picker from the editor. */
	private static <T extends Activity> T pick(NoteEditActivity editor, int button, Class<T> picker) {
		// Clicks first, so the picker has been started by the time follow is asked for it.
		AppRunner.click(editor, button);
		return AppRunner.follow(picker);
	}

	@Test
	public void writeANoteFromTheListWithItsNotebookTagsAndBackground() {
		TabManagerActivity main = AppRunner.tryOffline();
		Category trips = new Category();
		trips.setName("trips");
		// The notebook gets a global id of the category kind and is stored before the editor
		// opens, so the notebook picker can list it.
		trips.setGlobalId(Utils.makeGUID(Consts.Attr.CATEGORY));
		MaiKuStorageV2.addCategory(trips);
		NoteListActivity list = Notes.notesTab(main);
		AppRunner.click(list, R.id.createNoteImage);
		NoteEditActivity editor = AppRunner.follow(NoteEditActivity.class);
		// A note started from the create button is in the insert state, not the edit state.
		assertEquals(NoteEditActivity.STATE_INSERT, editor.mState);

		((EditText) editor.findViewById(R.id.iptNoteTitle)).setText("packing");
		Notes.write(editor, "<p>tent, stove</p>");

		CategoryChooseActivity notebooks = pick(editor, R.id.cate_select, CategoryChooseActivity.class);
		ListView rows = (ListView) notebooks.findViewById(R.id.listview);
		Notes.tapRow(rows, "trips");
		// Each picker's result is handed to the editor by hand, with a request that names the
		// picker.
		AppRunner.returnResult(editor, new Intent(editor, CategoryChooseActivity.class), notebooks);
		assertTrue(AppRunner.texts(editor).contains("trips"));

		TagPickerActivity tags = pick(editor, R.id.addtag_btn, TagPickerActivity.class);
		((EditText) tags.findViewById(R.id.tagEditText)).setText("camping");
		AppRunner.click(tags, R.id.newButton);
		ViewGroup chips = (ViewGroup) tags.findViewById(R.id.tagGridView);
		// The new tag's chip is polled for rather than looked up once, and then clicked to select
		// it.
		AppRunner.waitUntil("the tag camping", () -> chip(chips, "camping") != null);
		AppRunner.click(chip(chips, "camping"));
		AppRunner.click(tags, R.id.okButton);
		AppRunner.returnResult(editor, new Intent(editor, TagPickerActivity.class), tags);
		assertTrue(AppRunner.texts(editor).contains("camping"));

		BackgroundSettingsActivity backgrounds = pick(editor, R.id.background_id, BackgroundSettingsActivity.class);
		AppRunner.click(backgrounds, R.id.bgImage3);
		AppRunner.click(backgrounds, R.id.okbutton);
		AppRunner.returnResult(editor, new Intent(editor, BackgroundSettingsActivity.class), backgrounds);
		// The third background is checked through the resource that the layout's background
		// drawable was created from.
		assertEquals(R.drawable.linebg03image,
				shadowOf(editor.findViewById(R.id.editWebViewLayout).getBackground()).getCreatedFromResId());

		Notes.save(editor, "<p>tent, stove</p>");
		assertTrue(editor.isFinishing());
		Note saved = find("packing");
		assertEquals("<p>tent, stove</p>", saved.getContent());
		assertEquals(trips.get_ID(), saved.getCate_id());
		// With one tag, the stored tags string is just its name.
		assertEquals("camping", saved.getTags());
		// 0 means the note is not marked deleted.
		assertEquals(0, saved.getDelete());
		Notes.titles(list, "packing");
	}

	@Test
	public void anEmptyNoteIsNotSavedAndLeavesNothingBehind() {
		TabManagerActivity main = AppRunner.tryOffline();
		int before = MaiKuStorageV2.getNoteTotalCountWithDelete(com.quararex.inote.Inote.getUserID());
		NoteEditActivity editor = AppRunner.newNote(main, R.id.create_new_note);

		// A body of only a line break counts as empty: the save is refused with the warning toast
		// and the editor stays open.
		Notes.save(editor, "<br>");
		assertEquals(editor.getString(R.string.empty_note_title_and_content_warring), ShadowToast.getTextOfLatestToast());
		assertFalse(editor.isFinishing());

		// leaving it unchanged drops the note it was writing
		AppRunner.pressBack(editor);
		assertTrue(editor.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
		// The count includes deleted notes, so an equal count shows that no note was written, not
		// even as a deleted one.
		assertEquals(before, MaiKuStorageV2.getNoteTotalCountWithDelete(com.quararex.inote.Inote.getUserID()));
		assertNull(find(""));
	}

	@Test
	public void aChangedNoteAsksBeforeItIsLeft() {
		TabManagerActivity main = AppRunner.tryOffline();
		NoteEditActivity editor = AppRunner.newNote(main, R.id.create_new_note);
		((EditText) editor.findViewById(R.id.iptNoteTitle)).setText("later");

		AppRunner.pressBack(editor);
		AppRunner.clickInDialog(editor.getString(R.string.not_save_note_btn_yes));
		// After the dialog's answer, the test runs two of the editor page's scripts: it empties
		// the cursor text and then saves the content.
		Notes.script(editor, "setCursorTextViewContent", "");
		Notes.script(editor, "saveMaiuContent");
		assertTrue(editor.isFinishing());
		// The titled note is stored and is not marked deleted.
		assertEquals(0, find("later").getDelete());
	}
}
