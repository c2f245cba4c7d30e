/*
 * Drives each row of the settings tab through SettingsTab.tap(section, row) and, for rows that
 * open a choice list, SettingsTab.choose(index), then checks what the row changed: preferences,
 * started MaiKuSyncService intents, AutoSyncService alarms, notifications, broadcasts, dialogs,
 * toasts, the chat SDK's recorded request and a saved file. The started-service helper consumes
 * Robolectric's queue as it reads, so each call sees only the syncs since the previous one, and
 * tests call it once first to throw away what signing in started. Lookups that poll, through
 * AppRunner.waitUntil, cover rows whose work finishes after the tap returns.
 */
package com.quararex.inote.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.quararex.inote.AppRunner;
import com.quararex.inote.Inote;
import com.quararex.inote.R;
import com.quararex.inote.SettingsTab;
import com.quararex.inote.activity.SettingListActivity;
import com.quararex.inote.activity.TabManagerActivity;
import com.quararex.inote.api.MaiKuSyncService;
import com.quararex.inote.service.AutoSyncService;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The rows of the settings tab, each tapped as a user does, and what each one changes. */
@RunWith(RobolectricTestRunner.class)
public class SettingsRowsTest {

	/**
	 * checkForUpdateFindsTheNewVersion makes the stub server offer a version; passing nulls after
	 * each test withdraws that offer.
	 */
	@After
	public void noNewVersion() {
		AppRunner.server().setUpdate(null, null, null);
	}

