/*
 * Appends text to one log file in a fixed directory on external storage. Building an instance
 * creates that directory and file if missing. getInstance lazily creates and caches one shared
 * instance, though the public constructor lets callers build more. writeLog appends through
 * Commons IO.
 */
package com.quararex.inote.util;

import android.os.Environment;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class LittleWheat {
	
	//************************** attributes **************************
	private static final boolean APPEND = true;

	private static final String LOG_PATH = Environment.getExternalStorageDirectory()
			+ File.separator + "maiku" + File.separator;
	private static final String LOG_FILE_NAME = "diaryofwheat.txt";
	
	private static LittleWheat mLittleWheat = null;
	
	private File logFile = null;
	
	
	public static LittleWheat getInstance() {
		return mLittleWheat == null ? (mLittleWheat = new LittleWheat()) : mLittleWheat;
	}
	
	
	public LittleWheat() {
		// judge whether the log file path exists
		File logPath = new File(LOG_PATH);
		// mkdirs also creates missing parent directories; its result is ignored, so a failure here
		// only surfaces when createNewFile throws below.
		if (!logPath.exists()) {
			logPath.mkdirs();
		}
		
		logFile = new File(LOG_PATH + LOG_FILE_NAME);
		// create the log file if it doesn't exist
		if (!logFile.exists()) {
			try {
				logFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}	


	/**
	 * The text is appended exactly as given, with no newline added, so callers must supply their
	 * own separators between entries.
	 */
	public void writeLog(String log) {
		try {
			// append log
			FileUtils.write(logFile, log, APPEND);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
}
