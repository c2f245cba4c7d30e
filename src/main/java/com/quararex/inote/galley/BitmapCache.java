package com.quararex.inote.galley;

import android.graphics.Bitmap;

import com.quararex.inote.activity.camera.ImageViewTouchBase;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the decoded bitmaps of the last few list positions. As the image view's recycler it frees
 * a bitmap the view drops only when the cache does not hold it.
 */
public class BitmapCache implements ImageViewTouchBase.Recycler {
	private final int mSize;
	// access order: the eldest entry is the least recently used one
	private final LinkedHashMap<Integer, Bitmap> mEntries = new LinkedHashMap<Integer, Bitmap>(8, 0.75f, true);

	public BitmapCache(int size) {
		mSize = size;
	}

	public synchronized Bitmap getBitmap(int pos) {
		return mEntries.get(pos);
	}

	/**
	 * null removes the position. Beyond the size the least recently used position is dropped; a
	 * view may still show it, so it is not recycled here.
	 */
	public synchronized void put(int pos, Bitmap bitmap) {
		if (bitmap == null) {
			mEntries.remove(pos);
			return;
		}
		mEntries.put(pos, bitmap);
		Iterator<Map.Entry<Integer, Bitmap>> it = mEntries.entrySet().iterator();
		while (mEntries.size() > mSize && it.hasNext()) {
			it.next();
			it.remove();
		}
	}

	public synchronized void clear() {
		mEntries.clear();
	}

	@Override
	public synchronized void recycle(Bitmap b) {
		if (b != null && !b.isRecycled() && !mEntries.containsValue(b)) {
			b.recycle();
		}
	}
}
