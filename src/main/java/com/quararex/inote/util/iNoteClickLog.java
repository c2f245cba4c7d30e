/*
 * Event logging through one shared instance, agent, whose constructor starts a background
 * HandlerThread and keeps a Handler on its looper. onEvent packs an event into a JSON object with
 * its type, action, data and timestamp. A cached message body lives in a private app file named
 * after the package: getCachedMessageBody reads it and flushCache deletes it. ReportMessageHandler
 * runs sends one at a time under a static lock.
 */
package com.quararex.inote.util;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class iNoteClickLog {
	

	
	private static final String LOG_TAG = "iNoteClickLog";

	public static final iNoteClickLog agent = new iNoteClickLog();

	

	private final Handler hander;

	private iNoteClickLog() {
		HandlerThread handlerThread = new HandlerThread(LOG_TAG);
		handlerThread.start();
		hander = new Handler(handlerThread.getLooper());
	}

	private void tryToSendMessage(Context context, JSONObject json){
	}

	public static void onEvent(Context context, String event_id, String label,
			int acc){
		JSONObject json=new JSONObject();
		try {
			json.put("Type", "Action");
			json.put("Action", event_id);
			json.put("Data", acc);
			json.put("Date", System.currentTimeMillis());
		} catch (JSONException e) {
		}
	}

	/**
	 * Returns null when the file is missing, empty or unreadable. When its text is not valid JSON,
	 * the file is deleted and null is returned.
	 */
	private static JSONObject getCachedMessageBody(Context context) {
		String file_name =getBodyCacheFileName(context);
		
		JSONObject object = null;
		try {
			FileInputStream input = context.openFileInput(file_name);
			ByteArrayOutputStream json_bytes = new ByteArrayOutputStream();
			try {
			// Reads in 16 KB chunks until read returns -1; toString then decodes the bytes with
			// the platform default charset.
			byte[] buffer = new byte[16384];
			while (true) {
				int read_bytes = input.read(buffer);

				if (read_bytes == -1)
					break;

				json_bytes.write(buffer, 0, read_bytes);
			}
			} finally {
				input.close();
			}
			String json_text = json_bytes.toString();
		if(json_text.length() == 0)
				return object;
			try {
	
				return new JSONObject(json_text);
			} catch (JSONException e) {
			}
			input.close();
			
			flushCache(context);
		} catch (FileNotFoundException e) {
		}
		catch (IOException e) {
		}
		return object;
	}

	
	private static void flushCache(Context context) {
		context.deleteFile(getBodyCacheFileName(context));
	}

	private static String getBodyCacheFileName(Context context) {
		String package_name = context.getPackageName();

		return "iNote_agent_cached_" + package_name;
	}

	private static final class ReportMessageHandler implements Runnable {
		private static final Object mutex = new Object();

		/**
		 * Always the shared singleton, since the constructor does not assign this field.
		 */
		private iNoteClickLog _agent = agent;

		private Context _context;

		private JSONObject _json;

		ReportMessageHandler(iNoteClickLog _agent, Context context, JSONObject json) {
			this._context = context;
			this._json = json;
		}

		public void run() {				
			// The lock is static, so sends from all handlers run one at a time.
			synchronized (mutex) {
				_agent.tryToSendMessage(_context, _json);
			}
		}
	}
}
