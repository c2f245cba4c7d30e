/*
 * Checks the first launch of a user who has not signed in: choosing to try the app writes two
 * sample notes and lists them on the main screen's notes tab, and the intro's login and register
 * buttons each open their screen.
 */
package com.quararex.inote.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListAdapter;

import com.quararex.inote.AppRunner;
import com.quararex.inote.R;
import com.quararex.inote.activity.EmailRegisterActivity;
import com.quararex.inote.activity.LoginNewOAActivity;
import com.quararex.inote.activity.NoteListActivity;
import com.quararex.inote.activity.TabManagerActivity;
import com.quararex.inote.activity.WelcomeActivity;
import com.quararex.inote.api.MaiKuStorageV2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** The first launch as the offline user: the intro, "try it", and its login and register buttons. */
@RunWith(RobolectricTestRunner.class)
public class FirstLaunchTest {

	@Test
	public void tryItWritesTheSampleNotesAndListsThemOnTheMainScreen() {
		TabManagerActivity main = AppRunner.tryOffline();

		// Counts notes, deleted ones included, under ID "-1"; the two are the sample notes.
		assertEquals(2, MaiKuStorageV2.getNoteTotalCountWithDelete("-1"));
		final Activity list = AppRunner.currentTab(main);
		assertTrue(list instanceof NoteListActivity);
		// The list's adapter is set after the tab opens and may still be null, so the test polls
		// until it holds both notes.
		AppRunner.waitUntil("the two sample notes listed", () -> {
			ListAdapter adapter = ((StickyListHeadersListView) list.findViewById(R.id.note_list)).getAdapter();
			return adapter != null && adapter.getCount() == 2;
		});
	}

	@Test
	public void theIntroOpensLoginAndRegister() {
		Activity welcome = AppRunner.launch();
		assertTrue(welcome instanceof WelcomeActivity);

		// Both buttons are tapped on the same intro, each followed to the screen it started.
		AppRunner.click(welcome, R.id.btn_login);
		AppRunner.follow(LoginNewOAActivity.class);
		AppRunner.click(welcome, R.id.btn_register);
		AppRunner.follow(EmailRegisterActivity.class);
	}
}
