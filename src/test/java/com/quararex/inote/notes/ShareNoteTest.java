/*
 * Shares a note in three ways. The list's long-press menu sends it as plain text through a chooser
 * and also as a launcher shortcut whose intent reopens the note. After a signed-in sync it goes
 * out through the WX SDK. The first test runs offline. The second needs a stub-server account so
 * the note has an rid, which must end the shared page link.
 */
package com.quararex.inote.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.quararex.inote.AppRunner;
import com.quararex.inote.R;
import com.quararex.inote.activity.NoteListActivity;
import com.quararex.inote.activity.NoteViewActivity;
import com.quararex.inote.activity.TabManagerActivity;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import stubserver.StubServer;

/** Sharing a note: as text to another app, as a desktop shortcut, and to WeChat. */
@RunWith(RobolectricTestRunner.class)
public class ShareNoteTest {

	@Test
	public void shareAsTextAndSendToTheDesktop() {
		NoteListActivity list = Notes.notesTab(AppRunner.tryOffline());
		Notes.note("trip", "<p>pack the <b>tent</b></p>", null);

		Notes.longPress(list, "trip", list.getString(R.string.share));
		// The started intent is a chooser, and the send intent is its EXTRA_INTENT. Tags are
		// dropped, so "pack the <b>tent</b>" is shared as "pack the tent".
		Intent share = AppRunner.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertEquals("pack the tent", share.getStringExtra(Intent.EXTRA_TEXT));

		Notes.longPress(list, "trip", list.getString(R.string.send_desk));
		List<Intent> sent = shadowOf(AppRunner.app()).getBroadcastIntents();
		// The shortcut is the newest broadcast the app has sent.
		Intent shortcut = sent.get(sent.size() - 1);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
		assertEquals("trip", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		// the shortcut on the desktop opens the note
		NoteViewActivity viewer = (NoteViewActivity) AppRunner.open(
				(Intent) shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT));
		// The reopened viewer shows the stored HTML with its tags kept, unlike the shared text.
		Notes.shows(Notes.page(viewer), "pack the <b>tent</b>");
	}

	@Test
	public void shareToWeChat() throws Exception {
		String name = AppRunner.newName("share");
		TabManagerActivity main = AppRunner.signInAndSync(name);
		StubServer.Account account = AppRunner.server().getAccount(name);
		String rid = AppRunner.server().addNote(account, null, "trip", "<p>pack the tent</p>");
		AppRunner.syncByHand(main);

		NoteListActivity list = Notes.notesTab(main);
		// Waits until the synced note is listed before its row is pressed.
		Notes.titles(list, "trip");
		Notes.longPress(list, "trip", list.getString(R.string.share_wx));
		// Item 1 of the dialog selects the timeline scene, as the assertion below checks.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		// WXAPIFactory.lastReq holds the last request passed to the SDK.
		SendMessageToWX.Req sent = (SendMessageToWX.Req) WXAPIFactory.lastReq;
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, sent.scene);
		assertEquals("trip", sent.message.title);
		assertTrue(((WXWebpageObject) sent.message.mediaObject).webpageUrl.endsWith("/n/" + rid));
	}
}
