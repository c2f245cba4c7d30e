/*
 * Checks a launch by a user who has already signed in, and the sync question on mobile data. The
 * splash shows a rotating image instead of the intro pager, starts nothing within 900 ms and opens
 * the main screen at 1000 ms, finishing itself; the main screen's four tab buttons then switch the
 * hosted activity. The question asked before syncing on mobile data shows only on the start right
 * after signing in, not on a relaunch.
 */
package com.quararex.inote.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.quararex.inote.AppRunner;
import com.quararex.inote.R;
import com.quararex.inote.activity.CategoryListActivity;
import com.quararex.inote.activity.NoteListActivity;
import com.quararex.inote.activity.SettingListActivity;
import com.quararex.inote.activity.TabManagerActivity;
import com.quararex.inote.activity.TagsStickyActivity;
import com.quararex.inote.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

/** A later launch by a signed-in user: the splash, the main screen after a second, its tabs. */
@RunWith(RobolectricTestRunner.class)
public class LaterLaunchTest {

	@Test
	public void theSplashGivesWayToTheMainScreenAfterASecondAndTheTabsSwitch() {
		AppRunner.signIn("ann@notes.example", "ann12345");
		// Closing everything makes the next launch start from the splash as a later launch.
		AppRunner.closeAll();

		// frames only when the clock moves: the splash's endless rotation must not move it on
		ShadowChoreographer.setPaused(true);
		Activity splash = AppRunner.launch();
		assertTrue(splash instanceof WelcomeActivity);
		assertNotNull(splash.findViewById(R.id.rotateImage));
		assertEquals(View.VISIBLE, splash.findViewById(R.id.rotateImage).getVisibility());
		// No intro pager shows this is the signed-in splash, not the first-launch intro.
		assertNull(splash.findViewById(R.id.intro_pager));
		AppRunner.idleFor(900);
		// At 900 ms nothing has been started yet; 100 ms more reaches the one-second mark at which
		// the main screen opens.
		assertNull(shadowOf(AppRunner.app()).peekNextStartedActivity());
		AppRunner.idleFor(100);
		TabManagerActivity main = AppRunner.main();
		assertTrue(splash.isFinishing());

		// The notes tab is the first one shown; each tab button then swaps the hosted activity,
		// ending back on notes.
		assertTrue(AppRunner.currentTab(main) instanceof NoteListActivity);
		AppRunner.click(main, R.id.tab_categories);
		assertTrue(AppRunner.currentTab(main) instanceof CategoryListActivity);
		AppRunner.click(main, R.id.tab_tags);
		assertTrue(AppRunner.currentTab(main) instanceof TagsStickyActivity);
		AppRunner.click(main, R.id.tab_setting);
		assertTrue(AppRunner.currentTab(main) instanceof SettingListActivity);
		AppRunner.click(main, R.id.tab_notes);
		assertTrue(AppRunner.currentTab(main) instanceof NoteListActivity);
	}

	@Test
	public void onMobileDataOnlyTheStartRightAfterSigningInAsksBeforeSyncing() {
		AppRunner.network(true, false);
		TabManagerActivity main = AppRunner.signIn("ivy@notes.example", "ivy12345");
		String question = main.getString(R.string.login_sync_with_2g_tip);
		// Signing in on mobile data asks before syncing; tapping the pause button answers it.
		assertTrue(AppRunner.texts(AppRunner.latestDialog().getWindow().getDecorView()).contains(question));
		AppRunner.clickInDialog(main.getString(R.string.sync_pause));

		AppRunner.relaunch();
		// After the relaunch no dialog on screen holds the question, so only the start right after
		// signing in asks.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertFalse(dialog.isShowing() && AppRunner.texts(dialog.getWindow().getDecorView()).contains(question));
		}
	}
}
