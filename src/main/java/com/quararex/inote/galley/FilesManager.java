/*
 * Hands files to other apps and to system settings. Sharing builds an ACTION_SEND or
 * ACTION_SEND_MULTIPLE intent and opens a chooser through the stored Context, and the multi-file
 * sends fall back to the single-file path when only one Uri results. setWallpaper streams an image
 * file into WallpaperManager. setRingtone makes sure the audio file has a MediaStore row before
 * pointing the chosen default sounds at it.
 */
package com.quararex.inote.galley;

import android.app.WallpaperManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.quararex.inote.R;
import com.quararex.inote.util.FileUtil;
import com.quararex.inote.util.MimeUtil;
import com.quararex.inote.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 功能：文件管理类
 */
public class FilesManager {
	public static FilesManager instance;
	private Context context;

	/**
	 * Only the first call creates the instance, so the Context passed then is used by every later
	 * caller and later arguments are ignored.
	 */
	public static FilesManager getInstance(Context context) {
		if (instance == null) {
			instance = new FilesManager(context);
		}
		return instance;
	}

	public FilesManager(Context context) {
		this.context = context;
	}

	/**
	 * 分享单个文件
	 * 
	 * @param file
	 */
	public void sendFile(File file) {
		Intent sendIntent = new Intent(Intent.ACTION_SEND);

		// A directory is shared as a multi-send of the Uris FileUtil collects under it, with a
		// wildcard type.
		if (file != null && file.isDirectory()) {
			ArrayList<Uri> uris = new ArrayList<Uri>();
			FileUtil.getFilesUriList(file, uris);
			sendIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
			sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
			sendIntent.setType("*/*");
		} else {
			String fileExtension = MimeUtil.getFileExtensionFromUrl(file
					.getAbsolutePath());
			String mime = MimeUtil.getSingleton().getMimeTypeFromExtension(
					fileExtension);
			if (!StringUtil.isEmpty(mime)) {
				if (Build.VERSION.SDK_INT <= 10 && mime.startsWith("application")) {
					mime = "*/*";
				}
				sendIntent.setType(mime);
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, file.getName());
				sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
			} else {
				sendIntent.setType("*/*");
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, file.getName());
				sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
			}
		}

		context.startActivity(Intent.createChooser(sendIntent,
				context.getString(R.string.send)));
	}

	/** 分享多个文件 */
	public void sendFiles(List<FileInfo> lstFile) {
		ArrayList<Uri> imageUris = FileUtil.getUriList(lstFile);
		// No Uris means nothing was selected, so only a toast is shown; exactly one Uri is turned
		// back into a File so sendFile can pick a specific MIME type.
		if (imageUris.isEmpty()) {
			Toast.makeText(context, R.string.please_select_at_least_one,
					Toast.LENGTH_SHORT).show();
		} else if (imageUris.size() == 1) {
			Uri uri = imageUris.get(0);
			File file = new File(uri.getPath());
			sendFile(file);
		} else {
			Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
			sendIntent.putExtra(Intent.EXTRA_STREAM, imageUris);
			sendIntent.setType("*/*");

			context.startActivity(Intent.createChooser(sendIntent,
					context.getString(R.string.share)));
		}
	}

	/** 分享多个文件 */
	public void sendSetMimeFiles(List<FileInfo> lstFile, String setMime) {
		ArrayList<Uri> imageUris = FileUtil.getUriList(lstFile);
		if (imageUris.isEmpty()) {
			Toast.makeText(context, R.string.please_select_at_least_one,
					Toast.LENGTH_SHORT).show();
		} else if (imageUris.size() == 1) {
			Uri uri = imageUris.get(0);
			File file = new File(uri.getPath());
			sendFile(file);
		} else {
			Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
			sendIntent.putExtra(Intent.EXTRA_STREAM, imageUris);
			if (StringUtil.isEmpty(setMime)) {
				sendIntent.setType("*/*");
			} else {
				sendIntent.setType(setMime);
			}

			context.startActivity(Intent.createChooser(sendIntent,
					context.getString(R.string.share)));
		}
	}

	/**
	 * 设置壁纸
	 * 
	 * @param context
	 * @param path
	 */
	public static boolean setWallpaper(Context context, File path) {
		// Becomes true only if setStream returns without throwing; any exception is logged and
		// false is returned.
		boolean flag = false;
		FileInputStream in = null;
		try {
			WallpaperManager mWallpaperManager = WallpaperManager
					.getInstance(context);
			in = new FileInputStream(path);
			mWallpaperManager.setStream(in);
			flag = true;
		} catch (Exception e) {
			Log.e("setWallpaper", "setWallpaper", e);
		} finally {
			// The stream is closed whether or not setting succeeded; a close failure is logged and
			// does not change the result.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Log.e("setWallpaper", "close", e);
				}
			}
		}
		return flag;
	}

	/**
	 * 设置来电铃声、通知铃声或闹铃
	 * 
	 * @param path
	 *            铃声文件
	 * @param ringTone
	 *            是否设为来电铃声
	 * @param notification
	 *            是否设为通知铃声
	 * @param alarm
	 *            是否设为闹铃
	 */
	public boolean setRingtone(Context context, File path, boolean ringTone,
			boolean notification, boolean alarm) {
		boolean flag = false;
		String baseUri = "content://media/external/audio/media/";
		ContentValues helpValues = new ContentValues();
		helpValues.put(MediaStore.MediaColumns.DATA, path.getAbsolutePath());
		String fileName = path.getName();
		// Title is the name minus its last extension, e.g. song.mp3 gives song; pos > 0 keeps a
		// name like .ogg whole.
		int pos = fileName.lastIndexOf(".");
		if (pos > 0)
			fileName = fileName.substring(0, pos);
		helpValues.put(MediaStore.MediaColumns.TITLE, fileName);
		helpValues.put(MediaStore.MediaColumns.SIZE, path.length());
		String mime = MimeUtil.getSingleton().getMimeTypeFromExtension(
				MimeUtil.getFileExtensionFromUrl(path.getAbsolutePath()
						.toLowerCase()));
		helpValues.put(MediaStore.MediaColumns.MIME_TYPE, mime);
		String[] columns = new String[] { MediaStore.Audio.Media._ID,
				MediaStore.MediaColumns.DATA };
		// Looks for MediaStore audio rows whose DATA column equals this file's absolute path.
		Cursor cursor = context.getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
				MediaStore.MediaColumns.DATA + "=?",
				new String[] { path.getAbsolutePath() }, null);
		if (null != cursor) {
			try {
			if (cursor.getCount() == 1) {
				cursor.moveToFirst();
				long ringtoneIdLong = cursor.getLong(0);
				context.getContentResolver().update(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
						helpValues,
						MediaStore.MediaColumns.DATA + "=?",
						new String[] { path.getAbsolutePath() });
				Uri newUri = Uri.parse(baseUri + ringtoneIdLong);
				if (ringTone) {
					RingtoneManager.setActualDefaultRingtoneUri(context,
							RingtoneManager.TYPE_RINGTONE, newUri);
				}
				if (notification) {
					RingtoneManager.setActualDefaultRingtoneUri(context,
							RingtoneManager.TYPE_NOTIFICATION, newUri);
				}
				if (alarm) {
					RingtoneManager.setActualDefaultRingtoneUri(context,
							RingtoneManager.TYPE_ALARM, newUri);
				}
				flag = true;
			} else if (cursor.getCount() == 0) {
				helpValues.put(MediaStore.MediaColumns.DATA,
						path.getAbsolutePath());
				Uri newUri = context.getContentResolver().insert(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
						helpValues);
				if (ringTone) {
					RingtoneManager.setActualDefaultRingtoneUri(context,
							RingtoneManager.TYPE_RINGTONE, newUri);
				}
				if (notification) {
					RingtoneManager.setActualDefaultRingtoneUri(context,
							RingtoneManager.TYPE_NOTIFICATION, newUri);
				}
				if (alarm) {
					RingtoneManager.setActualDefaultRingtoneUri(context,
							RingtoneManager.TYPE_ALARM, newUri);
				}
				flag = true;
			}
			} finally {
				cursor.close();
			}
		}
		// Also stays false when the query returns a null cursor.
		return flag;
	}
}