	/**
	 * The rows keep their values in the app's default preferences, most under a key with the user
	 * ID appended.
	 */
	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(AppRunner.app());
	}

	/** The sync services the app asked to start since the last call. */
	private static List<Intent> startedSyncs() {
		// getNextStartedService removes each intent it returns, so the loop empties the queue and
		// services of other classes are dropped with it.
		List<Intent> syncs = new ArrayList<Intent>();
		Intent service;
		while ((service = shadowOf(AppRunner.app()).getNextStartedService()) != null) {
			if (MaiKuSyncService.class.getName().equals(service.getComponent().getClassName())) {
				syncs.add(service);
			}
		}
		return syncs;
	}

	/** The background sync alarms (AutoSyncService) now set, by their interval in minutes. */
	private static List<Long> syncAlarmMinutes() {
		// Each alarm's PendingIntent is unwrapped to its saved intent so that only the sync alarm
		// is counted.
		AlarmManager alarms = (AlarmManager) AppRunner.app().getSystemService(Context.ALARM_SERVICE);
		List<Long> minutes = new ArrayList<Long>();
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
			Intent target = shadowOf(alarm.operation).getSavedIntent();
			if (AutoSyncService.class.getName().equals(target.getComponent().getClassName())) {
				// Integer division turns the repeat interval into minutes, e.g. 1,800,000 ms gives
				// 30.
				minutes.add(alarm.getIntervalMs() / 60000);
			}
		}
		return minutes;
	}

	@Test
	public void syncNowStartsASyncByAction() {
		SettingListActivity settings = SettingsTab.open(AppRunner.signIn("rows-sync", "pw1234"));
		// Drains the syncs started by signing in, so the count below holds only the one the row
		// starts.
		startedSyncs();

		SettingsTab.tap(settings, 2, 0);

		List<Intent> syncs = startedSyncs();
		assertEquals(1, syncs.size());
		// The default false makes a missing extra fail the check, not pass it.
		assertTrue(syncs.get(0).getBooleanExtra("isByAction", false));
	}

	@Test
	public void theIntervalSetsTheAlarmAndWifiOnlyHoldsSyncOnMobileData() {
		SettingListActivity settings = SettingsTab.open(AppRunner.signIn("rows-interval", "pw1234"));
		String key = "background_sync_time" + Inote.getUserID();
		// The detail text shown before any choice is the 60-minute default.
		assertEquals("60分钟", SettingsTab.detail(settings, 2, 2));
		startedSyncs();

		// Wi-Fi only is on by default, and the device is on mobile data: no sync starts
		SettingsTab.tap(settings, 2, 2);
		// Choice 2 stores 30 and sets a 30-minute alarm, yet the Wi-Fi-only rule keeps it from
		// syncing now.
		SettingsTab.choose(2);
		assertEquals(30, prefs().getInt(key, -1));
		assertEquals(List.of(30L), syncAlarmMinutes());
		assertTrue(startedSyncs().isEmpty());

		// Row 1 turns Wi-Fi-only off; the default true makes a missing key fail the check.
		SettingsTab.tap(settings, 2, 1);
		assertFalse(prefs().getBoolean("wifi_sync_only_prefix" + Inote.getUserID(), true));
		SettingsTab.tap(settings, 2, 2);
		SettingsTab.choose(1);
		// A single 15 in the list shows the 30-minute alarm was replaced rather than joined, and
		// with Wi-Fi-only off the choice also starts one sync at once.
		assertEquals(List.of(15L), syncAlarmMinutes());
		assertEquals(1, startedSyncs().size());
		assertEquals("15分钟", SettingsTab.detail(settings, 2, 2));

		// "off" stops the alarm
		SettingsTab.tap(settings, 2, 2);
		// Choice 0 stores 0, cancels the alarm and changes the detail text.
		SettingsTab.choose(0);
		assertEquals(0, prefs().getInt(key, -1));
		assertTrue(syncAlarmMinutes().isEmpty());
		assertEquals("关闭", SettingsTab.detail(settings, 2, 2));
	}

	@Test
	public void theBrowseRowsChangeNotificationFontOrderAndLight() {
		// The browse rows in section 4 are used by the offline user, with no sign-in.
		TabManagerActivity main = AppRunner.tryOffline();
		SettingListActivity settings = SettingsTab.open(main);
		NotificationManager notifications = (NotificationManager) AppRunner.app()
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// The first tap turns the setting off and cancels the notification whose ID is
		// R.string.save; the second posts it again.
		SettingsTab.tap(settings, 4, 0);
		assertFalse(prefs().getBoolean("NotificationShow", true));
		assertNull(shadowOf(notifications).getNotification(R.string.save));
		SettingsTab.tap(settings, 4, 0);
		assertTrue(prefs().getBoolean("NotificationShow", false));
		assertNotNull(shadowOf(notifications).getNotification(R.string.save));

		SettingsTab.tap(settings, 4, 1);
		// Choice 3 is stored as 3 and the row's detail shows the matching size label.
		SettingsTab.choose(3);
		assertEquals(3, prefs().getInt("font_zise" + Inote.getUserID(), 1));
		assertEquals("大", SettingsTab.detail(settings, 4, 1));

		SettingsTab.tap(settings, 4, 2);
		SettingsTab.choose(1);
		// Choosing mode 1 is announced by a sort_mode_changed broadcast carrying the chosen index,
		// and the detail names the creation-time order.
		Intent sortChanged = lastBroadcast("sort_mode_changed");
		assertEquals(1, sortChanged.getIntExtra("mode", -1));
		assertEquals(settings.getString(R.string.createtime_sort), SettingsTab.detail(settings, 4, 2));

		SettingsTab.tap(settings, 4, 3);
		assertTrue(prefs().getBoolean("LowLight" + Inote.getUserID(), false));
		// Low light dims the main screen's window below 0.1; the second tap sets it back to -1,
		// BRIGHTNESS_OVERRIDE_NONE, which leaves brightness to the system.
		float dimmed = main.getWindow().getAttributes().screenBrightness;
		assertTrue("brightness " + dimmed, dimmed >= 0 && dimmed < 0.1f);
		SettingsTab.tap(settings, 4, 3);
		assertEquals(-1f, main.getWindow().getAttributes().screenBrightness, 0f);
	}

	/**
	 * Walks the broadcasts from newest to oldest, so an earlier one with the same action is never
	 * returned; none at all fails the test with the action named.
	 */
	private static Intent lastBroadcast(String action) {
		List<Intent> sent = shadowOf(AppRunner.app()).getBroadcastIntents();
		for (int i = sent.size() - 1; i >= 0; i--) {
			if (action.equals(sent.get(i).getAction())) {
				return sent.get(i);
			}
		}
		throw new AssertionError("no broadcast " + action);
	}

	@Test
	public void aboutShowsItsDialog() {
		SettingListActivity settings = SettingsTab.open(AppRunner.tryOffline());

		SettingsTab.tap(settings, 5, 0);

		// The about row shows an AlertDialog built on a custom view holding about_text.
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(about.isShowing());
		assertNotNull(shadowOf(about).getView().findViewById(R.id.about_text));
	}

	@Test
	public void inviteAFriendSendsTheLinkOnlyWhereTheChatAppIs() {
		SettingListActivity settings = SettingsTab.open(AppRunner.tryOffline());

		// With WXAPIFactory.appInstalled not set, the row only toasts the install hint and sends
		// no request.
		SettingsTab.tap(settings, 5, 2);
		assertEquals(settings.getString(R.string.install_wx), ShadowToast.getTextOfLatestToast());
		assertNull(WXAPIFactory.lastReq);

		WXAPIFactory.appInstalled = true;
		SettingsTab.tap(settings, 5, 2);
		// Once the chat app counts as installed, the row sends a session message whose title and
		// web link come from the app's strings.
		SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.lastReq;
		assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
		assertEquals(settings.getString(R.string.invited_title), req.message.title);
		assertEquals(settings.getString(R.string.app_download_url), req.message.mediaObject.webpageUrl);
	}

	@Test
	public void followSavesTheServersQrCode() {
		SettingListActivity settings = SettingsTab.open(AppRunner.signIn("rows-follow", "pw1234"));
		// the card has room
		Environment.getExternalStorageDirectory().mkdirs();
		// Registers block counts for the storage root so a free-space check on it sees room.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		File saved = new File(Environment.getExternalStorageDirectory(), "麦库微信二维码/qrcode_for_mk.jpg");

		SettingsTab.tap(settings, 5, 3);

		String title = settings.getString(R.string.attention_write_wx);
		// Saving the picture ends after the tap returns, so the test polls until the latest dialog
		// is the one titled attention_write_wx.
		AppRunner.waitUntil("the QR code dialog", () -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			return dialog != null && dialog.isShowing() && title.equals(shadowOf(dialog).getTitle().toString());
		});
		assertTrue(saved.length() > 0);
		// The saved file is announced to the media scanner by its file Uri.
		assertEquals(Uri.fromFile(saved), lastBroadcast(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).getData());
	}

	@Test
	public void followAsksTheOfflineUserToLogIn() {
		SettingListActivity settings = SettingsTab.open(AppRunner.tryOffline());

		SettingsTab.tap(settings, 5, 3);
		// For the offline user the row asks first, and confirming opens the login screen.
		SettingsTab.confirm();

		assertNotNull(AppRunner.follow(com.quararex.inote.activity.LoginNewOAActivity.class));
	}

	@Test
	public void checkForUpdateFindsTheNewVersion() {
		SettingListActivity settings = SettingsTab.open(AppRunner.tryOffline());
		SettingsTab.tap(settings, 6, 0);
		String notFound = settings.getString(R.string.new_version_not_found_tip);
		// With no update offered the check ends in the not-found toast and leaves
		// Inote.needUpdateApp false.
		AppRunner.waitUntil("the update check", () -> notFound.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(Inote.needUpdateApp);

		// The server now offers version 99.0 with a note and a three-byte body; a second check
		// sets the update flag and version and sends the app's update broadcast.
		AppRunner.server().setUpdate("99.0", "faster sync", new byte[] { 1, 2, 3 });
		SettingsTab.tap(settings, 6, 0);

		AppRunner.waitUntil("the update check", () -> Inote.needUpdateApp);
		assertEquals("99.0", Inote.newVersion);
		assertNotNull(lastBroadcast("com.sdo.note.app.update"));
	}
}
