/*
 * Lists tags, one row each, showing the tag name from the cursor's name column and its count from
 * note_count. Each tag name gets a background colour that cycles green, yellow, blue by row
 * position. setDeleteMode toggles a delete icon on every row and rebinds the list. Tapping the
 * icon reports that row's position to the TimelineListener's deleteTag.
 */
package com.quararex.inote.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quararex.inote.R;
import com.quararex.inote.control.TimelineListener;
import com.quararex.inote.model.TagMark;

import java.util.HashMap;
import java.util.Map;

public class TimelineCursorAdapter extends CursorAdapter {

	private Map<String, TagMark> map = new HashMap<String, TagMark>();

	private LayoutInflater mLayoutInflater = null;

	private boolean isDeleteMode = false;

	private int mImageWidth = 0;
	private int mRLPadding = 0;

	public boolean isDeleteMode() {
		return isDeleteMode;
	}

	/**
	 * notifyDataSetChanged makes visible rows rebind, so the delete icons appear or disappear at
	 * once.
	 */
	public void setDeleteMode(boolean isDeleteMode) {
		this.isDeleteMode = isDeleteMode;
		notifyDataSetChanged();
	}

	public Map<String, TagMark> getMap() {
		return map;
	}

	public void setMap(Map<String, TagMark> map) {
		this.map = map;
	}

	public TimelineCursorAdapter(Context context, Cursor c, int flags, TimelineListener timelineListener) {
		super(context, c, flags);
		this.timelineListener = timelineListener;
		init(context);
	}

	public TimelineCursorAdapter(Context context, Cursor c, boolean autoRequery, TimelineListener timelineListener) {
		super(context, c, autoRequery);
		this.timelineListener = timelineListener;
		init(context);
	}

	private void init(Context context) {
		mLayoutInflater = LayoutInflater.from(mContext);
		mImageWidth = context.getResources().getDimensionPixelSize(R.dimen.thumb_width_size);
		mRLPadding = context.getResources().getDimensionPixelSize(R.dimen.point_distance);
	}

	/**
	 * Rows are built and filled in getView, so these CursorAdapter hooks stay empty.
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor) {

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
		return null;
	}

	private TimelineListener timelineListener;

	@Override
	public View getView(final int position, View view, ViewGroup viewGroup) {
		TagViewHolder tagViewHolder;
		if (view == null) {
			view = mLayoutInflater.inflate(R.layout.timelineitemlayout, viewGroup, false);
			tagViewHolder = new TagViewHolder();
			tagViewHolder.tagNameView = (TextView) view.findViewById(R.id.tagNameView);
			tagViewHolder.tagModeNameView = (TextView) view.findViewById(R.id.tagModeNameView);
			tagViewHolder.deleteImage = (ImageView) view.findViewById(R.id.deleteImage);
			tagViewHolder.countTag = (TextView) view.findViewById(R.id.countTag);
			view.setTag(tagViewHolder);
		} else {
			tagViewHolder = (TagViewHolder) view.getTag();
		}

		// If the cursor cannot reach the position, a recycled view is returned with its old
		// contents.
		if (mCursor.moveToPosition(position)) {
			View tagModeLayout = view.findViewById(R.id.tagModeLayout);
			tagModeLayout.setVisibility(View.VISIBLE);
			String tagName = mCursor.getString(mCursor.getColumnIndexOrThrow("name"));
			// The count is read as text and shown as stored.
			String countTag = mCursor.getString(mCursor.getColumnIndexOrThrow("note_count"));

			tagViewHolder.tagModeNameView.setText(tagName);
			// Tag colour cycles green, yellow, blue by position
			int index = position % 3;
			// For example position 4 gives 1, so yellow; green is also the starting value.
			int id = R.drawable.tag_green_mode_selector;
			if (index == 0) {
				id = R.drawable.tag_green_mode_selector;
			} else if (index == 1) {
				id = R.drawable.tag_yellow_mode_selector;
			} else if (index == 2) {
				id = R.drawable.tag_blue_mode_selector;
			}
			// Visibility is set on every bind because recycled views may come from the other mode.
			if (isDeleteMode) {
				tagViewHolder.deleteImage.setVisibility(View.VISIBLE);
			} else {
				tagViewHolder.deleteImage.setVisibility(View.GONE);
			}
			tagViewHolder.countTag.setText(countTag);
			// Re-set on each bind so a recycled row deletes the tag at its current position.
			tagViewHolder.deleteImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View clickedView) {
					if (timelineListener != null) {
						timelineListener.deleteTag(position);
					}

				}
			});
			tagViewHolder.tagModeNameView.setBackgroundResource(id);
		}
		return view;
	}

	static class TagViewHolder {
		TextView tagNameView;
		TextView tagModeNameView;
		ImageView deleteImage;
		TextView countTag;
	}

}
