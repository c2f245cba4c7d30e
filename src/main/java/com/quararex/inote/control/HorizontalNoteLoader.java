/*
 * Shows a note row's title, plain-text summary or first image attachment, loading on background
 * threads the notes not yet in memory. displayHorizontalNote first registers a holder keyed by
 * note id, with the row's title view as its identity. On a cache hit it fills the views at once;
 * on a miss it queues a HorizontalNoteToLoad. That task decodes a thumbnail, caches the result in
 * HorizontalNoteCache and posts a displayer to the UI thread. isReused is checked before the work,
 * after caching and again on the UI thread, so a row rebound to another note in the meantime is
 * never overwritten with stale data.
 */
package com.quararex.inote.control;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quararex.inote.R;
import com.quararex.inote.api.MaiKuStorageV2;
import com.quararex.inote.model.AttachFile;
import com.quararex.inote.model.HorizontalNote;
import com.quararex.inote.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;

public class HorizontalNoteLoader {

	// 引用映射：Long note_id-> Holder
	private Map<Long, HorizontalNoteHolder> horizontalNoteViewsCache = Collections.synchronizedMap(new HashMap<Long, HorizontalNoteHolder>());
	/**
	 * Fixed pool of three threads: at most three rows load at once and further misses wait in the
	 * queue.
	 */
	private ExecutorService executorService;

	// 手机里的缓存图片
	private HorizontalNoteCache memoryCache;
	private Context context;
	
	/**
	 * Target size for decodeFile: images are halved only while both edges stay at or above this
	 * value.
	 */
	private int width;

	public HorizontalNoteLoader(Context context, int width) {
		this.context = context;
		this.width = width;
		executorService = Executors.newFixedThreadPool(3);
		memoryCache = new HorizontalNoteCache(context);
	}
	
	/**
	 * 取缓存列表
	 * @param note_id
	 * @param mCursor
	 * @param titleText
	 * @param detailText
	 * @param thumbnailImage
	 */
	public void displayHorizontalNote(long note_id, Cursor mCursor, TextView titleText, TextView detailText,
			ImageView thumbnailImage) {
		// 将保存了控件的HorizontalNoteHolder对象保存起来
		HorizontalNoteHolder holder = new HorizontalNoteHolder(titleText, detailText, thumbnailImage);
		// The holder is registered before the cache lookup so that isReused() in a queued load
		// finds it.
		// A recycled row drops the holder of the note it showed before.
		synchronized (horizontalNoteViewsCache) {
			// Iterating a synchronizedMap view requires holding the map's lock, hence the
			// enclosing block; rows are matched by identity of the title view, not by note id.
			Iterator<HorizontalNoteHolder> it = horizontalNoteViewsCache.values().iterator();
			while (it.hasNext()) {
				if (it.next().getTitle() == titleText) {
					it.remove();
				}
			}
		}
		// If two rows show the same note id, the later one replaces the earlier holder, and the
		// earlier row's pending load then fails isReused and is dropped.
		horizontalNoteViewsCache.put(note_id, holder);

		// 从管理内存中拿缓存数据（这里没有再从sdcard中拿）
		HorizontalNote horizontalNote = memoryCache.get(note_id);
		// 内存中拿到了
		if (horizontalNote != null) {

			// 图片可用
			if (horizontalNote.getBitmap() != null && !horizontalNote.getBitmap().isRecycled()) {
				// 显示图片和title
				titleText.setVisibility(View.VISIBLE);
				detailText.setVisibility(View.GONE);
				titleText.setText(horizontalNote.getTitle());
				if(horizontalNote.getEncry() == 1){ // 加密笔记
					thumbnailImage.setImageBitmap(null);
					thumbnailImage.setVisibility(View.GONE);
					// 同时显示加密提示
					detailText.setText(context.getResources().getString(R.string.note_encry_tip));
				}else{
					thumbnailImage.setVisibility(View.VISIBLE);
					thumbnailImage.setImageBitmap(horizontalNote.getBitmap());
				}
			} else {
				// 图片不可用
				// 显示标题和摘要
				thumbnailImage.setImageBitmap(null);
				thumbnailImage.setVisibility(View.GONE);
				titleText.setVisibility(View.VISIBLE);
				detailText.setVisibility(View.VISIBLE);
				titleText.setText(horizontalNote.getTitle());
				if(horizontalNote.getEncry() == 1){ // 加密笔记
					detailText.setText(context.getResources().getString(R.string.note_encry_tip));
				}else{
					detailText.setText(horizontalNote.getContent());
				}
			}
		} else {
			// 内存中没有缓存数据
			executorService.submit(new HorizontalNoteToLoad(note_id, mCursor.getInt(7), mCursor.getString(1), mCursor.getString(8), titleText, detailText, thumbnailImage));
		}

	}

	/**
	 * Reads the image bounds first without allocating pixels, then decodes again with a
	 * power-of-two sample size; returns null if the file cannot be opened.
	 */
	private Bitmap decodeFile(File f) {
		Bitmap bitmap = null;
		try {
			// decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			FileInputStream in = new FileInputStream(f);
			try {
				BitmapFactory.decodeStream(in, null, o);
			} finally {
				IOUtils.closeQuietly(in);
			}

			final int REQUIRED_SIZE = width;
			int width_tmp = o.outWidth;
			int height_tmp = o.outHeight;
			int scale = 1;
			// Example with width 200 and a 1600x1200 image: 800x600 passes (scale 2), 400x300
			// passes (scale 4), and at 200x150 the height 150 < 200 stops the loop, so the image
			// decodes at about 400x300.
			while (true) {
				if (width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE)
					break;

				width_tmp /= 2;
				height_tmp /= 2;
				scale *= 2;
			}

			// Fresh options object, so inJustDecodeBounds is false and this pass returns real
			// pixels.
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			FileInputStream in2 = new FileInputStream(f);
			try {
				bitmap = BitmapFactory.decodeStream(in2, null, o2);
			} finally {
				IOUtils.closeQuietly(in2);
			}
		} catch (FileNotFoundException e) {
		}
		return bitmap;
	}

