/*
 * Shows tags from column 1 of the cursor in grid cells, caching each cell's TextView in a
 * TagHolder tag. When a set of tags has been supplied, a tag in that set gets the active
 * background and every other tag gets the plain one.
 */
package com.quararex.inote.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quararex.inote.R;

import java.util.Set;

public class TagCursorAdapter extends CursorAdapter {
	private Set<String> tags;
	
	public TagCursorAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
	}

	public TagCursorAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
	}
	

	public Set<String> getTags() {
		return tags;
	}

	/**
	 * The set is kept by reference and no rebind is triggered, so a change shows only when rows
	 * are bound again.
	 */
	public void setTags(Set<String> tags) {
		this.tags = tags;
	}

	private static class TagHolder {
		TextView tagTitle;
	}
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		TagHolder tgHolder;
		if (view.getTag() == null) {
			tgHolder = new TagHolder();
			tgHolder.tagTitle = (TextView) view.findViewById(R.id.tagTitle);
			view.setTag(tgHolder);
		} else {
			tgHolder = (TagHolder) view.getTag();
		}
		String tag = cursor.getString(1);
		tgHolder.tagTitle.setText(tag);
		// With no set, the background is left untouched, so a recycled cell keeps whatever
		// background it had before.
		if(tags!=null){
			tgHolder.tagTitle.setBackgroundResource(tags.contains(tag)?R.drawable.tag_gray_active:R.drawable.tag_gray);
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
		// Inflated with no parent, so the root layout parameters from the XML are not applied.
		return LayoutInflater.from(context).inflate(R.layout.taggriditemlayout, null);
	}

}
