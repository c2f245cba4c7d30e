/*
 * Tests the check for a new version against the stub server's update data. A check by hand shows
 * the update dialog, and accepting it downloads the package to external storage and starts the
 * package installer on it. On Wi-Fi the package is fetched at launch and then offered. With no
 * network, a check by hand shows the connection error. After each test the update data is reset to
 * none.
 */
package com.quararex.inote.start;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.quararex.inote.AppRunner;
import com.quararex.inote.R;
import com.quararex.inote.activity.TabManagerActivity;
import com.quararex.inote.util.IOUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;

/** The check for a new version against the update server, its download and the install prompt. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	/**
	 * The bytes the stub server serves as the new package; the downloaded file must match them
	 * exactly.
	 */
	private static final byte[] APK = "the new version's package".getBytes(StandardCharsets.UTF_8);

	@After
	public void noNewVersion() {
		AppRunner.server().setUpdate(null, null, null);
	}

	/** Lets time pass until a dialog shows with this text. */
	private static void waitForDialog(final String text) {
		// Each poll first lets 100 ms of app time pass so scheduled work can run. It then needs
		// the latest dialog to be showing and to contain the text.
		AppRunner.waitUntil("a dialog saying " + text, () -> {
			AppRunner.idleFor(100);
			return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
					&& AppRunner.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(text);
		});
	}

	@Test
	public void checkingByHandOffersTheVersionThenDownloadsItForTheInstaller() throws Exception {
		AppRunner.server().setUpdate("2.0", "修复了同步的问题", APK);
		TabManagerActivity main = AppRunner.tryOffline();

		AppRunner.chooseMenuItem(main, R.id.menu_upgrade);
		// The expected text is update_app_tip filled with the same version and notes that were set
		// on the server.
		waitForDialog(main.getString(R.string.update_app_tip, "2.0", "修复了同步的问题"));
		AppRunner.clickInDialog(main.getString(R.string.app_update_yes));

		// Accepting starts an ACTION_VIEW intent with the package MIME type. Its file lies under
		// external "sdwoa" and is named from the version, so "2.0" gives maiku2.0.apk.
		Intent install = AppRunner.nextStarted();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(install.getData().getPath());
		assertEquals(IOUtil.getExternalFile("sdwoa/maiku2.0.apk"), apk);
		assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
	}

	@Test
	public void onWifiANewVersionIsFetchedAtLaunchAndOfferedForInstall() {
		AppRunner.server().setUpdate("2.1", "更快的启动", APK);
		AppRunner.network(true, true);
		TabManagerActivity main = AppRunner.tryOffline();

		// A launch on Wi-Fi uses the other prompt text, update_app_tip2, and the package for "2.1"
		// is already on disk as maiku2.1.apk.
		waitForDialog(main.getString(R.string.update_app_tip2, "2.1", "更快的启动"));
		assertTrue(IOUtil.getExternalFile("sdwoa/maiku2.1.apk").isFile());
	}

	@Test
	public void checkingByHandWithoutANetworkDoesNotSayThereIsNoNewVersion() {
		TabManagerActivity main = AppRunner.tryOffline();
		// The network is cut only after the main screen has opened, so the launch itself still
		// runs with the network on.
		AppRunner.network(false, false);

		AppRunner.chooseMenuItem(main, R.id.menu_upgrade);
		AppRunner.idleFor(1000);

		// After a second of idling, the latest toast must be the connection error and not the
		// no-new-version message.
		assertEquals(main.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
	}
}
