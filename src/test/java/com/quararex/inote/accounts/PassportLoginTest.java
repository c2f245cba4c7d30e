/*
 * Covers the passport login screen, reached from launch through the login screen's passport
 * button. OpenAPI.register first puts the account on the passport side. A successful login must
 * then create the app account on the stub server under the same name, and store the last user name
 * and a login_type of 1. Refusals must leave the user offline and the server without an account.
 */
package com.quararex.inote.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.quararex.inote.AppRunner;
import com.quararex.inote.Inote;
import com.quararex.inote.R;
import com.quararex.inote.activity.LoginNewOAActivity;
import com.quararex.inote.activity.SndaLoginActivity;
import com.quararex.woa.android.OpenAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** The passport-account login screen, reached from the login screen's passport button. */
@RunWith(RobolectricTestRunner.class)
public class PassportLoginTest {

	private static SndaLoginActivity passportScreen() {
		Activity welcome = AppRunner.launch();
		AppRunner.click(welcome, R.id.btn_login);
		AppRunner.click(AppRunner.follow(LoginNewOAActivity.class), R.id.btnSnda);
		return AppRunner.follow(SndaLoginActivity.class);
	}

	private static void logIn(SndaLoginActivity screen, String name, String password) {
		Accounts.type(screen, R.id.edit_username, name);
		Accounts.type(screen, R.id.edit_password, password);
		AppRunner.click(screen, R.id.btnLogin);
	}

	@Test
	public void aPassportAccountSignsIn() {
		String name = AppRunner.newName("pt");
		OpenAPI.register(name, "pt1234");
		AppRunner.network(true, true);

		logIn(passportScreen(), name, "pt1234");
		AppRunner.main();

		StubServer.Account account = AppRunner.server().getAccount(name);
		assertEquals(account.id, Inote.getUser_2().getUserId());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppRunner.app());
		assertEquals(name, prefs.getString("lastUserName", ""));
		assertEquals(1, prefs.getInt("login_type", 0));
	}

	@Test
	public void anEmptyFieldAnUnknownNameOrAWrongPasswordIsRefused() {
		String name = AppRunner.newName("ptx");
		OpenAPI.register(name, "pt1234");
		final SndaLoginActivity screen = passportScreen();

		// The test expects a password of three spaces to count as missing, and that toast comes at
		// once.
		logIn(screen, name, "   ");
		assertEquals(screen.getString(R.string.login_property_miss_error), Accounts.toast());
		logIn(screen, name + "nobody", "pt1234");
		// The two refusals come from the passport check, so each waits for its own expected
		// message text.
		AppRunner.waitUntil("no such account", () -> "您输入的盛大通行证不存在,请确认后重新输入".equals(Accounts.toast()));
		logIn(screen, name, "pt12345");
		AppRunner.waitUntil("a wrong password", () -> "您输入的盛大通行证和密码不匹配,请确认后重新输入".equals(Accounts.toast()));

		assertTrue(Inote.getUser_2().isOffLineUser());
		// Still no server account after the three failures, so the app account is made only once
		// the passport accepts a login.
		assertEquals(null, AppRunner.server().getAccount(name));
	}
}
