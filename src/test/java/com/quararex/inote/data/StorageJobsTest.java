/*
 * Calls MaiKuStorageV2 directly, in the order the screens call it, and checks the cursors, rows
 * and files that result. Each test starts in a new process, so storage begins fresh. addCategory
 * and saveNote replay the notebook editor's save and the note editor's save. saveNote stores each
 * tag, fills in the note, writes it and then stores its attachments. ids drains a cursor into its
 * _id values and closes it. The tests cover lookup by notebook, tag and keyword, the bin and
 * deleting forever, deleting a notebook, encryption and attachment naming.
 */
package com.quararex.inote.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.Cursor;

import com.quararex.inote.AppRunner;
import com.quararex.inote.Inote;
import com.quararex.inote.api.Consts;
import com.quararex.inote.api.MaiKuStorageV2;
import com.quararex.inote.model.AttachFile;
import com.quararex.inote.model.Category;
import com.quararex.inote.model.Note;
import com.quararex.inote.model.Tag;
import com.quararex.inote.model.User;
import com.quararex.inote.util.IOUtil;
import com.quararex.inote.util.NoteCrypt;
import com.quararex.inote.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The storage jobs, called on MaiKuStorageV2 the way the screens call it, on the database that
 * DataHelper creates for the offline user.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageJobsTest {

	@Before
	public void freshDatabase() {
		// MaiKuStorageV2 keeps its database in statics; each test's application gets its own
		AppRunner.newProcess();
	}

	/** CategoryEditActivity's save of a new notebook. */
	private static Category addCategory(String name) {
		Category category = new Category();
		category.setAccessLevel(0);
		category.setName(name);
		// A new global id is made on each add; the rename test checks that this id survives a
		// rename.
		category.setGlobalId(Utils.makeGUID(Consts.Attr.CATEGORY));
		return MaiKuStorageV2.addCategory(category);
	}

	/** NoteEditActivity: a new note, saved with its category, tags and attachments. */
	private static Note saveNote(Category category, String title, String content, String tags, File... files) {
		// addNoteByCreate(true) puts the new note in the default notebook, so the notebook is set
		// over it here.
		Note note = MaiKuStorageV2.addNoteByCreate(true);
		note.setCate_id(category.get_ID());
		for (File file : files) {
			// Files are added to the note's attachment list before it is written, and stored with
			// the note's id by updateAttachForEdit afterwards.
			IOUtil.addFileToAttachFileList(note, file, 0);
		}
		// Tags are split on commas, and each name is stored as a tag before the note carries the
		// joined string.
		for (String tag : tags.split(",")) {
			MaiKuStorageV2.addTag(new Tag(tag));
		}
		note.setTags(tags);
		note.setTitle(title);
		note.setContent(content);
		note.setUpdateTime(new Date());
		MaiKuStorageV2.updateNoteByStatus(note, false);
		MaiKuStorageV2.updateAttachForEdit(note.get_ID(), true);
		return note;
	}

	/**
	 * The cursor is closed once it is read, so callers pass in a fresh query each time.
	 */
	private static List<Long> ids(Cursor cursor) {
		List<Long> ids = new ArrayList<Long>();
		while (cursor.moveToNext()) {
			ids.add(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
		}
		cursor.close();
		return ids;
	}

	/**
	 * The name may include a folder, such as a/ or b/ below, which lets two files share a name.
	 */
	private static File tempFile(String name) throws Exception {
		File file = IOUtil.createFile(IOUtil.getExternalFile("maiku/temp/" + name));
		FileOutputStream out = new FileOutputStream(file);
		out.write(new byte[] { 1, 2, 3, 4 });
		out.close();
		return file;
	}

	@Test
	public void tryingTheAppPutsTheSampleNotesAndNewNotesInTheDefaultNotebook() {
		AppRunner.tryOffline();
		Category notebook = MaiKuStorageV2.getDefaultCategory();
		assertNotEquals(0, notebook.get_ID());
		// Two sample notes are in the default notebook right after tryOffline.
		assertEquals(2, ids(MaiKuStorageV2.getNoteListCursorByCate_id(notebook.get_ID())).size());
		assertEquals(notebook.get_ID(), MaiKuStorageV2.addNoteByCreate(true).getCate_id());
	}

	@Test
	public void noteIsFoundByItsCategoryTagAndKeyword() {
		Category travel = addCategory("旅行计划");
		Category work = addCategory("工作相关");
		Note note = saveNote(travel, "去杭州", "<p>西湖边的早餐店</p>", "假期,杭州");
		Note other = saveNote(work, "周报", "<p>本周进度</p>", "工作");

		assertEquals(List.of(note.get_ID()), ids(MaiKuStorageV2.getNoteListCursorByCate_id(travel.get_ID())));
		assertEquals(List.of(other.get_ID()), ids(MaiKuStorageV2.getNoteListCursorByCate_id(work.get_ID())));
		assertEquals(List.of(note.get_ID()), ids(MaiKuStorageV2.getNoteListCursorByTags("杭州")));
		assertEquals(List.of(note.get_ID()), ids(MaiKuStorageV2.getNotesByTag("假期", Inote.getUserID())));
		// The keyword search matches text in the content, such as 早餐, as well as in the title,
		// such as 周报.
		assertEquals(List.of(note.get_ID()), ids(MaiKuStorageV2.getNoteListCursorByKey("早餐")));
		assertEquals(List.of(other.get_ID()), ids(MaiKuStorageV2.getNoteListCursorByKey("周报")));

		List<String> tags = new ArrayList<String>();
		Cursor cursor = MaiKuStorageV2.getTagListCursor();
		while (cursor.moveToNext()) {
			// Column 1 of the tag cursor holds the tag's name.
			tags.add(cursor.getString(1));
		}
		cursor.close();
		assertTrue(tags.containsAll(List.of("假期", "杭州", "工作")));
	}

	@Test
	public void noteGoesToTheBinIsRecoveredAndIsDeletedForeverWithItsAttachments() throws Exception {
		Category category = addCategory("我的相册");
		File picture = tempFile("IMG_1.jpg");
		Note note = saveNote(category, "照片", "<p>海边</p>", "旅行", picture);
		// the bin lists the notes that sync has given a server id
		note.setRid("r-100");
		MaiKuStorageV2.updateNote(note);
		assertEquals(1, MaiKuStorageV2.getAttachFileListByNote_ID(note.get_ID()).size());

		// NoteListActivity's delete, then its recover
		MaiKuStorageV2.deleteNoteByStatus(note, false);
		// A deleted note leaves its notebook's list and shows in the bin; recovering it reverses
		// both.
		assertFalse(ids(MaiKuStorageV2.getNoteListCursorByCate_id(category.get_ID())).contains(note.get_ID()));
		assertEquals(List.of(note.get_ID()), ids(MaiKuStorageV2.getNoteListCursorByRecyle()));
		MaiKuStorageV2.recoverNoteByStatus(note, false);
		assertEquals(List.of(note.get_ID()), ids(MaiKuStorageV2.getNoteListCursorByCate_id(category.get_ID())));
		assertTrue(ids(MaiKuStorageV2.getNoteListCursorByRecyle()).isEmpty());

		// deleted from the bin: forever, with the attachments (NoteListActivity.DeleteTask)
		MaiKuStorageV2.deleteNoteByStatus(note, false);
		// The note must already be in the bin when it is deleted forever. Its attachments are then
		// removed one by one, including the file on disk.
		MaiKuStorageV2.deleteNoteForeverByStatus(note, false);
		for (AttachFile attachFile : MaiKuStorageV2.getAttachFileListByNote_ID(note.get_ID())) {
			MaiKuStorageV2.deleteForeverAttachByStatus(attachFile, false);
		}
		assertTrue(ids(MaiKuStorageV2.getNoteListCursorByRecyle()).isEmpty());
		assertTrue(MaiKuStorageV2.getAttachFileListByNote_ID(note.get_ID()).isEmpty());
		assertFalse(picture.exists());
		// the server copy goes at the next sync
		assertEquals(2, MaiKuStorageV2.getNoteBy_ID(note.get_ID()).getDelete());
		assertTrue(MaiKuStorageV2.getAllDeleteNoteRid().contains("r-100"));
		// another account's sync on this device leaves the note alone
		Inote.instance.setUser(new User("token-2", "other", "1002"));
		// After switching to another user, the same note's server id is no longer listed, so the
		// list is limited to the current user's notes.
		assertFalse(MaiKuStorageV2.getAllDeleteNoteRid().contains("r-100"));
	}

	@Test
	public void categoryIsAddedRenamedAndDeletedWithItsNotesGoingToTheBin() {
		Category category = addCategory("读书笔记");
		Note note = saveNote(category, "三体", "<p>黑暗森林</p>", "书");

		// CategoryEditActivity's rename of a notebook
		Category renamed = MaiKuStorageV2.getCategoryBy_ID(category.get_ID());
		renamed.setName("读书摘录");
		// The children of the renamed notebook are updated first, then the notebook itself.
		MaiKuStorageV2.updateSubCategoryByParent(renamed);
		MaiKuStorageV2.updateCategoryByStatus(renamed, false);
		assertEquals("读书摘录", MaiKuStorageV2.getCategoryBy_ID(category.get_ID()).getName());
		assertEquals(category.getGlobalId(), MaiKuStorageV2.getCategoryBy_ID(category.get_ID()).getGlobalId());
		// The note count is unchanged, so the note stays with the notebook through the rename.
		assertEquals(1, MaiKuStorageV2.getNoteListCountByCate_id(category.get_ID()));

		// CategoryListActivity's delete
		MaiKuStorageV2.deleteCategoryById(category.get_ID(), false);
		for (Category left : MaiKuStorageV2.getCategoryList()) {
			assertNotEquals(category.get_ID(), left.get_ID());
		}
		assertEquals(1, MaiKuStorageV2.getNoteBy_ID(note.get_ID()).getDelete());
		// The deleted notebook's note is not moved to notebook 0; it goes to the bin, which now
		// counts 1.
		assertTrue(ids(MaiKuStorageV2.getNoteListCursorByCate_id(0)).isEmpty());
		assertEquals(1, MaiKuStorageV2.getRecyleNoteCountBySyncStatus());
	}

	@Test
	public void noteEncryptedWithAPasswordOpensOnlyWithThatPassword() throws Exception {
		Note note = saveNote(addCategory("私人日记"), "日记", "<p>今天很开心</p>", "心情");

		// NoteListActivity's NoteCryptTask, mode 0
		Note stored = MaiKuStorageV2.getNoteBy_ID(note.get_ID());
		// The content is encrypted with the password before the note is written again with its
		// encrypted flag, password and hint.
		String cipher = NoteCrypt.encrypt(stored.getContent(), "s3cret");
		stored.setEncrypted(1);
		stored.setPassword("s3cret");
		stored.setPasswordHint("常用");
		stored.setContent(cipher);
		MaiKuStorageV2.updateNoteByStatus(stored, false);

		Note locked = MaiKuStorageV2.getNoteBy_ID(note.get_ID());
		assertEquals(1, locked.getEncrypted());
		assertFalse(locked.getContent().contains("开心"));
		// The keyword search does not find words that are only in encrypted content.
		assertEquals(List.of(), ids(MaiKuStorageV2.getNoteListCursorByKey("开心")));
		assertEquals("<p>今天很开心</p>", NoteCrypt.decrypt(locked.getContent(), "s3cret"));
		try {
			// The password differs only in the case of its first letter, and decryption is
			// expected to throw GeneralSecurityException.
			String text = NoteCrypt.decrypt(locked.getContent(), "S3cret");
			fail("a wrong password gave " + text);
		} catch (java.security.GeneralSecurityException expected) {
			// the cipher's check fails: NoteListActivity shows "密码输入有误"
		}
	}

	@Test
	public void deletingASketchLeavesTheSameNamedPictureOfAnotherNote() throws Exception {
		Category book = addCategory("手绘");
		Note mine = saveNote(book, "草图", "<p>一</p>", "画", tempFile("a/sketch.png"), tempFile("a/sketch.pen"));
		Note other = saveNote(book, "别的", "<p>二</p>", "画", tempFile("b/sketch.png"));

		// Only sketch.pen is deleted, yet mine is then left with no sketch.png either, while the
		// other note's sketch.png stays.
		MaiKuStorageV2.deleteAttachByStatus(MaiKuStorageV2.getAttachByNote_idAndName("sketch.pen", mine.get_ID()), false);

		for (AttachFile left : MaiKuStorageV2.getAttachFileListByNote_ID(mine.get_ID())) {
			assertNotEquals("sketch.png", left.getFileName());
		}
		assertEquals(1, MaiKuStorageV2.getAttachFileListByNote_ID(other.get_ID()).size());
		assertEquals("sketch.png", MaiKuStorageV2.getAttachFileListByNote_ID(other.get_ID()).get(0).getFileName());
	}

	@Test
	public void aCopiedAttachmentWhoseNameIsTakenKeepsItsExtension() throws Exception {
		Note note = saveNote(addCategory("资料"), "报告", "<p>附件</p>", "文档");
		// The copy name is the transcript prefix plus "_report.v2.pdf"; creating that file first
		// makes the name taken.
		String copyName = AppRunner.app().getString(com.quararex.inote.R.string.attach_transcript) + "_report.v2.pdf";
		IOUtil.createFile(IOUtil.getExternalFile("maiku/cache/.localfile/" + note.get_ID() + "/" + copyName));

		AttachFile copy = MaiKuStorageV2.addFileToAttachFileList(tempFile("report.v2.pdf"), note, AppRunner.app());

		// The "(1)" goes before the final extension: "<prefix>_report.v2.pdf" becomes
		// "<prefix>_report.v2(1).pdf".
		assertEquals(copyName.replace(".pdf", "(1).pdf"), copy.getFileName());
		assertTrue(IOUtil.getExternalFile("maiku/cache/.localfile/" + note.get_ID() + "/" + copy.getFileName()).exists());
	}
}
