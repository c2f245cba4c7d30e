/*
 * Drives the notebook editor from the notebooks tab under Robolectric and checks both the rows the
 * list draws and what storage then holds. The edit helper takes the editor that the last click or
 * menu entry opened, waits for its group spinner, checks that the name field has focus and the
 * soft keyboard is up, then types, picks a group and saves. Whether the editor is finishing shows
 * whether the save was accepted. waitForRow polls the expandable list until a row reads as a name,
 * a space and a note count.
 */
package com.quararex.inote.cattag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Spinner;

import com.quararex.inote.AppRunner;
import com.quararex.inote.R;
import com.quararex.inote.activity.CategoryListActivity;
import com.quararex.inote.activity.TabManagerActivity;
import com.quararex.inote.activity.view.CategoryEditActivity;
import com.quararex.inote.api.MaiKuStorageV2;
import com.quararex.inote.model.Category;
import com.quararex.inote.model.Note;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/** Adding, renaming and deleting notebooks from the notebooks tab. */
@RunWith(RobolectricTestRunner.class)
public class NotebookEditTest {

	/** Waits for the editor's group list, types the name, picks the group row and saves. */
	static CategoryEditActivity edit(String name, String group) {
		// The editor comes from AppRunner.follow, so each call to edit must come right after the
		// click or long-press entry that opens it.
		final CategoryEditActivity editor = AppRunner.follow(CategoryEditActivity.class);
		final Spinner groups = (Spinner) editor.findViewById(R.id.categoryType);
		// CatTag.position reads the spinner's adapter, which cannot be searched while it is still
		// null, so a group is picked only after this wait.
		AppRunner.waitUntil("the notebook groups", new BooleanSupplier() {
			public boolean getAsBoolean() {
				return groups.getAdapter() != null;
			}
		});
		// the keyboard comes up for the name
		AppRunner.idleFor(200);
		// Focus and the keyboard are checked before typing, because setText below would pass
		// whether or not the field had come up ready.
		assertTrue(editor.findViewById(R.id.category_edit_text).hasFocus());
		assertTrue(shadowOf((InputMethodManager) editor.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
		((EditText) editor.findViewById(R.id.category_edit_text)).setText(name);
		// A null group leaves the spinner at its first selection; otherwise the first row equal to
		// the group, or starting with it and a space, is chosen.
		if (group != null) {
			groups.setSelection(CatTag.position(groups, group));
		}
		AppRunner.click(editor, R.id.category_edit_save_btn);
		return editor;
	}

	/**
	 * The match is exact, so "旅行计划 0" is not met by a row reading "旅行计划 1"; this checks the note
	 * count along with the name.
	 */
	static void waitForRow(final ExpandableListView notebooks, final String row) {
		AppRunner.waitUntil(row, new BooleanSupplier() {
			public boolean getAsBoolean() {
				return CatTag.rows(notebooks).contains(row);
			}
		});
	}

	@Test
	public void addANotebookAndAChildNotebook() {
		CategoryListActivity list = CatTag.notebooksTab(AppRunner.tryOffline());
		ExpandableListView notebooks = CatTag.notebookList(list);

		AppRunner.click(list, R.id.action_left_btn);
		// With no group picked the notebook is top level, which the zero parent id below confirms.
		assertTrue(edit("旅行计划", null).isFinishing());
		waitForRow(notebooks, "旅行计划 0");
		Category trip = MaiKuStorageV2.getLocalCategoryByName("旅行计划", 0);
		assertEquals(0, trip.get_pid());

		AppRunner.click(list, R.id.action_left_btn);
		edit("日本", "旅行计划");
		waitForRow(notebooks, "日本 0");
		// The child's row must be drawn directly after its parent's row: if the parent is at
		// position p, the child is at p + 1.
		assertEquals(CatTag.position(notebooks, "旅行计划 0") + 1, CatTag.position(notebooks, "日本 0"));
		assertEquals(trip.get_ID(), MaiKuStorageV2.getLocalCategoryByName("日本", 0).get_pid());
	}

	@Test
	public void renameANotebookThenDeleteItSoItsNotesGoToTheBin() {
		TabManagerActivity main = AppRunner.tryOffline();
		Category study = CatTag.notebook("学习相关", 0, 0);
		Note note = CatTag.note("单词表", study, "");
		final CategoryListActivity list = CatTag.notebooksTab(main);
		ExpandableListView notebooks = CatTag.notebookList(list);

		// The row text here is only the name; CatTag.position also accepts "学习相关 1", the name
		// followed by a space and the count of the one note made above.
		CatTag.longPress(list, notebooks, "学习相关", "编辑笔记本");
		CategoryEditActivity editor = edit("英语学习", null);
		assertTrue(editor.isFinishing());
		// The renamed row keeps the count 1, so the note stays with the notebook through the
		// rename.
		waitForRow(notebooks, "英语学习 1");
		assertFalse(CatTag.rows(notebooks).contains("学习相关 1"));

		CatTag.longPress(list, notebooks, "英语学习", "删除笔记本");
		Dialog confirm = ShadowDialog.getLatestDialog();
		AppRunner.click(confirm.findViewById(R.id.positive_button));
		AppRunner.waitUntil("the notebook gone", new BooleanSupplier() {
			public boolean getAsBoolean() {
				return !CatTag.rows(CatTag.notebookList(list)).contains("英语学习 1");
			}
		});
		// Both the note and the notebook are only marked deleted: the note's isDelete column reads
		// "1" and the notebook can still be found by name, with delete set to 1.
		assertEquals("1", CatTag.noteColumn(note, "isDelete"));
		assertEquals(1, MaiKuStorageV2.getLocalCategoryByName("英语学习", 0).getDelete());
	}

	@Test
	public void aNameOutsideTwoToTwentyCharactersIsRefused() {
		CategoryListActivity list = CatTag.notebooksTab(AppRunner.tryOffline());
		// Twenty-one characters, one more than the allowed twenty.
		String tooLong = "一二三四五六七八九十一二三四五六七八九十一";
		// "甲" has one character, and "  乙  " has five with its spaces but one without; both are
		// expected to be refused, which is why storage is checked under the trimmed name.
		for (String name : new String[] { "甲", "  乙  ", tooLong }) {
			AppRunner.click(list, R.id.action_left_btn);
			CategoryEditActivity editor = edit(name, null);
			assertFalse(name, editor.isFinishing());
			assertEquals(editor.getString(R.string.category_length_error), ShadowToast.getTextOfLatestToast());
			assertEquals(null, MaiKuStorageV2.getLocalCategoryByName(name.trim(), 0));
			// A refused editor stays open, so it is closed by hand before the next round opens a
			// new one.
			editor.finish();
		}
	}
}
