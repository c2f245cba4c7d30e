/*
 * Checks the account rows in section 1 of the settings tab. For a signed-in user they show the
 * quota and level set on the stub server. An offline user gets the two rows for login and
 * register, and a signed-in user gets four, the last switching account.
 */
package com.quararex.inote.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quararex.inote.AppRunner;
import com.quararex.inote.Inote;
import com.quararex.inote.R;
import com.quararex.inote.SettingsTab;
import com.quararex.inote.activity.EmailRegisterActivity;
import com.quararex.inote.activity.LoginNewOAActivity;
import com.quararex.inote.activity.SettingListActivity;
import com.quararex.inote.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** The account section of the settings tab. */
@RunWith(RobolectricTestRunner.class)
public class AccountRowsTest {
	/**
	 * Bytes in a megabyte; the quota is given to the server in bytes and shown in MB.
	 */
	private static final long MB = 1024L * 1024L;

	@Test
	public void showsTheQuotaAndLevelTheServerKeeps() {
		AppRunner.signIn("acct-quota", "pw1234");
		StubServer.Account account = AppRunner.server().getAccount("acct-quota");
		// 200 MB in all with 50 MB used: 50 / 200 = 25%, shown with two decimals as 25.00%. The
		// last argument, true, goes with the vip_account label checked in row 2.
		AppRunner.server().setQuota(account, 200 * MB, 50 * MB, true);

		// The app is relaunched after the server change, and the settings tab is opened on the new
		// main screen.
		SettingListActivity settings = SettingsTab.open(AppRunner.relaunch());

		assertEquals("50MB / 200MB（25.00%）", SettingsTab.detail(settings, 1, 1));
		assertEquals(settings.getString(R.string.vip_account), SettingsTab.detail(settings, 1, 2));
	}

	@Test
	public void theOfflineUserGetsLoginAndRegister() {
		SettingListActivity settings = SettingsTab.open(AppRunner.tryOffline());
		// Offline there are 2 rows in this section, against 4 for a signed-in user.
		assertEquals(2, settings.rowsInSection(1));

		SettingsTab.tap(settings, 1, 0);
		assertTrue(AppRunner.follow(LoginNewOAActivity.class).getIntent().getBooleanExtra("isRegister", false));

		SettingsTab.tap(settings, 1, 1);
		AppRunner.follow(EmailRegisterActivity.class);
	}

	@Test
	public void switchAccountLogsOutToTheWelcomeScreen() {
		SettingListActivity settings = SettingsTab.open(AppRunner.signIn("acct-switch", "pw1234"));
		assertEquals(4, settings.rowsInSection(1));

		// Row 3, the last of the four, switches account after the confirmation.
		SettingsTab.tap(settings, 1, 3);
		SettingsTab.confirm();

		AppRunner.follow(WelcomeActivity.class);
		assertTrue(Inote.getUser_2().isOffLineUser());
	}
}
