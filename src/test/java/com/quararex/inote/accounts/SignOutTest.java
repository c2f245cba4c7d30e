/*
 * Checks that signing out hands the device to the next account cleanly. Each account signs in
 * through signInWithNote, which adds a note on the server and runs the sync service so the note
 * reaches the device. notesTab then waits until the notes tab lists that title. After the menu's
 * sign-out and the dialog's button, the second account's list must not contain the first account's
 * title.
 */
package com.quararex.inote.accounts;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.quararex.inote.AppRunner;
import com.quararex.inote.Inote;
import com.quararex.inote.R;
import com.quararex.inote.activity.TabManagerActivity;
import com.quararex.inote.activity.WelcomeActivity;
import com.quararex.inote.api.MaiKuSyncService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** Sign out from the main screen's menu, then sign in with another account. */
@RunWith(RobolectricTestRunner.class)
public class SignOutTest {

	/** Signs in, with one note on the server made from another device, and runs the login's sync. */
	private static TabManagerActivity signInWithNote(Activity intro, String email, String title) throws Exception {
		TabManagerActivity main = AppRunner.signIn(intro, email, "pw1234");
		StubServer.Account account = AppRunner.server().getAccount(email);
		// The note is added after sign-in, so only the sync run below can bring it to the device.
		AppRunner.server().addNote(account, null, title, "<p>" + title + "</p>");
		AppRunner.runService(MaiKuSyncService.class);
		return main;
	}

	/** The texts of the notes tab once it shows this title. */
	private static List<String> notesTab(TabManagerActivity main, final String title) {
		AppRunner.click(main, R.id.tab_notes);
		final Activity list = AppRunner.currentTab(main);
		// The wait lets the list catch up with the sync before its texts are read.
		AppRunner.waitUntil("the notes tab to show " + title, () -> AppRunner.texts(list).contains(title));
		return AppRunner.texts(list);
	}

	@Test
	public void afterSigningOutTheNextAccountSeesOnlyItsOwnNotes() throws Exception {
		AppRunner.network(true, true);
		TabManagerActivity ann = signInWithNote(AppRunner.launch(), AppRunner.newName("ann") + "@notes.example", "安的笔记");
		notesTab(ann, "安的笔记");

		AppRunner.chooseMenuItem(ann, R.id.menu_logout);
		// Sign-out takes effect only once the dialog's sign-out button is pressed; the welcome
		// screen follows.
		AppRunner.clickInDialog(ann.getString(R.string.sign_out));
		WelcomeActivity welcome = AppRunner.follow(WelcomeActivity.class);
		assertTrue(Inote.getUser_2().isOffLineUser());
		assertTrue(ann.isFinishing());

		TabManagerActivity bob = signInWithNote(welcome, AppRunner.newName("bob") + "@notes.example", "鲍的笔记");
		assertFalse(notesTab(bob, "鲍的笔记").contains("安的笔记"));
	}
}
