/*
 * Serves past search queries as suggestions under AUTHORITY; the constructor calls
 * setupSuggestions with the query-only mode before the framework uses the provider.
 */
package com.quararex.inote.provider;

import android.content.SearchRecentSuggestionsProvider;

public class SearchSuggestionProvider extends SearchRecentSuggestionsProvider {
	public final static String AUTHORITY = "com.quararex.inote.SuggestionProvider";
	public final static int MODE = DATABASE_MODE_QUERIES;

	public SearchSuggestionProvider() {
		super();
		this.setupSuggestions(AUTHORITY, MODE);
	}

}
