/*
 * Fills attachment rows with a name, a "size, upload date" line and a scaled thumbnail. Results
 * are kept in an LRU memory cache keyed by file path, and cache misses are decoded one at a time
 * on a single worker thread. displayAttach records which path each name view is bound to. The
 * background task then decodes the file, caches the result and posts it to the UI thread, but only
 * while that binding still holds. Views must belong to an Activity, because the task casts the
 * view's context to post its result.
 */
package com.quararex.inote.control;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;
import android.widget.TextView;

import com.quararex.inote.R;
import com.quararex.inote.adapter.AttachArrayAdapter;
import com.quararex.inote.model.Attach;
import com.quararex.inote.model.AttachFile;
import com.quararex.inote.util.Setting;
import com.quararex.inote.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/***
 * 就是图片异步加载的那个类
 */
public class AttachLoader {

	/**
	 * Holds name, info and bitmap per path; AttchCache.put only inserts when the key is absent, so
	 * a present entry is not replaced by a later load.
	 */
	private AttchCache memoryCache;
	private Context context;
	/**
	 * Target edge in pixels: decodeFile stops halving the image before either side would drop
	 * below it.
	 */
	private int width;

	/**
	 * One worker thread, so loads run one at a time in submission order.
	 */
	private ExecutorService executorService;

	/**
	 * Path to holder; keys are weak, so an entry can vanish once its path string is no longer
	 * referenced, and isReused then treats the load as stale.
	 */
	private Map<String, AttachViewHolder> attachViewsCache = Collections
			.synchronizedMap(new WeakHashMap<String, AttachViewHolder>());

	/**
	 * Maps a name view to the file path it was last bound to.
	 */
	private Map<TextView, String> boundPaths = Collections
			.synchronizedMap(new WeakHashMap<TextView, String>());

	/**
	 * Formats the upload time in the info line; it is used only on the worker thread.
	 */
	SimpleDateFormat dateFormat = null;

	public AttachLoader(Context activity, int width) {
		this.context = activity;
		this.executorService = Executors.newFixedThreadPool(1);// 大小为1的线程池
		memoryCache = new AttchCache(activity);
		this.dateFormat = Setting.getSystemDateFormat(context);
		this.width = width;
	}

	/***
	 * 显示附件的名称、大小信息和缩略图，缓存中没有时放到线程池中异步加载
	 */
	public void displayAttach(TextView attachView, TextView sizeView,
			AttachFile attach, int position, ImageView attachImage) {
		AttachViewHolder attachViewHolder = new AttachViewHolder(attachView,
				attachImage);
		// attach pic
		String key = attach.getFile().getPath();
		// if gridview or listview reload the view, attachViewsCache remember
		// the attachView stored at this Position, and the old is discarded
		attachViewsCache.put(key, attachViewHolder);
		// Both maps are updated before the cache check, so a task still queued for this view with
		// an older path sees the new binding and drops its result.
		boundPaths.put(attachView, key);

		// if bitmap is exits, set it, or put the runnable into executorService
		// to DecodeFile
		Attach attachCache = memoryCache.get(key);
		// On a hit the name and info show at once; a null bitmap (decode failed) or a recycled one
		// queues a fresh load.
		if (attachCache != null) {
			attachView.setText(attachCache.getName());
			sizeView.setText(attachCache.getInfo());
			if (attachCache.getBitmap() != null
					&& !attachCache.getBitmap().isRecycled()) {
				attachImage.setImageBitmap(attachCache.getBitmap());
			} else {
				executorService.submit(new AttathToLoad(key, attach, attachView,
						sizeView, attachImage));
			}
		} else {
			executorService.submit(new AttathToLoad(key, attach, attachView, sizeView,
					attachImage));
		}
	}

	/**
	 * The row now shows a file this loader does not fill: a pending load for its old path leaves
	 * it alone.
	 */
	public void unbind(TextView attachView) {
		// With the binding gone, isReused returns true for any pending task on this view, so it
		// writes nothing.
		boundPaths.remove(attachView);
	}

