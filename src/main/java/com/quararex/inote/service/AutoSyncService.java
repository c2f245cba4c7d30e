package com.quararex.inote.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.quararex.inote.Inote;
import com.quararex.inote.api.MaiKuHttpApiV2;

/**
 * Started by the background-sync alarm (Inote.startBgSyncAlarmService). It also holds the app
 * lock's flag: needLock is set when the screen goes off and on each resume, and cleared on every
 * in-app move, so the lock shows only when the user comes back from outside the app.
 * Each alarm asks the server when the account last changed; a time other than that of the last
 * server-started sync starts one (Inote.startSyncByAutoService applies the Wi-Fi rule).
 */
public class AutoSyncService extends Service {
	public static boolean needLock;

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		if (Inote.getUser_2().isOffLineUser() || !Inote.isConnected()) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		new Thread("autosync") {
			@Override
			public void run() {
				try {
					String result = MaiKuHttpApiV2.getSyncMetaLastUpdateTime();
					if (result != null) {
						long serverTime = Long.parseLong(result.trim());
						long lastTime = PreferenceManager.getDefaultSharedPreferences(AutoSyncService.this)
								.getLong("serviceupdatelasttime_prefix" + Inote.getUserID(), 0);
						if (serverTime != lastTime) {
							Inote.instance.startSyncByAutoService(serverTime);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					stopSelf(startId);
				}
			}
		}.start();
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
