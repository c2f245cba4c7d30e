/*
 * Opens the notebook picker from a new note's editor and checks its section titles and the tick on
 * the note's notebook. It also checks that a notebook added from inside the picker shows up once
 * the picker resumes. Taps on a title row or on the blank row must leave the picker open. Picking
 * a notebook sets RESULT_OK with its id, and the result goes back to the editor, which then shows
 * the notebook's name.
 */
package com.quararex.inote.cattag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.quararex.inote.AppRunner;
import com.quararex.inote.R;
import com.quararex.inote.activity.NoteEditActivity;
import com.quararex.inote.activity.view.CategoryChooseActivity;
import com.quararex.inote.api.MaiKuStorageV2;
import com.quararex.inote.model.Category;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

/** The notebook picker of the note editor. */
@RunWith(RobolectricTestRunner.class)
public class PickNotebookTest {

	/**
	 * The adapter is checked first, because CatTag.rows cannot read a list whose adapter is not
	 * set yet.
	 */
	static void waitForRow(final ListView list, final String row) {
		AppRunner.waitUntil(row, new BooleanSupplier() {
			public boolean getAsBoolean() {
				return list.getAdapter() != null && CatTag.rows(list).contains(row);
			}
		});
	}

	@Test
	public void pickANotebookForANoteAndAddOneFromThePicker() {
		NoteEditActivity editor = AppRunner.newNote(AppRunner.tryOffline(), R.id.create_new_note);
		AppRunner.click(editor, R.id.cate_select);
		// The request is peeked before the picker is followed, so returnResult can later hand the
		// picker's result to the editor under that same request.
		Intent request = shadowOf(editor).peekNextStartedActivityForResult().intent;
		CategoryChooseActivity picker = AppRunner.follow(CategoryChooseActivity.class);
		ListView list = (ListView) picker.findViewById(R.id.listview);
		waitForRow(list, "默认笔记本 2");
		// the section titles stand before their notebooks; the note's notebook is ticked
		assertEquals("私人笔记", CatTag.rows(list).get(0));
		// Index 2 holds the shared title, because the rows so far are the private title, the
		// default notebook and then the shared title.
		assertEquals("共享笔记", CatTag.rows(list).get(2));
		int mine = CatTag.position(list, "默认笔记本");
		// A visible cate_select view on a drawn row is the tick that marks the note's own
		// notebook.
		assertEquals(View.VISIBLE, list.getAdapter().getView(mine, null, list).findViewById(R.id.cate_select).getVisibility());

		// a new notebook made from the picker shows in it when it comes back
		AppRunner.click(picker, R.id.add_category_btn);
		// The picker is paused while the editor is open and resumed after it, as it would be in
		// the app; the new row is expected only after the resume.
		AppRunner.controller(picker).pause();
		NotebookEditTest.edit("读书笔记", null);
		AppRunner.controller(picker).resume();
		waitForRow(list, "读书笔记 0");

		// a section title, or the blank space below the notebooks, is no notebook: the picker stays
		CatTag.tap(list, "共享笔记");
		// An empty text matches a row that is blank or starts with a space, which is the blank row
		// below the notebooks.
		CatTag.tap(list, "");
		assertFalse(picker.isFinishing());
		CatTag.tap(list, "读书笔记");
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		// Delivers the picker's result to the editor as the reply to the request peeked above.
		AppRunner.returnResult(editor, request, picker);
		Category chosen = MaiKuStorageV2.getLocalCategoryByName("读书笔记", 0);
		assertEquals(chosen.get_ID(), shadowOf(picker).getResultIntent().getLongExtra("cate_id", 0));
		assertTrue(AppRunner.texts(editor).contains("读书笔记"));
	}
}
