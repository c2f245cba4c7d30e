/*
 * In-memory LRU cache of note summaries keyed by string, sized by the number of summary characters
 * it holds. Entries without summary text count as size zero, and put never replaces an existing
 * entry.
 */
package com.quararex.inote.control;

import android.app.ActivityManager;
import android.content.Context;
import android.support.v4.util.LruCache;

import com.quararex.inote.model.Summary;

//缓存实现
public class SummaryCache { 
    private LruCache<String, Summary> mMemoryCache; 

	/**
	 * 初始化，缓存大小为应用内存上限的1/16
	 * @param ctx
	 */
	public SummaryCache(Context ctx){ 
		// 使用应用内存上限的1/16作为缓存的大小。
	    int maxMemory = ((ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
	    // getMemoryClass is in megabytes, and the size is counted in summary characters via
	    // sizeOf; a memory class of 64 gives 1024*1024*64/16 = 4,194,304 characters.
	    int cacheSize = 1024 * 1024 * maxMemory / 16; 
	    mMemoryCache = new LruCache<String, Summary>(cacheSize) {
	    	@Override
	    	protected int sizeOf(String key, Summary summary) {
	    		if(null == summary || null == summary.getSummary()){
	    			return 0;
	    		}
	    		// 按摘要的字符数计算缓存大小
	    		return summary.getSummary().length();
	    	}
	    };
	} 
	
	public void put(String key,Summary summary){ 
		// Insert-if-absent: to replace a summary, call remove first or the old value stays.
		if(get(key) == null){
    		mMemoryCache.put(key, summary);
    	}	
	} 
	
	public Summary get(String key){ 
		return mMemoryCache.get(key); 
	} 
	
	public void clear() { 
        mMemoryCache.evictAll();
	}
	
	public void remove(String key) { 
		mMemoryCache.remove(key);
	} 
}
