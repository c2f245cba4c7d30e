/*
 * Loads edit-bar thumbnails into an LRU bitmap cache keyed by file path, using three worker
 * threads for misses. A missing file gets a placeholder resource chosen by isHand. displayAttach
 * records path to view and view to path. Each task posts its result through a Handler created with
 * the task, and the image is set only if the view is still bound to that path. clear empties both
 * the cache and the path map, so queued tasks skip their work.
 */
package com.quararex.inote.control;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.widget.ImageView;
import android.widget.TextView;

import com.quararex.inote.R;
import com.quararex.inote.activity.camera.util.CameraUtil;
import com.quararex.inote.adapter.AttachArrayAdapter;
import com.quararex.inote.model.AttachFile;
import com.quararex.inote.util.MessageHandlerUtil;
import com.quararex.inote.util.Setting;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EditBarAttachLoader {

	/**
	 * Budget in bytes is one eighth of memClass MB, so memClass 64 gives 8,388,608.
	 */
	private LruCache<String, Bitmap> mMemoryCache;

	private Context context;
	private int width;

	private ExecutorService executorService;

	private Map<String, ImageView> attachViewsCache = Collections
			.synchronizedMap(new WeakHashMap<String, ImageView>());

	/**
	 * Maps an ImageView to the path it was last bound to.
	 */
	private Map<ImageView, String> viewKeys = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());

	SimpleDateFormat dateFormat = null;

	public EditBarAttachLoader(Context context, int width) {
		this.context = context;
		// Get memory class of this device, exceeding this amount will throw an
		// OutOfMemory exception.
		final int memClass = ((ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();

		// Use 1/8th of the available memory for this memory cache.
		final int cacheSize = 1024 * 1024 * memClass / 8;

		// Up to three decodes run at once, so results can finish out of submission order; viewKeys
		// keeps a late result off a reused view.
		executorService = Executors.newFixedThreadPool(3);// 大小为3的线程池
		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {

			@Override
			protected int sizeOf(String key, Bitmap value) {
				// The cache size will be measured in bytes rather than number
				// of items.
				int size = 0;
				if (value != null) {
					// A recycled bitmap is charged zero bytes.
					if (value != null && !value.isRecycled()) {
						size += value.getRowBytes() * value.getHeight();
					}
				}
				return size;
			}
		};
		this.dateFormat = Setting.getSystemDateFormat(context);
		this.width = width;
	}

	public void clear() {
		mMemoryCache.evictAll();
		attachViewsCache.clear();
	}

	public void displayAttach(int position, Boolean isHand,
			AttachFile attachFile, ImageView attachImage) {
		String key = attachFile.getFile().getPath();
		// Binding the view to the new path here makes an older pending result for this view fail
		// the viewKeys check in the handler.
		attachViewsCache.put(key, attachImage);
		viewKeys.put(attachImage, key);

		Bitmap attachCache = mMemoryCache.get(key);
		// A recycled cache entry counts as a miss and is decoded again.
		if (attachCache != null && !attachCache.isRecycled()) {
			attachImage.setImageBitmap(attachCache);
		} else {
			executorService.submit(new EditBarAttathToLoad(isHand, key,
					attachFile, attachImage));
		}
	}

	/**
	 * The view now shows something this loader does not fill: a pending load for its old path
	 * leaves it alone.
	 */
	public void unbind(ImageView attachImage) {
		// Removing the binding makes the handler skip any result still pending for this view.
		viewKeys.remove(attachImage);
	}

	/**
	 * Same lookup as AttachLoader.getIcon: the text after the last dot is matched exactly, and no
	 * dot or an unknown extension gives fi_text.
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
	 * Loads the attachment image
	 * 
	 */
	class EditBarAttathToLoad implements Runnable {
		private String key;
		private AttachFile attachFile;
		private Bitmap bitmap;
		private ImageView attachImage;
		private TextView attachView;
		private boolean isHand;

		public EditBarAttathToLoad(Boolean isHand, String key,
				AttachFile attachFile, ImageView attachImage) {
			this.key = key;
			this.attachFile = attachFile;
			this.attachImage = attachImage;
			this.isHand = isHand;
		}

		@Override
		public void run() {
			// Skips work when the path is no longer in attachViewsCache, for example after clear.
			if (isReused())
				return;
			// A missing file gets a placeholder: rcd_bg when isHand is set, icon_pic otherwise.
			if (attachFile.getFile() != null && attachFile.getFile().exists()) {
				bitmap = CameraUtil.decodeFile(attachFile.getFile(), 150);
			} else {
				if (isHand) {
					bitmap = BitmapFactory.decodeResource(
							context.getResources(), R.drawable.rcd_bg);
				} else {
					bitmap = BitmapFactory.decodeResource(
							context.getResources(), R.drawable.icon_pic);
				}
			}
			// Placeholders are cached under the file path as well, so later calls skip the decode.
			mMemoryCache.put(key, bitmap);
			// Hands the result to mHandler, whose thread sets the image.
			MessageHandlerUtil.sendMessageToHandler(mHandler, 1);

		}

		boolean isReused() {
			ImageView attachView = attachViewsCache.get(key);
			if (attachView == null)
				return true;
			return false;
		}

		/**
		 * Created when the task is constructed in displayAttach, so it binds to that thread's
		 * Looper; displayAttach must run on a thread with a Looper, normally the UI thread.
		 */
		private Handler mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					// Applies the bitmap only while the view is still bound to this task's path.
					if (bitmap != null && !bitmap.isRecycled()
							&& key.equals(viewKeys.get(attachImage))) {
						attachImage.setImageBitmap(bitmap);
					}
					break;
				}
			}
		};
	}

}
