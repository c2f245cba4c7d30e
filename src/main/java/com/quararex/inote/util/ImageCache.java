package com.quararex.inote.util;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Thumbnails kept in memory (an LRU bounded in bytes) and on disk (one file per URL, the oldest
 * removed first once the folder passes its limit).
 */
public class ImageCache {
	private static final long DISK_CACHE_SIZE = 10 * 1024 * 1024;

	private final LruCache<String, Bitmap> mMemoryCache;
	private final File mDiskDir;

	public ImageCache(ImageCacheParams params) {
		mMemoryCache = new LruCache<String, Bitmap>(params.memCacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
		mDiskDir = params.diskCacheDir;
		mDiskDir.mkdirs();
	}

	public Bitmap getBitmapFromMemCache(String url) {
		return mMemoryCache.get(url);
	}

	public void addBitmapToMemCache(String url, Bitmap bitmap) {
		if (bitmap != null) {
			mMemoryCache.put(url, bitmap);
		}
	}

	/**
	 * Where the picture of this URL is kept on disk.
	 */
	public File getDiskFile(String url) {
		return new File(mDiskDir, StringUtil.md5(url));
	}

	/**
	 * Deletes the least recently written files until the folder fits its limit.
	 */
	public void trimDiskCache() {
		File[] files = mDiskDir.listFiles();
		if (files == null) {
			return;
		}
		long size = 0;
		for (File file : files) {
			size += file.length();
		}
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return Long.compare(a.lastModified(), b.lastModified());
			}
		});
		for (int i = 0; i < files.length && size > DISK_CACHE_SIZE; i++) {
			size -= files[i].length();
			files[i].delete();
		}
	}

	public void clearMemCache() {
		mMemoryCache.evictAll();
	}

	public static class ImageCacheParams {
		private File diskCacheDir;
		private int memCacheSize = 2 * 1024 * 1024;

		public ImageCacheParams(Context context, String diskDirName) {
			diskCacheDir = new File(context.getCacheDir(), diskDirName);
		}

		/**
		 * The memory cache takes an eighth of the memory the system gives the app.
		 */
		public void setMemCacheSizePercent(Context context) {
			int memoryClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
			memCacheSize = memoryClass * 1024 * 1024 / 8;
		}
	}
}
