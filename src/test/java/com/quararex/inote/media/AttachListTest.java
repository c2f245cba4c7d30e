/*
 * Robolectric tests that drive the attachment list through the app's own screens. Notes are built
 * with the Media helpers, and the list is reached from the note's screen or from its editor. Rows
 * are tapped or long-pressed, and each test then checks the intents started, the files on storage
 * and, for synced notes, the data on the StubServer. The two sync tests sign in, seed the server
 * and run MaiKuSyncService so the note reaches the phone before its list is opened.
 */
package com.quararex.inote.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quararex.inote.AppRunner;
import com.quararex.inote.R;
import com.quararex.inote.activity.AttachListActivity;
import com.quararex.inote.activity.NoteEditActivity;
import com.quararex.inote.activity.PlayRecordingActivity;
import com.quararex.inote.activity.TabManagerActivity;
import com.quararex.inote.activity.drawpen.DrawPenActivity;
import com.quararex.inote.activity.drawpen.PenActivity;
import com.quararex.inote.activity.view.DrawNotePageView;
import com.quararex.inote.api.MaiKuStorageV2;
import com.quararex.inote.api.MaiKuSyncService;
import com.quararex.inote.galley.ImagesViewerActivity;
import com.quararex.inote.model.AttachFile;
import com.quararex.inote.model.Note;
import com.quararex.inote.notes.Notes;
import com.quararex.inote.util.IOUtil;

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

