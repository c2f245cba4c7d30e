/*
 * Checks the tags tab: notes grouped under tag headers in a sticky list, a tag list with per-tag
 * counts reached through nav_sync_btn, and deleting a tag. start signs in offline, stores three
 * tags and writes three notes into the default notebook, keeping them in fields for the checks on
 * each note's stored tags column. stickyRows flattens the sticky adapter into headers and note
 * titles, and waitForRows polls the plain tag list until it holds exactly the expected rows plus
 * one more.
 */
package com.quararex.inote.cattag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.quararex.inote.AppRunner;
import com.quararex.inote.R;
import com.quararex.inote.activity.NoteListActivity;
import com.quararex.inote.activity.NoteViewActivity;
import com.quararex.inote.activity.TabManagerActivity;
import com.quararex.inote.activity.TagsStickyActivity;
import com.quararex.inote.api.MaiKuStorageV2;
import com.quararex.inote.model.Category;
import com.quararex.inote.model.Note;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** The tags tab: notes under their tags, the tag list, and deleting tags. */
@RunWith(RobolectricTestRunner.class)
public class TagsTabTest {
	/**
	 * Set by start for each test; homework holds the note titled "essay".
	 */
	private Note report;
	private Note recipe;
	private Note homework;

	private TabManagerActivity start() {
		TabManagerActivity main = AppRunner.tryOffline();
		Category category = MaiKuStorageV2.getDefaultCategory();
		// "idle" is given no note, so its count should be 0. "homework" is not stored here but
		// still appears in a note's tags.
		CatTag.tags("work", "home", "idle");
		report = CatTag.note("report", category, "work");
		recipe = CatTag.note("recipe", category, "home,work");
		homework = CatTag.note("essay", category, "homework,work");
		return main;
	}

	private static TagsStickyActivity tagsTab(TabManagerActivity main) {
		AppRunner.click(main, R.id.tab_tags);
		return (TagsStickyActivity) AppRunner.currentTab(main);
	}

