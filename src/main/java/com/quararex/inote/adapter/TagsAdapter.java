/*
 * Binds rows the way the cursor adapter normally does, then picks each row's background from the
 * tags set, which callers read and replace.
 */
package com.quararex.inote.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.SimpleCursorAdapter;

import com.quararex.inote.R;

import java.util.HashSet;
import java.util.Set;

/**
 * The tags of a cursor (column "name"), each row highlighted while its name is in the selected set
 * (TagChooseActivity).
 */
public class TagsAdapter extends SimpleCursorAdapter {
	private Set<String> tags = new HashSet<String>();

	public TagsAdapter(Context context, int layout, Cursor c, String[] from, int[] to, boolean autoRequery) {
		// The boolean becomes the auto-requery flag of the flags constructor.
		super(context, layout, c, from, to, autoRequery ? FLAG_AUTO_REQUERY : 0);
	}

	public Set<String> getTags() {
		return tags;
	}

	public void setTags(Set<String> tags) {
		this.tags = tags;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		super.bindView(view, context, cursor);
		String tag = cursor.getString(cursor.getColumnIndexOrThrow("name"));
		// The background is set in both cases, since a recycled row may still carry the other one.
		view.setBackgroundResource(tags.contains(tag) ? R.drawable.tag_gray_active : R.drawable.tag_gray);
	}
}
