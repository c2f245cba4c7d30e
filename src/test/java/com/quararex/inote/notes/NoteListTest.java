/*
 * Creates notes in each state the lists filter on and checks which titles each list shows, then
 * checks that the sort setting reorders the all-notes list. The fixed group lists are entered by
 * their position on the main screen and left with a back press on the current activity, so each
 * check starts from the same screen. The notebook and tag lists are reached through their own tabs
 * by two helpers that find the row by its text.
 */
package com.quararex.inote.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ActivityGroup;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.quararex.inote.AppRunner;
import com.quararex.inote.R;
import com.quararex.inote.SettingsTab;
import com.quararex.inote.activity.NoteListActivity;
import com.quararex.inote.activity.TabManagerActivity;
import com.quararex.inote.api.Consts;
import com.quararex.inote.api.MaiKuStorageV2;
import com.quararex.inote.model.Category;
import com.quararex.inote.model.Note;
import com.quararex.inote.model.Tag;
import com.quararex.inote.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** The note lists: all notes, the four fixed groups, a notebook's and a tag's; the sort setting. */
@RunWith(RobolectricTestRunner.class)
public class NoteListTest {

	@Test
	public void eachListShowsItsNotes() {
		TabManagerActivity main = AppRunner.tryOffline();
		// Every note but local is made with a third argument, and local alone is made with null;
		// the unsynced group below must hold local and not plain.
		Note plain = Notes.note("plain", "a", "r-plain");
		Note starred = Notes.note("starred", "b", "r-star");
		MaiKuStorageV2.updateNoteStar(starred, true);
		Note viewed = Notes.note("viewed", "c", "r-viewed");
		MaiKuStorageV2.updateNoteLastViewTime(viewed);
		Notes.note("local", "d", null);
		Note binned = Notes.note("binned", "e", "r-binned");
		// Moved to the bin: this note must be missing from the all-notes list and appear only in
		// group 3.
		MaiKuStorageV2.deleteNoteByStatus(binned, false);
		Note tagged = Notes.note("tagged", "f", "r-tagged");
		// home2 is a different tag from home, so the list for home below must stay empty.
		tagged.setTags("trip,home2");
		MaiKuStorageV2.updateNote(tagged);
		Category trips = new Category();
		trips.setName("trips");
		trips.setGlobalId(Utils.makeGUID(Consts.Attr.CATEGORY));
		MaiKuStorageV2.addCategory(trips);
		Note inTrips = Notes.note("in trips", "g", "r-trips");
		inTrips.setCate_id(trips.get_ID());
		MaiKuStorageV2.updateNote(inTrips);
		Notes.synced();

		NoteListActivity all = Notes.notesTab(main);
		for (String title : new String[] { "plain", "starred", "viewed", "local", "tagged" }) {
			Notes.position(all, title);
		}
		// Each of the listed titles must have a position in the all-notes list, and the binned one
		// must not.
		assertFalse(Notes.titles(all).contains("binned"));

		// Groups 0 to 3 hold the starred, viewed, unsynced and binned notes; a back press returns
		// to the main screen before the next group is opened.
		assertEquals(Arrays.asList("starred"), Notes.titles(Notes.group(main, 0), "starred"));
		main.getLocalActivityManager().getCurrentActivity().onBackPressed();
		assertEquals(Arrays.asList("viewed"), Notes.titles(Notes.group(main, 1), "viewed"));
		main.getLocalActivityManager().getCurrentActivity().onBackPressed();
		List<String> unsynced = Notes.titles(Notes.group(main, 2));
		assertTrue(unsynced.contains("local"));
		assertFalse(unsynced.contains("plain"));
		main.getLocalActivityManager().getCurrentActivity().onBackPressed();
		assertEquals(Arrays.asList("binned"), Notes.titles(Notes.group(main, 3), "binned"));

		main.getLocalActivityManager().getCurrentActivity().onBackPressed();
		// A notebook's list is opened by the notebook's position in the categories tab.
		assertEquals(Arrays.asList("in trips"), Notes.titles(Notes.group(main, notebookPosition(main, "trips")), "in trips"));

		// a tag's list, from the tags tab's list of tags, holds only the notes with that whole tag
		MaiKuStorageV2.addTag(new Tag("trip"));
		// Both names are stored as tag records, so each one has a row in the tags tab to tap.
		MaiKuStorageV2.addTag(new Tag("home"));
		assertEquals(Arrays.asList("tagged"), Notes.titles(tag(main, "trip"), "tagged"));
		main.getLocalActivityManager().getCurrentActivity().onBackPressed();
		assertTrue(Notes.titles(tag(main, "home")).isEmpty());
	}

