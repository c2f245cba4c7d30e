package com.quararex.inote.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;

import com.quararex.inote.AppRunner;
import com.quararex.inote.Inote;
import com.quararex.inote.R;
import com.quararex.inote.activity.WebBrowserActivity;
import com.quararex.inote.api.MaiKuStorageV2;
import com.quararex.inote.model.Note;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import stubserver.StubServer;

/** The in-app browser, opened by a shared note's link (maiku://ShareNote/<url>) for a signed-in user. */
@RunWith(RobolectricTestRunner.class)
public class WebBrowserTest {
	private static final String SHARED = "http://m.app.example/n/Ab12Cd34Ef";

	/** What the web engine does when it has loaded a new page (Robolectric has no engine). */
	private static void pageLoaded(WebView web, String url) {
		// Pushing the entry makes it the WebView's current URL and the top of its back history.
		shadowOf(web).pushEntryToHistory(url);
		historyPageLoaded(web);
	}

	/** What the web engine does when it has loaded the page it went back or forward to. */
	private static void historyPageLoaded(WebView web) {
		ShadowWebView engine = shadowOf(web);
		// Started then finished, in the engine's order, both with the current URL, so the activity
		// sees a complete load.
		engine.getWebViewClient().onPageStarted(web, web.getUrl(), null);
		engine.getWebViewClient().onPageFinished(web, web.getUrl());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static WebBrowserActivity openShared() {
		AppRunner.open(new Intent(Intent.ACTION_VIEW, Uri.parse("maiku://ShareNote/" + SHARED)));
		return AppRunner.follow(WebBrowserActivity.class);
	}

	@Test
	public void opensTheSharedUrlWithTheUsersCookieAndNavigates() {
		AppRunner.signIn("web-nav", "pw1234");
		WebBrowserActivity browser = openShared();
		WebView web = (WebView) browser.findViewById(10123);
		assertEquals(SHARED, shadowOf(web).getLastLoadedUrl());
		String cookies = CookieManager.getInstance().getCookie("http://app.example");
		// The cookie set for the app's domain carries the signed-in user's token; the cookie
		// string is the failure message.
		assertTrue(cookies, cookies.contains(".iNoteAuth=" + Inote.getUserToken()));

		pageLoaded(web, SHARED);
		// Two entries in history: back is enabled, forward is not.
		pageLoaded(web, "http://m.app.example/n/Second1234");
		assertTrue(browser.findViewById(R.id.web_browser_retreat_btn).isEnabled());
		assertFalse(browser.findViewById(R.id.web_browser_forward_btn).isEnabled());

		AppRunner.click(browser, R.id.web_browser_retreat_btn);
		assertEquals(SHARED, web.getUrl());
		// Going back only moves the history; the buttons update once the page counts as loaded,
		// which then enables forward.
		historyPageLoaded(web);
		assertTrue(browser.findViewById(R.id.web_browser_forward_btn).isEnabled());
		AppRunner.click(browser, R.id.web_browser_forward_btn);
		assertEquals("http://m.app.example/n/Second1234", web.getUrl());

		// another browser gets the page now shown
		AppRunner.click(browser, R.id.open_other_browser_btn);
		// The button starts a chooser whose wrapped EXTRA_INTENT views the page now shown.
		Intent chooser = shadowOf(browser).getNextStartedActivity();
		assertEquals(Uri.parse("http://m.app.example/n/Second1234"),
				((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData());

		// refresh reloads a loaded page, and only stops one that is loading
		AppRunner.click(browser, R.id.refresh_btn);
		assertEquals(1, shadowOf(web).getReloadInvocations());
		// A start with no finish leaves the page loading, so the second tap stops it and the
		// reload count stays at 1.
		shadowOf(web).getWebViewClient().onPageStarted(web, web.getUrl(), null);
		AppRunner.click(browser, R.id.refresh_btn);
		assertEquals(1, shadowOf(web).getReloadInvocations());

		EditText address = (EditText) browser.findViewById(R.id.address_edittext);
		address.setText("m.app.example/home");
		address.onEditorAction(EditorInfo.IME_ACTION_GO);
		assertEquals("http://m.app.example/home", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void theAddNoteLinkAddsTheNoteToTheAccount() throws Exception {
		AppRunner.signIn("web-add", "pw1234");
		StubServer.Account account = AppRunner.server().getAccount("web-add");
		// The note exists on the server only, so it reaches local storage solely through the
		// fragment below.
		String rid = AppRunner.server().addNote(account, null, "Shared recipe", "<p>two eggs</p>");
		WebBrowserActivity browser = openShared();
		WebView web = (WebView) browser.findViewById(10123);

		pageLoaded(web, SHARED + "#addMaiKuNote=" + rid);

		// The note is fetched after the page callbacks return, so the test polls local storage for
		// its rid, then waits for the success toast and a com.sdo.note.sync broadcast with key
		// list_refresh.
		AppRunner.waitUntil("the added note", () -> MaiKuStorageV2.getNoteByRid(rid) != null);
		Note note = MaiKuStorageV2.getNoteByRid(rid);
		assertEquals("Shared recipe", note.getTitle());
		AppRunner.waitUntil("the toast", () -> browser.getString(R.string.add_note_to_maiku_success)
				.equals(ShadowToast.getTextOfLatestToast()));
		assertNotNull(shadowOf(AppRunner.app()).getBroadcastIntents().stream()
				.filter(i -> "com.sdo.note.sync".equals(i.getAction()) && "list_refresh".equals(i.getStringExtra("key")))
				.findFirst().orElse(null));
	}
}
