package com.quararex.inote.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.quararex.inote.AppRunner;
import com.quararex.inote.activity.TabManagerActivity;
import com.quararex.inote.activity.WebBrowserActivity;
import com.quararex.inote.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The other ways in: a launcher's shortcut request and a shared note's link. */
@RunWith(RobolectricTestRunner.class)
public class EntryPointsTest {
	private static final String NOTE_URL = "http://notes.example/u/10001/n/42";

	private static Intent link() {
		return new Intent(Intent.ACTION_VIEW, Uri.parse("maiku://ShareNote/" + NOTE_URL));
	}

	@Test
	public void aLauncherGetsAShortcutThatLaunchesTheApp() {
		AppRunner.launch();
		// The package keeps the shortcut request inside this app rather than any app that handles
		// it.
		Activity welcome = AppRunner.open(new Intent(Intent.ACTION_CREATE_SHORTCUT)
				.setPackage(AppRunner.app().getPackageName()));

		assertTrue(welcome.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(welcome).getResultCode());
		Intent shortcut = shadowOf(welcome).getResultIntent();
		// The shortcut intent is in the result's EXTRA_SHORTCUT_INTENT and must name the launcher
		// entry.
		Intent launch = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(WelcomeActivity.class.getName(), launch.getComponent().getClassName());
		assertTrue(launch.hasCategory(Intent.CATEGORY_LAUNCHER));
		assertEquals("iNote", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
	}

	@Test
	public void aSharedNoteLinkOpensTheNoteInTheBrowserAfterSigningIn() {
		AppRunner.launch();
		// A signed-out user's link is taken by the main screen, which sends the user to the intro.
		assertTrue(AppRunner.open(link()) instanceof TabManagerActivity);

		Activity intro = AppRunner.follow(WelcomeActivity.class);
		AppRunner.signIn(intro, "fay@notes.example", "fay12345");
		// After signing in, the browser receives the link with its prefix removed.
		assertEquals(NOTE_URL, AppRunner.follow(WebBrowserActivity.class).getIntent().getDataString());

		AppRunner.open(link());
		assertEquals(NOTE_URL, AppRunner.follow(WebBrowserActivity.class).getIntent().getDataString());
	}
}
