/*
 * Opens the tag picker from a new note's editor and checks it through two rows of chips: one holds
 * every tag, the other holds the tags picked so far. Chips are read and tapped by their drawn
 * text, and new tags are typed and added through the new button. One test picks tags, including
 * one added on the spot, and checks the comma-joined result the editor receives. The other checks
 * how punctuation and over-long or empty names are handled.
 */
package com.quararex.inote.cattag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.quararex.inote.AppRunner;
import com.quararex.inote.R;
import com.quararex.inote.activity.NoteEditActivity;
import com.quararex.inote.activity.TagPickerActivity;
import com.quararex.inote.api.MaiKuStorageV2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The tag picker of the note editor. */
@RunWith(RobolectricTestRunner.class)
public class PickTagsTest {

	/** The chips of a row of tags, in order. */
	private static List<String> chips(Activity picker, int group) {
		// Each child of the group is one chip, read in child order, so a name's index in the list
		// is also its child index.
		ViewGroup chips = (ViewGroup) picker.findViewById(group);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < chips.getChildCount(); i++) {
			names.add(CatTag.text(chips.getChildAt(i)));
		}
		return names;
	}

	private static void tapChip(Activity picker, String name) {
		ViewGroup chips = (ViewGroup) picker.findViewById(R.id.tagGridView);
		// The index comes from chips on the same group, so the tapped child is the chip that shows
		// this name.
		AppRunner.click(chips.getChildAt(chips(picker, R.id.tagGridView).indexOf(name)));
	}

	private static void waitForChip(final Activity picker, final String name) {
		AppRunner.waitUntil(name, new BooleanSupplier() {
			public boolean getAsBoolean() {
				return chips(picker, R.id.tagGridView).contains(name);
			}
		});
	}

	private static void add(Activity picker, String name) {
		((EditText) picker.findViewById(R.id.tagEditText)).setText(name);
		AppRunner.click(picker, R.id.newButton);
	}

	@Test
	public void pickTagsForANoteAndAddANewOne() {
		NoteEditActivity editor = AppRunner.newNote(AppRunner.tryOffline(), R.id.create_new_note);
		CatTag.tags("home");
		AppRunner.click(editor, R.id.addtag_btn);
		Intent request = shadowOf(editor).peekNextStartedActivityForResult().intent;
		TagPickerActivity picker = AppRunner.follow(TagPickerActivity.class);
		waitForChip(picker, "home");
		// Stored tags are shown as chips before anything is picked, and the picked row starts
		// empty.
		assertEquals(Arrays.asList("home", "麦库"), chips(picker, R.id.tagGridView));
		assertEquals(Arrays.asList(), chips(picker, R.id.tagSelectGroup));

		tapChip(picker, "home");
		add(picker, "旅行");
		waitForChip(picker, "旅行");
		tapChip(picker, "旅行");
		// The picked chips follow the order of the taps: home, then 旅行.
		assertEquals(Arrays.asList("home", "旅行"), chips(picker, R.id.tagSelectGroup));
		// a second tap takes a tag off again
		tapChip(picker, "home");
		tapChip(picker, "home");

		AppRunner.click(picker, R.id.okButton);
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals("旅行,home", shadowOf(picker).getResultIntent().getStringExtra("tags"));
		AppRunner.returnResult(editor, request, picker);
		assertTrue(AppRunner.texts(editor).contains("旅行,home"));
	}

	@Test
	public void aNewTagLosesItsPunctuationAndOverTwentyCharactersIsRefused() {
		NoteEditActivity editor = AppRunner.newNote(AppRunner.tryOffline(), R.id.create_new_note);
		AppRunner.click(editor, R.id.addtag_btn);
		TagPickerActivity picker = AppRunner.follow(TagPickerActivity.class);
		waitForChip(picker, "麦库");

		// The "!" and "。" are dropped, so "读书!笔记。" is stored as "读书笔记".
		add(picker, "读书!笔记。");
		waitForChip(picker, "读书笔记");

		// Twenty-one characters, one over the limit, so the tag is refused with the length tip.
		add(picker, "一二三四五六七八九十一二三四五六七八九十一");
		assertEquals(picker.getString(R.string.add_tag_tip), ShadowToast.getTextOfLatestToast());
		// Both characters are punctuation, so nothing is left once they are stripped, and the
		// empty-name tip shows instead.
		add(picker, "!?");
		assertEquals(picker.getString(R.string.tag_edit_empty_error_tip), ShadowToast.getTextOfLatestToast());
		assertFalse(MaiKuStorageV2.checkTagExist("一二三四五六七八九十一二三四五六七八九十一"));
		// Neither refused name was added; the grid shows only the tag added above and the tag that
		// was there from the start.
		assertEquals(Arrays.asList("读书笔记", "麦库"), chips(picker, R.id.tagGridView));
	}
}
