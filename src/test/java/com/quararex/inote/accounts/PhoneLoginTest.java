/*
 * Checks the phone-number login. With a ready SIM that carries a number, the welcome screen's
 * second login button signs in and registers the number on the stub server. From the register
 * screen, a missing SIM or a SIM without a number is refused, with no request sent to the mobile
 * authenticate path.
 */
package com.quararex.inote.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.PreferenceManager;

import com.quararex.inote.AppRunner;
import com.quararex.inote.Inote;
import com.quararex.inote.R;
import com.quararex.inote.activity.EmailRegisterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** One-tap login with the phone's number, through the sign-in service (its stand-in). */
@RunWith(RobolectricTestRunner.class)
public class PhoneLoginTest {
	private static final String PASSPORT = "passport.notes.example/service/mobileauthenticate?type=woav2";

	@Test
	public void theFirstTapRegistersTheNumberAndSignsIn() {
		// "138" followed by eight digits taken from the clock. For example, a nanoTime ending in
		// 1234567 gives 10000000 + 1234567 = 11234567, so the number is 13811234567.
		String number = "138" + (10000000 + System.nanoTime() % 10000000);
		Accounts.sim(true, number);
		AppRunner.network(true, true);
		Activity welcome = AppRunner.launch();

		AppRunner.click(welcome, R.id.btn_login2);
		AppRunner.main();

		StubServer.Account account = AppRunner.server().getAccount(number);
		assertEquals(account.id, Inote.getUser_2().getUserId());
		assertEquals(number, PreferenceManager.getDefaultSharedPreferences(AppRunner.app()).getString("lastUserName", ""));
		assertTrue(welcome.isFinishing());
	}

	@Test
	public void theRegisterScreensPhoneButtonNeedsASimWithANumber() {
		Activity welcome = AppRunner.launch();
		AppRunner.click(welcome, R.id.btn_register);
		final EmailRegisterActivity register = AppRunner.follow(EmailRegisterActivity.class);
		int sent = Accounts.requests(PASSPORT);

		Accounts.sim(false, null);
		AppRunner.click(register, R.id.btnSms);
		assertEquals(register.getString(R.string.not_find_simcard_tip), Accounts.toast());

		Accounts.sim(true, null);
		AppRunner.click(register, R.id.btnSms);
		// A SIM with no number gets past the SIM check but still ends in the failure toast, hence
		// the wait.
		AppRunner.waitUntil("the refusal", () -> "手机注册失败".equals(Accounts.toast()));

		// The request count is unchanged, so neither refusal reached the server.
		assertEquals(sent, Accounts.requests(PASSPORT));
		assertTrue(Inote.getUser_2().isOffLineUser());
	}
}
