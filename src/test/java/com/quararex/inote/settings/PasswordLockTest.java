package com.quararex.inote.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.quararex.inote.AppRunner;
import com.quararex.inote.Inote;
import com.quararex.inote.R;
import com.quararex.inote.SettingsTab;
import com.quararex.inote.activity.PwdSettingActivity;
import com.quararex.inote.activity.SettingListActivity;
import com.quararex.inote.activity.TabManagerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

/** The 4-digit lock: set from the settings tab, asked for when the app comes back, changed, removed. */
@RunWith(RobolectricTestRunner.class)
public class PasswordLockTest {

	static String storedLock() {
		return PreferenceManager.getDefaultSharedPreferences(AppRunner.app()).getString("key_" + Inote.getUserID(), null);
	}

	static void type(PwdSettingActivity screen, String digits) {
		((EditText) screen.findViewById(R.id.p_editviewide)).setText(digits);
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	/** The user leaves the app and comes back to the main screen. */
	static void leaveAndComeBack(TabManagerActivity main) {
		AppRunner.controller(main).pause().resume();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void setUseChangeAndRemoveThePassword() {
		TabManagerActivity main = AppRunner.signIn("lock-pwd", "pw1234");
		SettingListActivity settings = SettingsTab.open(main);

		// set it: typed twice; a second entry that differs is refused
		SettingsTab.tap(settings, 3, 0);
		SettingsTab.choose(1);
		PwdSettingActivity set = AppRunner.follow(PwdSettingActivity.class);
		type(set, "1234");
		type(set, "4321");
		assertEquals(set.getString(R.string.pwd_setting_error_repeat), ShadowToast.getTextOfLatestToast());
		assertFalse(set.isFinishing());
		type(set, "1234");
		assertTrue(set.isFinishing());
		assertEquals("1234", storedLock());
		assertEquals(2, settings.rowsInSection(3));

		// back from the setup screen the lock is not asked for; back from outside the app it is
		leaveAndComeBack(main);
		assertEquals(null, Shadows.shadowOf(AppRunner.app()).getNextStartedActivity());
		leaveAndComeBack(main);
		PwdSettingActivity unlock = AppRunner.follow(PwdSettingActivity.class);
		assertEquals(2, unlock.getIntent().getIntExtra("operate_type", -1));
		type(unlock, "9999");
		assertEquals(unlock.getString(R.string.pwd_setting_error_hint), ShadowToast.getTextOfLatestToast());
		assertFalse(unlock.isFinishing());
		type(unlock, "1234");
		assertTrue(unlock.isFinishing());
		// back from the lock screen it is not asked again
		leaveAndComeBack(main);
		assertEquals(null, Shadows.shadowOf(AppRunner.app()).getNextStartedActivity());

		// change it: the old one first, then the new one twice
		SettingsTab.tap(settings, 3, 1);
		PwdSettingActivity change = AppRunner.follow(PwdSettingActivity.class);
		type(change, "0000");
		assertEquals(change.getString(R.string.pwd_setting_error_hint), ShadowToast.getTextOfLatestToast());
		type(change, "1234");
		type(change, "5678");
		type(change, "5678");
		assertTrue(change.isFinishing());
		assertEquals("5678", storedLock());

		// remove it
		SettingsTab.tap(settings, 3, 0);
		SettingsTab.choose(0);
		PwdSettingActivity remove = AppRunner.follow(PwdSettingActivity.class);
		type(remove, "1234");
		assertFalse(remove.isFinishing());
		type(remove, "5678");
		assertTrue(remove.isFinishing());
		assertEquals("", storedLock());
		assertEquals(1, settings.rowsInSection(3));
		leaveAndComeBack(main);
		leaveAndComeBack(main);
		assertEquals(null, Shadows.shadowOf(AppRunner.app()).getNextStartedActivity());
	}

	@Test
	public void theOfflineUserIsSentToLogIn() {
		SettingListActivity settings = SettingsTab.open(AppRunner.tryOffline());

		SettingsTab.tap(settings, 3, 0);
		SettingsTab.choose(1);

		AppRunner.follow(com.quararex.inote.activity.LoginNewOAActivity.class);
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(AppRunner.app())
				.getString("key_" + Inote.getUserID(), ""));
	}
}
