package com.quararex.inote.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.quararex.inote.AppRunner;
import com.quararex.inote.control.CrashHandler;
import com.quararex.inote.util.IOUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import cn.jpush.android.api.JPushInterface;
import stubserver.StubServer;

/** What the main screen sends at its start: the push registration, the usage log, crash logs. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

	@Test
	public void theMainScreenRegistersForPushAndSendsTheUsageLogAndTheCrashLogs() throws Exception {
		StubServer server = AppRunner.server();
		File crashDir = new File(CrashHandler.ROOT_PATH);
		List<String> before = crashDir.exists() ? Arrays.asList(crashDir.list()) : new ArrayList<String>();
		// the last run crashed: the crash handler kept the log for the next start
		Thread crashing = new Thread(() -> {
			throw new IllegalStateException("the last run ended here");
		}, "worker");
		crashing.start();
		crashing.join();
		List<String> after = new ArrayList<String>(Arrays.asList(crashDir.list()));
		after.removeAll(before);
		assertEquals(1, after.size());
		final File crashLog = new File(crashDir, after.get(0));

		AppRunner.signIn("hal@notes.example", "hal12345");

		final String udid = JPushInterface.getUdid(AppRunner.app());
		AppRunner.waitUntil("the push registration", () -> server.getPushTokens().contains(udid));
		AppRunner.waitUntil("the alias tags", () -> Collections.singleton(udid).equals(AppRunner.app()
				.getSharedPreferences("jpush", Context.MODE_PRIVATE).getStringSet("tags", null)));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(AppRunner.app()).getBoolean("JPush", false));

		AppRunner.waitUntil("the crash log sent and deleted", () -> !crashLog.exists());
		boolean sent = false;
		for (String log : server.getCrashLogs()) {
			sent |= log.startsWith(crashLog.getName() + "\n") && log.contains("the last run ended here");
		}
		assertTrue(sent);

		AppRunner.waitUntil("the usage log sent", () -> !server.getExpLogs().isEmpty());
		AppRunner.waitUntil("the usage log deleted", () -> !IOUtil.getExternalFile(".maikulog/log").exists());
		assertFalse(server.getExpLogs().get(0).isEmpty());
	}
}
