package com.quararex.inote.util;

import android.content.Context;

import com.quararex.inote.Inote;
import com.quararex.inote.control.CrashHandler;

import java.io.File;

/**
 * Sends the crash logs that CrashHandler wrote under its ROOT_PATH to the log server; a log the
 * server took (status 200) is deleted, the others are tried again at the next start.
 */
public class ExceptionUtils {

	public static final String UPLOAD_URL = "http://exp.notes.example/v1/crashlog";

	/** The id of the user whose device sends the log, for the request's auth header. */
	public static String getUerId() {
		return Inote.getUserID();
	}

	public static void uploadLog(Context context) {
		File[] files = new File(CrashHandler.ROOT_PATH).listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (!file.isFile()) {
				continue;
			}
			try {
				if (HttpUtil.uploadLogFile(UPLOAD_URL, file.getName()) == 200) {
					file.delete();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
