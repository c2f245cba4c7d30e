/*
 * Robolectric tests that drive the main tab screen through AppRunner. They cover the "+" fan's
 * five create buttons and what each one launches, the options menu for a signed-in user and for an
 * offline user, and how quitting or pressing back ends the main screen together with an editor
 * opened from it. Each test starts its own session, either offline through tryOffline or by
 * signing in. It then checks each launch by following the started activity or reading the next
 * started intent. The actions helper reads the stored usage log from the app's database, so a menu
 * item with no visible screen can still be checked.
 */
package com.quararex.inote.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.View;

import com.brareza.Zxing.api.CaptureActivity;
import com.quararex.inote.AppRunner;
import com.quararex.inote.Inote;
import com.quararex.inote.R;
import com.quararex.inote.activity.LoginNewOAActivity;
import com.quararex.inote.activity.NoteEditActivity;
import com.quararex.inote.activity.TabManagerActivity;
import com.quararex.inote.activity.WelcomeActivity;
import com.quararex.inote.activity.drawpen.DrawPenActivity;
import com.quararex.inote.api.MaiKuStorageV2;
import com.quararex.inote.api.MaiKuSyncService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The main screen's own jobs: the "+" fan, the options menu, and leaving the app. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/** Opens the fan, checks its five buttons show, and taps one. */
	private static void fan(TabManagerActivity main, int button) {
		// The fan is opened through its container first, and all five buttons must then be
		// visible. The tapped button must end up GONE, which is taken as the fan having closed
		// before the next tap.
		AppRunner.click(main, R.id.tab_new_container);
		for (int id : new int[] { R.id.create_new_note, R.id.create_record_note, R.id.create_pen_note,
				R.id.create_photo_note, R.id.zxing_btn }) {
			assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
		}
		AppRunner.click(main, button);
		assertEquals(View.GONE, main.findViewById(button).getVisibility());
	}

	@Test
	public void thePlusFanOpensTheEditorForEachKindOfNoteAndTheScanner() {
		// Every fan tap here runs in one offline session on the same main screen.
		TabManagerActivity main = AppRunner.tryOffline();

		fan(main, R.id.create_new_note);
		// A plain new note starts the editor with no intent action, while each other button is
		// told apart only by the action it sets.
		assertNull(AppRunner.follow(NoteEditActivity.class).getIntent().getAction());
		fan(main, R.id.create_record_note);
		assertEquals(NoteEditActivity.ACTION_RECORD, AppRunner.follow(NoteEditActivity.class).getIntent().getAction());
		fan(main, R.id.create_pen_note);
		assertEquals(NoteEditActivity.ACTION_HANDWRITING, AppRunner.follow(NoteEditActivity.class).getIntent().getAction());
		// After the editor, the handwriting note also opens the pen screen, so that screen is
		// followed here before the fan is used again.
		AppRunner.follow(DrawPenActivity.class);
		fan(main, R.id.create_photo_note);
		assertEquals(NoteEditActivity.ACTION_CAMERA, AppRunner.follow(NoteEditActivity.class).getIntent().getAction());
		// The photo note opens the editor and then starts the system camera with
		// ACTION_IMAGE_CAPTURE.
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, AppRunner.nextStarted().getAction());
		fan(main, R.id.zxing_btn);
		// The scanner is checked by its component class name, since no action is asserted for it.
		assertEquals(CaptureActivity.class.getName(), AppRunner.nextStarted().getComponent().getClassName());
	}

	@Test
	public void theOptionsMenuSyncsSearchesChecksForUpdatesShowsAboutAndSignsOut() {
		// Both network flags are set to true before sign-in, so that the online menu items have a
		// connection.
		AppRunner.network(true, true);
		TabManagerActivity main = AppRunner.signIn("bob@notes.example", "bob12345");
		// The sync that sign-in starts is run first, so the next run below is the one the refresh
		// item started, and it must carry isByAction.
		AppRunner.runService(MaiKuSyncService.class);

		AppRunner.chooseMenuItem(main, R.id.menu_refresh);
		assertTrue(AppRunner.runService(MaiKuSyncService.class).getBooleanExtra("isByAction", false));

		AppRunner.chooseMenuItem(main, R.id.menu_search);
		// Search shows no screen to assert on, so the check polls the stored usage actions until
		// "note.search" appears.
		AppRunner.waitUntil("the search reported", () -> actions().contains("note.search"));

		AppRunner.chooseMenuItem(main, R.id.menu_upgrade);
		// The version check answers later, so the test polls until the toast for no new version is
		// the latest toast.
		AppRunner.waitUntil("the check for a new version",
				() -> main.getString(R.string.new_version_not_found_tip).equals(ShadowToast.getTextOfLatestToast()));

		AppRunner.chooseMenuItem(main, R.id.menu_about);
		assertTrue(AppRunner.texts(AppRunner.latestDialog().getWindow().getDecorView())
				.contains(main.getString(R.string.about_us)));
		// The about dialog is closed so that it is no longer the latest dialog when the sign-out
		// dialog is clicked.
		AppRunner.latestDialog().dismiss();

		AppRunner.chooseMenuItem(main, R.id.menu_logout);
		AppRunner.clickInDialog(main.getString(R.string.sign_out));
		// Confirming sign-out finishes the main screen, makes the current user an offline user,
		// and opens the welcome screen with its intro pager.
		assertTrue(main.isFinishing());
		assertTrue(Inote.getUser_2().isOffLineUser());
		Activity intro = AppRunner.follow(WelcomeActivity.class);
		assertNotNull(intro.findViewById(R.id.intro_pager));
	}

	@Test
	public void theOfflineUserIsAskedToSignInToSyncAndHasNoSignOut() {
		TabManagerActivity main = AppRunner.tryOffline();
		// An offline user's menu has no sign-out item, and refresh sends that user to the login
		// screen instead of syncing.
		assertNull(AppRunner.optionsMenu(main).findItem(R.id.menu_logout));
		AppRunner.chooseMenuItem(main, R.id.menu_refresh);
		AppRunner.follow(LoginNewOAActivity.class);
	}

	/** The names of the usage actions stored for the next report. */
	private static List<String> actions() {
		// The query has no ORDER BY, so callers only test whether a name is in the list. The
		// cursor is closed after the loop has read every row.
		List<String> names = new ArrayList<String>();
		Cursor cursor = MaiKuStorageV2.getInstance().getReadOnlyDb().rawQuery("select name from actions", null);
		while (cursor.moveToNext()) {
			names.add(cursor.getString(0));
		}
		cursor.close();
		return names;
	}

	@Test
	public void quitAndBackTwiceCloseEveryOpenScreen() {
		TabManagerActivity main = AppRunner.signIn("cid@notes.example", "cid12345");
		fan(main, R.id.create_new_note);
		Activity editor = AppRunner.follow(NoteEditActivity.class);
		// Quit from the menu must be confirmed in its dialog, and it then finishes both the main
		// screen and the editor opened from it.
		AppRunner.chooseMenuItem(main, R.id.menu_quit);
		AppRunner.clickInDialog(main.getString(R.string.menu_quit));
		assertTrue(main.isFinishing());
		assertTrue(editor.isFinishing());

		// relaunch gives a fresh main screen, and a new editor is opened so that the back test
		// also has a second screen to close.
		main = AppRunner.relaunch();
		fan(main, R.id.create_new_note);
		editor = AppRunner.follow(NoteEditActivity.class);
		AppRunner.pressBack(main);
		// The first back press only shows the press-again toast and leaves the main screen open;
		// the second press finishes the main screen and the editor.
		assertEquals(main.getString(R.string.click_the_back_key_to_exit), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		AppRunner.pressBack(main);
		assertTrue(main.isFinishing());
		assertTrue(editor.isFinishing());
	}

	@Test
	public void backClosesTheOfflineUsersMainScreenAtOnce() {
		TabManagerActivity main = AppRunner.tryOffline();
		// For an offline user a single back press finishes the main screen, with no toast step in
		// between.
		AppRunner.pressBack(main);
		assertTrue(main.isFinishing());
	}
}