	/**
	 * One background load for one row; the title, content and encryption flag are taken from the
	 * cursor when the task is created, so the cursor can move on before the task runs.
	 */
	class HorizontalNoteToLoad implements Runnable {
		// 控件
		private TextView titleText;
		private TextView detailText;
		private ImageView thumbnailImage;
		
		private String title;
		private String content;
		private long id;
		private int encry;
		private Bitmap bitmap = null;

		/**
		 * The encryption flag (1 means encrypted) comes from cursor column 7, the title from
		 * column 1 and the content from column 8.
		 */
		public HorizontalNoteToLoad(long id, int encry, String title, String content, TextView titleText, TextView detailText, ImageView thumbnailImage) {
			this.id = id;
			this.encry = encry;
			this.title = title;
			this.content = content;
			this.titleText = titleText;
			this.detailText = detailText;
			this.thumbnailImage = thumbnailImage;
		}

		/**
		 * True when no holder for this id is registered with this load's views, in which case the
		 * load is dropped.
		 */
		boolean isReused() {
			HorizontalNoteHolder horizontalNoteHolder = horizontalNoteViewsCache.get(id);
			if (horizontalNoteHolder == null || horizontalNoteHolder.getTitle() != titleText) {
				return true;
			}
			return false;
		}

		public void run() {

			// Skips all disk and database work when the row has already been rebound to another
			// note.
			if (!isReused()) {

				// Encrypted notes never search attachments, so their cached entry carries no
				// bitmap.
				if(encry != 1){
					// 搜索附件，读取bitmap
					List<AttachFile> attachFileList = MaiKuStorageV2.getAttachFileListByNote_ID(id);

					for (AttachFile attachFile : attachFileList) {
						File file = attachFile.getFile();
						boolean fileExists = file.exists();
						if (fileExists) {
							String fileName = attachFile.getFileName().toLowerCase();
							// Case-insensitive suffix match on the attachment name decides which
							// attachments are tried as images.
							if (fileName.endsWith("png") || fileName.endsWith("jpg") || fileName.endsWith("jpeg") || fileName.endsWith("bmp")) {
								// 解码失败时继续尝试下一个图片附件
								try {
									bitmap = decodeFile(file);
									// The first image attachment whose decode does not throw ends
									// the search, even if decodeFile returned null; only
									// OutOfMemoryError or another exception moves on to the next
									// attachment.
									break;
								} catch (OutOfMemoryError e) {  
									bitmap = null;
								} catch (Exception e) {  
									bitmap = null;
								} 
							}
						}
					}
				}
				
				// Content is stripped of HTML before caching, so this load and later cache hits
				// both show plain text; the entry is cached even without a bitmap.
				content = StringUtil.removeHtmlTag(content,false);
				
				// 将读取的数据保存到缓存中，算是二级缓存
				memoryCache.put(id, new HorizontalNote(bitmap, title, content, encry));

				// 拿到缓存后再查看引用映射
				if (!isReused()) {
					// holder和id都被保存起来了
					HorizontalNoteDisplayer displayer = new HorizontalNoteDisplayer();

					// Thread需要显示到View上来
					// 使用了runOnUiThread方法，会直接从子线程运行到ui线程，实现UI的更新
					Activity activity = (Activity) titleText.getContext();
					// The title view's context must be an Activity, or the cast throws; view
					// updates must run on the UI thread.
					activity.runOnUiThread(displayer);
				}

			}

		}

		class HorizontalNoteDisplayer implements Runnable {

			public void run() {
				// Checked again on the UI thread because the row can be rebound between posting
				// and running this displayer.
				if (!isReused()) {
					// 显示标题和内容
					titleText.setVisibility(View.VISIBLE);
					titleText.setText(title);
					// 如果是个加密笔记
					if (encry == 1) {
						thumbnailImage.setImageBitmap(null);
						thumbnailImage.setVisibility(View.GONE);
						detailText.setVisibility(View.VISIBLE);
						detailText.setText(context.getResources().getString(R.string.note_encry_tip));
					}else{
						if (bitmap != null && !bitmap.isRecycled()) { // 有图片
							thumbnailImage.setVisibility(View.VISIBLE);
							thumbnailImage.setImageBitmap(bitmap);
							detailText.setVisibility(View.GONE);
						} else {
							thumbnailImage.setImageBitmap(null);
							thumbnailImage.setVisibility(View.GONE);
							detailText.setVisibility(View.VISIBLE);
							detailText.setText(content);
						}
					}
				}
			}
		}

	}

	// 图片视图持有者
	class HorizontalNoteHolder {
		// 属性
		private TextView title;
		private TextView detail;
		private ImageView thumbnail;

		public HorizontalNoteHolder(TextView title, TextView detail, ImageView thumbnail) {
			super();
			this.title = title;
			this.detail = detail;
			this.thumbnail = thumbnail;
		}

		/**
		 * The title view serves as the row's identity in both the recycling scan and isReused.
		 */
		public TextView getTitle() {
			return title;
		}

		public void setTitle(TextView title) {
			this.title = title;
		}

		public TextView getDetail() {
			return detail;
		}

		public void setDetail(TextView detail) {
			this.detail = detail;
		}

		public ImageView getThumbnail() {
			return thumbnail;
		}

		public void setThumbnail(ImageView thumbnail) {
			this.thumbnail = thumbnail;
		}
	}
}
