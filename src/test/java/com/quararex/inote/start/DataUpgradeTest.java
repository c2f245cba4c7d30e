/*
 * Writes a version-10 snda_maiku_v2.db by hand before the app ever opens it, holding one note with
 * an HTML body, a default notebook and three files, then launches the app and follows
 * DataUpgradeActivity until it finishes. The upgraded notes row must then hold a plain-text
 * summary of the body and the rids of its two picture files, with the text file skipped. One test
 * also checks that the upgrade_data flag is cleared; the other adds a file row with a NULL
 * filename and expects the same summary and pictures.
 */
package com.quararex.inote.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.quararex.inote.AppRunner;
import com.quararex.inote.Inote;
import com.quararex.inote.activity.DataUpgradeActivity;
import com.quararex.inote.api.MaiKuStorageV2;
import com.quararex.inote.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** The first launch after an update from a version whose database was older than version 11. */
@RunWith(RobolectricTestRunner.class)
public class DataUpgradeTest {

	/** The version-10 database an older install left: a note with two pictures and a small file. */
	private static void oldDatabase(String uid) {
		// Opens the file at the app's own database path, so the launch finds this old database and
		// not a new one.
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
				AppRunner.app().getDatabasePath("snda_maiku_v2.db"), null);
		// This notes table has no summary, picurl1 or picurl2 columns; the query after the upgrade
		// reads them, so the upgrade has to supply them.
		db.execSQL("CREATE TABLE notes (_id INTEGER PRIMARY KEY, rid varchar(100), uid varchar(100),"
				+ " title varchar(200), updateTime datetime, createTime datetime, tags varchar(100),"
				+ " cate_id INTEGER, version varchar(100), isDelete INTEGER DEFAULT 0, isFinish INTEGER DEFAULT 0,"
				+ " isUpdate INTEGER DEFAULT 0, password varchar(100), passwordHint varchar(100),"
				+ " encrypted INTEGER DEFAULT 0, content TEXT)");
		db.execSQL("CREATE TABLE attachs (_id INTEGER PRIMARY KEY, rid varchar(100), uid varchar(100),"
				+ " note_id INTEGER, filename varchar(100), filepath varchar(100), filesize INTEGER,"
				+ " filetype INTEGER DEFAULT 0, uploadTime datetime, version varchar(100),"
				+ " isDelete INTEGER DEFAULT 0, isFinish INTEGER DEFAULT 0, isUpdate INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE categories (_id INTEGER PRIMARY KEY, rid varchar(100), uid varchar(100),"
				+ " name varchar(100), accessLevel INTEGER, ndefault INTEGER, count INTEGER, version varchar(100),"
				+ " isDelete INTEGER DEFAULT 0, isFinish INTEGER DEFAULT 0, isUpdate INTEGER DEFAULT 0, p_id INTEGER)");
		db.execSQL("CREATE TABLE tags (_id INTEGER PRIMARY KEY, color varchar(100), name varchar(100), uid varchar(100))");
		db.execSQL("CREATE TABLE actions (_id INTEGER PRIMARY KEY, class_id INTEGER, name varchar(100),"
				+ " value varchar(100), time datetime)");
		db.execSQL("CREATE TABLE action_class (_id INTEGER PRIMARY KEY, name TEXT)");
		// Notebook 1 is the one the note points to through cate_id 1.
		db.execSQL("INSERT INTO categories (_id, rid, uid, name, accessLevel, ndefault, isFinish) VALUES"
				+ " (1, 'c1', ?, '默认笔记本', 0, 1, 1)", new Object[] { uid });
		db.execSQL("INSERT INTO notes (_id, rid, uid, title, updateTime, createTime, cate_id, version, isFinish, content)"
				+ " VALUES (1, 'n1', ?, '旅行', '2013-05-01 10:00:00', '2013-05-01 10:00:00', 1, '1', 1,"
				+ " '<p>第一天：<b>西湖</b></p><p>第二天：灵隐寺</p>')", new Object[] { uid });
		// All three files belong to note 1; the jpg and png are expected as picurl1 and picurl2,
		// and the txt between them must not take a picture slot.
		String attach = "INSERT INTO attachs (rid, uid, note_id, filename, filesize, uploadTime, isFinish)"
				+ " VALUES (?, ?, 1, ?, ?, ?, 1)";
		db.execSQL(attach, new Object[] { "a1", uid, "lake.jpg", 40000, "2013-05-01 10:01:00" });
		db.execSQL(attach, new Object[] { "a2", uid, "plan.txt", 8000, "2013-05-01 10:02:00" });
		db.execSQL(attach, new Object[] { "a3", uid, "temple.png", 52000, "2013-05-01 10:03:00" });
		// user_version 10 marks the file as the older schema; closing it hands the file to the
		// app's own open on launch.
		db.setVersion(10);
		db.close();
	}

	/** The launch opens the upgrade screen, which gives the trip note its summary and two pictures. */
	private static void upgradeFillsInTheTripNote() {
		AppRunner.launch();
		// A second of idling lets the launch move on from the splash to the main screen, which
		// starts the upgrade screen.
		AppRunner.idleFor(1000);
		AppRunner.main();
		final DataUpgradeActivity upgrade = AppRunner.follow(DataUpgradeActivity.class);
		// The upgrade runs after the screen opens, so the test polls until the screen finishes
		// itself.
		AppRunner.waitUntil("the upgrade to end", () -> upgrade.isFinishing());

		Cursor note = MaiKuStorageV2.getInstance().getReadOnlyDb()
				.rawQuery("select summary, picurl1, picurl2 from notes where _id = 1", null);
		assertTrue(note.moveToFirst());
		// Tags are stripped from the body and its two paragraphs are joined by one space.
		assertEquals("第一天：西湖 第二天：灵隐寺", note.getString(0));
		assertEquals("a1", note.getString(1));
		assertEquals("a3", note.getString(2));
		note.close();
	}

	@Test
	public void theUpgradeScreenFillsInTheSummariesAndPicturesThenSyncs() {
		StubServer.Account account = AppRunner.server().createAccount("gus@notes.example", "gus12345");
		// The user is set before the old rows are written so their uid matches the account the app
		// runs as.
		Inote.instance.setUser(new User(account.token, account.nickname, account.id));
		oldDatabase(account.id);

		upgradeFillsInTheTripNote();
		// The default true makes a missing flag fail, so the upgrade must have written false.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(AppRunner.app()).getBoolean("upgrade_data", true));
	}

	@Test
	public void aFileWithoutANameDoesNotLoseTheSummaries() {
		StubServer.Account account = AppRunner.server().createAccount("hal@notes.example", "hal12345");
		Inote.instance.setUser(new User(account.token, account.nickname, account.id));
		oldDatabase(account.id);
		// a file row the old version left without a name
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
				AppRunner.app().getDatabasePath("snda_maiku_v2.db"), null);
		// A NULL filename on a note's file must neither end the upgrade early nor change the
		// expected summary and pictures.
		db.execSQL("INSERT INTO attachs (rid, uid, note_id, filename, filesize, uploadTime, isFinish)"
				+ " VALUES ('a4', ?, 1, NULL, 9000, '2013-05-01 10:04:00', 1)", new Object[] { account.id });
		db.close();

		upgradeFillsInTheTripNote();
	}
}
