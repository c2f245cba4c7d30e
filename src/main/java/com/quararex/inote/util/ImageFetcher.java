/*
 * Keeps one cache and a two-thread pool per fetcher; addImageCache must run before loadImage,
 * flushCache or closeCache, since all of them use the cache. loadImage tags the view with its URL,
 * shows whatever memory holds (null clears an old picture) and queues a task. The task waits on
 * the pause lock, fetches, stores in memory and posts the bitmap back through a main-looper
 * handler. The URL tag is checked before and after the fetch, so a reused view is not given
 * another row's picture.
 */
package com.quararex.inote.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;

/**
 * Loads list thumbnails off the main thread: from the memory cache, else from the disk cache,
 * else over HTTP into the disk cache, scaled down to the size given. Loading waits while the list
 * scrolls (setPauseWork) and is skipped while the screen is hidden (setExitTasksEarly).
 */
public class ImageFetcher {
	private final int mWidth;
	private final int mHeight;
	private ImageCache mImageCache;
	private final ExecutorService mExecutor = Executors.newFixedThreadPool(2);
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Object mPauseLock = new Object();
	private boolean mPauseWork = false;
	private volatile boolean mExitTasksEarly = false;

	public ImageFetcher(Context context, int width, int height) {
		mWidth = width;
		mHeight = height;
	}

	/**
	 * The fragment manager is where a retained cache would live across rotations; this screen
	 * builds its cache again instead.
	 */
	public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams params) {
		mImageCache = new ImageCache(params);
	}

	public void setExitTasksEarly(boolean exitTasksEarly) {
		mExitTasksEarly = exitTasksEarly;
		// Also wakes paused tasks, so on exit they leave the wait loop and return at the next
		// check.
		setPauseWork(false);
	}

	public void setPauseWork(boolean pauseWork) {
		synchronized (mPauseLock) {
			mPauseWork = pauseWork;
			if (!pauseWork) {
				mPauseLock.notifyAll();
			}
		}
	}

	public void flushCache() {
		mImageCache.trimDiskCache();
	}

	public void closeCache() {
		// Interrupts waiting tasks, which then return; later loadImage calls stop at the
		// isShutdown check.
		mExecutor.shutdownNow();
		mImageCache.clearMemCache();
	}

	public void loadImage(final String url, final ImageView imageView) {
		Bitmap cached = mImageCache.getBitmapFromMemCache(url);
		imageView.setTag(url);
		imageView.setImageBitmap(cached);
		if (cached != null || mExecutor.isShutdown()) {
			return;
		}
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				synchronized (mPauseLock) {
					while (mPauseWork && !mExitTasksEarly) {
						try {
							mPauseLock.wait();
						} catch (InterruptedException e) {
							return;
						}
					}
				}
				// While the task waited, the view may have been reused for another URL.
				if (mExitTasksEarly || !url.equals(imageView.getTag())) {
					return;
				}
				final Bitmap bitmap = fetch(url);
				mImageCache.addBitmapToMemCache(url, bitmap);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Checked again on the main thread, since the view can be reused during
						// the fetch.
						if (bitmap != null && url.equals(imageView.getTag())) {
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	private Bitmap fetch(String url) {
		File file = mImageCache.getDiskFile(url);
		if (!file.exists()) {
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				FileUtils.copyInputStreamToFile(connection.getInputStream(), file);
			} catch (Exception e) {
				// Drops a partly written file, so that exists() does not take it as cached next
				// time.
				file.delete();
				return null;
			}
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), options);
		int sampleSize = 1;
		// Doubles while both halves still cover the target: 800x600 for 200x150 gives 4, a 200x150
		// bitmap.
		while (options.outWidth / (sampleSize * 2) >= mWidth && options.outHeight / (sampleSize * 2) >= mHeight) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(file.getPath(), options);
	}
}
