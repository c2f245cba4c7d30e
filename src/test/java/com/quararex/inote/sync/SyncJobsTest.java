/*
 * Two-way sync tests between local storage and the stub server. @Before signs in a new account
 * with a first sync and keeps the server, that account and the main screen in fields that every
 * test uses. Each test makes changes on the phone through MaiKuStorageV2, using helpers that save
 * as the editors do, and/or on the server. It then runs a sync by hand and compares both sides.
 * The tests cover new and changed notes, notebooks, tags and attachments, deletions, version
 * conflicts, duplicate uploads, notes whose notebook is gone, quota and VIP state, and a sync with
 * no network.
 */
package com.quararex.inote.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.quararex.inote.AppRunner;
import com.quararex.inote.Inote;
import com.quararex.inote.R;
import com.quararex.inote.activity.OutSizeDialogActivity;
import com.quararex.inote.activity.TabManagerActivity;
import com.quararex.inote.api.Consts;
import com.quararex.inote.api.MaiKuStorageV2;
import com.quararex.inote.model.AttachFile;
import com.quararex.inote.model.Category;
import com.quararex.inote.model.Note;
import com.quararex.inote.util.IOUtil;
import com.quararex.inote.util.Utils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Two-way sync with the server, started by hand from the main screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {
	/**
	 * 1024 * 1024 is computed as an int and fits, and it is widened to long here. Quota products
	 * such as 10 * MB are then done in long.
	 */
	private static final long MB = 1024 * 1024;

	private StubServer server;
	private StubServer.Account account;
	private TabManagerActivity main;

	@Before
	public void signIn() {
		String name = AppRunner.newName("sync");
		main = AppRunner.signInAndSync(name);
		server = AppRunner.server();
		// The account is looked up by the same new name, so each test works on an account no other
		// test has touched.
		account = AppRunner.server().getAccount(name);
	}

	@Test
	public void notesNotebooksTagsAndAttachmentsMadeOnThePhoneReachTheServer() throws Exception {
		Category trip = notebook("旅行");
		Note note = write(null, "行程", "<p>周五出发</p>", trip.get_ID(), "旅行,计划");
		// The attachment file is written into a folder named by the note's local _ID. Its parent
		// folders are made first, since Files.write does not create them. It is then added to the
		// note's attachment list.
		File file = IOUtil.getExternalFile("maiku/cache/.localfile/" + note.get_ID() + "/ticket.txt");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), "K1234".getBytes(StandardCharsets.UTF_8));
		IOUtil.addFileToAttachFileList(note, file, 0);
		MaiKuStorageV2.updateAttachForEdit(note.get_ID(), true);

		AppRunner.syncByHand(main);

		JSONObject remote = server.findNote(account, "行程");
		assertEquals("<p>周五出发</p>", remote.getString("content"));
		// The comma-separated local tags reach the server as a JSON array. The note points at the
		// server id of the uploaded notebook.
		assertEquals("[\"旅行\",\"计划\"]", remote.getJSONArray("tags").toString());
		assertEquals(remoteNotebook("旅行").getString("id"), remote.getString("categoryId"));
		JSONArray attachments = remote.getJSONArray("attachments");
		assertEquals(1, attachments.length());
		assertEquals("ticket.txt", attachments.getJSONObject(0).getString("filename"));
		assertArrayEquals("K1234".getBytes(StandardCharsets.UTF_8),
				server.getAttachmentData(attachments.getJSONObject(0).getString("id")));
		// the phone now knows them by their server ids, with nothing left to send
		assertEquals(remote.getString("id"), MaiKuStorageV2.getNoteBy_ID(note.get_ID()).getRid());
		assertEquals(attachments.getJSONObject(0).getString("id"),
				MaiKuStorageV2.getAttachFileListByNote_ID(note.get_ID()).get(0).getRid());
		// Empty lists of notes and notebooks waiting for creation show that nothing is left to
		// upload.
		assertTrue(MaiKuStorageV2.getCreateNoteList().isEmpty());
		assertTrue(MaiKuStorageV2.getCreateCategoryList().isEmpty());
	}

	@Test
	public void notesNotebooksTagsAndAttachmentsMadeOnAnotherDeviceArrive() throws Exception {
		// Server-side setup: a notebook, a note in it tagged with the notebook's name, and one
		// attachment holding four bytes.
		String work = server.addCategory(account, "工作", "");
		String id = server.addNote(account, work, "周报", "<p>本周完成</p>", "工作");
		byte[] chart = { 1, 2, 3, 4 };
		String attachment = server.addAttachment(account, id, "chart.png", chart, false);

		AppRunner.syncByHand(main);

		Note note = MaiKuStorageV2.getNoteByRid(id);
		assertEquals("周报", note.getTitle());
		assertEquals("<p>本周完成</p>", note.getContent());
		// The downloaded note is linked to the local notebook made from the server's notebook, and
		// its tag is also added to the local tag list.
		assertEquals("工作", MaiKuStorageV2.getCategoryBy_ID(note.getCate_id()).getName());
		assertEquals("工作", note.getTags());
		assertTrue(MaiKuStorageV2.checkTagExist("工作"));
		AttachFile file = MaiKuStorageV2.getAttachFileByRid(attachment);
		assertEquals("chart.png", file.getFileName());
		assertEquals(note.get_ID(), file.getNote_id());
		// The attachment's download path is built from the attachment id under the server's file
		// address.
		assertEquals("http://files.example/" + attachment, file.getFileDownPath());
	}

	@Test
	public void editsAndDeletionsFlowBothWays() throws Exception {
		String theirs = server.addNote(account, null, "购物", "<p>牛奶</p>");
		String gone = server.addNote(account, null, "旧闻", "<p>过期</p>");
		String theirBook = server.addCategory(account, "杂项", "");
		Note edited = write(null, "待办", "<p>打电话</p>", 0, "");
		Note deleted = write(null, "草稿", "<p>随便写写</p>", 0, "");
		Category myBook = notebook("收藏");
		// The first sync gives both sides the same notes and notebooks; the changes after it are
		// made on both sides before the second sync.
		AppRunner.syncByHand(main);

		server.editNote(account, theirs, "购物", "<p>牛奶、面包</p>");
		server.removeNote(account, gone);
		server.deleteCategory(account, theirBook);
		write(MaiKuStorageV2.getNoteBy_ID(edited.get_ID()), "待办", "<p>打电话给妈妈</p>", 0, "");
		MaiKuStorageV2.deleteNoteByStatus(MaiKuStorageV2.getNoteBy_ID(deleted.get_ID()), false);
		MaiKuStorageV2.deleteCategoryByStatus(MaiKuStorageV2.getCategoryBy_ID(myBook.get_ID()), false);
		AppRunner.syncByHand(main);

		// Results: the server's edit arrives, the note removed on the server is gone locally, and
		// the notebook deleted on the server stays local with its delete flag at 1. The local edit
		// reaches the server, the locally deleted note is marked deleted there, and the locally
		// deleted notebook is no longer in the server's list.
		assertEquals("<p>牛奶、面包</p>", MaiKuStorageV2.getNoteByRid(theirs).getContent());
		assertNull(MaiKuStorageV2.getNoteByRid(gone));
		assertEquals(1, MaiKuStorageV2.getCategoryByRid(theirBook).getDelete());
		String editedRid = MaiKuStorageV2.getNoteBy_ID(edited.get_ID()).getRid();
		assertEquals("<p>打电话给妈妈</p>", server.getNote(account, editedRid).getString("content"));
		String deletedRid = MaiKuStorageV2.getNoteBy_ID(deleted.get_ID()).getRid();
		assertTrue(server.getNote(account, deletedRid).getBoolean("deleted"));
		assertNull(remoteNotebook("收藏"));
	}

	@Test
	public void aVersionConflictKeepsBothTexts() throws Exception {
		Note note = write(null, "会议", "<p>周一</p>", 0, "");
		AppRunner.syncByHand(main);
		String rid = MaiKuStorageV2.getNoteBy_ID(note.get_ID()).getRid();
		// Both sides now change the same synced note, the server to one text and the phone to
		// another.
		server.editNote(account, rid, "会议", "<p>周二</p>");
		write(MaiKuStorageV2.getNoteBy_ID(note.get_ID()), "会议", "<p>周三</p>", 0, "");

		AppRunner.syncByHand(main);

		// The server keeps its own text, and the phone's text is uploaded as a new note whose
		// title has a suffix added. The phone ends up with both notes.
		assertEquals("<p>周二</p>", server.getNote(account, rid).getString("content"));
		JSONObject copy = server.findNote(account, "会议（内容副本）");
		assertEquals("<p>周三</p>", copy.getString("content"));
		assertEquals("<p>周二</p>", MaiKuStorageV2.getNoteByRid(rid).getContent());
		assertEquals("<p>周三</p>", MaiKuStorageV2.getNoteByRid(copy.getString("id")).getContent());
	}

	@Test
	public void aDuplicateKeepsBothTexts() throws Exception {
		Note note = write(null, "日记", "<p>晴</p>", 0, "");
		// the server holds a note of the same global id already (an upload whose reply was lost)
		String theirs = server.addNote(account, new JSONObject().put("globalId", note.getGlobalId())
				.put("title", "日记").put("content", "<p>雨</p>"));

		AppRunner.syncByHand(main);

		// The server's note keeps its text, and the local text becomes a suffixed copy. The local
		// note is now linked to that copy's server id.
		assertEquals("<p>雨</p>", server.getNote(account, theirs).getString("content"));
		JSONObject copy = server.findNote(account, "日记（内容副本）");
		assertEquals("<p>晴</p>", copy.getString("content"));
		assertEquals(copy.getString("id"), MaiKuStorageV2.getNoteBy_ID(note.get_ID()).getRid());
		assertEquals("<p>雨</p>", MaiKuStorageV2.getNoteByRid(theirs).getContent());
	}

	@Test
	public void aNoteWhoseNotebookIsGoneLandsInTheDefaultNotebook() throws Exception {
		Category book = notebook("旧本子");
		Note note = write(null, "清单", "<p>一</p>", book.get_ID(), "");
		AppRunner.syncByHand(main);
		// The notebook is deleted on the server only, and the note in it is then edited on the
		// phone.
		server.deleteCategory(account, MaiKuStorageV2.getCategoryBy_ID(book.get_ID()).getRid());
		write(MaiKuStorageV2.getNoteBy_ID(note.get_ID()), "清单", "<p>一、二</p>", book.get_ID(), "");

		AppRunner.syncByHand(main);

		Note after = MaiKuStorageV2.getNoteBy_ID(note.get_ID());
		// The edited note moves to the local default notebook. On the server it stays undeleted
		// and sits in the notebook whose type is "default".
		assertEquals(MaiKuStorageV2.getDefaultCategory().get_ID(), after.getCate_id());
		JSONObject remote = server.getNote(account, after.getRid());
		assertEquals("<p>一、二</p>", remote.getString("content"));
		assertFalse(remote.getBoolean("deleted"));
		assertEquals("default", remoteNotebookById(remote.getString("categoryId")).getString("type"));
	}

	@Test
	public void theQuotaAndVipStateAreRefreshedAndAFullAccountGetsTheNotice() throws Exception {
		// The quota is set to 10 MB total and 3 MB used, with VIP on. After a sync the stored
		// remainder is 7 MB. Each preference key ends with the user id.
		server.setQuota(account, 10 * MB, 3 * MB, true);
		AppRunner.syncByHand(main);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppRunner.app());
		String uid = Inote.getUserID();
		assertEquals(10 * MB, prefs.getLong("total_quota" + uid, 0));
		assertEquals(3 * MB, prefs.getLong("used_quota" + uid, 0));
		assertEquals(7 * MB, prefs.getLong("remain_quota" + uid, 0));
		assertTrue(prefs.getBoolean("is_vip" + uid, false));

		// The quota is then set to 1 MB total and 2 MB used, so usage is over the total. The sync
		// after the new note is written hits the full account.
		server.setQuota(account, 1 * MB, 2 * MB, false);
		AppRunner.syncByHand(main);
		Note note = write(null, "满了", "<p>放不下</p>", 0, "");
		AppRunner.syncByHand(main);

		assertFalse(prefs.getBoolean("is_vip" + uid, true));
		Notification notice = shadowOf((NotificationManager) AppRunner.app().getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(1);
		assertEquals(AppRunner.app().getString(R.string.out_of_zone_size_notification), notice.tickerText.toString());
		assertEquals(AppRunner.app().getString(R.string.out_of_zone_zize_toast), ShadowToast.getTextOfLatestToast());
		// the new note waits on the phone
		assertNull(server.findNote(account, "满了"));
		assertNull(MaiKuStorageV2.getNoteBy_ID(note.get_ID()).getRid());
		// the notice opens the out-of-space screen
		Activity screen = AppRunner.open(shadowOf(notice.contentIntent).getSavedIntent());
		assertTrue(screen instanceof OutSizeDialogActivity);
		assertTrue(AppRunner.texts(screen).contains(screen.getString(R.string.out_of_zone_size_dialog_msg)));
		AppRunner.click(screen, R.id.ok_button);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void withNoNetworkTheMessageShowsAndNothingIsLost() throws Exception {
		Note note = write(null, "离线", "<p>地铁上</p>", 0, "");
		AppRunner.network(false, false);
		// With no network, refresh shows the connection error. The note stays on the phone
		// unchanged and does not reach the server.
		AppRunner.chooseMenuItem(main, R.id.menu_refresh);

		assertEquals(AppRunner.app().getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
		assertEquals("<p>地铁上</p>", MaiKuStorageV2.getNoteBy_ID(note.get_ID()).getContent());
		assertNull(server.findNote(account, "离线"));

		AppRunner.network(true, true);
		// Once the network is back, a sync by hand uploads the note that waited.
		AppRunner.syncByHand(main);
		assertEquals("<p>地铁上</p>", server.findNote(account, "离线").getString("content"));
	}

	/** A notebook as the notebook editor makes it. */
	private static Category notebook(String name) {
		Category category = new Category(name, 0, 0, Inote.getUserID());
		// The notebook gets a fresh global id made by makeGUID from Consts.Attr.CATEGORY before it
		// is stored. The stored Category is returned, and tests read its _ID from it.
		category.setGlobalId(Utils.makeGUID(Consts.Attr.CATEGORY));
		return MaiKuStorageV2.addCategory(category);
	}

	/** A note saved as the editor saves it: new (note null) or changed, and left to sync. */
	private static Note write(Note note, String title, String content, long notebook, String tags) {
		// A new note is created through addNoteByCreate(false). A notebook of 0 leaves the note's
		// notebook as it was. The update time is set to now before updateNoteByStatus saves the
		// note for the next sync. Callers pass a note read fresh from storage when editing again.
		if (note == null) {
			note = MaiKuStorageV2.addNoteByCreate(false);
		}
		note.setTitle(title);
		note.setContent(content);
		note.setTags(tags);
		if (notebook != 0) {
			note.setCate_id(notebook);
		}
		note.setUpdateTime(new Date());
		MaiKuStorageV2.updateNoteByStatus(note, false);
		return note;
	}

	private JSONObject remoteNotebook(String name) throws Exception {
		// Returns the first server notebook with this name, or null; null is how a notebook
		// deleted on the server is checked.
		for (JSONObject category : server.getCategories(account)) {
			if (category.getString("name").equals(name)) {
				return category;
			}
		}
		return null;
	}

	private JSONObject remoteNotebookById(String id) throws Exception {
		// Same scan as by name but matched on the server id, which is used to read the type of a
		// note's server notebook.
		for (JSONObject category : server.getCategories(account)) {
			if (category.getString("id").equals(id)) {
				return category;
			}
		}
		return null;
	}
}
