package com.quararex.inote.util;

import android.content.Context;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.quararex.inote.Inote;
import com.quararex.inote.api.MaiKuStorageV2;
import com.quararex.inote.model.AttachFile;
import com.quararex.inote.model.Note;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import org.apache.commons.io.FileUtils;

/**
 * Files of the app under external storage (maiku/..., .maikulog/...), attachment downloads and
 * the SIM and card checks.
 */
public class IOUtil {

	/** A path relative to the external storage root, e.g. "maiku/cache/.file/<rid>/<name>". */
	public static File getExternalFile(String relPath) {
		return new File(Environment.getExternalStorageDirectory(), relPath);
	}

	public static boolean makeLocalDir(String relDir) {
		File dir = getExternalFile(relDir);
		return dir.isDirectory() || dir.mkdirs();
	}

	/** Keeps the media scanner out of the folder. */
	public static void makeNomediaFile(String relDir) {
		try {
			createFile(new File(getExternalFile(relDir), ".nomedia"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Creates the file and its folders when missing. */
	public static File createFile(File file) throws IOException {
		if (!file.exists()) {
			File parent = file.getParentFile();
			if (parent != null) {
				parent.mkdirs();
			}
			file.createNewFile();
		}
		return file;
	}

	public static void copy(File from, File to) throws IOException {
		FileUtils.copyFile(from, to);
	}

	public static void move(File from, File to) throws IOException {
		File parent = to.getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		if (!from.renameTo(to)) {
			copy(from, to);
			from.delete();
		}
	}

	/**
	 * After its first upload a note's files belong under its server id: moves
	 * maiku/cache/.localfile/<note _id>/<name> to maiku/cache/.file/<note rid>/<name>.
	 */
	public static void moveLocalCacheFile2RemoteCacheFolder(Note note, AttachFile attachFile) throws IOException {
		File local = getExternalFile("maiku/cache/.localfile/" + note.get_ID() + "/" + attachFile.getFileName());
		if (local.exists()) {
			File remote = getExternalFile("maiku/cache/.file/" + note.getRid() + "/" + attachFile.getFileName());
			move(local, remote);
			attachFile.setFile(remote);
		}
	}

	/** Downloads an attachment, sending the user's token as the other requests do. */
	public static InputStream fetch(String url) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setConnectTimeout(10000);
		con.setRequestProperty(HttpUtil.CUSTOM_OLD_HEAD_NAME, Inote.getUserToken());
		// an error status throws here (FileNotFoundException for 404)
		return con.getInputStream();
	}

	/**
	 * Adds a file made on this device (fileType 0 a picture, 1 an embedded file) to the note's
	 * attachments as an addition of the current edit, and stores the row.
	 */
	public static AttachFile addFileToAttachFileList(Note note, File file, int fileType) {
		AttachFile attachFile = new AttachFile();
		attachFile.setFileName(file.getName());
		attachFile.setFile(file);
		attachFile.setFileSize(file.length());
		attachFile.setUploadTime(new Date());
		attachFile.setNote_id(note.get_ID());
		attachFile.setFileType(fileType);
		// operate 2: added in the current edit, kept or dropped when the edit ends
		attachFile.setOperate(2);
		MaiKuStorageV2.addAttachFile(attachFile);
		return attachFile;
	}

	public static boolean hasSIMCard(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY;
	}

	public static boolean isRemovedSDCard() {
		return !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
