/*
 * Tab group that starts no child activity, so it sets no content of its own.
 */
package com.quararex.inote.activity.tabgroup;

import android.os.Bundle;

public class EmptyTabGroupActivity extends TabGroupActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
