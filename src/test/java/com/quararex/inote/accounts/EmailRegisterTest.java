/*
 * Exercises e-mail registration against the stub server. Each test opens the register screen from
 * a fresh launch and fills the three fields with submit. It then inspects the server's account
 * record, the signed-in user or the latest toast. Success is judged by waiting for the main screen
 * and matching the server's id and token with the current user. Refusals are judged by the toast
 * and by the server's record staying as it was.
 */
package com.quararex.inote.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.res.Configuration;

import com.quararex.inote.AppRunner;
import com.quararex.inote.Inote;
import com.quararex.inote.R;
import com.quararex.inote.activity.EmailRegisterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** Register by e-mail from the welcome screen's register button. */
@RunWith(RobolectricTestRunner.class)
public class EmailRegisterTest {
	/**
	 * Host and path of the register call, matched by prefix in Accounts.requests to count what the
	 * form sent.
	 */
	private static final String REGISTER = "passport.notes.example/service/register";

	private static EmailRegisterActivity registerScreen() {
		Activity welcome = AppRunner.launch();
		AppRunner.click(welcome, R.id.btn_register);
		return AppRunner.follow(EmailRegisterActivity.class);
	}

	private static void submit(EmailRegisterActivity screen, String email, String pwd1, String pwd2) {
		Accounts.type(screen, R.id.edtEmail, email);
		Accounts.type(screen, R.id.edtPWD1, pwd1);
		Accounts.type(screen, R.id.edtPWD2, pwd2);
		AppRunner.click(screen, R.id.btnRegister);
	}

	@Test
	public void registeringMakesTheAccountAndSignsIn() {
		String email = AppRunner.newName("reg") + "@notes.example";
		// A plus and an ampersand in the password check that the value reaches the server
		// unchanged, as the assertion on account.password shows.
		submit(registerScreen(), email, "pass+word&1", "pass+word&1");

		AppRunner.main();
		StubServer.Account account = AppRunner.server().getAccount(email);
		assertEquals("pass+word&1", account.password);
		assertEquals(account.id, Inote.getUser_2().getUserId());
		assertEquals(account.token, Inote.getUser_2().getToken());
	}

	@Test
	public void theFormIsCheckedAsTheCodeChecksIt() {
		EmailRegisterActivity screen = registerScreen();
		String email = AppRunner.newName("form") + "@notes.example";
		// Taken before the five bad submits, and it must be the same after them, since every case
		// below is refused on the device.
		int sent = Accounts.requests(REGISTER);

		submit(screen, "", "pw1234", "pw1234");
		assertEquals(screen.getString(R.string.email_register_mail_empty), Accounts.toast());
		// The address has no at sign, so it fails the format check rather than the empty check.
		submit(screen, "form.notes.example", "pw1234", "pw1234");
		assertEquals(screen.getString(R.string.email_register_mail_invalid), Accounts.toast());
		submit(screen, email, "", "pw1234");
		assertEquals(screen.getString(R.string.email_register_mailpwd1_empty), Accounts.toast());
		submit(screen, email, "pw1234", "");
		assertEquals(screen.getString(R.string.email_register_mailpwd2_empty), Accounts.toast());
		// Passwords that differ only by one trailing character are refused as a mismatch.
		submit(screen, email, "pw1234", "pw12345");
		assertEquals(screen.getString(R.string.email_register_mailpwddiff), Accounts.toast());
		assertEquals(sent, Accounts.requests(REGISTER));
		assertNull(AppRunner.server().getAccount(email));
	}

	@Test
	public void anAddressAlreadyRegisteredIsRefused() {
		String email = AppRunner.newName("taken") + "@notes.example";
		AppRunner.server().createAccount(email, "first1");
		final EmailRegisterActivity screen = registerScreen();

		submit(screen, email, "second2", "second2");
		// The taken-address refusal arrives with the server's answer, hence the wait.
		AppRunner.waitUntil("the refusal", () -> screen.getString(R.string.email_register_mail_registered).equals(Accounts.toast()));
		// The first password stays on record, so the second register did not overwrite the
		// account.
		assertEquals("first1", AppRunner.server().getAccount(email).password);
		assertEquals(true, Inote.getUser_2().isOffLineUser());
	}

	@Test
	public void anAddressWithADotOrPlusBeforeTheAtSignRegisters() {
		// Dots and a plus before the at sign, and upper-case letters in the domain, must pass the
		// format check and reach the server.
		String email = "first.last+" + AppRunner.newName("reg") + "@Notes.Example.COM";
		EmailRegisterActivity screen = registerScreen();
		submit(screen, email, "pw1234", "pw1234");
		assertNotEquals(screen.getString(R.string.email_register_mail_invalid), Accounts.toast());

		AppRunner.main();
		assertEquals(AppRunner.server().getAccount(email).id, Inote.getUser_2().getUserId());
	}

	@Test
	public void turningThePhoneWhileRegisteringStillSignsIn() {
		String email = AppRunner.newName("turn") + "@notes.example";
		EmailRegisterActivity screen = registerScreen();
		Accounts.type(screen, R.id.edtEmail, email);
		Accounts.type(screen, R.id.edtPWD1, "pw1234");
		Accounts.type(screen, R.id.edtPWD2, "pw1234");
		// The click is performed straight on the view, not through AppRunner.click, so the
		// configuration change comes right after it.
		screen.findViewById(R.id.btnRegister).performClick();
		Configuration landscape = new Configuration(screen.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// Recreates the screen in landscape; the test then expects the sign-in to finish anyway.
		AppRunner.controller(screen).configurationChange(landscape);

		AppRunner.main();
		assertEquals(AppRunner.server().getAccount(email).id, Inote.getUser_2().getUserId());
	}
}
