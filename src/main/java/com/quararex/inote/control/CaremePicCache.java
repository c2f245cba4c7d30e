package com.quararex.inote.control;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/**
 * LRU cache of camera bitmaps, keyed by "path_id".
 */
public class CaremePicCache {
	private LruCache<String, Bitmap> mMemoryCache;

	public CaremePicCache(Context context) {

		// Get memory class of this device, exceeding this amount will throw an
		// OutOfMemory exception.
		final int memClass = ((ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE))
				.getMemoryClass();

		// Use 1/8th of the available memory for this memory cache.
		final int cacheSize = 1024 * 1024 * memClass / 8;

		// The budget is one eighth of memClass MB in bytes, so 64 gives 8,388,608. Each bitmap is
		// charged getRowBytes times its height.
		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {

			@Override
			protected int sizeOf(String key, Bitmap value) {
				int size = 0;
				if (value != null) {
					if (value != null) {
						size += value.getRowBytes() * value.getHeight();
					}
				}
				return size;
			}
		};
	}

	/**
	 * The first value for a key wins. To replace an entry, call remove first.
	 */
	public void put(String key, Bitmap value) {
		if (this.get(key) == null) {
			mMemoryCache.put(key, value);
		}
	}

	public void remove(String key) {
		if (this.get(key) != null) {
			mMemoryCache.remove(key);
		}
	}

	public Bitmap get(String key) {
		return mMemoryCache.get(key);
	}

	public void clear() {
		mMemoryCache.evictAll();
	}
}
