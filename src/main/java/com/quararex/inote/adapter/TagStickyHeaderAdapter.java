/*
 * Renders notes grouped under sticky tag-name headers, reading each note row straight from the
 * cursor and styling it from a per-tag TagMark map supplied by the caller through setMap. Rows
 * sharing a tag name get the same header id, so the sticky-header list groups them under one
 * header. That header is coloured by the tag's index. Each row's background shape depends on
 * whether the row is first, middle or last in its tag's range. Its layout depends on whether the
 * note is encrypted and whether it has a picture or summary. Taps on either row layout are passed
 * to the TimelineListener with the row position.
 */
package com.quararex.inote.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quararex.inote.R;
import com.quararex.inote.control.TimelineListener;
import com.quararex.inote.model.TagMark;
import com.quararex.inote.util.ImageFetcher;
import com.quararex.inote.util.StringUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class TagStickyHeaderAdapter extends CursorAdapter implements StickyListHeadersAdapter {

	/**
	 * Keyed by tag name; each TagMark gives that tag's row range in the cursor (start inclusive,
	 * end exclusive) and its colour index.
	 */
	private Map<String, TagMark> map = new HashMap<String, TagMark>();

	private LayoutInflater mLayoutInflater = null;
	/**
	 * Two-digit year pattern used both to parse the stored update time and to re-print it, so only
	 * the date part is shown.
	 */
	private SimpleDateFormat formatter;

	private boolean isTagMode = false;

	private boolean isDeleteMode = false;

	private int mImageWidth = 0;
	private int mRLPadding = 0;
	private TimelineListener timelineListener;
	private ImageFetcher mImageFetcher;

	public TagStickyHeaderAdapter(ImageFetcher mImageFetcher, Context context,
			Cursor c, int flags, TimelineListener timelineListener) {
		super(context, c, flags);
		this.timelineListener = timelineListener;
		init(mImageFetcher, context);
	}

	public TagStickyHeaderAdapter(ImageFetcher mImageFetcher, Context context,
			Cursor c, boolean autoRequery, TimelineListener timelineListener) {
		super(context, c, autoRequery);
		this.timelineListener = timelineListener;
		init(mImageFetcher, context);
	}

	public Map<String, TagMark> getMap() {
		return map;
	}

	/**
	 * Header and row binding read this map on every bind, but replacing it does not notify the
	 * list, so rows already on screen keep their old styling until they are bound again.
	 */
	public void setMap(Map<String, TagMark> map) {
		this.map = map;
	}

	private void init(ImageFetcher mImageFetcher, Context context) {

		mLayoutInflater = LayoutInflater.from(mContext);
		// Two thirds of the screen width in pixels, e.g. 1080 gives 720, later sent as the
		// thumbnail width.
		mImageWidth = context.getResources().getDisplayMetrics().widthPixels * 2 / 3;
		mRLPadding = context.getResources().getDimensionPixelSize(
				R.dimen.point_distance);
		this.mImageFetcher = mImageFetcher;
		formatter = new SimpleDateFormat("yy-MM-dd");
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		TagHeaderViewHolder headerViewHolder;
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(
					R.layout.tag_item_header_layout, parent, false);
			headerViewHolder = new TagHeaderViewHolder();
			headerViewHolder.tagNameView = (TextView) convertView
					.findViewById(R.id.tagNameView);
			convertView.setTag(headerViewHolder);
		} else {
			headerViewHolder = (TagHeaderViewHolder) convertView.getTag();
		}
		// The header for a position is built from that row's tag name; if the cursor cannot move
		// there, a recycled header keeps whatever it showed before.
		if (mCursor.moveToPosition(position)) {
			String tagName = "";
			try {
				// A missing column or failed read is swallowed and leaves tagName as the empty
				// string.
				tagName = mCursor.getString(mCursor
						.getColumnIndexOrThrow("name"));
			} catch (Exception e) {
			}
			TagMark tagMark = map.get(tagName);
			if (tagMark != null) {
				// Colour cycles green, yellow, blue by the tag's index, e.g. indexId 5 gives 2 and
				// blue; a negative indexId gives a negative remainder, so green stays.
				int index = tagMark.indexId % 3;
				int id = R.drawable.tag_green_normal;
				if (index == 0) {
					id = R.drawable.tag_green_normal;
				} else if (index == 1) {
					id = R.drawable.tag_yellow_normal;
				} else if (index == 2) {
					id = R.drawable.tag_blue_normal;
				}
				headerViewHolder.tagNameView.setBackgroundResource(id);
				headerViewHolder.tagNameView.setText(tagName);
			}
			headerViewHolder.tagNameView.setText(tagName);
		}
		return convertView;
	}

	@Override
	public long getHeaderId(int position) {
		// The sticky-header list asks for ids by position, so a row outside the cursor is treated
		// as an error rather than given an id.
		if (!mCursor.moveToPosition(position)) {
			throw new IllegalStateException("couldn't move cursor to position "
					+ position);
		}
		long headerId = 0;
		try {
			String tagName = mCursor.getString(mCursor
					.getColumnIndexOrThrow("name"));
			// Equal tag names give equal ids, which is what puts rows into one header group; if
			// the read fails or the name is null, the id stays 0.
			headerId = tagName.hashCode();
		} catch (Exception e) {
		}
		return headerId;
	}

	/**
	 * Rows are inflated and filled entirely in getView, so these CursorAdapter hooks are left
	 * empty.
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor) {

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
		return null;
	}

	@Override
	public View getView(final int position, View view, ViewGroup viewGroup) {
		TagStickyViewHolder tagStickyViewHolder;
		if (view == null) {
			view = mLayoutInflater.inflate(R.layout.timestickyitemlayout,viewGroup, false);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// The negative top margin pulls each new row 40 pixels up under the one above it; it
			// is set only when the view is first inflated.
			layoutParams.topMargin=-40;
			view.setLayoutParams(layoutParams);
			tagStickyViewHolder = new TagStickyViewHolder();
			tagStickyViewHolder.noteTitleView = (TextView) view.findViewById(R.id.noteTitleView);
			tagStickyViewHolder.noteContentView = (TextView) view.findViewById(R.id.noteContentView);
			tagStickyViewHolder.noteImageView = (ImageView) view.findViewById(R.id.noteImageView);
			tagStickyViewHolder.noteTitleImageView = (TextView) view.findViewById(R.id.noteTitleImageView);
			tagStickyViewHolder.noteTagImageView = (ImageView) view.findViewById(R.id.noteTagImageView);
			view.setTag(tagStickyViewHolder);
		} else {
			tagStickyViewHolder = (TagStickyViewHolder) view.getTag();
		}

		if (mCursor.moveToPosition(position)) {
			
			// These views are looked up on every bind instead of being kept in the holder.
			final View tagCommonLayout = view.findViewById(R.id.tagCommonLayout);
			final View tagImageLayout = view.findViewById(R.id.tagImageLayout);
			final View lineTagImage=view.findViewById(R.id.lineTagImage);
			final View summary_picture_container=view.findViewById(R.id.summary_picture_container);
			final View lineImage=view.findViewById(R.id.lineImage);
			
			// The listener is set again on each bind so a recycled view reports its current
			// position, not the one it was first built for.
			tagCommonLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View clickedView) {
					
					if (timelineListener != null) {
						timelineListener.onTagItemClick(position);
					}
				}
			});
			
			
			tagImageLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View clickedView) {
					
					if (timelineListener != null) {
						timelineListener.onTagItemClick(position);
					}
				}
			});
			
			
			
			String title = mCursor.getString(mCursor.getColumnIndexOrThrow("title"));
			String tagName = mCursor.getString(mCursor.getColumnIndexOrThrow("name"));
			String summary = mCursor.getString(mCursor.getColumnIndexOrThrow("summary"));
			int isEncrypted = mCursor.getInt(mCursor.getColumnIndexOrThrow("encrypted"));
			String picUrl = mCursor.getString(mCursor.getColumnIndexOrThrow("picurl1"));
			String date = mCursor.getString(mCursor.getColumnIndexOrThrow("updateTime"));

			// With no TagMark for this name, the background and divider settings below are skipped
			// and a recycled view keeps its previous ones.
			TagMark tagMark = map.get(tagName);

			// Background shape depends on where the item sits within its tag group
			if (tagMark != null) {
				int start = tagMark.start;
				int end = tagMark.end;
				// Size of the tag's group, e.g. start 4 and end 7 give 3 rows: position 4 gets the
				// top shape, 5 the middle and 6 the bottom.
				int count = end - start;

				if (count == 1) {
					tagCommonLayout.setBackgroundResource(R.drawable.dialog_bg);
					tagImageLayout.setBackgroundResource(R.drawable.dialog_bg);
					lineImage.setVisibility(View.GONE);
					lineTagImage.setVisibility(View.GONE);
					
				} else if (count == 2) {
					if (start == position) {
						tagImageLayout.setBackgroundResource(R.drawable.tag_dialog_bg_top);
						tagCommonLayout.setBackgroundResource(R.drawable.tag_dialog_bg_top);
						lineImage.setVisibility(View.VISIBLE);
						lineTagImage.setVisibility(View.VISIBLE);

					} else {
						tagImageLayout.setBackgroundResource(R.drawable.tag_dialog_bg_bottom);
						tagCommonLayout.setBackgroundResource(R.drawable.tag_dialog_bg_bottom);
						lineImage.setVisibility(View.GONE);
						lineTagImage.setVisibility(View.GONE);

					}
				} else if (count >= 3) {
					if (start == position) {
						tagImageLayout.setBackgroundResource(R.drawable.tag_dialog_bg_top);
						tagCommonLayout.setBackgroundResource(R.drawable.tag_dialog_bg_top);
						lineTagImage.setVisibility(View.VISIBLE);
						lineImage.setVisibility(View.VISIBLE);

					} else if (end - 1 == position) {
						tagImageLayout.setBackgroundResource(R.drawable.tag_dialog_bg_bottom);
						tagCommonLayout.setBackgroundResource(R.drawable.tag_dialog_bg_bottom);
						lineTagImage.setVisibility(View.GONE);
						lineImage.setVisibility(View.GONE);

					} else {
						tagImageLayout.setBackgroundResource(R.drawable.tag_dialog_bg_mid);
						tagCommonLayout.setBackgroundResource(R.drawable.tag_dialog_bg_mid);
						lineTagImage.setVisibility(View.VISIBLE);
						lineImage.setVisibility(View.VISIBLE);
					}

				}

			}

			tagStickyViewHolder.noteTitleView.setText(title);
			tagStickyViewHolder.noteTitleImageView.setText(title);
			// Encrypted notes hide the summary and picture, show a tip text with a lock icon, and
			// always use the text layout.
			if (isEncrypted == 1) {
				tagStickyViewHolder.noteContentView.setText(R.string.note_list_item_encry_tip);
				summary_picture_container.setVisibility(View.GONE);
				tagImageLayout.setVisibility(View.GONE);
				tagCommonLayout.setVisibility(View.VISIBLE);
				tagStickyViewHolder.noteContentView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.list_lock, 0, 0, 0);

			} else {
				tagStickyViewHolder.noteContentView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

				try {
					// Parsing and re-formatting keeps only the yy-MM-dd part of the stored time,
					// shown coloured before the summary.
					String dateStr = formatter.format(formatter.parse(date));
					tagStickyViewHolder.noteContentView.setText(Html.fromHtml("<font color=#90bc49>"+ dateStr + "</font>&nbsp;&nbsp;" + (StringUtil.isEmpty(summary) ? "": summary)));
				} catch (ParseException e) {
					// An unparseable time is shown as stored, in a slightly different colour.
					tagStickyViewHolder.noteContentView.setText(Html.fromHtml("<font color=#7aa64e>"+ date + "</font>&nbsp;&nbsp;" + (StringUtil.isEmpty(summary) ? "": summary)));
				}
				// A picture name made only of spaces counts as no picture.
				if (picUrl != null && picUrl.trim().length() > 0) {

					if (!StringUtil.isEmpty(summary)) {
						tagImageLayout.setVisibility(View.GONE);
						tagCommonLayout.setVisibility(View.VISIBLE);
						summary_picture_container.setVisibility(View.VISIBLE);

						// Thumbnail width goes into the image request only when it lies between
						// 100 and 800 pixels, e.g. 720 for a 1080-pixel screen; a 1440-pixel
						// screen gives 960, so 1 is sent instead.
						if (mImageWidth > 100 && mImageWidth < 800) {
							picUrl = "http://img.cloudmemo.example/" + picUrl + "?thumbnail=" + mImageWidth;
						} else {
							picUrl = "http://img.cloudmemo.example/" + picUrl + "?thumbnail=" + 1;
						}
						mImageFetcher.loadImage(picUrl, tagStickyViewHolder.noteImageView);
						
						
					} else {
						// Without a summary, the picture note uses the separate image layout,
						// loading into its own image view with the title shown there.
						tagImageLayout.setVisibility(View.VISIBLE);
						tagCommonLayout.setVisibility(View.GONE);
						summary_picture_container.setVisibility(View.GONE);

						if (mImageWidth > 100 && mImageWidth < 800) {
							picUrl = "http://img.cloudmemo.example/" + picUrl + "?thumbnail=" + mImageWidth;
						} else {
							picUrl = "http://img.cloudmemo.example/" + picUrl + "?thumbnail=" + 1;
						}
						mImageFetcher.loadImage(picUrl, tagStickyViewHolder.noteTagImageView);
					}

				} else {
					// Without a picture, the text layout is used whether or not there is a
					// summary.
					if (!StringUtil.isEmpty(summary)) {
						tagImageLayout.setVisibility(View.GONE);
						summary_picture_container.setVisibility(View.GONE);
						tagCommonLayout.setVisibility(View.VISIBLE);


					} else {
						tagImageLayout.setVisibility(View.GONE);
						summary_picture_container.setVisibility(View.GONE);
						tagCommonLayout.setVisibility(View.VISIBLE);

					}

				}
			}

		}

		return view;
	}

	static class TagHeaderViewHolder {
		TextView tagNameView;
	}

	static class TagStickyViewHolder {
		TextView noteTitleView;
		TextView noteContentView;
		ImageView noteImageView;
		TextView noteTitleImageView;
		ImageView noteTagImageView;

	}

}
