package com.quararex.inote.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by the background-sync alarm (Inote.startBgSyncAlarmService). It also holds the app
 * lock's flag: needLock is set when the screen goes off and on each resume, and cleared on every
 * in-app move, so the lock shows only when the user comes back from outside the app.
 */
public class AutoSyncService extends Service {
	public static boolean needLock;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
