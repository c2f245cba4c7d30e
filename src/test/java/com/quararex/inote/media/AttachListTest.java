package com.quararex.inote.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.quararex.inote.AppRunner;
import com.quararex.inote.R;
import com.quararex.inote.activity.AttachListActivity;
import com.quararex.inote.activity.PlayRecordingActivity;
import com.quararex.inote.activity.TabManagerActivity;
import com.quararex.inote.api.MaiKuStorageV2;
import com.quararex.inote.api.MaiKuSyncService;
import com.quararex.inote.galley.ImagesViewerActivity;
import com.quararex.inote.model.AttachFile;
import com.quararex.inote.model.Note;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** A note's attachment list, opened with the attachment button of the note's screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AttachListTest {

	@Before
	public void phoneWithFreeSpace() {
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
	}

	@Test
	public void eachKindOfAttachmentOpensInItsViewer() throws Exception {
		TabManagerActivity main = AppRunner.tryOffline();
		File photo = Media.picture(Media.temp("photo.jpg"), 120, 80, Color.BLUE);
		File voice = Media.file(Media.temp("voice.amr"), "#!AMR\n");
		Media.file(Media.temp("report.pdf"), "%PDF-1.4\n");
		Note note = Media.note("trip", photo, voice, Media.temp("report.pdf"));
		AttachListActivity list = Media.attachments(main, "trip");
		assertEquals("附件(3)", ((TextView) list.findViewById(R.id.nav_title_label)).getText().toString());

		// a picture: the app's own viewer, with the note's pictures
		Media.tap(list, "photo.jpg");
		Intent picture = AppRunner.nextStarted();
		assertEquals("android.intent.action.VIEW_INOTE", picture.getAction());
		assertEquals(note.get_ID(), picture.getLongExtra("noteID", 0));
		assertTrue(AppRunner.open(picture) instanceof ImagesViewerActivity);
		// a recording: the player, with every recording of the note
		Media.tap(list, "voice.amr");
		Intent player = AppRunner.nextStarted();
		assertEquals(PlayRecordingActivity.class.getName(), player.getComponent().getClassName());
		assertEquals(Uri.fromFile(voice), player.getData());
		List<String> recordings = new ArrayList<String>();
		recordings.add(voice.getAbsolutePath());
		assertEquals(recordings, player.getStringArrayListExtra("Audio"));
		// anything else: another app
		Media.tap(list, "report.pdf");
		Intent other = AppRunner.nextStarted();
		assertEquals(Intent.ACTION_VIEW, other.getAction());
		assertEquals("application/pdf", other.getType());
	}

	@Test
	public void aFileKeptOnTheServerIsDownloadedOpenedEditedAndSyncedBack() throws Exception {
		AppRunner.network(true, true);
		String name = AppRunner.newName("media") + "@notes.example";
		TabManagerActivity main = AppRunner.signIn(name, "pw1234");
		// written on another phone
		StubServer server = AppRunner.server();
		StubServer.Account account = server.getAccount(name);
		String noteId = server.addNote(account, null, "holiday", "what we ate");
		String menuId = server.addAttachment(account, noteId, "menu.txt", "soup".getBytes("UTF-8"), false);
		server.addAttachment(account, noteId, "bill.txt", "12.50".getBytes("UTF-8"), false);
		AppRunner.runService(MaiKuSyncService.class);
		AttachListActivity list = Media.attachments(main, "holiday");

		// not on this phone: asked, fetched, then opened in another app
		Media.tap(list, "menu.txt");
		AppRunner.clickInDialog(list.getString(R.string.down));
		Intent opened = AppRunner.nextStarted();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		File menu = new File(opened.getData().getPath());
		assertEquals("soup", FileUtils.readFileToString(menu, "UTF-8"));
		// that app changes it (keeping its length) and comes back
		FileUtils.writeStringToFile(menu, "rice", "UTF-8");
		menu.setLastModified(menu.lastModified() + 10000);
		shadowOf(list).receiveResult(opened, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();

		// all the rest at once
		Media.longPress(list, "bill.txt", R.string.download_all_attach_file);
		AppRunner.waitUntil("every attachment on the phone", () -> ShadowToast.showedToast(
				list.getString(R.string.alert_all_download_attach_finish)));
		for (AttachFile file : MaiKuStorageV2.getAttachFileListByNote_ID(list.getIntent().getLongExtra("noteID", 0))) {
			assertTrue(file.getFileName(), file.getFile().exists());
		}

		// leaving the list sends the changed file
		AppRunner.click(list, R.id.nav_back_btn);
		AppRunner.runService(MaiKuSyncService.class);
		assertEquals("rice", new String(server.getAttachmentData(menuId), "UTF-8"));
	}

	@Test
	public void anAttachmentIsSharedAndSavedToTheSdCard() throws Exception {
		TabManagerActivity main = AppRunner.tryOffline();
		Media.note("plans", Media.file(Media.temp("plan.txt"), "go north"));
		AttachListActivity list = Media.attachments(main, "plans");

		Media.longPress(list, "plan.txt", R.string.share_this_file);
		Intent chooser = AppRunner.nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(Media.temp("plan.txt")), send.getParcelableExtra(Intent.EXTRA_STREAM));

		Media.longPress(list, "plan.txt", R.string.save_to_albums);
		File saved = new File(Environment.getExternalStorageDirectory(), "maikufiles/plan.txt");
		AppRunner.waitUntil("the copy on the card", saved::exists);
		assertEquals("go north", FileUtils.readFileToString(saved, "UTF-8"));
	}
}
