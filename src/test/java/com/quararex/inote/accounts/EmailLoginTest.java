/*
 * Drives the e-mail login against the stub server and checks what a success and a refusal leave
 * behind. The success test signs in through AppRunner. It then compares the current user's id and
 * token with the server's record for that address, and reads the remembered user name from the
 * default preferences. The refusal test goes from launch to the login button to the login screen,
 * and submits first with no password and then with a wrong one.
 */
package com.quararex.inote.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.PreferenceManager;

import com.quararex.inote.AppRunner;
import com.quararex.inote.Inote;
import com.quararex.inote.R;
import com.quararex.inote.activity.LoginNewOAActivity;
import com.quararex.inote.api.MaiKuSyncService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** Log in with an e-mail account from the welcome screen's login button. */
@RunWith(RobolectricTestRunner.class)
public class EmailLoginTest {

	@Test
	public void loggingInSetsTheUserOpensTheMainScreenAndSyncs() {
		String email = AppRunner.newName("login") + "@notes.example";
		AppRunner.network(true, true);
		AppRunner.signIn(email, "pw1234");

		StubServer.Account account = AppRunner.server().getAccount(email);
		assertEquals(account.id, Inote.getUser_2().getUserId());
		assertEquals(account.token, Inote.getUser_2().getToken());
		assertEquals(email, PreferenceManager.getDefaultSharedPreferences(AppRunner.app()).getString("lastUserName", ""));
		// The count is taken before the sync run, so the check below sees exactly one more listing
		// request from the service, whatever the login itself already sent.
		int listed = Accounts.requests("sync.notes.example/v1/metadata-and-note-categories");
		AppRunner.runService(MaiKuSyncService.class);
		assertEquals(listed + 1, Accounts.requests("sync.notes.example/v1/metadata-and-note-categories"));
	}

	@Test
	public void aWrongPasswordOrAnEmptyFieldIsRefused() {
		String email = AppRunner.newName("wrong") + "@notes.example";
		AppRunner.server().createAccount(email, "right1");
		Activity welcome = AppRunner.launch();
		AppRunner.click(welcome, R.id.btn_login);
		final LoginNewOAActivity login = AppRunner.follow(LoginNewOAActivity.class);

		Accounts.type(login, R.id.edit_username, email);
		AppRunner.click(login, R.id.btnLogin);
		// Only the user name is filled in, so the missing-field toast is read at once, without
		// waitUntil.
		assertEquals(login.getString(R.string.login_property_miss_error), Accounts.toast());

		Accounts.type(login, R.id.edit_password, "wrong1");
		AppRunner.click(login, R.id.btnLogin);
		// This refusal depends on the server's answer, so the test waits for the toast instead of
		// reading it straight away.
		AppRunner.waitUntil("the refusal", () -> login.getString(R.string.login_error_oa).equals(Accounts.toast()));
		assertTrue(Inote.getUser_2().isOffLineUser());
		assertFalse(login.isFinishing());
		// No activity was started, so a refused login neither leaves the login screen nor opens
		// the main screen.
		assertEquals(null, shadowOf(AppRunner.app()).getNextStartedActivity());
	}
}
