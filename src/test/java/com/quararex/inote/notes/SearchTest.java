/*
 * Searches notes through the framework's search dialog, opened first from the main screen's menu
 * and then from the notes list's button. It checks the result counts, the recent-query store, and
 * the keyword handed to the viewer. Robolectric supplies no searchable info, so the SearchBox
 * shadow, installed by @Config, builds it from the app's searchable xml. search() finds the
 * SearchView in the latest dialog and submits the query, which starts SearchListActivity. rows()
 * then waits for the asynchronous result count.
 */
package com.quararex.inote.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SearchView;

import com.quararex.inote.AppRunner;
import com.quararex.inote.R;
import com.quararex.inote.activity.NoteListActivity;
import com.quararex.inote.activity.NoteViewActivity;
import com.quararex.inote.activity.SearchListActivity;
import com.quararex.inote.activity.TabManagerActivity;
import com.quararex.inote.provider.SearchSuggestionProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSearchManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.xmlpull.v1.XmlPullParser;

import java.util.function.BooleanSupplier;

/** Searching notes by keyword from the main screen's menu and the list's button; recent queries. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SearchTest.SearchBox.class)
public class SearchTest {

	/**
	 * The system's search box finds the app's searchable screen through the system search
	 * service, which Robolectric has not: this reads it from the app's searchable xml.
	 */
	@Implements(SearchManager.class)
	public static class SearchBox extends ShadowSearchManager {
		/**
		 * Ignores the component it is asked about and answers for SearchListActivity. The loop
		 * skips parser events up to the first start tag, so the attribute set reads the root
		 * element's attributes. SearchableInfo's constructor is not public, hence the reflective
		 * call. Any failure becomes an AssertionError so the test stops at its cause.
		 */
		@Implementation
		@Override
		protected SearchableInfo getSearchableInfo(ComponentName component) {
			try {
				Context app = AppRunner.app();
				XmlResourceParser parser = app.getResources().getXml(R.xml.searchable);
				while (parser.next() != XmlPullParser.START_TAG) {
				}
				return ReflectionHelpers.callConstructor(SearchableInfo.class, ClassParameter.from(Context.class, app),
						ClassParameter.from(android.util.AttributeSet.class, Xml.asAttributeSet(parser)),
						ClassParameter.from(ComponentName.class, new ComponentName(app, SearchListActivity.class)));
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Types the query in the search box shown last and submits it; gives the screen it opens. */
	private static SearchListActivity search(String query) {
		Dialog box = AppRunner.latestDialog();
		// Searches the dialog's whole view tree, because the SearchView sits somewhere inside its
		// layout. A null here means the dialog holds no search box.
		SearchView view = find(box.getWindow().getDecorView());
		// Passing true submits the query at once, as the keyboard's search key would.
		view.setQuery(query, true);
		return AppRunner.follow(SearchListActivity.class);
	}

	/**
	 * Searches depth first and returns the first SearchView met, taking a group's children in
	 * index order, or null if there is none.
	 */
	private static SearchView find(View view) {
		if (view instanceof SearchView) {
			return (SearchView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				SearchView found = find(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Polls until the adapter holds exactly count rows, neither fewer nor more, then returns
	 * count.
	 */
	private static int rows(final ListView list, final int count) {
		AppRunner.waitUntil(count + " results", new BooleanSupplier() {
			public boolean getAsBoolean() {
				return list.getAdapter().getCount() == count;
			}
		});
		return count;
	}

	@Test
	public void searchFromTheMenuAndTheListThenOpenAResult() {
		TabManagerActivity main = AppRunner.tryOffline();
		Notes.note("packing", "<p>tent and stove</p>", null);
		Notes.note("tent repair", "<p>patch kit</p>", null);
		Notes.note("groceries", "<p>bread</p>", null);

		AppRunner.chooseMenuItem(main, R.id.menu_search);
		SearchListActivity results = search("tent");
		ListView list = (ListView) results.findViewById(R.id.note_listview);
		// Two notes match "tent": "tent repair" by its title and "packing" by its body;
		// "groceries" does not.
		rows(list, 2);

		// the list's search button opens the same box; each query is kept as a recent one
		NoteListActivity notes = Notes.notesTab(main);
		// Clears the dialogs recorded so far, so latestDialog gives the box this button opens
		// rather than the menu's earlier one.
		ShadowDialog.reset();
		AppRunner.click(notes, R.id.action_left_btn);
		SearchListActivity again = search("bread");
		ListView breads = (ListView) again.findViewById(R.id.note_listview);
		rows(breads, 1);
		// Reads the suggestion provider's stored queries and counts only the rows equal to the two
		// submitted ones, so other stored rows don't change the result.
		Cursor recent = AppRunner.app().getContentResolver().query(
				Uri.parse("content://" + SearchSuggestionProvider.AUTHORITY + "/search_suggest_query"), null, null,
				new String[] { "" }, null);
		int found = 0;
		while (recent.moveToNext()) {
			String text = recent.getString(recent.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1));
			if (text.equals("tent") || text.equals("bread")) {
				found++;
			}
		}
		recent.close();
		assertEquals(2, found);

		breads.performItemClick(breads.getAdapter().getView(0, null, breads), 0, breads.getItemIdAtPosition(0));
		NoteViewActivity viewer = AppRunner.follow(NoteViewActivity.class);
		// The viewer receives the query as its "keyword" extra.
		assertEquals("bread", viewer.getIntent().getStringExtra("keyword"));
		assertTrue(Notes.shows(Notes.page(viewer), "bread").contains("bread"));
	}
}
