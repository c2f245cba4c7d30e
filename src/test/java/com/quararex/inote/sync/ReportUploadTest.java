/*
 * Checks that three kinds of upload reach the stub server: the usage report sent when the app is
 * left, the action log posted when the main screen shows, and a crash log from an earlier uncaught
 * exception sent at the next start. Each test counts the server's list before acting and looks
 * only at entries added after that count. reportOf finds one user's entry in the newer reports, so
 * reports from other tests' accounts are skipped.
 */
package com.quararex.inote.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quararex.inote.AppRunner;
import com.quararex.inote.activity.TabManagerActivity;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** The usage report, the daily action log and the crash log reach the server. */
@RunWith(RobolectricTestRunner.class)
public class ReportUploadTest {

	@Test
	public void leavingTheAppSendsTheUsageReport() throws Exception {
		StubServer server = AppRunner.server();
		// The report count is taken before sign-in, so only reports sent after this point are
		// searched.
		int before = server.getReports().size();
		String name = AppRunner.newName("sync");
		TabManagerActivity main = AppRunner.signInAndSync(name);

		// The first back press only warns, and the second one leaves the app, which sends the
		// report.
		AppRunner.pressBack(main);
		AppRunner.pressBack(main);

		final String uid = AppRunner.server().getAccount(name).id;
		AppRunner.waitUntil("the usage report", () -> reportOf(server.getReports(), before, uid) != null);
		JSONArray actions = reportOf(server.getReports(), before, uid).getJSONArray("actions");
		// The user's actions must end with "app.exit", logged when the app was left.
		assertEquals("app.exit", actions.getJSONObject(actions.length() - 1).getString("name"));
	}

	@Test
	public void aReportRefusedForAnOldKeyIsSentLaterWithTheNewKey() throws Exception {
		StubServer server = AppRunner.server();
		String name = AppRunner.newName("sync");
		TabManagerActivity main = AppRunner.signInAndSync(name);
		final String id = AppRunner.server().getAccount(name).id;
		int first = server.getReports().size();
		AppRunner.pressBack(main);
		AppRunner.pressBack(main);
		AppRunner.waitUntil("the usage report", () -> reportOf(server.getReports(), first, id) != null);

		// After the server renews its report key, the next report, still sent with the old key, is
		// expected to be refused. The test then expects that refused report's actions to be resent
		// with the following one.
		server.renewReportKey();
		main = AppRunner.relaunch();
		AppRunner.pressBack(main);
		AppRunner.pressBack(main);
		main = AppRunner.relaunch();
		// The count is taken after the refused attempt, so only the later report sent with the new
		// key is searched. It must hold two "app.exit" entries.
		int refused = server.getReports().size();
		AppRunner.pressBack(main);
		AppRunner.pressBack(main);

		AppRunner.waitUntil("the report with the new key", () -> reportOf(server.getReports(), refused, id) != null);
		JSONArray actions = reportOf(server.getReports(), refused, id).getJSONArray("actions");
		int exits = 0;
		for (int i = 0; i < actions.length(); i++) {
			exits += "app.exit".equals(actions.getJSONObject(i).getString("name")) ? 1 : 0;
		}
		assertEquals("the refused report's exit is sent too", 2, exits);
	}

	@Test
	public void theActionLogIsPostedWhenTheMainScreenShows() throws Exception {
		StubServer server = AppRunner.server();
		int before = server.getExpLogs().size();

		AppRunner.tryOffline();

		AppRunner.waitUntil("the action log", () -> server.getExpLogs().size() > before);
		String log = server.getExpLogs().get(before);
		// The log text is passed as the failure message, so a failed check shows what was posted.
		assertTrue(log, log.contains("Action:\"ExpButtonClick\""));
	}

	@Test
	public void aCrashIsReportedAtTheNextStart() throws Exception {
		StubServer server = AppRunner.server();
		int before = server.getCrashLogs().size();
		// The thread dies of an uncaught exception, and join returns only after the
		// uncaught-exception handler has finished, so the crash is logged before the next start.
		Thread crashing = new Thread(() -> {
			throw new IllegalStateException("boom in the background");
		});
		crashing.start();
		crashing.join();

		AppRunner.tryOffline();

		AppRunner.waitUntil("the crash log", () -> server.getCrashLogs().size() > before);
		assertTrue(server.getCrashLogs().get(before).contains("boom in the background"));
	}

	/** The newest report (after the first "from" ones) holding this user's actions. */
	private static JSONObject reportOf(List<JSONObject> reports, int from, String uid) {
		try {
			// Reports are scanned from the newest down to index from, and the user's entry itself
			// is returned, not the whole report. The result is null when no entry is found. JSON
			// errors are rethrown as AssertionError, so the waitUntil lambdas can call this
			// without handling checked exceptions.
			for (int i = reports.size() - 1; i >= from; i--) {
				JSONArray users = reports.get(i).getJSONArray("users");
				for (int j = 0; j < users.length(); j++) {
					if (uid.equals(users.getJSONObject(j).optString("user"))) {
						return users.getJSONObject(j);
					}
				}
			}
			return null;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
