/*
 * Shows photos decoded at screen size, rotated by their stored degree and optionally filtered with
 * GPUImage. Results are cached in CaremePicCache under "path_id". While a load runs, displayAttach
 * hides the close button and shows the progress bar; one worker runs PicToLoad, which posts
 * PicDisplayer to the UI thread. The displayer always stops the spinner and re-enables the filter
 * through FilterListener. remove recycles the cached bitmap before dropping it.
 */
package com.quararex.inote.control;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.quararex.inote.activity.camera.util.CameraUtil;
import com.quararex.inote.model.ImageFilterPath;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.cyberagent.android.gpuimage.GPUImage;

public class CameraPicLoader {
	/**
	 * One GPUImage instance is shared by all loads; the single worker thread keeps its filter and
	 * image calls sequential.
	 */
	private GPUImage mGPUImage;
	private CaremePicCache memoryCache;

	private ExecutorService executorService;

	private int width;
	private int height;
	
	private FilterListener filterListener;

	public CameraPicLoader(Context activity, FilterListener filterListener) {
		this.filterListener = filterListener;
		this.executorService = Executors.newFixedThreadPool(1);
		memoryCache = new CaremePicCache(activity);
		// The product width * height is passed as the pixel limit when decoding.
		width = activity.getResources().getDisplayMetrics().widthPixels;
		height = activity.getResources().getDisplayMetrics().heightPixels;
		mGPUImage = new GPUImage(activity);
	}

	/**
	 * Recycles before removing; any ImageView still showing this bitmap would fail when drawing it
	 * afterwards.
	 */
	public void remove(String key) {
		if (memoryCache.get(key) != null) {
			memoryCache.get(key).recycle();
		}
		memoryCache.remove(key);
	}

	public void clear() {
		memoryCache.clear();
	}

	public void displayAttach(ImageFilterPath imageFilterPath, long id,
			ImageView picImage, ImageView capCloseImage, ProgressBar progressBar) {
		String path = imageFilterPath.getPath();
		// The id is part of the key, so the same path with two ids caches two bitmaps, for example
		// "/x/a.jpg_3" and "/x/a.jpg_4".
		String key = String.format("%s_%s", path, id);
		Bitmap attachCache = memoryCache.get(key);
		if (attachCache != null) {
			if (attachCache != null && !attachCache.isRecycled()) {
				picImage.setImageBitmap(attachCache);
				capCloseImage.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
			} else {
				capCloseImage.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
				executorService.submit(new PicToLoad(key, imageFilterPath, picImage,
						capCloseImage, progressBar));
			}
		} else {
			capCloseImage.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			executorService.submit(new PicToLoad(key, imageFilterPath, picImage,
					capCloseImage, progressBar));
		}
	}

	class PicToLoad implements Runnable {
		private String key;
		private ImageFilterPath imageFilterPath;
		private Bitmap bitmap;
		private ImageView picImage;
		private ProgressBar progressBar;
		private ImageView capCloseImage;

		public PicToLoad(String key, ImageFilterPath imageFilterPath,
				ImageView picImage, ImageView capCloseImage,
				ProgressBar progressBar) {
			this.key = key;
			this.picImage = picImage;
			this.imageFilterPath = imageFilterPath;
			this.capCloseImage = capCloseImage;
			this.progressBar = progressBar;
		}

		@Override
		public void run() {
			this.initBitmap(true);
			if (this.imageFilterPath.getImageFilter() != null
					&& this.bitmap != null && !this.bitmap.isRecycled()) {

				try {
					mGPUImage.setFilter(this.imageFilterPath.getImageFilter());
					mGPUImage.setImage(this.bitmap);
					// Replaces the decoded bitmap with the filtered copy that GPUImage returns.
					this.bitmap = mGPUImage.getBitmapWithFilterAppliedNoThread();
				} catch (OutOfMemoryError error) {
					System.gc();
					this.initBitmap(false);
				} catch (Exception e) {
					this.initBitmap(false);
				}
			} else {
				this.initBitmap(false);
			}
			// A failed decode is not cached, so the next displayAttach for this key tries again.
			if (this.bitmap != null) {
				memoryCache.put(key, this.bitmap);
			}

			// Posted even when bitmap is null, so the spinner stops and filtering is re-enabled.
			PicDisplayer displayer = new PicDisplayer();
			Activity activity = (Activity) picImage.getContext();
			activity.runOnUiThread(displayer);
		}

		/**
		 * Decodes with the screen pixel count as the limit and rotates only when the degree is
		 * positive; if rotation runs out of memory, the unrotated bitmap is kept.
		 */
		private void initBitmap(boolean hd) {
			this.bitmap = CameraUtil.decodeBitmap(imageFilterPath.getPath(),
					width * height, true);
			if (this.bitmap != null && imageFilterPath.getDegree() > 0) {
				Matrix matrix = new Matrix();
				matrix.postRotate(imageFilterPath.getDegree()); // 旋转angle度
				try {
					this.bitmap = Bitmap.createBitmap(this.bitmap, 0, 0,
							this.bitmap.getWidth(), this.bitmap.getHeight(),
							matrix, true);// 从原图中创建新图
				}catch (OutOfMemoryError error) {
					System.gc();
				}
			}
		}

		// Used to display note picture and text in the UI thread
		class PicDisplayer implements Runnable {
			@Override
			public void run() {
				if (bitmap != null && !bitmap.isRecycled()) {
					picImage.setImageBitmap(bitmap);
					capCloseImage.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.GONE);
				} else {
					// Nothing could be decoded: the spinner stops and the photo can still be removed.
					capCloseImage.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.GONE);
				}
				// Filter controls come back after every load, whether or not it succeeded.
				if (filterListener != null) {
					filterListener.setFilterEnable(true);
				}
			}
		}
	}
}
