package com.quararex.inote.control;

import android.app.ActivityManager;
import android.content.Context;
import android.support.v4.util.LruCache;

import com.quararex.inote.model.HorizontalNote;
import com.quararex.inote.util.StringUtil;

/**
 * LRU memory cache of horizontal notes, keyed by Long id.
 */
public class HorizontalNoteCache {
    private LruCache<Long, HorizontalNote> mMemoryCache;

    public HorizontalNoteCache(Context context) {

        // Get memory class of this device, exceeding this amount will throw an
        // OutOfMemory exception.
        final int memClass = ((ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();

        // Use 1/16th of the available memory for this memory cache.
        final int cacheSize = 1048576 * memClass / 16;

        // The budget is one sixteenth of memClass MB, so memClass 48 gives 3,145,728. Each entry
        // is charged the bitmap's byte count (getRowBytes times getHeight) plus the title and content lengths in chars.
        mMemoryCache = new LruCache<Long, HorizontalNote>(cacheSize) {

            @Override
            protected int sizeOf(Long key, HorizontalNote value) {
            	int size = 0;
            	if (value != null) {
            		if(value.getBitmap() != null) {
						size += value.getBitmap().getRowBytes() * value.getBitmap().getHeight();
					}
            		if(!StringUtil.isEmpty(value.getTitle())) {
            			size += value.getTitle().length();
            		}
            		if(!StringUtil.isEmpty(value.getContent())) {
            			size += value.getContent().length();
            		}	
            	}
                return size;
            }
        };
    }

    /**
     * The first value for an id wins. It stays until evicted or clear() runs.
     */
    public void put(Long key, HorizontalNote value) {
    	if (this.get(key) == null) {
    		mMemoryCache.put(key, value);
    	}
    }

    public HorizontalNote get(Long key) {
        return mMemoryCache.get(key);
    }

	public void clear() {
		mMemoryCache.evictAll();
		
	}
}
