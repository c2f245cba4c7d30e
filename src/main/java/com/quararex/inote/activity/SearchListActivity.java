/*
 * Runs keyword searches over notes and lists the matches. Keywords come from the edit box's action
 * key, the search button, or an ACTION_SEARCH intent, either at launch or through onNewIntent, and
 * all of them go through search. search trims the keyword, saves it as a recent query and swaps a
 * new cursor into the adapter, which starts with no cursor. The last keyword is kept so that a
 * note opened from the results gets it as well.
 */
package com.quararex.inote.activity;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quararex.inote.R;
import com.quararex.inote.adapter.SearchListAdapter;
import com.quararex.inote.api.MaiKuStorageV2;
import com.quararex.inote.provider.SearchSuggestionProvider;

/**
 * Finds notes whose title, content or tags hold a keyword. It is the search tab's screen and the
 * app's searchable activity: the system search box sends its query here as ACTION_SEARCH. Each
 * query is kept as a recent suggestion; a tap opens the note.
 */
public class SearchListActivity extends BaseActivity {
	private EditText mSearchEdit;
	private SearchListAdapter mAdapter;
	private String mKeyword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.searchview);
		mSearchEdit = (EditText) findViewById(R.id.searhEditText);
		mSearchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Any editor action runs the query, not only the search action; returning true
				// consumes it.
				search(v.getText().toString());
				return true;
			}
		});
		findViewById(R.id.searchBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search(mSearchEdit.getText().toString());
			}
		});
		mAdapter = new SearchListAdapter(this, R.layout.noteitem, null, null, null);
		ListView listView = (ListView) findViewById(R.id.note_listview);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Cursor cursor = (Cursor) parent.getItemAtPosition(position);
				// The note screen is opened with the row's fourth column and the keyword of the
				// search that produced the list.
				NoteViewActivity.showForNewTaskFlag(SearchListActivity.this, cursor.getLong(3), null, null, null, 0,
						mKeyword);
			}
		});
		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes getIntent() return the latest search rather than the intent that
		// launched the screen.
		setIntent(intent);
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			// A search intent without a query gives null, which search ignores.
			String query = intent.getStringExtra(SearchManager.QUERY);
			mSearchEdit.setText(query);
			search(query);
		}
	}

	private void search(String keyword) {
		// Blank input such as "   " is ignored and leaves the previous results and keyword in
		// place.
		if (keyword == null || keyword.trim().length() == 0) {
			return;
		}
		mKeyword = keyword.trim();
		new SearchRecentSuggestions(this, SearchSuggestionProvider.AUTHORITY, SearchSuggestionProvider.MODE)
				.saveRecentQuery(mKeyword, null);
		// changeCursor closes the previous cursor, so repeated searches don't leave old cursors
		// open.
		mAdapter.changeCursor(MaiKuStorageV2.getNoteListCursorByKey(mKeyword));
	}

	@Override
	protected void onDestroy() {
		// Passing null closes the last result cursor before the screen goes away.
		mAdapter.changeCursor(null);
		super.onDestroy();
	}
}
