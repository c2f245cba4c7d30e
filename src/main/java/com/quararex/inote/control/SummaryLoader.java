/*
 * Builds and shows the summary line for each note row. Each row's views are registered under a
 * title_noteId key. A cached Summary is applied at once; otherwise a single worker thread builds
 * the summary, stores it in SummaryCache and posts it back to the UI thread. The holder map links
 * each key to the TextView currently bound to it, and a job whose key has lost its holder treats
 * the view as reused and stops. clear empties both maps, while remove drops only the cached
 * summary for one key.
 */
package com.quararex.inote.control;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quararex.inote.api.MaiKuStorageV2;
import com.quararex.inote.model.Summary;
import com.quararex.inote.util.StringUtil;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SummaryLoader {

	/**
	 * Links each summary key to the views last bound to it; a job is still current only while its
	 * key is present here.
	 */
	private Map<String, SummaryViewHolder> summaryViewsCache = Collections
			.synchronizedMap(new WeakHashMap<String, SummaryViewHolder>());

	private SummaryCache memoryCache;

	// 线程池
	private ExecutorService executorService;

	public SummaryLoader(Context context) {
		// One worker thread, so summaries are built one at a time in submission order.
		executorService = Executors.newFixedThreadPool(1);
		memoryCache = new SummaryCache(context);
	}

	public void clear() {
		
		memoryCache.clear();
		summaryViewsCache.clear();
	}

	public void remove(String key) {

		memoryCache.remove(key);
	}

	public void displaySummary(String title, TextView summaryText, long noteId,
			Cursor cursor, String date, ImageView attachImage, int encry,
			TextView titleView, ImageView lockView, TextView lockTipText) {
		// 把summaryText存入map
		SummaryViewHolder holder = new SummaryViewHolder(summaryText, attachImage);
		// For example, title "Shopping" and noteId 42 give the key "Shopping_42".
		String key = String.format("%s_%s", title, noteId);

		// Iterating a synchronizedMap view requires holding the map's own lock. Dropping every
		// older key that points to this TextView lets a recycled row view belong only to its
		// newest key, so pending jobs for the old key see themselves as reused.
		synchronized (summaryViewsCache) {
			Iterator<SummaryViewHolder> it = summaryViewsCache.values().iterator();
			while (it.hasNext()) {
				if (it.next().getSummaryText() == summaryText) {
					it.remove();
				}
			}
		}
		summaryViewsCache.put(key, holder);

		// Cache hit: the row is filled synchronously on the calling thread and no job is queued.
		Summary summary = memoryCache.get(key);
		if (summary != null) {
			lockView.setVisibility(encry == 1 ? View.VISIBLE : View.GONE);
			lockTipText.setVisibility(encry == 1 ? View.VISIBLE : View.GONE);
			titleView.setText(title);
			summaryText.setText(Html.fromHtml(summary.getSummary()));
			attachImage.setVisibility(summary.getAttachCount()>0?View.VISIBLE:View.GONE);
		} else {
			// Column 8 of the cursor holds the raw note content; it is read here on the calling
			// thread, before the cursor can move to another row.
			executorService.submit(new SummaryToLoad(cursor.getString(8), key,
					title, noteId, summaryText, date, attachImage, encry,
					titleView, lockView, lockTipText));
		}
	}

	/**
	 * Background job holding one note's raw content and its row views; it counts attachments,
	 * builds the summary HTML, caches it and hands display to SummaryDisplayer.
	 */
	class SummaryToLoad implements Runnable {
		private String content;
		private String key;
		private long id;
		private TextView summaryView;
		private String date;
		private String title;
		private int count;
		private ImageView attachImage;
		private int encry;
		private TextView lockTipText;
		private ImageView lockView;
		private TextView titleView;

		public SummaryToLoad(String content, String key, String title,
				long noteId, TextView summaryText, String date,
				ImageView attachImage, int encry, TextView titleView,
				ImageView lockView, TextView lockTipText) {
			this.key = key;
			this.content = content;
			this.id = noteId;
			this.summaryView = summaryText;
			this.date = date;
			this.title = title;
			this.attachImage = attachImage;
			this.encry = encry;
			this.lockTipText = lockTipText;
			this.lockView = lockView;
			this.titleView = titleView;
		}

		@Override
		public void run() {
			// reused, do nothing...
			if (isReused()) {
				return;
			}
			// load attachment count
			count = MaiKuStorageV2.getAttachCountByNote_id(id);
			// The summary is the date in a green font tag, two non-breaking spaces, then the
			// content after StringUtil.removeHtmlTag.
			content = "<font color=#90bc49>"
					+ date
					+ "</font>&nbsp;&nbsp;"
					+ StringUtil.removeHtmlTag(content, false);
			// save
			Summary summary = new Summary(content, count);
			// Cached even if the view is reused afterwards, so a later displaySummary for the same
			// key takes the synchronous path.
			memoryCache.put(key, summary);

			// Checked again because the row may have been rebound while the attachment count was
			// being fetched.
			if (isReused()) {
				return;
			}
			// show summary
			SummaryDisplayer displayer = new SummaryDisplayer();
			// The view's Context must be an Activity, otherwise this cast throws
			// ClassCastException.
			Activity activity = (Activity) summaryView.getContext();
			activity.runOnUiThread(displayer);
		}

		/**
		 * whether the view occurs reuse
		 */
		boolean isReused() {
			// check if view is reused
			SummaryViewHolder summaryViewHolder = summaryViewsCache.get(key);
			// A missing holder means displaySummary rebound this TextView to another key, or clear
			// ran.
			if (summaryViewHolder == null) {
				return true;
			} else {
				return false;
			}
		}

		/**
		 * This Class defined to show summary on view. Thread safe for reusing
		 * view
		 */
		class SummaryDisplayer implements Runnable {

			@Override
			public void run() {
				// Checked once more on the UI thread, since the row can be rebound between posting
				// and running.
				if (isReused()) {
					return;
				}
				lockView.setVisibility(encry == 1 ? View.VISIBLE : View.GONE);
				lockTipText.setVisibility(encry == 1 ? View.VISIBLE : View.GONE);
				titleView.setText(title);
				attachImage.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
				summaryView.setText(Html.fromHtml(content));
			}
		}
	}

	/**
	 * Pairs a row's summary TextView and attachment icon; displaySummary matches holders by
	 * TextView identity.
	 */
	static class SummaryViewHolder {
		private TextView summaryText;
		private ImageView attachImage;

		public SummaryViewHolder(TextView summaryText, ImageView attachImage) {
			this.summaryText = summaryText;
			this.attachImage = attachImage;
		}

		public TextView getSummaryText() {
			return summaryText;
		}

		public void setSummaryText(TextView summaryText) {
			this.summaryText = summaryText;
		}

		public ImageView getAttachImage() {
			return attachImage;
		}

		public void setAttachImage(ImageView attachImage) {
			this.attachImage = attachImage;
		}

	}

}