	/** The sticky list as drawn: each tag header, then its notes' titles (sorted). */
	private static List<String> stickyRows(StickyListHeadersListView list) {
		// Titles are gathered into a TreeSet within each header, so they are sorted and the
		// adapter's order inside a group does not matter. Duplicate titles in one group collapse
		// into one row.
		StickyListHeadersAdapter adapter = list.getAdapter();
		List<String> rows = new ArrayList<String>();
		TreeSet<String> notes = new TreeSet<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// A new group starts at position 0 or when the header id changes. For example, header
			// ids home, work, work, work give "#home", recipe, then "#work" and its three titles.
			if (i == 0 || adapter.getHeaderId(i) != adapter.getHeaderId(i - 1)) {
				// The previous group's titles are flushed before the next header, and the last
				// group's titles are flushed after the loop.
				rows.addAll(notes);
				notes.clear();
				rows.add("#" + CatTag.text(adapter.getHeaderView(i, null, list)));
			}
			View row = adapter.getView(i, null, list);
			notes.add(CatTag.text(row.findViewById(R.id.noteTitleView)));
		}
		rows.addAll(notes);
		return rows;
	}

	/** Waits for the tag list to begin with these rows, then the sample notes' tag. */
	private static void waitForRows(String what, final ListView list, final List<String> rows) {
		AppRunner.waitUntil(what, new BooleanSupplier() {
			public boolean getAsBoolean() {
				List<String> shown = CatTag.rows(list);
				// The size check needs exactly one extra row, so a list that still shows a deleted
				// tag does not pass. The extra row must start with "麦库 ".
				return shown.size() == rows.size() + 1 && shown.subList(0, rows.size()).equals(rows)
						&& shown.get(rows.size()).startsWith("麦库 ");
			}
		});
	}

	@Test
	public void notesStandUnderTheirTagsAndOneOpensOnATap() {
		TabManagerActivity main = start();
		TagsStickyActivity tags = tagsTab(main);
		final StickyListHeadersListView list = (StickyListHeadersListView) tags.findViewById(R.id.taglistView);
		// The expected rows are only a prefix of the drawn rows. recipe appears under both home
		// and work, because a note stands under every tag it carries.
		final List<String> expected = Arrays.asList("#home", "recipe", "#work", "essay", "recipe", "report", "#麦库");
		AppRunner.waitUntil("the notes under their tags", new BooleanSupplier() {
			public boolean getAsBoolean() {
				List<String> rows = stickyRows(list);
				return rows.size() > expected.size() && rows.subList(0, expected.size()).equals(expected);
			}
		});

		// Finds the adapter position of the first row titled report; the loop stops as soon as
		// position is set.
		int position = -1;
		for (int i = 0; i < list.getAdapter().getCount() && position < 0; i++) {
			if ("report".equals(CatTag.text(list.getAdapter().getView(i, null, list).findViewById(R.id.noteTitleView)))) {
				position = i;
			}
		}
		// The click goes to a row view that the adapter has just drawn, not one taken from the
		// screen.
		AppRunner.click(list.getAdapter().getView(position, null, list).findViewById(R.id.tagCommonLayout));
		// The tap should start NoteViewActivity with the note's id and title as extras, which is
		// read from the next started intent.
		Intent opened = AppRunner.nextStarted();
		assertEquals(NoteViewActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(report.get_ID(), opened.getLongExtra("id", 0));
		assertEquals("report", opened.getStringExtra("title"));
	}

	/** Switches the tags tab to its tag list and waits for the tags made earlier. */
	private static ListView tagList(TagsStickyActivity tags) {
		// nav_sync_btn switches the tab to its tag list: that list becomes visible and the sticky
		// list is set to GONE.
		AppRunner.click(tags, R.id.nav_sync_btn);
		ListView list = (ListView) tags.findViewById(R.id.tagModelistView);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(View.GONE, tags.findViewById(R.id.taglistView).getVisibility());
		// The counts follow from start: home 1 (recipe), idle 0 and work 3 (report, recipe and
		// essay).
		waitForRows("the tags", list, Arrays.asList("home 1", "idle 0", "work 3"));
		return list;
	}

	@Test
	public void theTagListShowsEachTagsCountAndOpensItsNotes() {
		TabManagerActivity main = start();
		ListView list = tagList(tagsTab(main));

		// "work" matches the row "work 3", because a tap matches on the text followed by a space.
		CatTag.tap(list, "work");
		final Activity notes = AppRunner.currentTab(main);
		assertTrue(notes instanceof NoteListActivity);
		assertEquals("work", notes.getIntent().getStringExtra("tag"));
		AppRunner.waitUntil("the tag's notes", new BooleanSupplier() {
			public boolean getAsBoolean() {
				return AppRunner.texts(notes).containsAll(Arrays.asList("report", "recipe", "essay"));
			}
		});
	}

	@Test
	public void deletingATagTakesItOffItsNotes() {
		TagsStickyActivity tags = tagsTab(start());
		ListView list = tagList(tags);

		// the delete button shows in the tag list only
		assertEquals(View.VISIBLE, tags.findViewById(R.id.action_left_btn).getVisibility());
		// This puts the tag list in delete mode, where a row's deleteImage can be clicked.
		AppRunner.click(tags, R.id.action_left_btn);
		ListAdapter adapter = list.getAdapter();
		View row = adapter.getView(CatTag.position(list, "work"), null, list);
		AppRunner.click(row.findViewById(R.id.deleteImage));
		waitForRows("the tag gone", list, Arrays.asList("home 1", "idle 0"));
		// Only the whole tag "work" is removed from each note: "work" becomes "", "home,work"
		// becomes "home", and "homework,work" keeps "homework".
		assertEquals("", CatTag.noteColumn(report, "tags"));
		assertEquals("home", CatTag.noteColumn(recipe, "tags"));
		assertEquals("homework", CatTag.noteColumn(homework, "tags"));
	}
}
