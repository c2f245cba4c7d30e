package com.quararex.inote.control;

import android.app.ActivityManager;
import android.content.Context;
import android.support.v4.util.LruCache;

import com.quararex.inote.model.Attach;
import com.quararex.inote.util.StringUtil;

/********
 * 附件的内存缓存，以文件路径为键
 */
public class AttchCache {
    /**
     * LRU memory cache of attachment entries, keyed by file path.
     */
    private LruCache<String, Attach> mMemoryCache;

    public AttchCache(Context context) {

        // Get memory class of this device, exceeding this amount will throw an
        // OutOfMemory exception.
        final int memClass = ((ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();

        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = 1048576 * memClass / 8;

        // The budget is one eighth of the memory class in bytes, so memClass 32 gives 4,194,304.
        // sizeOf charges getRowBytes times the bitmap height plus the name length.
        mMemoryCache = new LruCache<String, Attach>(cacheSize) {
        	
            @Override
            protected int sizeOf(String key, Attach value) {
            	int size = 0;
            	if (value != null) {
            		if (value.getBitmap() != null) {
                		size += value.getBitmap().getRowBytes() * value.getBitmap().getHeight();
                	}
            		if (!StringUtil.isEmpty(value.getName())) {
            			size += value.getName().length();
            		}
            	}
                return size;
            }
        };
    }

    /**
     * The first value for a key wins. Later puts for a cached path are ignored until eviction or
     * clear().
     */
    public void put(String key, Attach value) {
    	if (this.get(key) == null) {
    		mMemoryCache.put(key, value);
    	}
    }

    public Attach get(String key) {
        return mMemoryCache.get(key);
    }

	public void clear() {
		mMemoryCache.evictAll();
		
	}
}