	/***
	 * 按宽度计算采样率，解码出缩小后的图片
	 */
	private Bitmap decodeFile(File f) {
		// Two passes: the first reads only the bounds, the second decodes with a power-of-two
		// sample size. Example: a 1000x800 image with width 200 halves to 500x400 and then
		// 250x200; halving again would drop below 200, so scale is 4. Returns null when the file
		// cannot be opened or read.
		try {
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			FileInputStream in = new FileInputStream(f);
			try {
				BitmapFactory.decodeStream(in, null, o);
			} finally {
				in.close();
			}
			final int REQUIRED_SIZE = width;
			int width_tmp = o.outWidth, height_tmp = o.outHeight;
			int scale = 1;
			while (true) {
				if (width_tmp / 2 < REQUIRED_SIZE
						|| height_tmp / 2 < REQUIRED_SIZE)
					break;
				width_tmp /= 2;
				height_tmp /= 2;
				scale *= 2;
			}
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			in = new FileInputStream(f);
			try {
				return BitmapFactory.decodeStream(in, null, o2);
			} finally {
				in.close();
			}
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
		return null;
	}

	/**
	 * Matches the text after the last dot exactly against AttachArrayAdapter.extensionList, so
	 * "a.tar.gz" looks up "gz". A name with no dot, or an unknown extension, gets fi_text.
	 */
	public int getIcon(String fileName) {
		int lastDot = fileName.lastIndexOf(".");
		String extension = "";
		if (lastDot == -1) {
			extension = "";
		} else {
			extension = fileName.substring(lastDot + 1);
		}
		int index = AttachArrayAdapter.extensionList.indexOf(extension);
		if (index != -1) {
			return AttachArrayAdapter.iconValue[index];
		}
		return R.drawable.fi_text;
	}

	/**
	 * A Helper class to used by adapter
	 * 
	 */
	static class AttachViewHolder {
		/**
		 * isReused checks only whether a holder is present for the path; its views are not read in
		 * this document.
		 */
		private TextView summaryText;
		private ImageView attachImage;

		public AttachViewHolder(TextView summaryText, ImageView attachImage) {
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

	/**
	 * Loads the attachment info and image
	 * 
	 */
	class AttathToLoad implements Runnable {
		private String key;
		private TextView attachView;
		private AttachFile attachFile;
		/**
		 * Built once per task; run appends the size and date to it, and the displayer reads the
		 * finished text.
		 */
		private StringBuilder stringBuilder = new StringBuilder();
		private TextView sizeView;
		private ImageView attachImage;
		private String name;
		private int count;
		private Bitmap bitmap;

		public AttathToLoad(String key, AttachFile attachFile,
				TextView attachView, TextView sizeView, ImageView attachImage) {
			this.key = key;
			this.attachFile = attachFile;
			this.attachView = attachView;
			this.attachImage = attachImage;
			this.sizeView = sizeView;
			this.name = attachFile.getFileName();
		}

		@Override
		public void run() {
			// Skips the decode when the view was rebound before the task started.
			if (isReused())
				return;
			stringBuilder
					.append(StringUtil.formatSize(context,
							attachFile.getFileSize())).append(", ")
					.append(dateFormat.format(attachFile.getUploadTime()));
			// OutOfMemoryError is caught too, so an oversized image leaves bitmap null and the
			// name and info are still cached and shown.
			try {
				bitmap = decodeFile(attachFile.getFile());
			} catch (Exception e) {
				bitmap = null;
			} catch (OutOfMemoryError error) {
				bitmap = null;
			}
			memoryCache.put(key, new Attach(name, bitmap, stringBuilder
					.toString()));

			// Checked again because the decode can take long enough for the row to be rebound.
			if (isReused())
				return;
			AttachDisplayer displayer = new AttachDisplayer();
			// The name view's context must be an Activity, or this cast fails.
			Activity activity = (Activity) attachView.getContext();
			activity.runOnUiThread(displayer);
		}

		/**
		 * Stale when the path's holder is gone, or the name view is now bound to another path or
		 * was unbound.
		 */
		boolean isReused() {
			AttachViewHolder attachViewHolder = attachViewsCache.get(key);
			if (attachViewHolder == null
					|| !key.equals(boundPaths.get(attachView)))
				return true;
			return false;
		}

		// Used to display note picture and text in the UI thread
		class AttachDisplayer implements Runnable {

			public void run() {
				// Checked once more on the UI thread, since the row can be rebound between posting
				// and running.
				if (isReused())
					return;
				sizeView.setText(stringBuilder.toString());
				// if this holder don't be reused, set the new bitmap
				attachView.setText(name);
				if (bitmap != null && !bitmap.isRecycled()) {
					attachImage.setImageBitmap(bitmap);
				}
			}
		}
	}

}