/** A note's attachment list, opened with the attachment button of the note's screen or of its editor. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AttachListTest {

	@Before
	public void phoneWithFreeSpace() {
		// Gives the external storage directory 100000 blocks, all free and available, so any
		// free-space check the app makes before writing attachments finds room.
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
		// The title carries the number of attachments, three here, including the PDF.
		assertEquals("附件(3)", ((TextView) list.findViewById(R.id.nav_title_label)).getText().toString());

		// a picture: the app's own viewer, with the note's pictures
		Media.tap(list, "photo.jpg");
		// Each started intent is taken right after its tap, so it belongs to that tap and not to a
		// later one.
		Intent picture = AppRunner.nextStarted();
		assertEquals("android.intent.action.VIEW_INOTE", picture.getAction());
		assertEquals(note.get_ID(), picture.getLongExtra("noteID", 0));
		// Opening the intent proves that the custom VIEW_INOTE action resolves to the app's image
		// viewer.
		assertTrue(AppRunner.open(picture) instanceof ImagesViewerActivity);
		// a recording: the player, with every recording of the note
		Media.tap(list, "voice.amr");
		Intent player = AppRunner.nextStarted();
		assertEquals(PlayRecordingActivity.class.getName(), player.getComponent().getClassName());
		assertEquals(Uri.fromFile(voice), player.getData());
		List<String> recordings = new ArrayList<String>();
		recordings.add(voice.getAbsolutePath());
		// The note holds a single recording, so the list of paths handed to the player has just
		// that one entry.
		assertEquals(recordings, player.getStringArrayListExtra("Audio"));
		// anything else: another app
		Media.tap(list, "report.pdf");
		Intent other = AppRunner.nextStarted();
		assertEquals(Intent.ACTION_VIEW, other.getAction());
		// The MIME type follows report.pdf, and this is what lets another app be chosen for it.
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
		// The id is kept so the server's copy of menu.txt can be read back at the end of the test.
		String menuId = server.addAttachment(account, noteId, "menu.txt", "soup".getBytes("UTF-8"), false);
		server.addAttachment(account, noteId, "bill.txt", "12.50".getBytes("UTF-8"), false);
		// The sync brings the note and its attachment records down; the tap below shows that the
		// file itself is not yet on the phone.
		AppRunner.runService(MaiKuSyncService.class);
		AttachListActivity list = Media.attachments(main, "holiday");

		// not on this phone: asked, fetched, then opened in another app
		Media.tap(list, "menu.txt");
		// Confirming the download prompt makes the list fetch the file and then open it.
		AppRunner.clickInDialog(list.getString(R.string.down));
		Intent opened = AppRunner.nextStarted();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		// The data Uri's path is the copy that was downloaded to the phone.
		File menu = new File(opened.getData().getPath());
		assertEquals("soup", FileUtils.readFileToString(menu, "UTF-8"));
		// that app changes it (keeping its length) and comes back
		FileUtils.writeStringToFile(menu, "rice", "UTF-8");
		// Both "soup" and "rice" are four bytes long, so the size stays the same and only the
		// modification time, moved 10 seconds ahead, shows the change.
		menu.setLastModified(menu.lastModified() + 10000);
		// Delivers the other app's result to the list as Android would; idling the main looper
		// lets the list handle it.
		shadowOf(list).receiveResult(opened, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();

		// all the rest at once
		Media.longPress(list, "bill.txt", R.string.download_all_attach_file);
		// Completion is judged only by the toast the list shows once every download has finished.
		AppRunner.waitUntil("every attachment on the phone", () -> ShadowToast.showedToast(
				list.getString(R.string.alert_all_download_attach_finish)));
		// Every attachment record of the note must now have its file on the phone, bill.txt
		// included.
		for (AttachFile file : MaiKuStorageV2.getAttachFileListByNote_ID(list.getIntent().getLongExtra("noteID", 0))) {
			assertTrue(file.getFileName(), file.getFile().exists());
		}

		// leaving the list sends the changed file
		AppRunner.click(list, R.id.nav_back_btn);
		// The sync after leaving the list is what uploads the edited menu.txt; the server copy
		// must then read "rice".
		AppRunner.runService(MaiKuSyncService.class);
		assertEquals("rice", new String(server.getAttachmentData(menuId), "UTF-8"));
	}

	@Test
	public void anAttachmentIsSharedAndSavedToTheSdCard() throws Exception {
		TabManagerActivity main = AppRunner.tryOffline();
		Media.note("plans", Media.file(Media.temp("plan.txt"), "go north"));
		AttachListActivity list = Media.attachments(main, "plans");

		// Sharing wraps an ACTION_SEND in a chooser, with a file Uri of the temp copy as its
		// stream.
		Media.longPress(list, "plan.txt", R.string.share_this_file);
		Intent chooser = AppRunner.nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(Media.temp("plan.txt")), send.getParcelableExtra(Intent.EXTRA_STREAM));

		Media.longPress(list, "plan.txt", R.string.save_to_albums);
		// A copy saved from the list lands in maikufiles on external storage, under the
		// attachment's own name.
		File saved = new File(Environment.getExternalStorageDirectory(), "maikufiles/plan.txt");
		// Waits until the copy exists before its text is read.
		AppRunner.waitUntil("the copy on the card", saved::exists);
		assertEquals("go north", FileUtils.readFileToString(saved, "UTF-8"));
	}

	@Test
	public void theEditorsAttachmentListDeletesAndRedrawsAttachmentsThatStayOnlyIfTheNoteIsSaved() throws Exception {
		TabManagerActivity main = AppRunner.tryOffline();
		File photo = Media.picture(Media.temp("photo.jpg"), 120, 80, Color.BLUE);
		Note note = Media.note("trip", photo, Media.picture(Media.temp("hw_1.jpg"), 120, 80, Color.WHITE));
		// the handwriting's strokes: one character of one stroke
		IOUtil.addFileToAttachFileList(note, Media.file(Media.temp("hw_1.hw"), "10.0|20.0|-16777216 30.0|40.0|-16777216 ,]"), 1);
		// The strokes file is added with a flag of 1, unlike the pictures in Media.note, and the
		// note's attachments are then updated for editing.
		MaiKuStorageV2.updateAttachForEdit(note.get_ID(), true);

		// left without saving: both attachments as they were
		AppRunner.click(changeAttachments(main), R.id.btnNoteCancel);
		List<AttachFile> files = MaiKuStorageV2.getAttachFileListByNote_ID(note.get_ID());
		assertEquals(2, files.size());
		// The records come back in the order the files were added: photo first, then handwriting.
		assertEquals("photo.jpg", files.get(0).getFileName());
		assertEquals("hw_1.jpg", files.get(1).getFileName());

		// saved: only the redrawn handwriting
		Notes.save(changeAttachments(main), "<p>trip</p>");
		files = MaiKuStorageV2.getAttachFileListByNote_ID(note.get_ID());
		assertEquals(1, files.size());
		assertTrue(files.get(0).getFileName().matches("hw_\\d+\\.jpg"));
		// The strokes file shares the picture's name with .hw in place of .jpg.
		String strokes = files.get(0).getFileName().replace(".jpg", ".hw");
		File redrawn = MaiKuStorageV2.getAttachByNote_idAndName(strokes, note.get_ID()).getFile();
		// Each character ends with "]". With two characters, split with limit -1 yields three
		// parts because the trailing empty part is kept, and three minus one gives two.
		assertEquals(2, FileUtils.readFileToString(redrawn, "UTF-8").split("]", -1).length - 1);
		// The deleted photo's file is also removed from disk once the note is saved.
		assertFalse(photo.exists());
	}

	@Test
	public void handwritingFromAnotherPhoneIsListedInTheEditorBeforeItIsFetched() throws Exception {
		AppRunner.network(true, true);
		String name = AppRunner.newName("media") + "@notes.example";
		TabManagerActivity main = AppRunner.signIn(name, "pw1234");
		StubServer server = AppRunner.server();
		String noteId = server.addNote(server.getAccount(name), null, "sketch", "a drawing");
		// Only the strokes file is on the server, with no picture beside it.
		server.addAttachment(server.getAccount(name), noteId, "hw_1.hw", "10.0|20.0|-16777216 ,]".getBytes("UTF-8"), false);
		AppRunner.runService(MaiKuSyncService.class);

		AppRunner.click(Media.viewer(main, "sketch"), R.id.note_edit_btn);
		NoteEditActivity editor = AppRunner.follow(NoteEditActivity.class);
		AppRunner.click(editor, R.id.attachmentButton);
		AttachListActivity list = Media.list();
		// not on this phone yet: the row still shows, under the name of its picture
		shadowOf(Looper.getMainLooper()).idle();
		ListView rows = list.getListView();
		// The first text in the row for hw_1.hw is the picture's name, hw_1.jpg.
		assertEquals("hw_1.jpg", AppRunner.texts(rows.getAdapter().getView(Media.row(list, "hw_1.hw"), null, rows)).get(0));
	}

	/**
	 * The note's editor, from the notes tab and the note's screen; its attachment button, where the
	 * photo is deleted and the handwriting gets one more character; back in the editor, whose strip
	 * then shows the one redrawn picture.
	 */
	private static NoteEditActivity changeAttachments(TabManagerActivity main) {
		// Opens the note's screen, then its editor.
		AppRunner.click(Media.viewer(main, "trip"), R.id.note_edit_btn);
		NoteEditActivity editor = AppRunner.follow(NoteEditActivity.class);
		AppRunner.click(editor, R.id.attachmentButton);
		// The editor is paused and stopped the way Android does when the list covers it; it is
		// restarted at the end so it reads its attachments again.
		AppRunner.controller(editor).pause().stop();
		AttachListActivity list = Media.list();
		Media.longPress(list, "photo.jpg", R.string.delete);
		AppRunner.clickInDialog(list.getString(R.string.alert_delete));
		// Waits until the deletion has left a single row.
		AppRunner.waitUntil("the photo gone", () -> list.getListView().getCount() == 1);

		Media.tap(list, "hw_1.hw");
		// The request is kept so the drawing host's result can be handed back to the list with the
		// same intent.
		Intent request = shadowOf(list).peekNextStartedActivityForResult().intent;
		DrawPenActivity host = AppRunner.follow(DrawPenActivity.class);
		// DrawPenActivity is a group, and the handwriting pad is its current child activity.
		PenActivity pen = (PenActivity) host.getLocalActivityManager().getCurrentActivity();
		DrawNotePageView page = (DrawNotePageView) pen.findViewById(R.id.draw_content);
		// The existing strokes file holds one character, so a fontList of size one means it has
		// been read.
		AppRunner.waitUntil("the strokes read", () -> page.fontList.size() == 1);
		// the page as it shows, which also gives it its size
		Media.draw(page);
		// A vertical stroke at x 100, from y 40 to y 200, adds a second character.
		Media.stroke(pen.findViewById(R.id.draw_note_view), 100, 40, 100, 120, 100, 200);
		// After 400 ms of idling the stroke counts as a finished character, as the fontList counts
		// in HandwritingTest show.
		AppRunner.idleFor(400);
		AppRunner.click(host, R.id.saveButton);
		AppRunner.waitUntil("the save", host::isFinishing);
		AppRunner.returnResult(list, request, host);
		// After the redraw the list is read again, and its first row is no longer the old strokes
		// file.
		AppRunner.waitUntil("the list read again", () -> !"hw_1.hw".equals(((AttachFile) list.getListView().getAdapter().getItem(0)).getFileName()));

		AppRunner.click(list, R.id.nav_back_btn);
		AppRunner.controller(editor).restart().resume();
		// The editor's strip holds a single view, for the one redrawn picture.
		assertEquals(1, ((LinearLayout) editor.findViewById(R.id.editBarLayout)).getChildCount());
		return editor;
	}
}