	/**
	 * Returns the position of the first row whose texts include the name. The first loop only
	 * waits until some row does, so the unbounded loop after it stops at that row and cannot run
	 * past the end.
	 */
	private static int notebookPosition(TabManagerActivity main, String name) {
		AppRunner.click(main, R.id.tab_categories);
		ActivityGroup tab = (ActivityGroup) main.getLocalActivityManager().getCurrentActivity();
		ExpandableListView list = (ExpandableListView) tab.getLocalActivityManager().getActivity("categorylist")
				.findViewById(R.id.category_list);
		AppRunner.waitUntil("the notebook " + name, () -> {
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				if (AppRunner.texts(list.getAdapter().getView(i, null, list)).contains(name)) {
					return true;
				}
			}
			return false;
		});
		for (int i = 0;; i++) {
			if (AppRunner.texts(list.getAdapter().getView(i, null, list)).contains(name)) {
				return i;
			}
		}
	}

	private static Activity tag(TabManagerActivity main, String name) {
		AppRunner.click(main, R.id.tab_tags);
		ActivityGroup tab = (ActivityGroup) main.getLocalActivityManager().getCurrentActivity();
		Activity tags = tab.getLocalActivityManager().getActivity("taglist");
		ListView list = (ListView) tags.findViewById(R.id.tagModelistView);
		// If the tag list is hidden, the sync button is pressed before a row is tapped.
		if (list.getVisibility() != View.VISIBLE) {
			AppRunner.click(tags, R.id.nav_sync_btn);
		}
		Notes.tapRow(list, name);
		// Tapping a tag must make a notes list the current tab.
		Activity notes = AppRunner.currentTab(main);
		assertTrue(notes instanceof NoteListActivity);
		return notes;
	}

	@Test
	public void theSortSettingTakesEffect() {
		TabManagerActivity main = AppRunner.tryOffline();
		Note older = Notes.note("older", "a", "r-older");
		// older is created a day earlier (86400000 ms back) but changed a day ahead, while newer
		// is created and changed an hour ahead (3600000 ms); so the two sort orders differ.
		older.setCreateTime(new Date(System.currentTimeMillis() - 86400000L));
		older.setUpdateTime(new Date(System.currentTimeMillis() + 86400000L));
		MaiKuStorageV2.updateNote(older);
		Note newer = Notes.note("newer", "b", "r-newer");
		newer.setCreateTime(new Date(System.currentTimeMillis() + 3600000L));
		newer.setUpdateTime(new Date(System.currentTimeMillis() + 3600000L));
		MaiKuStorageV2.updateNote(newer);
		Notes.synced();

		// by the time of the last change: the note changed last comes first
		NoteListActivity list = Notes.notesTab(main);
		// Sorted by change time, older leads.
		Notes.titles(list, "older", "newer");

		// the settings tab's sort row, then "by creation time"
		SettingsTab.tap(SettingsTab.open(main), 4, 2);
		SettingsTab.choose(1);
		List<String> byCreation = Notes.titles(list, "newer");
		// Sorted by creation time, newer comes first and older, created a day back, comes last.
		assertEquals("older", byCreation.get(byCreation.size() - 1));
	}
}
