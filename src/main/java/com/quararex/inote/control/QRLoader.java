/*
 * Decodes an image blob taken from the current cursor row and shows it in an ImageView. Bitmaps
 * are cached in CaremePicCache under the id as a string. A single worker thread decodes, and a
 * UI-thread displayer sets the image only if the view is still mapped to the same key. A cached
 * bitmap that has been recycled counts as missing and is decoded again.
 */
package com.quararex.inote.control;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class QRLoader {
	private ExecutorService executorService;
	
	//手机里的缓存图片
	private CaremePicCache memoryCache;

	/**
	 * Weak keys let discarded ImageViews be collected; the value is the key the view was last
	 * asked to show, so rebinding a view replaces it.
	 */
	private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

	public QRLoader(Context context){
    	executorService = Executors.newFixedThreadPool(1);
    	memoryCache = new CaremePicCache(context);
    }
    
    /**
     * Recycles the cached bitmap before dropping it, so its pixels are freed at once rather than
     * when it is garbage collected.
     */
    public void remove(String key) {
    	//回收
    	if(memoryCache.get(key) != null){
    		memoryCache.get(key).recycle();
    	}
    	memoryCache.remove(key);
    }
    
    public void clear() {
    	memoryCache.clear();
    }
	
	public void displayAttach(long id, ImageView picImage, Cursor mCursor) {
		String key = String.valueOf(id);
		imageViews.put(picImage, key);
		
		//取bitmap
		Bitmap bitmap = memoryCache.get(key);
		// A cached but recycled bitmap cannot be drawn, so it is decoded from the cursor blob
		// again.
		if(bitmap != null){
			//如果bitmap已被回收，无法使用了，从数据库中重新读取
			if (null != bitmap && !bitmap.isRecycled()){
				//设置
				picImage.setImageBitmap(bitmap);
			}else{
				executorService.submit(new PicToLoad(key, picImage, mCursor));
			}
		}else{
			executorService.submit(new PicToLoad(key, picImage, mCursor));
		}
		
	}

    //照片
	class PicToLoad implements Runnable {  
        private Cursor mCursor;
        private ImageView picImage;
        private String key; //key
        private Bitmap bitmap;
        private byte[] image;
         
        /**
         * Created on the calling thread so the blob is read while the cursor still points at this
         * row; the worker never touches the cursor.
         */
        public PicToLoad(String key, ImageView img, Cursor cursor){  
            this.key = key;
            this.mCursor = cursor;
            this.picImage = img;
            // Throws if there is no "bitmap" column.
            this.image = cursor.getBlob(cursor.getColumnIndexOrThrow("bitmap"));
        }  
        
        public void run() { 
        	// Decodes the blob read from the cursor's current row when this load was created.
    		if (image != null) {
    				bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
    		}
    		
    		//存入管理内存
    		memoryCache.put(key, bitmap);
    		
        	PicDisplayer displayer = new PicDisplayer();  
			Activity activity=(Activity)picImage.getContext();
			activity.runOnUiThread(displayer);
        }
        
        class PicDisplayer implements Runnable {
            public void run(){  
            	// Draws only if the view has not since been rebound to another id, so a late load
            	// cannot overwrite a newer image.
            	if (null != bitmap && !bitmap.isRecycled() && key.equals(imageViews.get(picImage))){
            		picImage.setImageBitmap(bitmap);  
            	}
            }  
        }  
    }  
	
}
