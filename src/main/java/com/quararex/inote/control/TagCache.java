/*
 * Keeps TagCount values in an LRU cache keyed by Long, with a budget derived from the device
 * memory class. Because sizeOf returns the tag name's length, the budget counts characters, not
 * bytes. put never replaces an existing entry.
 */
package com.quararex.inote.control;

import android.app.ActivityManager;
import android.content.Context;
import android.support.v4.util.LruCache;

import com.quararex.inote.model.TagCount;

public class TagCache {
	
	private LruCache<Long, TagCount> mMemoryCache;
	
	public TagCache(Context context) {
		// Get memory class of this device, exceeding this amount will throw an
		// OutOfMemory exception.
		final ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
		final int memClass = am.getMemoryClass();
		// For a memory class of 64 MB: 1024 * 1024 * 64 / 8 = 8,388,608 units.
		final int cacheSize = 1024 * 1024 * memClass / 8;
		
		mMemoryCache = new LruCache<Long, TagCount>(cacheSize) {
			
			@Override
			protected int sizeOf(Long key, TagCount tagCount) {
				// A null TagCount or null name counts as size 0 against the budget.
				return tagCount != null && tagCount.getTagName() != null ? tagCount.getTagName().length() : 0;
			}
			
		};
	}

	public void put(Long noteId, TagCount tagCount) {
		// The first value stored for a key wins. The lookup also marks that entry as recently
		// used.
		if (get(noteId) == null) {
			mMemoryCache.put(noteId, tagCount);
		}
	}
	
	public TagCount get(Long key) {
		return mMemoryCache.get(key);
	}
	
	public void clear() {
		mMemoryCache.evictAll();
	}
}
