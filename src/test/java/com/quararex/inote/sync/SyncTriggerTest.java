/*
 * Tests what starts MaiKuSyncService after the first sync. Leaving the quick editor after an edit
 * starts it, and it is started in the background when AutoSyncService, run by the scheduled alarm,
 * finds that the server has changed. The Wi-Fi-only setting is stored per user and governs whether
 * an edit on mobile data, or with no mobile network, starts a sync. Each test runs the sync
 * service itself through AppRunner.runService, or uses syncStarted to check that no sync was
 * queued.
 */
package com.quararex.inote.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.quararex.inote.AppRunner;
import com.quararex.inote.Inote;
import com.quararex.inote.R;
import com.quararex.inote.activity.QuickNoteEditActivity;
import com.quararex.inote.api.MaiKuStorageV2;
import com.quararex.inote.api.MaiKuSyncService;
import com.quararex.inote.service.AutoSyncService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubserver.StubServer;

/** A sync starts after an edit and by the background alarm, under the Wi-Fi-only rule. */
@RunWith(RobolectricTestRunner.class)
public class SyncTriggerTest {
	private StubServer server;
	private StubServer.Account account;

	@Before
	public void signIn() {
		String name = AppRunner.newName("sync");
		AppRunner.signInAndSync(name);
		server = AppRunner.server();
		account = AppRunner.server().getAccount(name);
	}

	@Test
	public void anEditIsSyncedOnWifi() throws Exception {
		// Leaving the quick editor starts the sync, and running it returns the intent, which must
		// carry isByNormalAuto.
		quickNote("买菜：西红柿");

		Intent sync = AppRunner.runService(MaiKuSyncService.class);

		assertTrue(sync.getBooleanExtra("isByNormalAuto", false));
		assertEquals("买菜：西红柿", server.findNote(account, "买菜：西红柿").getString("content"));
	}

	@Test
	public void onMobileDataAnEditWaitsUnlessTheWifiOnlySettingIsOff() throws Exception {
		// network(true, false) gives a connection without Wi-Fi, so under the default Wi-Fi-only
		// setting the edit starts no sync.
		AppRunner.network(true, false);
		quickNote("路上想到的");
		assertFalse(syncStarted());

		PreferenceManager.getDefaultSharedPreferences(AppRunner.app()).edit()
				.putBoolean("wifi_sync_only_prefix" + Inote.getUserID(), false).commit();
		quickNote("再想到的");
		AppRunner.runService(MaiKuSyncService.class);
		assertNotNull(server.findNote(account, "路上想到的"));
		assertNotNull(server.findNote(account, "再想到的"));
	}

	@Test
	public void aPhoneWithoutMobileDataWaitsForWifiWhenTheWifiOnlySettingIsOff() throws Exception {
		// a Wi-Fi-only tablet with its Wi-Fi off: the phone has no mobile network at all
		AppRunner.network(false, false);
		ConnectivityManager cm = (ConnectivityManager) AppRunner.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Wi-Fi is reported as disconnected and there is no mobile network at all, so even with
		// Wi-Fi-only off the edit must start no sync.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, false));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		PreferenceManager.getDefaultSharedPreferences(AppRunner.app()).edit()
				.putBoolean("wifi_sync_only_prefix" + Inote.getUserID(), false).commit();

		quickNote("平板上写的");
		assertFalse(syncStarted());

		// Once Wi-Fi is on, the next edit's sync also uploads the note written while offline.
		AppRunner.network(true, true);
		quickNote("连上 Wi-Fi 后");
		AppRunner.runService(MaiKuSyncService.class);
		assertNotNull(server.findNote(account, "平板上写的"));
	}

	@Test
	public void theAlarmSyncsOnlyWhenTheServerChanged() throws Exception {
		String id = server.addNote(account, null, "闹钟", "<p>另一台设备</p>");

		// The alarm runs AutoSyncService, and it starts a sync marked isByServceAuto because the
		// server got a new note. The stored server time must then equal the account's
		// lastUpdateTime.
		fireAlarm();
		AppRunner.runService(AutoSyncService.class);
		Intent sync = AppRunner.runService(MaiKuSyncService.class);

		assertTrue(sync.getBooleanExtra("isByServceAuto", false));
		assertEquals("<p>另一台设备</p>", MaiKuStorageV2.getNoteByRid(id).getContent());
		assertEquals(account.lastUpdateTime, PreferenceManager.getDefaultSharedPreferences(AppRunner.app())
				.getLong("serviceupdatelasttime_prefix" + Inote.getUserID(), 0));

		fireAlarm();
		AppRunner.runService(AutoSyncService.class);
		// With no server change, the second check is allowed to end by waiting for the "autosync"
		// thread to exit, and only then is it checked that no sync was started.
		AppRunner.waitUntil("the alarm's check to end", () -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(thread -> "autosync".equals(thread.getName())));
		assertFalse(syncStarted());
	}

	/** Writes a note in the quick editor (the notification's quick note) and leaves it. */
	private static void quickNote(String text) {
		// setup() takes the editor through create, start and resume. Leaving it through pause,
		// stop and destroy is when the note is saved, and idling the main looper runs the work
		// posted after that.
		ActivityController<QuickNoteEditActivity> editor = Robolectric.buildActivity(QuickNoteEditActivity.class).setup();
		((EditText) editor.get().findViewById(R.id.noteBody)).setText(text);
		editor.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void fireAlarm() throws Exception {
		AlarmManager alarms = (AlarmManager) AppRunner.app().getSystemService(Context.ALARM_SERVICE);
		// The next scheduled alarm is fired by sending its PendingIntent, and the main looper is
		// then idled so its receiver runs.
		shadowOf(alarms).peekNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Whether a sync was started (what else was started is passed over). */
	private static boolean syncStarted() {
		// getNextStartedService takes each started intent off the queue, so this loop drains it.
		// It returns true at the first sync service and skips other services.
		for (Intent next; (next = shadowOf(AppRunner.app()).getNextStartedService()) != null;) {
			if (MaiKuSyncService.class.getName().equals(next.getComponent().getClassName())) {
				return true;
			}
		}
		return false;
	}
}
