/*
 * Follows the other-account sign-in from the welcome screen to the web view page, then plays the
 * end of that web flow by hand. The test feeds the page's WebViewClient the authenticate URL and
 * fetches that URL's body itself. It then hands the body to the page's JavaScript bridge through
 * pageCalls, the way a page script would. Finally it checks the signed-in user, the stored login
 * type and the success toast.
 */
package com.quararex.inote.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quararex.inote.AppRunner;
import com.quararex.inote.Inote;
import com.quararex.inote.R;
import com.quararex.inote.activity.LoginNewOAActivity;
import com.quararex.inote.activity.OtherAccountActivity;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** Sign in with a QQ account in the other-account page's web view. */
@RunWith(RobolectricTestRunner.class)
public class OtherAccountTest {

	/** Calls the page's bridge as a web view's script can: only methods marked for JavaScript. */
	private static void pageCalls(WebView view, String bridge, String method, String arg) throws Exception {
		Object target = shadowOf(view).getJavascriptInterface(bridge);
		for (Method m : target.getClass().getMethods()) {
			// Only methods with the JavascriptInterface annotation count, so a bridge method that
			// a page script could not reach fails the test instead of being called.
			if (m.getName().equals(method) && m.isAnnotationPresent(JavascriptInterface.class)) {
				m.setAccessible(true);
				m.invoke(target, arg);
				// Idling the main looper lets whatever the bridge posted to the main thread run
				// before the test goes on.
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		// Reached when no public annotated method on the bridge has that name.
		throw new AssertionError("the page's script cannot call " + bridge + "." + method);
	}

	@Test
	public void theAuthenticatePagesScriptSignsTheUserIn() throws Exception {
		String qq = AppRunner.newName("qq");
		AppRunner.network(true, true);
		Activity welcome = AppRunner.launch();
		AppRunner.click(welcome, R.id.btn_login);
		AppRunner.click(AppRunner.follow(LoginNewOAActivity.class), R.id.btnQQ);
		OtherAccountActivity page = AppRunner.follow(OtherAccountActivity.class);
		WebView web = (WebView) page.findViewById(R.id.webViewAccount);
		assertEquals("http://passport.example/service/login?type=qq", shadowOf(web).getLastLoadedUrl());

		// the user signs in with QQ; the web sign-in ends on the passport's authenticate page
		String done = "http://passport.example/service/authenticate?type=qq&user=" + qq;
		WebViewClient client = shadowOf(web).getWebViewClient();
		// Both callbacks are fired by hand, since Robolectric's web view loads nothing. The client
		// answers the authenticate URL by loading a javascript: URL that calls login_action.login.
		client.onPageStarted(web, done, null);
		client.onPageFinished(web, done);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:window.login_action.login("));
		String body;
		// The test fetches the authenticate page's body itself and passes it to the bridge as the
		// argument of that login call.
		try (InputStream in = new URL(done).openStream()) {
			body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		pageCalls(web, "login_action", "login", body);

		AppRunner.main();
		// The server keys this account as "qq:" followed by the user name.
		StubServer.Account account = AppRunner.server().getAccount("qq:" + qq);
		assertEquals(account.id, Inote.getUser_2().getUserId());
		assertEquals(account.token, Inote.getUser_2().getToken());
		// 3 is the login_type this flow stores, against 1 in the passport test.
		assertEquals(3, PreferenceManager.getDefaultSharedPreferences(AppRunner.app()).getInt("login_type", 0));
		assertEquals(page.getString(R.string.other_accounts_login_success), Accounts.toast());
	}
}
