/*
 * Tab group whose single child, registered under the id "search", is the search list screen.
 */
package com.quararex.inote.activity.tabgroup;

import android.content.Intent;
import android.os.Bundle;

import com.quararex.inote.activity.SearchListActivity;

public class SearchTabGroupActivity extends TabGroupActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startChildActivity("search", new Intent(SearchTabGroupActivity.this, SearchListActivity.class));
	}
}
