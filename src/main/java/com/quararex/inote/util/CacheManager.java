/*
 * Saves image streams as files in an images folder on external storage and keeps that folder under
 * a size cap. Before each write, checkCacheDirect recreates the folders and sums the folder size
 * recursively. When the total reaches 200 MB, the oldest-modified files are deleted until at least
 * 100 MB is freed. getInstanse lazily creates one shared instance, and the constructor also makes
 * sure the folder exists.
 */
package com.quararex.inote.util;

import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;

public class CacheManager {
	
	/**
	 * 200 * 1024 * 1024 = 209,715,200 bytes, which fits in an int.
	 */
	private static final int SPACE_LIMIT = 200 * 1024 * 1024;	//图片缓存目录大小的上限
	public static final String CACHE_BASE_DIRECTORY = Environment.getExternalStorageDirectory() + File.separator + "maiku";
	public static final String CACHE_DIRECTORY = Environment.getExternalStorageDirectory() + File.separator + "maiku" + File.separator + "images";
	private static CacheManager mCacheManager = null;
	
	public static CacheManager getInstanse()
	{
		if(mCacheManager==null)
		{
			mCacheManager = new CacheManager();
		}
		return mCacheManager;
		
	}
	
	public CacheManager()
	{
		File cacheDirectory = new File(CACHE_DIRECTORY);
		if(!cacheDirectory.exists() || !cacheDirectory.isDirectory()){
			cacheDirectory.mkdirs();
		}
	}
	
	/**
	 * 把指定的输入流写把 SD 卡指定文件 
	 * 
	 * @param is
	 * @param fileName
	 * @throws Exception
	 */
	public boolean storeImageInSD(InputStream is, String fileName) throws Exception{
		// The size check runs before the write, so a new file can push the folder past the cap
		// until the next store.
		checkCacheDirect();
		if (is != null) {
			File imageFile = new File(CACHE_DIRECTORY + File.separator + fileName); 
			// Returns false if the file already exists, and the output stream below then
			// overwrites it.
			imageFile.createNewFile();
			try {
				BufferedOutputStream fos = new BufferedOutputStream(new FileOutputStream(imageFile));
				try {
					byte[] buffer = new byte[4096];
					int dataLength = 0; 			
					// read returns -1 at end of stream; the loop also stops on a 0-byte read.
					while((dataLength = is.read(buffer)) >0) {
						if(buffer != null)
							fos.write(buffer, 0, dataLength);
					}
				} finally {
					fos.close();
				}
			} finally {
				// The nested finally blocks close the output first and then the caller's input
				// stream, even if a write throws; callers must not reuse the stream.
				is.close();
			}
			return true;
		}
		// A null stream returns false without creating a file, but the folder check above has
		// still run.
		return false;
	}

	public void checkCacheDirect() {
		File cacheDirectoryBaseFile = new File(CACHE_BASE_DIRECTORY);
		if(!cacheDirectoryBaseFile.exists() || !cacheDirectoryBaseFile.isDirectory()){
			cacheDirectoryBaseFile.mkdirs();
		}
		File cacheDirectoryFile = new File(CACHE_DIRECTORY);
		if(!cacheDirectoryFile.exists() || !cacheDirectoryFile.isDirectory()){
			cacheDirectoryFile.mkdirs();
		}
		long directorySize = getDirectorySize(cacheDirectoryFile);
		if(directorySize >= SPACE_LIMIT) {
			clearUnUsedPicture();
		}
	}
	
	private void clearUnUsedPicture() {
		File directFile = new File(CACHE_DIRECTORY);
		// Deletes oldest first until the counted bytes reach 100 MB: with 210 MB of files, about
		// 110 MB is left. Each file's length is counted before deletion, even if the delete fails.
		final long DEKETE_SPACE_LIMIT =100 * 1024* 1024;//100M
		long clearSize = 0l;
		File[] flist = directFile.listFiles();
		if(flist != null) {
			Arrays.sort(flist, new LastModifiedFileComparator());
			for(int i=0; i<flist.length; i++) {
				/**删除的大小*/
				clearSize += flist[i].length();
				flist[i].delete();
				if(clearSize >= DEKETE_SPACE_LIMIT){
					break;
				}
			}
		}
	}
	
	/**
	 * 文件上次修改时间比较器
	 */
	class LastModifiedFileComparator implements Comparator<File> {
		public int compare(File f1, File f2) {
			int resule = 0;
			if(f1 != null && f2 != null) {
				// Uses the sign of the long difference instead of casting it to int, so large gaps
				// cannot overflow; the sort is ascending, oldest first, and null entries compare
				// equal.
				long gap = f1.lastModified() - f2.lastModified(); 
				if(gap < 0)
					resule = -1;
				else if (gap > 0)
					resule = 1;
			}
			return resule;
		}
	}
	/**
	 * 返回directory目录下所有文件总计size 
	 * @param directory
	 * @return
	 */
	private long getDirectorySize(File directory) {
		long space = 0;
		File[] flist = directory.listFiles();
		if(flist != null) {
			for(int i=0; i<flist.length; i++) {
				/**递归如果有文件夹，累加目录下所有文件的大小。如果是文件递归结束*/
				if(flist[i].isDirectory()) { 	
					space += getDirectorySize(flist[i]);
				}else {
					space += flist[i].length();
				}
			}
		}
		return space;
	}

}
