/*
 * Feeds a sticky-header list of notes from a cursor and groups rows by the month in the "section"
 * column. getView does all row binding itself: it moves mCursor to the row, then sets the title,
 * the star and paperclip icons, the summary or lock mark, and a thumbnail loaded through
 * ImageFetcher. getHeaderId parses "section" as yyyy-MM into a millisecond time, so rows from the
 * same month share an id. getHeaderView shows that month as text. All three reposition mCursor, so
 * the cursor is left at whichever position was requested last.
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

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import com.quararex.inote.R;
import com.quararex.inote.util.ImageFetcher;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 笔记的sticky header adapter
 *
 */
public class NoteListStickyHeaderAdapter extends CursorAdapter implements
		StickyListHeadersAdapter {

	private LayoutInflater mLayoutInflater = null;
	/**
	 * Parses "section" values. DateFormat.parse reads only as far as the pattern needs, so a
	 * longer string that starts with year-month still parses to that month.
	 */
	private DateFormat mDateFormat = new SimpleDateFormat("yyyy-MM", Locale.US);

	// image cache
	private ImageFetcher mImageFetcher;
	/**
	 * Thumbnail width in pixels, taken from a dimension resource. getView puts it into the
	 * thumbnail URL when it lies in range.
	 */
	private int mImageWidth = 0;
	private int mRLPadding = 0;

	public NoteListStickyHeaderAdapter(ImageFetcher imgFetcher, Context context,
			Cursor c, int flags) {
		super(context, c, flags);
		init(imgFetcher, context);
	}

	public NoteListStickyHeaderAdapter(ImageFetcher imgFetcher, Context context,
			Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
		init(imgFetcher, context);
	}

	/**
	 * adapter初始化操作，比如inflater的获取
	 * 
	 * @param imgFetcher
	 * @param context
	 */
	private void init(ImageFetcher imgFetcher, Context context) {
		// Uses mContext, which the CursorAdapter constructor stores, so init must only run after
		// super.
		mLayoutInflater = LayoutInflater.from(mContext);
		mImageFetcher = imgFetcher;

		// 获取图片宽度
		mImageWidth = context.getResources().getDimensionPixelSize(
				R.dimen.thumb_width_size);
		mRLPadding = context.getResources().getDimensionPixelSize(
				R.dimen.point_distance);
	}

	/**
	 * Left empty because getView is overridden and never delegates to the CursorAdapter path that
	 * would call newView and bindView.
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// Intentionally blank
		// 数据展示，在getView里已处理
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Intentionally blank
		return null;
	}

	/**
	 * Each new row view gets a ViewHolder in its tag, so findViewById runs once per inflated view.
	 * A recycled view skips the lookups and only rebinds.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// inflate layout
			convertView = mLayoutInflater.inflate(R.layout.note_item_layout,
					parent, false);
			holder = new ViewHolder();

			// initialize the view holder
			holder.noteTitleView = (TextView) convertView
					.findViewById(R.id.note_title);
			holder.noteContentView = (TextView) convertView
					.findViewById(R.id.note_summary);
			holder.noteLockView = (TextView) convertView
					.findViewById(R.id.note_lock_mark);
			holder.noteImageView = (ImageView) convertView
					.findViewById(R.id.summary_picture);
			holder.noteImageContainer = (LinearLayout) convertView
					.findViewById(R.id.summary_picture_container);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// move to the position cursor
		if (mCursor.moveToPosition(position)) {
			// bind the data
			// 获取标题等字段
			String starMark = mCursor
					.getString(mCursor
							.getColumnIndexOrThrow("mkimportance"));
			int attachCount = mCursor
					.getInt(mCursor
							.getColumnIndexOrThrow("attach_count"));
			String title = mCursor.getString(mCursor
					.getColumnIndexOrThrow("title"));
			holder.noteTitleView.setText(title);
			// A star mark of "1" puts the star on the left, and the paperclip goes on the right
			// when attach_count is above 0. Any star mark other than "0" or "1", null included,
			// falls to the last branch and shows no icons even when there are attachments.
			int starImg = R.drawable.list_star;
			int paperclipImg = R.drawable.list_paperclip;
			// 标星且附件处理
			if ("1".equals(starMark) && attachCount > 0) {
				holder.noteTitleView.setCompoundDrawablesWithIntrinsicBounds(
						starImg, 0, paperclipImg, 0);
			}
			// 标星无附件处理
			else if ("1".equals(starMark) && attachCount < 1) {
				holder.noteTitleView.setCompoundDrawablesWithIntrinsicBounds(
						starImg, 0, 0, 0);
			}
			// 无星有附件处理
			else if ("0".equals(starMark) && attachCount > 0) {
				holder.noteTitleView.setCompoundDrawablesWithIntrinsicBounds(
						0, 0, paperclipImg, 0);
			}
			// 无星无附件处理
			else {
				holder.noteTitleView.setCompoundDrawablesWithIntrinsicBounds(
						0, 0, 0, 0);
			}

			// 是否为加密笔记，加密笔记不显示摘要，也就不需要显示缩略图了
			int encrypted = mCursor
					.getInt(mCursor
							.getColumnIndexOrThrow("encrypted"));

			// 如果是加密笔记，则显示加密的图标，文本域隐藏
			if (encrypted == 1) {
				// Encrypted notes (flag 1) hide the summary and show the lock mark. The thumbnail
				// check below requires encrypted == 0, so no image is shown for them either.
				holder.noteContentView.setVisibility(View.GONE);
				holder.noteLockView.setVisibility(View.VISIBLE);
			} else {
				holder.noteContentView.setVisibility(View.VISIBLE);
				holder.noteLockView.setVisibility(View.GONE);

				String summary = mCursor
						.getString(mCursor
								.getColumnIndexOrThrow("summary"));

				String sectionTime = mCursor
						.getString(mCursor
								.getColumnIndexOrThrow("section"));
				// The section value is wrapped in a colored font tag and followed by two
				// non-breaking spaces, then rendered through Html.fromHtml. A null summary becomes
				// empty so the text "null" is never shown.
				String timeColor = "<font color=#90bc49>" + sectionTime
						+ "</font>&nbsp;&nbsp;";

				holder.noteContentView.setText(Html.fromHtml(timeColor
						+ (summary == null ? "" : summary)));

			}

			// 显示缩略图
			String thumbnailUrl = mCursor.getString(mCursor
					.getColumnIndexOrThrow("picurl1"));
			// The thumbnail needs a non-blank picurl1 and encrypted == 0. A flag of 2, for
			// example, shows the summary but hides the image container.
			if ((thumbnailUrl != null && thumbnailUrl.trim().length() > 0)
					&& encrypted == 0) {
				holder.noteImageContainer.setVisibility(View.VISIBLE);
				String thumbPicUrl = null;
				// 处理尺寸
				if (mImageWidth > 100 && mImageWidth < 800) {
					thumbPicUrl = "http://files.example/" + thumbnailUrl
							+ "?thumbnail=" + mImageWidth;
				} else {
					thumbPicUrl = "http://files.example/" + thumbnailUrl
							+ "?thumbnail=1";
				}
				// 加入缩存
				mImageFetcher.loadImage(thumbPicUrl, holder.noteImageView);
			} else {
				holder.noteImageContainer.setVisibility(View.GONE);
			}

		} else {
			// Thrown when position lies outside the cursor, for example a position equal to
			// getCount.
			throw new IllegalStateException("couldn't move cursor to position "
					+ position);
		}

		return convertView;
	}

	/**
	 * viewHolder类，用于缓存view里子view，以提高效率
	 */
	static class ViewHolder {
		// 笔记本身的三个部分
		TextView noteTitleView;
		TextView noteContentView;
		TextView noteLockView;

		// 缩略图
		LinearLayout noteImageContainer;
		ImageView noteImageView;
	}

	/**
	 * Reuses a HeaderViewHolder in the same way getView reuses a ViewHolder. The header text is
	 * the parsed section formatted back to year-month.
	 */
	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder holder;
		if (convertView == null) {
			holder = new HeaderViewHolder();
			convertView = mLayoutInflater.inflate(
					R.layout.note_item_header_layout, parent, false);
			holder.mHeaderView = (TextView) convertView
					.findViewById(R.id.header_textView);
			convertView.setTag(holder);
		} else {
			holder = (HeaderViewHolder) convertView.getTag();
		}

		// 移动指针到相应的位置
		if (mCursor.moveToPosition(position)) {
			String sectionSx = null;
			try {
				sectionSx = mCursor.getString(mCursor
						.getColumnIndexOrThrow("section"));
				Date sectionDate = mDateFormat.parse(sectionSx);
				sectionSx = android.text.format.DateFormat.format("yyyy-MM",
						sectionDate).toString();
			} catch (Exception e) {
				sectionSx = "";
			}
			holder.mHeaderView.setText(sectionSx);
		} else {
			throw new IllegalStateException("couldn't move cursor to position "
					+ position);
		}

		return convertView;
	}

	/**
	 * Rows whose sections start with the same year-month parse to the same Date and so get the
	 * same id, which puts them under one header.
	 */
	@Override
	public long getHeaderId(int position) {
		// 移动指针到相应的位置
		if (mCursor.moveToPosition(position)) {
			try {
				// 拿到section
				String sectionSx = mCursor
						.getString(mCursor
								.getColumnIndexOrThrow("section"));
				Date sectionDate = mDateFormat.parse(sectionSx);
				return sectionDate.getTime();
			} catch (Exception e) {
			}
		} else {
			throw new IllegalStateException("couldn't move cursor to position "
					+ position);
		}

		// A section that cannot be parsed gives id 0, so all such rows share a single header, and
		// getHeaderView shows that header blank.
		return 0;
	}

	/**
	 * view holder类
	 */
	static class HeaderViewHolder {
		TextView mHeaderView;
	}
}
