/*
 * Stores and reads the app's notes, categories, attachments, tags, QR-code history and usage
 * actions in one SQLite database, reached through a lazily created singleton that wraps a static
 * DataHelper. Almost every query is scoped to the current user id from Inote.getUserID(), and
 * offline data lives under uid -1 until updateLocalNoteInfo2Remote reassigns it. Sync state sits
 * in row flags: a null rid means never uploaded, isDelete is 0 live, 1 in the recycle bin or 2
 * removed for good, and isFinish = 1 marks a change still waiting for the server. The
 * getCreate/Update/Delete list methods and isLocalHasChange read those flags to collect pending
 * work. Methods that return a Cursor hand ownership to the caller, who must close it; all other
 * methods close their own cursors.
 */
package com.quararex.inote.api;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.quararex.inote.Inote;
import com.quararex.inote.R;
import com.quararex.inote.model.AttachFile;
import com.quararex.inote.model.Category;
import com.quararex.inote.model.Note;
import com.quararex.inote.model.QRHistoryItem;
import com.quararex.inote.model.Tag;
import com.quararex.inote.model.User;
import com.quararex.inote.model.UserAction;
import com.quararex.inote.util.IOUtil;
import com.quararex.inote.util.StringUtil;
import com.quararex.inote.util.Utils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 存储控制入口类（单例）
 */
public class MaiKuStorageV2 {

    /**
     * Created on first use by getInstance and kept for the life of the process; every static
     * method goes through it.
     */
    private static MaiKuStorageV2 sharedInstance;

    /**
     * Static so that the first constructor call creates the helper and any later instance reuses
     * the same databases.
     */
    private static DataHelper dataHelper;

    /**
     * Every date column is written and parsed as text in this 24-hour pattern, and the mappers
     * expect exactly this form. The sync, loaders and tasks share it from their own threads, so
     * each use holds its lock.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);

    /**
     * The order of these columns is fixed: mappingCursor2AttachFile reads positions 0 to 12 by
     * index, so a new column must be added at the end and mapped there.
     */
    private static final String[] attachQeurySelection = new String[] { "_id", "filename", "filepath", "filesize",
            "filetype", "uploadTime", "note_id", "rid", "isUpdate", "isDelete", "isFinish", "version", "global_id" };

    /**
     * Positions must match mappingCursor2Note, which reads indices 0 to 19 (password by name);
     * getNoteBy_ID's raw select lists the same columns in the same order.
     */
    private static final String[] noteSelections = new String[] { "rid", "title", "content", "tags", "_id", "cate_id",
            "updateTime", "createTime", "version", "encrypted", "passwordHint", "checksum", "isDelete", "sourceUrl",
            "mkimportance", "isUpdate", "password", "global_id", "uid", "summary" };

    /**
     * Positions must match mappingCursor2Category, which reads indices 0 to 12, including the note
     * count at index 4 and the parent id at index 7.
     */
    private static final String[] categorySelection = new String[] { "rid", "name", "accessLevel", "ndefault", "count",
            "_id", "version", "p_id", "isDelete", "isUpdate", "isFinish", "uid", "global_id" };

    private MaiKuStorageV2(Context context) {
	// Only the first instance builds the helper; the context is not needed after that.
	if (dataHelper == null) {
	    dataHelper = new DataHelper(context);
	}
    }

    /**
     * MaiKuStorageV2的单例，该方法不是线程安全的
     * 
     * @return MaiKuStorageV2的实例
     */
    public static MaiKuStorageV2 getInstance() {
	// Uses Inote.instance as the context, so the application object must exist before the first
	// storage call.
	if (sharedInstance == null) {
	    sharedInstance = new MaiKuStorageV2(Inote.instance);
	}
	return sharedInstance;
    }

    public SQLiteDatabase getReadOnlyDb() {
	return dataHelper.getReadOnlyDb();
    }

    public SQLiteDatabase getWriteableDb() {
	return dataHelper.getWriteableDb();
    }

    /**
     * 创建分类
     * 
     * @param category
     */
    public static Category addCategory(Category category) {
	// The row id from SQLite becomes the category's _ID; Android's insert returns -1 on failure,
	// and that value is stored unchanged.
	long _id = getInstance().getWriteableDb().insert(DataHelper.CATEGORY_TABLE, null, category.toContentValue());
	category.set_ID(_id);
	return category;
    }

    /**
     * 删除分类
     * 
     * @param category
     */
    public static void deleteCategoryByStatus(Category category, boolean isFinish) {
	// Soft delete: the row stays with isDelete = 1 so sync can report it. isFinish true stores 0
	// and false stores 1, and the pending queries here select isFinish = 1, so false leaves the
	// deletion queued.
	ContentValues value = new ContentValues();
	value.put("isDelete", 1);
	value.put("isFinish", isFinish ? 0 : 1);
	SQLiteDatabase writeableDb = getInstance().getWriteableDb();
	String[] whereArgs = new String[] { String.valueOf(category.get_ID()) };
	writeableDb.update(DataHelper.CATEGORY_TABLE, value, "_id = ?", whereArgs);
	// Every note filed under this category moves to the recycle bin (isDelete = 1); the notes' own
	// isUpdate and isFinish flags are left as they were.
	ContentValues noteValue = new ContentValues();
	noteValue.put("isDelete", 1);
	writeableDb.update(DataHelper.NOTE_TABLE, noteValue, "cate_id = ?", whereArgs);
    }

    /**
     * Same two updates as deleteCategoryByStatus, keyed by a bare id instead of a Category object.
     */
    public static void deleteCategoryById(long category_id, boolean isFinish) {
	ContentValues value = new ContentValues();
	value.put("isDelete", 1);
	value.put("isFinish", isFinish ? 0 : 1);
	SQLiteDatabase writeableDb = getInstance().getWriteableDb();
	writeableDb.update(DataHelper.CATEGORY_TABLE, value, "_id = ?", new String[] { String.valueOf(category_id) });
	ContentValues noteValue = new ContentValues();
	noteValue.put("isDelete", 1);
	writeableDb.update(DataHelper.NOTE_TABLE, noteValue, "cate_id = ?", new String[] { String.valueOf(category_id) });
    }

    /**
     * 更新分类
     * 
     * @param category
     */
    public static void updateCategory(Category category) {
	ContentValues values = category.toContentValue();
	// global_id is dropped so a plain update never overwrites the stored global id; the row keeps
	// the one it was inserted with.
	values.remove("global_id");
	getInstance().getWriteableDb().update(DataHelper.CATEGORY_TABLE, values, "_id = ?",
		new String[] { String.valueOf(category.get_ID()) });
    }

    /**
     * 根据父类更改子类内容
     * 
     * @param category
     */
    public static void updateSubCategoryByParent(Category category) {
	// Copies only accessLevel, and only to direct children whose p_id equals this category's _id;
	// grandchildren are not reached.
	ContentValues value = new ContentValues();
	value.put("accessLevel", category.getAccessLevel());
	getInstance().getWriteableDb().update(DataHelper.CATEGORY_TABLE, value, "p_id = ?",
		new String[] { String.valueOf(category.get_ID()) });
    }

    /**
     * 更新分类标注的状态
     * 
     * @param category
     */
    public static void updateCategoryByStatus(Category category, boolean isFinish) {
	// Writes the full row and marks it edited; as in the delete methods, isFinish false stores 1
	// and queues the change for getUpdateCategoryList.
	ContentValues value = category.toContentValue();
	value.put("isUpdate", 1);
	value.put("isFinish", isFinish ? 0 : 1);
	getInstance().getWriteableDb().update(DataHelper.CATEGORY_TABLE, value, "_id = ?",
		new String[] { String.valueOf(category.get_ID()) });
    }

    /**
     * 获取需要同步的分类
     * 
     * @return
     */
    public static List<Category> getSyncCategoryList() {
	// Each condition string starts with " and " because getCategoryList appends it right after
	// "uid = <id>".
	String conditions = " and " + "isDelete" + " = 0 and " + "rid" + " not null";
	return getCategoryList(conditions);
    }

    /**
     * 获取需要列表显示的分类
     * 
     * @return
     */
    public static List<Category> getCategoryList() {
	// getCategoryList compares against exactly this string to decide whether to count notes per
	// category, so changing its spacing or wording turns the counts off.
	String conditions = " and " + "isDelete" + " = 0";
	return getCategoryList(conditions);
    }

    /**
     * 获取被删除的分类列表
     * 
     * @return
     */
    public static List<Category> getDeleteCategoryList() {
	// Categories deleted locally whose deletion is still queued for the server.
	String conditions = " and " + "isDelete" + " = 1 and " + "isFinish" + " = 1";
	return getCategoryList(conditions);
    }

    /**
     * 获取被修改的分类列表
     * 
     * @return
     */
    public static List<Category> getUpdateCategoryList() {
	// Only categories that already have a server rid can be sent as updates; new ones go through
	// getCreateCategoryList.
	String conditions = " and " + "isUpdate" + " = 1 and " + "isFinish" + " = 1 and " + "rid" + " not null ";
	return getCategoryList(conditions);
    }

    /**
     * 获取被新建的分类列表
     * 
     * @return
     */
    public static List<Category> getCreateCategoryList() {
	// A null rid means the category was never uploaded, so live rows without one are the ones to
	// create remotely.
	String conditions = " and " + "isDelete" + " =0 and " + "rid" + " is null";
	return getCategoryList(conditions);
    }

    /**
     * 获取所有的父Category
     * 
     * @return
     */
    public static List<Category> getParentCategoryList() {
	List<Category> list = new ArrayList<Category>();
	// Top-level categories have p_id = 0. Sorting puts lower accessLevel first, then the default
	// category (ndefault desc), then names alphabetically.
	Cursor cursor = getInstance()
		.getReadOnlyDb()
		.query(DataHelper.CATEGORY_TABLE, categorySelection, "uid = ? and " + "isDelete" + " = 0 and "
			+ "p_id" + " = 0", new String[] { Inote.getUserID() }, null, null,
			"accessLevel,ndefault desc,name");
	// moveToFirst returns false on an empty result, so the do/while never maps a missing row.
	if (cursor.moveToFirst()) {
	    do {
		Category category = mappingCursor2Category(cursor, false);
		list.add(category);
	    } while (cursor.moveToNext());
	}
	if (!cursor.isClosed()) {
	    cursor.close();
	}
	return list;
    }

    /**
     * 查询分类列表
     * 
     * @param conditions
     * @return
     */
    private static List<Category> getCategoryList(String conditions) {
	List<Category> list = new ArrayList<Category>();
	Cursor cursor = null;
	try {
	    // The user id is spliced into the SQL as a bare literal, so the conditions that follow can
	    // add further clauses after it.
	    cursor = getInstance().getReadOnlyDb().query(DataHelper.CATEGORY_TABLE, categorySelection,
		    "uid = " + Inote.getUserID() + conditions, null, null, null, "name");
	    if (cursor != null && cursor.moveToFirst()) {
		do {
		    // Only the plain list from getCategoryList() counts notes, and it runs one extra count
		    // query per category row.
		    Category category = mappingCursor2Category(cursor, " and isDelete = 0".equals(conditions) ? true
			    : false);
		    list.add(category);
		} while (cursor.moveToNext());
	    }
	} catch (Exception e) {
	    // Any failure is logged and the rows mapped so far are returned, possibly an empty list.
	    e.printStackTrace();
	} finally {
	    if (cursor != null && !cursor.isClosed()) {
		cursor.close();
	    }
	}
	return list;
    }

    /**
     * 获取所有分类的列表
     */
    public static Cursor getCategories() {
	// Returns the raw cursor for adapters; the caller closes it.
	return getInstance()
		.getReadOnlyDb()
		.query(DataHelper.CATEGORY_TABLE, categorySelection, "uid = " + Inote.getUserID() + " and " + "isDelete"
			+ " = 0", null, null, null, "name");
    }

    /**
     * 根据ID来查询分类
     * 
     * @param _id
     * @return
     */
    public static Category getCategoryBy_ID(long _id) {
	Category category = null;
	// Scoped to the current user, so a category of another uid yields null just like a missing id.
	Cursor cursor = getInstance()
		.getReadOnlyDb()
		.query(DataHelper.CATEGORY_TABLE, categorySelection, "_id=? and uid = ?",
			new String[] { String.valueOf(_id), Inote.getUserID() }, null, null, null);
	if (cursor != null) {
	    if (cursor.moveToFirst()) {
		category = mappingCursor2Category(cursor, false);
	    }
	    if (!cursor.isClosed()) {
		cursor.close();
	    }
	}
	return category;
    }

    /**
     * 根据rid来查询分类
     * 
     * @param rid
     * @return
     */
    public static Category getCategoryByRid(String rid) {
	Category category = null;
	// Not scoped by uid; rids come from the server, so the first matching row is returned.
	Cursor cursor = getInstance().getReadOnlyDb().query(DataHelper.CATEGORY_TABLE, categorySelection, "rid = ?",
		new String[] { rid }, null, null, null);
	if (cursor != null) {
	    if (cursor.moveToFirst()) {
		category = mappingCursor2Category(cursor, false);
	    }
	    if (!cursor.isClosed()) {
		cursor.close();
	    }
	}
	return category;
    }

    /**
     * Finds an offline category (uid -1, never synced) by exact name and access level; returns
     * null when none matches.
     */
    public static Category getLocalCategoryByName(String name, int accesslevel) {
	Category category = null;
	Cursor cursor = getInstance().getReadOnlyDb().query(
		DataHelper.CATEGORY_TABLE,
		categorySelection,
		"rid is null and uid = -1 and " + "name" + " = ? and " + "accessLevel" + " = ?",
		new String[] { name, String.valueOf(accesslevel) }, null, null, null);
	if (cursor != null) {
	    if (cursor.moveToFirst()) {
		category = mappingCursor2Category(cursor, false);
	    }
	    if (!cursor.isClosed()) {
		cursor.close();
	    }
	}
	return category;
    }

    public static List<Category> getLocalCategoryList() {
	List<Category> list = new ArrayList<Category>();
	// Lists every live offline category that has no rid yet, unsorted.
	Cursor cursor = getInstance().getReadOnlyDb().query(DataHelper.CATEGORY_TABLE, categorySelection,
		"rid is null and uid = -1 and " + "isDelete" + " = 0", new String[] {}, null, null, null);
	if (cursor != null) {
	    if (cursor.moveToFirst()) {
		do {
		    Category category = mappingCursor2Category(cursor, false);
		    list.add(category);
		} while (cursor.moveToNext());
	    }
	    if (!cursor.isClosed()) {
		cursor.close();
	    }
	}
	return list;
    }

    /**
     * 离线方式下新建Note
     * 
     * @return
     */
    public static Note addNoteByCreate(boolean isDeleteStatus) {
	// Blank strings rather than nulls so later edits, list display and the tag code never see null
	// fields.
	Note note = new Note();
	note.setTitle("");
	note.setTags("");
	note.setContent("");
	// With the flag set the note is created with isDelete = 1 and starts out in the recycle bin.
	if(isDeleteStatus)
	    note.setDelete(1);
	// getDefaultCategory never returns null; if no default row exists the Category it returns has
	// no fields read from the database, and cate_id takes its unset id.
	Category category = getDefaultCategory();
	note.setCate_id(category.get_ID());
	note.setCreateTime(new Date());
	note.setUpdateTime(new Date());
	// A new global id is made here, and updateNote strips global_id on later saves, so this value
	// stays with the note.
	note.setGlobalId(Utils.makeGUID(Consts.Attr.NOTE));
	long _id = getInstance().getWriteableDb().insert(DataHelper.NOTE_TABLE, null, note.toContentValue());
	note.set_ID(_id);
	return note;
    }

    /**
     * 添加一个Note
     * 
     * @param note
     */
    public static Note addNote(Note note) {
	// Inserts the note exactly as given; unlike addNoteByCreate it sets no defaults, category or
	// global id.
	long _id = getInstance().getWriteableDb().insert(DataHelper.NOTE_TABLE, null, note.toContentValue());
	note.set_ID(_id);
	return note;
    }

    /**
     * 增加二维码历史
     * 
     * @param history
     * @return
     */
    public static long addQRHistory(QRHistoryItem history) {
	// Returns the new row id, or -1 if SQLite rejects the insert.
	return getInstance().getWriteableDb().insert("qrhistory", null, history.toContentValue());
    }

    /**
     * 获取二维码历史
     * 
     * @return
     */
    public static Cursor getQRHistoryList() {
	// Newest first by _id; the caller closes the cursor.
	return getInstance().getWriteableDb().query("qrhistory", null, "uid=?",
		new String[] { Inote.getUserID() }, null, null, "_id desc");
    }

    /**
     * 删除Note
     * 
     * @param note_id
     */
    public static int deleteNote(long note_id) {
	// Physical delete, unlike the flag-based deletes below; returns the number of rows removed (0
	// or 1).
	return getInstance().getWriteableDb().delete(DataHelper.NOTE_TABLE, "_id = ?",
		new String[] { String.valueOf(note_id) });
    }

    /**
     * 删除二维码历史
     * 
     * @param _id
     * @return
     */
    public static int deleteQRHistoryById(long _id) {
	return getInstance().getWriteableDb().delete("qrhistory", "_id = ?",
		new String[] { String.valueOf(_id) });
    }

    /**
     * 删除二维码历史
     * 
     * @return
     */
    public static int deleteQRHistory() {
	// Removes every history row with a positive id regardless of uid, so it clears other users'
	// history too.
	return getInstance().getWriteableDb().delete("qrhistory", "_id >0", null);
    }

    /**
     * 更新Note
     * 
     * @param note
     */
    public static Note updateNote(Note note) {
	// Saves all fields except global_id; the sync flags come from whatever the Note object holds.
	ContentValues values = note.toContentValue();
	values.remove("global_id");
	getInstance().getWriteableDb().update(DataHelper.NOTE_TABLE, values, "_id = ?",
		new String[] { String.valueOf(note.get_ID()) });
	return note;
    }

    /**
     * Keeps global_id in the values so a conflict resolution can replace the stored global id as
     * well.
     */
    public static void updateNoteConflict(Note note) {
	ContentValues values = note.toContentValue();
	getInstance().getWriteableDb().update(DataHelper.NOTE_TABLE, values, "_id = ?",
		new String[] { String.valueOf(note.get_ID()) });
    }

    /**
     * 更新附件
     * 
     * @param attachFile
     * @return
     */
    public static AttachFile updateAttach(AttachFile attachFile) {
	// Only the two flags change, which queues the attachment for getUpdateAttachFileList; the
	// object's other fields are not written.
	ContentValues value = new ContentValues();
	value.put("isUpdate", 1);
	value.put("isFinish", 1);
	getInstance().getWriteableDb().update(DataHelper.ATTACH_TABLE, value, "_id = ?",
		new String[] { String.valueOf(attachFile.getId()) });
	return attachFile;
    }

    /**
     * 更新Note标记
     * 
     * @param note
     */
    public static Note updateNoteStar(Note note, boolean isMark) {
	// mkimportance is stored as the text "0" or "1"; the star count and star cursor filter on
	// mkimportance = 1.
	ContentValues value = new ContentValues();
	String ivalue = "0";
	if (isMark)
	    ivalue = "1";
	note.setMkimportance(ivalue);
	value.put("mkimportance", ivalue);
	value.put("isUpdate", 1);
	value.put("isFinish", 1);
	getInstance().getWriteableDb().update(DataHelper.NOTE_TABLE, value, "_id = ?",
		new String[] { String.valueOf(note.get_ID()) });
	return note;
    }

    public static Note updateNoteLastViewTime(Note note) {
	ContentValues value = new ContentValues();
	synchronized (dateFormat) {
	    // lastviewtime is written only here and drives getNoteLastViewTimeCount and the recently
	    // viewed cursor.
	    value.put("lastviewtime", dateFormat.format(new Date()));
	}
	getInstance().getWriteableDb().update(DataHelper.NOTE_TABLE, value, "_id = ?",
		new String[] { String.valueOf(note.get_ID()) });
	return note;
    }

    /**
     * 根据_id获取Note
     * 
     * @param _id
     * @return Note
     */
    public static Note getNoteBy_ID(long _id) {
	Note note = null;
	Cursor cursor = null;
	try {
	    // The column list repeats noteSelections in order so mappingCursor2Note's indices line up.
	    cursor = getInstance()
		    .getReadOnlyDb()
		    .rawQuery(
			    "select rid,title,content,tags,_id,cate_id,updateTime,createTime,version,encrypted,passwordHint,checksum,isDelete,sourceUrl,mkimportance,isUpdate,password,global_id,uid,summary from "
				    + DataHelper.NOTE_TABLE + " where _id = ?", new String[] { String.valueOf(_id) });
	    // Returns null when no row matches or the query fails.
	    if (cursor != null && cursor.moveToFirst()) {
		note = mappingCursor2Note(cursor);
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	} finally {
	    if (cursor != null && !cursor.isClosed()) {
		cursor.close();
	    }
	}
	return note;
    }

    /**
     * 根据rid获取Note
     * 
     * @param rid
     * @return
     */
    public static Note getNoteByRid(String rid) {
	Note note = null;
	// Not scoped by uid; the first note holding this server rid is returned.
	Cursor cursor = getInstance().getReadOnlyDb().query(DataHelper.NOTE_TABLE, noteSelections, "rid = ?",
		new String[] { rid }, null, null, null);
	if (cursor != null) {
	    if (cursor.moveToFirst()) {
		note = mappingCursor2Note(cursor);
	    }
	    if (!cursor.isClosed()) {
		cursor.close();
	    }
	}
	return note;
    }

    public static String getNoteRidById(long note_id) {
	// Yields null both when the note does not exist and when it exists but has not been synced
	// yet.
	Cursor cursor = getInstance().getReadOnlyDb().query(DataHelper.NOTE_TABLE, new String[] { "rid" }, "_id = ?",
		new String[] { String.valueOf(note_id) }, null, null, null);
	String rid = null;
	if (cursor != null) {
	    if (cursor.moveToFirst()) {
		rid = cursor.getString(0);
	    }
	    if (!cursor.isClosed()) {
		cursor.close();
	    }
	}
	return rid;
    }

    /**
     * 获取待同步的Note总数
     * 
     * @return
     */
    public static int getNoteCountBySyncStatus() {
	int count = 0;
	// Pending notes are those never uploaded (rid null) or edited and still queued (isUpdate = 1
	// and isFinish = 1); recycled notes are left out.
	Cursor cursor = getInstance()
		.getReadOnlyDb()
		.rawQuery(
			"select count(_id) from " + DataHelper.NOTE_TABLE
				+ " where uid = ? and (rid is null or (isUpdate = 1 and isFinish = 1)) and isDelete = 0 ",
			new String[] { Inote.getUserID() });
	if (cursor != null) {
	    if (cursor.moveToFirst()) {
		count = cursor.getInt(0);
	    }
	    if (!cursor.isClosed()) {
		cursor.close();
	    }
	}
	return count;
    }

    /**
     * 获取当前用户所有Note的rid和version
     * 
     * @return
     */
    public static Map<String, String> getNotesRidandVersionByUserID() {
	// Map from rid to version for comparing with the server. Unsynced notes all have a null rid
	// and share one null key, so the map holds at most one of them.
	Map<String, String> map = new HashMap<String, String>();
	Cursor cursor = null;
	try {
	    cursor = getInstance().getReadOnlyDb().rawQuery(
		    "select rid,version from " + DataHelper.NOTE_TABLE + " where uid = ?",
		    new String[] { Inote.getUserID() });
	    if (cursor.moveToFirst()) {
		do {
		    map.put(cursor.getString(0), cursor.getString(1));
		} while (cursor.moveToNext());
	    }

	} catch (Exception e) {
	    e.printStackTrace();
	} finally {
	    if (cursor != null && !cursor.isClosed()) {
		cursor.close();
	    }
	}
	return map;
    }

    public static List<Note> getDeleteForeverNoteList(List<String> needDelete) {
	StringBuilder sbu = new StringBuilder();
	// Each rid is quoted and escaped, e.g. a and b'c become 'a','b''c', to build the literal list
	// for NOT IN.
	for (String rid : needDelete) {
	    DatabaseUtils.appendEscapedSQLString(sbu, String.valueOf(rid));
	    sbu.append(",");
	}
	// An empty input returns an empty list without running a query.
	if (sbu.length() == 0) {
	    return Collections.emptyList();
	}
	// Drops the comma left after the last quoted rid.
	sbu.deleteCharAt(sbu.length() - 1);
	List<Note> list = new ArrayList<Note>();
	// Returns synced, live notes of this user whose rid is not in the given list; only rid, _id
	// and version are filled in.
	Cursor cursor = getInstance()
		.getReadOnlyDb()
		.rawQuery(
			"select rid,_id,version from " + DataHelper.NOTE_TABLE + " where uid = ? and rid NOT IN ("
				+ sbu.toString() + ") and rid not null and isDelete = 0",
			new String[] { Inote.getUserID() });
	if (cursor != null) {
	    if (cursor.moveToFirst()) {
		do {
		    Note note = new Note();
		    note.setRid(cursor.getString(0));
		    note.set_ID(cursor.getLong(1));
		    note.setVersion(cursor.getString(2));
		    list.add(note);
		} while (cursor.moveToNext());
	    }
	    if (!cursor.isClosed()) {
		cursor.close();
	    }
	}
	return list;
    }

    /**
     * 需要彻底删除的笔记列表
     * 
     * @return
     */
    public static List<Note> getNeedDeleteNoteForeverNoteList() {
	// isDelete = 2 marks a note removed for good, still queued for the server while isFinish = 1.
	String conditions = " and " + "isDelete" + " = 2 and " + "isFinish" + " = 1";
	return getNoteList(conditions);
    }

    /**
     * 获取回收站中待同步的笔记列表
     * 
     * @return
     */
    public static List<Note> getRecyleNoteList() {
	// This string has no leading space; it still parses because getNoteList's prefix "uid = ? "
	// ends with one.
	String conditions = "and isUpdate = 0 and " + "isDelete" + " = 1 and " + "isFinish" + " = 1";
	return getNoteList(conditions);
    }

    /**
     * 获取所有在回收站里（未完全删除）的笔记总数
     * 
     * @return
     */
    public static int getRecyleNoteCountBySyncStatus() {
	int count = 0;
	// Counts every recycled note of the user, synced or not, unlike getNoteRecyleViewTimeCount,
	// which needs a rid.
	Cursor cursor = getInstance()
		.getReadOnlyDb()
		.rawQuery(
			"select count(_id) from " + DataHelper.NOTE_TABLE + " where uid = ? and (" + "isDelete"
				+ " = 1) ", new String[] { Inote.getUserID() });// 这里获取所有的回收站的笔记
	if (cursor != null) {
	    if (cursor.moveToFirst()) {
		count = cursor.getInt(0);
	    }
	    if (!cursor.isClosed()) {
		cursor.close();
	    }
	}
	return count;
    }

    /**
     * 获取所有在回收站里的笔记列表
     * 
     * @return
     */
    public static List<Note> getRecyleAllNoteList() {
	// Both trash states: recycled (1) and removed for good (2).
	String conditions = " and (isDelete = 1 or isDelete = 2)";
	return getNoteList(conditions);
    }

    public static List<String> getAllDeleteNoteRid() {
	// Each matching row adds its rid, and a null rid is added as null.
	Cursor cursor = getInstance().getReadOnlyDb().query(DataHelper.NOTE_TABLE, new String[] { "rid" },
		"uid = ? and (isDelete = 1 or isDelete = 2)", new String[] { Inote.getUserID() }, null, null, null,
		null);
	ArrayList<String> list = new ArrayList<String>();
	if (cursor != null) {
	    // moveToNext from the start position visits the first row, so an empty cursor skips the
	    // loop.
	    while (cursor.moveToNext()) {
		try {
		    list.add(cursor.getString(cursor.getColumnIndexOrThrow("rid")));
		} catch (IllegalArgumentException e) {
		    e.printStackTrace();
		}
	    }
	    if (!cursor.isClosed()) {
		cursor.close();
	    }
	}
	return list;
    }

    /**
     * 被修改到笔记列表
     * 
     * @return
     */
    public static List<Note> getUpdateNoteList() {
	// The isUpdate clause accepts both values it tests, so for rows holding 0 or 1 the filter
	// amounts to isFinish = 1 with isDelete 0 or 1.
	String conditions = " and ((isUpdate = 1) or (isUpdate = 0)) " + " and " + "isFinish" + " = 1 and "
		+ "((isDelete = 0) or (isDelete = 1))";
	return getNoteList(conditions);
    }

    /**
     * 被创建到笔记列表
     * 
     * @return
     */
    public static List<Note> getCreateNoteList() {
	// Live notes never uploaded; these are sent as creations.
	String conditions = " and " + "isDelete" + " = 0 and " + "rid" + " is null";
	return getNoteList(conditions);
    }

    /**
     * 查询Note列表
     * 
     * @param conditions
     * @return
     */
    private static List<Note> getNoteList(String conditions) {
	List<Note> list = new ArrayList<Note>();
	// The user id is bound as the first argument, and the condition text is appended after "uid =
	// ? ".
	Cursor cursor = getInstance().getReadOnlyDb().query(DataHelper.NOTE_TABLE, noteSelections,
		"uid = ? " + conditions, new String[] { Inote.getUserID() }, null, null, null, null);
	if (cursor != null) {
	    if (cursor.moveToFirst()) {
		do {
		    Note note = mappingCursor2Note(cursor);
		    list.add(note);
		} while (cursor.moveToNext());
	    }
	    if (!cursor.isClosed()) {
		cursor.close();
	    }
	}
	return list;
    }

    /**
     * 查询Note列表
     * 
     * @return
     */
    public static List<Note> getAllNotesList() {
	List<Note> list = new ArrayList<Note>();
	Cursor cursor = null;
	try {
	    // SQLite counts string positions from 1, so SUBSTR(content,0,800) yields at most the first
	    // 799 characters, enough for list previews.
	    cursor = getInstance()
		    .getReadOnlyDb()
		    .rawQuery(
			    "select rid, title, SUBSTR(content,0,800), tags, _id, cate_id, updateTime, createTime, version, encrypted, passwordHint, checksum, isDelete, sourceUrl, mkimportance,isUpdate,password,global_id,uid,summary from "
				    + DataHelper.NOTE_TABLE + " where uid = ? and isDelete = 0 order by updateTime desc ",
			    new String[] { Inote.getUserID() });
	    if (cursor != null && cursor.moveToFirst()) {
		do {
		    Note note = mappingCursor2Note(cursor);
		    list.add(note);
		} while (cursor.moveToNext());
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	} finally {
	    if (cursor != null && !cursor.isClosed()) {
		cursor.close();
	    }
	}
	return list;
    }

    /**
     * 获取最近更新的Note列表
     * 
     * @return
     */
    public static List<Note> getNearlyNoteList(String count) {
	// count is appended to LIMIT as text, so it must be a numeric string.
	List<Note> list = new ArrayList<Note>();
	try {
	    Cursor cursor = getInstance()
		    .getReadOnlyDb()
		    .rawQuery(
			    "select rid,title,content,_id,encrypted from " + DataHelper.NOTE_TABLE
				    + " where uid = ? and isDelete = 0 order by updateTime desc limit " + count,
			    new String[] { Inote.getUserID() });

	    if (cursor != null) {
		while (cursor.moveToNext()) {
		    Note note = new Note();
		    note.setRid(cursor.getString(0));
		    note.setTitle(cursor.getString(1));
		    note.setContent(cursor.getString(2));
		    note.set_ID(cursor.getLong(3));
		    note.setEncrypted(cursor.getInt(4));
		    list.add(note);
		}
		cursor.close();
	    }

	} catch (Exception e) {
	    e.printStackTrace();
	}
	return list;
    }

    /**
     * 彻底删除Note（逻辑删除，但改变标志位）
     * 
     * @param note
     */
    public static void deleteNoteForeverByStatus(Note note, boolean isFinish) {

	try {
	    // Flags the note as removed for good while keeping the row until sync confirms; isFinish
	    // false stores 1 and queues it.
	    ContentValues value = new ContentValues();
	    value.put("isDelete", 2);
	    value.put("isFinish", isFinish ? 0 : 1);
	    getInstance().getWriteableDb().update(DataHelper.NOTE_TABLE, value, "_id = ?",
		    new String[] { String.valueOf(note.get_ID()) });
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    /**
     * 标记某个note为彻底删除(id)
     * 
     * @param note_id
     * @param isFinish
     */
    public static void deleteNoteForeverByID(long note_id, boolean isFinish) {
	try {
	    ContentValues value = new ContentValues();
	    value.put("isDelete", 2);
	    value.put("isFinish", isFinish ? 0 : 1);
	    getInstance().getWriteableDb().update(DataHelper.NOTE_TABLE, value, "_id = ?",
		    new String[] { String.valueOf(note_id) });
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    /**
     * 本地物理删除Note
     * 
     * @param note
     */
    public static void deleteLocalNoteForever(Note note) {
	// Removes the row at once with no sync record; any failure is logged and ignored.
	try {
	    getInstance().getWriteableDb().delete(DataHelper.NOTE_TABLE, "_id = ?",
		    new String[] { String.valueOf(note.get_ID()) });
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    /**
     * 完全清除本地删除的笔记 根据rid
     * 
     * @param rid
     */
    public static void completelyRemoveNoteByRid(String rid) {
	// Not scoped by uid; every row carrying this rid is removed.
	getInstance().getWriteableDb().delete(DataHelper.NOTE_TABLE, "rid = ?", new String[] { rid });
    }

    /**
     * 还原Note的状态
     * 
     * @param note
     */
    public static void recoverNoteByStatus(Note note, boolean isFinish) {
	try {
	    // Restoring from the recycle bin sets isDelete back to 0; isFinish follows the same
	    // true→0, false→1 rule.
	    ContentValues value = new ContentValues();
	    value.put("isDelete", 0);
	    value.put("isFinish", isFinish ? 0 : 1);
	    // If the note's category was deleted or belongs to another user, the note is moved to
	    // cate_id 0 so it does not point at a hidden category.
	    if (!categoryIsExist(note.getCate_id())) {
		value.put("cate_id", 0);
	    }
	    getInstance().getWriteableDb().update(DataHelper.NOTE_TABLE, value, "_id = ?",
		    new String[] { String.valueOf(note.get_ID()) });
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    /**
     * 判断分类是否存在
     * 
     * @param categoryID
     * @return
     */
    public static boolean categoryIsExist(long categoryID) {
	boolean result = false;
	// A category counts as existing only if it is live (isDelete = 0) and belongs to the current
	// user.
	String selectSql = "select * from " + DataHelper.CATEGORY_TABLE + " where _id=? and isDelete=0 and uid=?";
	String[] selectArgs = new String[] { categoryID + "", Inote.getUserID() };
	Cursor cursor = getInstance().getWriteableDb().rawQuery(selectSql, selectArgs);
	if (cursor != null) {
	    int count = cursor.getCount();
	    if (count > 0) {
		result = true;
	    }
	    cursor.close();
	}
	return result;
    }

    /**
     * 删除Note(逻辑删除，但是改变标志位)
     * 
     * @param note
     */
    public static void deleteNoteByStatus(Note note, boolean isFinish) {
	// Moves the note to the recycle bin and marks it edited so sync reports the change.
	ContentValues value = new ContentValues();
	value.put("isDelete", 1);
	value.put("isUpdate", 1);
	value.put("isFinish", isFinish ? 0 : 1);
	getInstance().getWriteableDb().update(DataHelper.NOTE_TABLE, value, "_id = ?",
		new String[] { String.valueOf(note.get_ID()) });
    }

    /**
     * 更新Note状态
     * 
     * @param note
     */
    public static void updateNoteByStatus(Note note, boolean isFinish) {
	// Writes the full note and forces it live and edited, which also undoes a recycle-bin state.
	ContentValues value = note.toContentValue();
	value.put("isUpdate", 1);
	value.put("isDelete", 0);
	value.put("isFinish", isFinish ? 0 : 1);
	getInstance().getWriteableDb().update(DataHelper.NOTE_TABLE, value, "_id = ?",
		new String[] { String.valueOf(note.get_ID()) });
    }

    /**
     * 更新离线Note状态
     * 
     * @param note
     */
    public static void updateOfflineNoteByStatus(Note note, String tokenCode) {
	ContentValues value = note.toContentValue();
	value.put("isUpdate", 1);
	value.put("isDelete", 0);
	// isFinish is always 1 here, so the note is always queued for sync.
	value.put("isFinish", 1);
	// The stored password changes only when a non-empty token is given; otherwise the value from
	// toContentValue stands.
	if (!StringUtil.isEmpty(tokenCode))
	    value.put("password", tokenCode);
	getInstance().getWriteableDb().update(DataHelper.NOTE_TABLE, value, "_id = ?",
		new String[] { String.valueOf(note.get_ID()) });
    }

    /**
     * 更新笔记的Tag
     * 
     * @param note
     */
    public static void updateNoteTag(Note note) {
	// Writes only the tags column; sync flags are untouched.
	ContentValues value = new ContentValues();
	value.put("tags", note.getTags());
	getInstance().getWriteableDb().update(DataHelper.NOTE_TABLE, value, "_id = ?",
		new String[] { String.valueOf(note.get_ID()) });
    }

    /**
     * 增加附件
     * 
     * @param attachFile
     */
    public static void addAttachFile(AttachFile attachFile) {
	// ID为0代表这是一个全新的数据
	if (attachFile.getId() == 0) {
	    // Rows that already have an id are ignored without an update.
	    getInstance().getWriteableDb().insert(DataHelper.ATTACH_TABLE, null, attachFile.toContentValue());
	}
    }

    /**
     * 更新附件
     * 
     * @param attachFile
     */
    public static void updateAttachFile(AttachFile attachFile) {
	// global_id is removed so the attachment keeps its original global id, as in updateNote.
	ContentValues values = attachFile.toContentValue();
	values.remove("global_id");
	getInstance().getWriteableDb().update(DataHelper.ATTACH_TABLE, values, "_id = ?",
		new String[] { String.valueOf(attachFile.getId()) });
    }

    /**
     * 编辑结束后整理附件：保存时清除已删除的附件，放弃时删除新添加的附件并恢复已删除的附件
     * 
     * @param note_id
     * @param notesaved
     */
    public static void updateAttachForEdit(long note_id, boolean notesaved) {
	// The operate column tracks edits in progress: 1 marks an attachment deleted during the edit
	// and 2 one added during it (set by addFileToAttachFileList); this method commits or discards
	// them.
	if (notesaved) {
	    // clear deleted
	    Cursor cursor = getInstance()
		    .getReadOnlyDb()
		    .query(DataHelper.ATTACH_TABLE, new String[] { "_id" }, "note_id = ? and isDelete = 1 and operate = 1",
			    new String[] { String.valueOf(note_id) }, null, null, "_id");

	    if (cursor != null) {
		while (cursor.moveToNext()) {
		    // Deleting the local file while keeping the row with isDelete = 1 lets the deletion
		    // still be synced.
		    AttachFile attachFile = getAttachFileBy_id(cursor.getInt(0));
		    attachFile.getFile().delete();
		}
		if (!cursor.isClosed()) {
		    cursor.close();
		}
	    }

	    // After saving, every pending edit mark on the note's attachments is cleared back to 0.
	    ContentValues values = new ContentValues();
	    values.put("operate", 0);
	    getInstance().getWriteableDb().update(DataHelper.ATTACH_TABLE, values, "note_id = ? and operate != 0",
		    new String[] { String.valueOf(note_id) });

	} else {
	    // 删除新添加的
	    Cursor cursor = getInstance()
		    .getReadOnlyDb()
		    .query(DataHelper.ATTACH_TABLE, new String[] { "_id" },
			    "rid is null and note_id = ? and operate = 2", new String[] { String.valueOf(note_id) },
			    null, null, null);

	    // On discard, the files of attachments added during the edit that were never uploaded are
	    // removed from storage.
	    if (cursor != null) {
		while (cursor.moveToNext()) {
		    AttachFile attachFile = getAttachFileBy_id(cursor.getInt(0));
		    attachFile.getFile().delete();
		}
		if (!cursor.isClosed()) {
		    cursor.close();
		}
	    }
	    // Rows added during the edit are then dropped, whether or not they have a rid.
	    getInstance().getWriteableDb().delete(DataHelper.ATTACH_TABLE, "note_id = ? and operate = 2",
		    new String[] { String.valueOf(note_id) });

	    // Attachments deleted during the edit are restored as live, with edit marks and the
	    // pending flag cleared.
	    ContentValues values = new ContentValues();
	    values.put("isDelete", 0);
	    values.put("operate", 0);
	    values.put("isFinish", 0);
	    getInstance()
		    .getWriteableDb()
		    .update(DataHelper.ATTACH_TABLE, values, "note_id = ? and operate != 0 and isDelete = 1",
			    new String[] { String.valueOf(note_id) });
	}
	// Both branches can change which images are live, so the note's two picture references are
	// recomputed.
	refreshPicurl(note_id);
    }

    /**
     * 标注附件为删除状态
     * 
     * @param attachFile
     */
    public static void deleteAttachByStatus(AttachFile attachFile, boolean isFinish) {
	// operate = 1 lets updateAttachForEdit either commit or undo this deletion when the edit ends.
	ContentValues value = new ContentValues();
	value.put("isDelete", 1);
	value.put("operate", 1);
	// For a synced attachment, isFinish false stores 1, e.g. rid present and isFinish false gives
	// 1, which getDeleteAttachFileList picks up.
	value.put("isFinish", attachFile.getRid() == null ? 0 : isFinish ? 0 : 1);// rid为空表明是新增状态，即还没同步过，直接设置为已完成状态
	getInstance().getWriteableDb().update(DataHelper.ATTACH_TABLE, value, "_id = ?",
		new String[] { String.valueOf(attachFile.getId()) });
	// Companion image rows are flagged with the same values: "sketch.pen" also marks "sketch.png",
	// and ".hw" or ".scrawl" files mark the ".jpg" with the same base name. Matching is by
	// filename within the same note.
	if (attachFile.getFileName().endsWith(".pen")) {
	    // The suffix is cut at its last occurrence, e.g. "sketch.pen" becomes "sketch" plus
	    // ".png".
	    int p = attachFile.getFileName().lastIndexOf(".pen");
	    String image = attachFile.getFileName().substring(0, p) + ".png";
	    getInstance().getWriteableDb().update(DataHelper.ATTACH_TABLE, value, "filename = ? and note_id = ?",
		    new String[] { image, String.valueOf(attachFile.getNote_id()) });
	}
	if (attachFile.getFileName().endsWith(".hw")) {
	    int p = attachFile.getFileName().lastIndexOf(".hw");
	    String image = attachFile.getFileName().substring(0, p) + ".jpg";
	    getInstance().getWriteableDb().update(DataHelper.ATTACH_TABLE, value, "filename = ? and note_id = ?",
		    new String[] { image, String.valueOf(attachFile.getNote_id()) });
	}
	if (attachFile.getFileName().endsWith(".scrawl")) {
	    int p = attachFile.getFileName().lastIndexOf(".scrawl");
	    String image = attachFile.getFileName().substring(0, p) + ".jpg";
	    getInstance().getWriteableDb().update(DataHelper.ATTACH_TABLE, value, "filename = ? and note_id = ?",
		    new String[] { image, String.valueOf(attachFile.getNote_id()) });
	}
    }

    /**
     * 标注远程附件为删除状态
     * 
     * @param attachFile
     */
    public static void deleteForeverAttachByStatus(AttachFile attachFile, boolean isFinish) {
	// Removed for good; unlike the recycle-style delete it does not touch operate.
	ContentValues value = new ContentValues();
	value.put("isDelete", 2);
	// An attachment never uploaded needs no server call, so it is treated as finished, and its
	// stored flag is 0.
	isFinish = attachFile.getRid() == null ? true : isFinish;
	value.put("isFinish", isFinish ? 0 : 1);// rid为空表明是新增状态，即还没同步过，直接设置为已完成状态
	getInstance().getWriteableDb().update(DataHelper.ATTACH_TABLE, value, "_id = ?",
		new String[] { String.valueOf(attachFile.getId()) });
	// The local file is removed only when nothing remains to sync; otherwise it stays until the
	// server confirms.
	if (isFinish) {
	    File fi = attachFile.getFile();
	    try {
		fi.delete();// 尝试删除可能不存在的文件
	    } catch (Exception e) {
	    }
	}
	// A removed image may have been one of the note's two picture references.
	refreshPicurl(attachFile.getNote_id());
    }

    /**
     * 根据globalId 删除远程附件
     * 
     * @param globalid
     */
    public static void deleteAttachByGlobalID(String globalid) {

	// The row is read first because the file path is needed after the row is gone.
	AttachFile attachFile = getAttachFileBy_GUID(globalid);
	getInstance().getWriteableDb().delete(DataHelper.ATTACH_TABLE, "global_id = ?", new String[] { globalid });

	try {
	    // If no row had this global id the lookup returned null; the resulting exception is caught
	    // here and logged.
	    attachFile.getFile().delete();
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    /**
     * 根据note_id和文件名 获取附件
     * 
     * @param name
     * @param note_id
     * @return
     */
    public static AttachFile getAttachByNote_idAndName(String name, long note_id) {
	AttachFile attachFile = null;
	// Only live attachments match; the first row found is returned.
	Cursor cursor = getInstance().getReadOnlyDb().query(DataHelper.ATTACH_TABLE, attachQeurySelection,
		" filename = ? and note_id = ? and isDelete = 0", new String[] { name, String.valueOf(note_id) },
		null, null, null);
	if (cursor != null) {
	    if (cursor.moveToFirst()) {
		attachFile = mappingCursor2AttachFile(cursor);
	    }
	    if (!cursor.isClosed()) {
		cursor.close();
	    }
	}
	return attachFile;
    }

    /**
     * 根据rid查找相关联对附件
     * 
     * @param rid
     * @return
     */
    public static AttachFile getAttachFileByRid(String rid) {
	AttachFile attachFile = null;
	Cursor cursor = null;
	try {
	    // Not scoped by uid; returns null on no match or on any query error.
	    cursor = getInstance().getReadOnlyDb().query(DataHelper.ATTACH_TABLE, attachQeurySelection, "rid = ? ",
		    new String[] { rid }, null, null, null);
	    if (cursor != null && cursor.moveToFirst()) {
		attachFile = mappingCursor2AttachFile(cursor);
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	} finally {
	    if (cursor != null && !cursor.isClosed()) {
		cursor.close();
	    }
	}
	return attachFile;
    }

    /**
     * 根据global_id查找相关联对附件
     * 
     * @param global_id
     * @return
     */
    public static AttachFile getAttachFileBy_GUID(String global_id) {
	AttachFile attachFile = null;
	Cursor cursor = null;
	try {
	    cursor = getInstance().getReadOnlyDb().query(DataHelper.ATTACH_TABLE, attachQeurySelection,
		    "global_id = ? ", new String[] { global_id }, null, null, null);
	    if (cursor != null && cursor.moveToFirst()) {
		attachFile = mappingCursor2AttachFile(cursor);
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	} finally {
	    if (cursor != null && !cursor.isClosed()) {
		cursor.close();
	    }
	}
	return attachFile;
    }

    /**
     * 根据_id查找相关联对附件
     * 
     * @param _id
     * @return
     */
    public static AttachFile getAttachFileBy_id(long _id) {
	AttachFile attachFile = null;
	Cursor cursor = null;
	try {
	    cursor = getInstance().getReadOnlyDb().query(DataHelper.ATTACH_TABLE, attachQeurySelection, "_id = ? ",
		    new String[] { String.valueOf(_id) }, null, null, null);
	    if (cursor != null && cursor.moveToFirst()) {
		attachFile = mappingCursor2AttachFile(cursor);
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	} finally {
	    if (cursor != null && !cursor.isClosed()) {
		cursor.close();
	    }
	}
	return attachFile;
    }

    /**
     * 根据note_id来查找附件列表
     * 
     * @param _id
     * @return
     */
    public static List<AttachFile> getAttachFileListByNote_ID(long _id) {
	List<AttachFile> list = new ArrayList<AttachFile>();
	Cursor cursor = null;
	try {

	    // Only filetype 0 rows that are live, in insertion order by _id.
	    cursor = getInstance()
		    .getReadOnlyDb()
		    .query(DataHelper.ATTACH_TABLE, attachQeurySelection,
			    "note_id = ? and isDelete = 0  and filetype = 0 ", new String[] { String.valueOf(_id) },
			    null, null, "_id");
	    if (cursor != null && cursor.moveToFirst()) {
		do {
		    AttachFile attachFile = mappingCursor2AttachFile(cursor);
		    list.add(attachFile);
		} while (cursor.moveToNext());
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	} finally {
	    if (cursor != null && !cursor.isClosed()) {
		cursor.close();
	    }
	}
	return list;
    }

    /**
     * 根据note_id来查找附件数量
     * 
     * @param note_id
     * @return
     */
    public static int getAttachCountByNoteId(long note_id) {
	int count = 0;
	// Same filter as getAttachFileListByNote_ID, counted in SQL instead of mapped.
	Cursor cursor = getInstance()
		.getReadOnlyDb()
		.query(DataHelper.ATTACH_TABLE, new String[] { "count(*) as acount" },
			"note_id = ? and isDelete = 0  and filetype = 0 ", new String[] { String.valueOf(note_id) },
			null, null, null);
	if (cursor != null) {
	    if (cursor.moveToFirst()) {
		count = cursor.getInt(0);
	    }
	    if (!cursor.isClosed())
		cursor.close();
	}
	return count;
    }

    /**
     * 根据note_id来查找已经删除的附件列表
     * 
     * @param _id
     * @return
     */
    public static List<AttachFile> getNeedDeleteAttachFileListByNote_ID(long _id) {
	List<AttachFile> list = new ArrayList<AttachFile>();
	Cursor cursor = null;
	try {

	    // Attachments removed for good (isDelete = 2) of the note, still filetype 0 only.
	    cursor = getInstance()
		    .getReadOnlyDb()
		    .query(DataHelper.ATTACH_TABLE, attachQeurySelection,
			    "note_id = ? and isDelete = 2  and filetype = 0 ", new String[] { String.valueOf(_id) },
			    null, null, "_id");
	    if (cursor != null && cursor.moveToFirst()) {
		do {
		    AttachFile attachFile = mappingCursor2AttachFile(cursor);
		    list.add(attachFile);
		} while (cursor.moveToNext());
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	} finally {
	    if (cursor != null && !cursor.isClosed()) {
		cursor.close();
	    }
	}
	return list;
    }

    /**
     * 获取新创建的附加列表
     * 
     * @return
     */
    public static List<AttachFile> getCreateAttachFileList() {
	List<AttachFile> attachFiles = new ArrayList<AttachFile>();
	// operate = 0 leaves out attachments added in an edit that has not been saved yet.
	Cursor cursor = getInstance()
		.getReadOnlyDb()
		.query(DataHelper.ATTACH_TABLE, attachQeurySelection,
			"uid = ? and rid is null and isDelete = 0 and operate = 0", new String[] { Inote.getUserID() },
			null, null, null);
	if (cursor != null && cursor.moveToFirst()) {
	    do {
		AttachFile attachFile = mappingCursor2AttachFile(cursor);
		// An attachment is only offered for upload if its file is present and non-empty.
		if (attachFile != null && attachFile.getFile() != null && attachFile.getFile().length() > 0
			&& attachFile.getFile().exists()) {
		    attachFiles.add(attachFile);
		}
	    } while (cursor.moveToNext());
	}
	if (!cursor.isClosed()) {
	    cursor.close();
	}
	return attachFiles;
    }

    /**
     * 获取更新的附加列表
     * 
     * @return
     */
    public static List<AttachFile> getUpdateAttachFileList() {
	List<AttachFile> attachFiles = new ArrayList<AttachFile>();
	// Only attachments that already have a rid can be sent as updates, and only when their file is
	// still present.
	Cursor cursor = getInstance()
		.getReadOnlyDb()
		.query(DataHelper.ATTACH_TABLE, attachQeurySelection,
			"uid = ? and isUpdate = 1 and isFinish = 1 and rid not null",
			new String[] { Inote.getUserID() }, null, null, null);
	if (cursor != null) {
	    if (cursor.moveToFirst()) {
		do {
		    AttachFile attachFile = mappingCursor2AttachFile(cursor);
		    if (attachFile != null && attachFile.getFile() != null && attachFile.getFile().length() > 0
			    && attachFile.getFile().exists()) {
			attachFiles.add(attachFile);
		    }
		} while (cursor.moveToNext());
	    }
	    if (!cursor.isClosed()) {
		cursor.close();
	    }
	}
	return attachFiles;
    }

    /**
     * 获取删除的附加列表
     * 
     * @return
     */
    public static List<AttachFile> getDeleteAttachFileList() {
	List<AttachFile> attachFiles = new ArrayList<AttachFile>();
	// No file check here: a deletion can be sent even though the local file is already gone.
	Cursor cursor = getInstance()
		.getReadOnlyDb()
		.query(DataHelper.ATTACH_TABLE, attachQeurySelection,
			"uid = ? and isDelete = 1 and isFinish = 1 and rid not null",
			new String[] { Inote.getUserID() }, null, null, null);
	if (cursor != null) {
	    if (cursor.moveToFirst()) {
		do {
		    AttachFile attachFile = mappingCursor2AttachFile(cursor);
		    attachFiles.add(attachFile);
		} while (cursor.moveToNext());
	    }
	    if (!cursor.isClosed()) {
		cursor.close();
	    }
	}
	return attachFiles;
    }

    /**
     * 添加一个Tag
     */
    public static void addTag(Tag tag) {
	// Null or blank names are ignored without any write.
	String name = tag.getName();
	if (null == name) {
	    return;
	}
	if (name.trim().length() == 0) {
	    return;
	}

	// Duplicates are judged by name for the current user only, so the same name may exist under
	// another uid.
	boolean isExist = checkTagExist(name);
	if (!isExist) {
	    ContentValues values = tag.toContentValue();
	    getInstance().getWriteableDb().insert(DataHelper.TAG_TABLE, null, values);
	}
    }

    /**
     * 删除一个Tag
     * 
     * @param tag
     */
    public static void deleteTag(Tag tag, String uid) {
	// Scoped by the given uid, so another user's tag with the same _id is untouched.
	getInstance().getWriteableDb().delete(DataHelper.TAG_TABLE, "_id = ? and uid = ?",
		new String[] { String.valueOf(tag.getId()), uid });
    }

    /**
     * 判断某个Tag是否存在
     * 
     * @param name
     * @return boolean
     */
    public static boolean checkTagExist(String name) {
	int count = 0;
	// Exact, case-sensitive name match within the current user.
	Cursor cursor = getInstance().getReadOnlyDb().rawQuery(
		"select count(_id) from " + DataHelper.TAG_TABLE + " where name = ? and uid = ?",
		new String[] { name, Inote.getUserID() });
	if (cursor != null) {
	    if (cursor.moveToFirst()) {
		count = cursor.getInt(0);
	    }
	    if (!cursor.isClosed()) {
		cursor.close();
	    }
	}
	if (count == 0) {
	    return false;
	} else {
	    return true;
	}
    }

    /**
     * 获取默认分类
     * 
     * @return
     */
    public static Category getDefaultCategory() {
	Cursor cursor = null;
	// Never returns null; when no default row exists the new Category is returned with none of its
	// fields read from the database.
	Category category = new Category();
	try {
	    // The default category is the one with ndefault = 1 and accessLevel 0; if several match,
	    // the lowest _id wins.
	    cursor = getInstance().getReadOnlyDb().query(
		    DataHelper.CATEGORY_TABLE,
		    new String[] { "rid", "name", "accessLevel", "count", "_id", "p_id" },
		    "uid = ? and " + "ndefault" + " = 1 and " + "accessLevel" + " = 0", new String[] { Inote.getUserID() },
		    null, null, "_id");
	    if (cursor != null && cursor.moveToFirst()) {
		category.setRid(cursor.getString(0));
		category.setName(cursor.getString(1));
		category.setAccessLevel(cursor.getInt(2));
		category.setNoteCount(cursor.getInt(3));
		category.set_ID(cursor.getInt(4));
		category.set_pid(cursor.getLong(5));
		// The stored name is replaced by the localized resource string, so callers see the app's
		// own label rather than the database text.
		category.setName(Inote.instance.getString(R.string.offline_default_category_name));
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	} finally {
	    if (cursor != null && !cursor.isClosed()) {
		cursor.close();
	    }
	}
	return category;
    }

    /**
     * 根据cate_id获取笔记数目
     * 
     * @param cate_id
     * @return
     */
    public static int getNoteListCountByCate_id(long cate_id) {
	int count = 0;
	// Counts live notes of one category for the current user; used for category note counts in
	// mappingCursor2Category.
	Cursor cursor = getInstance().getReadOnlyDb().rawQuery(
		"select count(_id) from " + DataHelper.NOTE_TABLE
			+ " where cate_id = ? and isDelete = 0 and uid = ?",
		new String[] { String.valueOf(cate_id), Inote.getUserID() });
	if (cursor != null) {
	    if (cursor.moveToFirst()) {
		count = cursor.getInt(0);
	    }
	    if (!cursor.isClosed()) {
		cursor.close();
	    }
	}
	return count;
    }

    /**
     * 新建一条空Note
     * 
     * @param cr
     * @param note
     */
    public static void updateLocalNoteForSaveAction(ContentResolver cr, Note note) {
	// Both arguments are ignored; the call only creates a blank live note in the default category.
	addNoteByCreate(false);
    }

    /**
     * 获取Note总数
     * 
     * @return
     */
    public static int getNoteTotalCount() {
	int count = 0;
	// Live notes only; getNoteTotalCountWithDelete includes deleted ones.
	Cursor cursor = getInstance().getReadOnlyDb().rawQuery(
		"select count(_id) from " + DataHelper.NOTE_TABLE + " where " + "isDelete" + " = 0 and uid = ?",
		new String[] { Inote.getUserID() });
	if (cursor != null) {
	    if (cursor.moveToFirst()) {
		count = cursor.getInt(0);
	    }
	    if (!cursor.isClosed()) {
		cursor.close();
	    }
	}
	return count;
    }

    /**
     * 获取最近查看Note总数
     * 
     * @return
     */
    public static int getNoteLastViewTimeCount() {
	int count = 0;
	// Counts notes that have been opened at least once, matching getNoteListCursorBylastViewTime.
	Cursor cursor = getInstance().getReadOnlyDb().rawQuery(
		"select count(_id) from " + DataHelper.NOTE_TABLE
			+ " where isDelete = 0 and uid = ? and lastviewtime not null",
		new String[] { Inote.getUserID() });
	if (cursor != null) {
	    if (cursor.moveToFirst()) {
		count = cursor.getInt(0);
	    }
	    if (!cursor.isClosed()) {
		cursor.close();
	    }
	}
	return count;
    }

    /**
     * Uses the same filter as getNoteListCursorByRecyle, counting only recycled notes that have a
     * rid.
     */
    public static int getNoteRecyleViewTimeCount() {
	int count = 0;
	Cursor cursor = getInstance()
		.getReadOnlyDb()
		.rawQuery(
			"select count(_id) from " + DataHelper.NOTE_TABLE
				+ " where rid not null and isDelete = 1 and uid = ? ",
			new String[] { Inote.getUserID() });
	if (cursor != null) {
	    if (cursor.moveToFirst()) {
		count = cursor.getInt(0);
	    }
	    if (!cursor.isClosed()) {
		cursor.close();
	    }
	}
	return count;
    }

    /**
     * Matches getNoteListCursorByStar so the badge count equals the list length.
     */
    public static int getNoteStarCount() {
	int count = 0;
	Cursor cursor = getInstance()
		.getReadOnlyDb()
		.rawQuery(
			"select count(_id) from " + DataHelper.NOTE_TABLE
				+ " where isDelete = 0 and uid = ? and mkimportance= 1 ",
			new String[] { Inote.getUserID() });
	if (cursor != null) {
	    if (cursor.moveToFirst()) {
		count = cursor.getInt(0);
	    }
	    if (!cursor.isClosed()) {
		cursor.close();
	    }
	}
	return count;
    }

    /**
     * Counts every note row of the given uid, including deleted ones; the title column plays no
     * part in the count.
     */
    public static int getNoteTotalCountWithDelete(String uid) {
	int count = 0;
	try {
	    Cursor cursor = getInstance().getWriteableDb().rawQuery(
		    "select count(_id),title from " + DataHelper.NOTE_TABLE + " where uid = ?", new String[] { uid });
	    if (cursor != null) {
		if (cursor.moveToFirst()) {
		    count = cursor.getInt(0);
		}
		if (cursor != null && !cursor.isClosed()) {
		    cursor.close();
		}
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
	return count;
    }

    /**
     * 获取指定Note的附件数目
     * 
     * @param _id
     * @return
     */
    public static int getAttachCountByNote_id(long _id) {
	int count = 0;
	// Same filter as getAttachCountByNoteId but also scoped to the current user.
	Cursor cursor = getInstance()
		.getReadOnlyDb()
		.rawQuery(
			"select count(1) from " + DataHelper.ATTACH_TABLE
				+ " where isDelete = 0 and  note_id = ? and uid = ? and filetype = 0",
			new String[] { String.valueOf(_id), Inote.getUserID() });
	if (cursor != null) {
	    if (cursor.moveToFirst()) {
		count = cursor.getInt(0);
	    }
	    if (!cursor.isClosed()) {
		cursor.close();
	    }
	}
	return count;
    }

    /**
     * 根据关键字搜索 cursor
     * 
     * @param key
     * @return
     */
    public static Cursor getNoteListCursorByKey(String key) {
	// Wrapped in % for a substring match in title, content and tags; % or _ inside the key act as
	// LIKE wildcards.
	String sqlKey = "%" + key + "%";
	return getInstance()
		.getReadOnlyDb()
		.rawQuery(
			"select rid,title,updateTime, _id, cate_id ,isDelete,version,encrypted,substr(content,0,800) as content ,tags  from "
				+ DataHelper.NOTE_TABLE
				+ " where uid = ? and (title like ? or content like ? or tags like ?) and isDelete = 0 order by updateTime desc",
			new String[] { Inote.getUserID(), sqlKey, sqlKey, sqlKey });
    }

    /**
     * 待同步 cursor
     * 
     * @return
     */
    public static Cursor getNoteListCursorBySyncStatus() {
	// Uses the same pending filter as getNoteCountBySyncStatus so the count and the list agree.
	return getInstance()
		.getReadOnlyDb()
		.rawQuery(
			"select rid,title,updateTime, _id, cate_id ,isDelete,version,encrypted,substr(content,0,800) as content ,tags,passwordHint  from "
				+ DataHelper.NOTE_TABLE
				+ " where uid = ? and (rid is null or (isUpdate = 1 and isFinish = 1)) and isDelete = 0 order by updateTime desc",
			new String[] { Inote.getUserID() });
    }

    /**
     * 最近查看 cursor
     * 
     * @return
     */
    public static Cursor getNoteListCursorBylastViewTime() {
	// Notes never opened have a null lastviewtime and are left out.
	return getInstance()
		.getReadOnlyDb()
		.rawQuery(
			"select rid,title,updateTime, _id, cate_id ,isDelete,version,encrypted,substr(content,0,800) as content ,tags,passwordHint  from "
				+ DataHelper.NOTE_TABLE
				+ " where uid = ? and lastviewtime not null and isDelete = 0 order by lastViewTime desc",
			new String[] { Inote.getUserID() });
    }

    /**
     * 最近添加 cursor
     * 
     * @return
     */
    public static Cursor getNoteListCursorByCreateViewTime() {
	return getInstance()
		.getReadOnlyDb()
		.rawQuery(
			"select rid,title,updateTime, _id, cate_id ,isDelete,version,encrypted,substr(content,0,800) as content ,tags  from "
				+ DataHelper.NOTE_TABLE
				+ " where uid = ? and createTime not null and isDelete = 0 order by createTime desc",
			new String[] { Inote.getUserID() });
    }

    /**
     * 分类用 cursor
     * 
     * @param cate_id 0 代表所有
     * @return Cursor
     */
    public static Cursor getNoteListCursorByCate_id(long cate_id) {
	Cursor cursor = null;
	// cate_id 0 means all categories; that branch also selects the uid column.
	if (cate_id != 0) {
	    cursor = getInstance()
		    .getReadOnlyDb()
		    .rawQuery(
			    "select rid,title,updateTime, _id, cate_id ,isDelete,version,encrypted,substr(content,0,800) as content ,tags,passwordHint from notes where uid = ? and cate_id = ? and isDelete = 0 order by updateTime desc",
			    new String[] { Inote.getUserID(), String.valueOf(cate_id) });
	} else {
	    cursor = getInstance()
		    .getReadOnlyDb()
		    .rawQuery(
			    "select rid,title,updateTime, _id, cate_id ,isDelete,version,encrypted,substr(content,0,800) as content ,tags,passwordHint ,uid  from "
				    + DataHelper.NOTE_TABLE
				    + " where uid = ? and isDelete = 0 order by updateTime desc",
			    new String[] { Inote.getUserID() });

	}
	return cursor;
    }

    /**
     * 根据tag查询出对应Note
     * 
     * @param tag
     * @return
     */
    public static Cursor getNoteListCursorByTags(String tag) {
	// A substring match, so tag "ab" also finds notes tagged "abc"; getNotesByTag matches whole
	// tags instead.
	String sqlKey = "%" + tag + "%";
	return getInstance()
		.getReadOnlyDb()
		.rawQuery(
			"select rid,title,updateTime, _id, cate_id ,isDelete,version,encrypted,substr(content,0,800) as content,tags,passwordHint from "
				+ DataHelper.NOTE_TABLE
				+ " where uid = ? and tags like ? and isDelete = 0 order by updateTime desc",
			new String[] { Inote.getUserID(), sqlKey });
    }

    /**
     * 查询标记过的note 的Cursor
     * 
     * @return
     */
    public static Cursor getNoteListCursorByStar() {
	return getInstance()
		.getReadOnlyDb()
		.rawQuery(
			"select rid,title,updateTime, _id, cate_id ,isDelete,version,encrypted,substr(content,0,800) as content,tags,passwordHint from "
				+ DataHelper.NOTE_TABLE
				+ " where uid = ? and isDelete = 0 and mkimportance = 1 order by updateTime desc",
			new String[] { Inote.getUserID() });
    }

    /**
     * 查询回收站中note 的Cursor
     * 
     * @return
     */
    public static Cursor getNoteListCursorByRecyle() {
	// Only recycled notes that have a rid are listed, matching getNoteRecyleViewTimeCount.
	return getInstance()
		.getReadOnlyDb()
		.rawQuery(
			"select rid,title,updateTime, _id, cate_id ,isDelete,version,encrypted,substr(content,0,800) as content,tags,passwordHint from "
				+ DataHelper.NOTE_TABLE
				+ " where uid = ? and isDelete = 1 and rid not null order by updateTime desc",
			new String[] { Inote.getUserID() });
    }

    /**
     * 获得一个游标,存放所有的标签.
     * 
     * @return Cursor
     */
    public static Cursor getTagListCursor(String uid) {
	// Newest tags first by _id; the caller closes the cursor.
	return getInstance().getReadOnlyDb().rawQuery(
		"select _id,name,color from " + DataHelper.TAG_TABLE + " where uid = ? order by _id desc",
		new String[] { uid });
    }

    /**
     * The current user's tags.
     */
    public static Cursor getTagListCursor() {
	return getTagListCursor(Inote.getUserID());
    }

    /**
     * The distinct tag names written in the current user's notes (their comma lists), to fill an
     * empty tags table.
     */
    public static List<String> getAllTagListByUserId() {
	List<String> tagList = new ArrayList<String>();
	Cursor cursor = getInstance().getReadOnlyDb().rawQuery(
		"select tags from " + DataHelper.NOTE_TABLE + " where uid = ? and tags is not null",
		new String[] { Inote.getUserID() });
	while (cursor.moveToNext()) {
	    // Splits each comma list, trims and keeps the first occurrence, e.g. "a, b,,a" adds a and
	    // b once each.
	    for (String tag : cursor.getString(0).split(",")) {
		tag = tag.trim();
		if (tag.length() > 0 && !tagList.contains(tag)) {
		    tagList.add(tag);
		}
	    }
	}
	cursor.close();
	return tagList;
    }

    public static String getTagByNote_id(Note note) {
	// Returns "" when no note matches, but null when the note exists with a null tags column.
	Cursor cursor = getInstance().getReadOnlyDb().rawQuery(
		"select tags from " + DataHelper.NOTE_TABLE + " where uid = ? and _id = ?",
		new String[] { Inote.getUserID(), String.valueOf(note.get_ID()) });
	String tag = "";
	if (cursor != null) {
	    if (cursor.moveToFirst()) {
		tag = cursor.getString(0);
	    }
	    if (!cursor.isClosed()) {
		cursor.close();
	    }
	}
	return tag;
    }

    /**
     * 根据数据库Cursor来填充一个Note
     * 
     * @param cursor
     * @return Note
     */
    private static Note mappingCursor2Note(Cursor cursor) {
	// Columns are read by position, so the cursor must follow the noteSelections order.
	Note note = new Note();
	note.setRid(cursor.getString(0));
	note.setTitle(cursor.getString(1));
	note.setContent(cursor.getString(2));

	String tags = cursor.getString(3);
	// Null tags become "" so callers can split or test the string safely.
	if (tags == null) {
	    tags = "";
	}
	note.setTags(tags);

	note.set_ID(cursor.getLong(4));
	note.setCate_id(cursor.getLong(5));
	try {
	    // The shared formatter is locked for both parses; a ParseException leaves both times unset
	    // and the rest of the note is still filled.
	    synchronized (dateFormat) {
		note.setUpdateTime(dateFormat.parse(cursor.getString(6)));
		note.setCreateTime(dateFormat.parse(cursor.getString(7)));
	    }
	} catch (ParseException e) {
	    e.printStackTrace();
	}
	note.setVersion(cursor.getString(8));
	note.setEncrypted(cursor.getInt(9));
	note.setPasswordHint(cursor.getString(10));
	note.setCheckSum(cursor.getString(11));
	note.setDelete(cursor.getInt(12));
	note.setSourceUrl(cursor.getString(13));
	note.setMkimportance(cursor.getString(14));
	note.setUpdate(cursor.getInt(15));
	// The password is found by name; every other field relies on the column order.
	note.setPassword(cursor.getString(cursor.getColumnIndexOrThrow("password")));
	note.setGlobalId(cursor.getString(17));
	note.setUserID(cursor.getString(18));
	note.setSummary(cursor.getString(19));
	return note;
    }

    /**
     * 根据数据库Cursor来填充一个Category
     * 
     * @param cursor
     * @return Category
     */
    private static Category mappingCursor2Category(Cursor cursor, boolean countNotes) {
	// Columns are read by position in categorySelection order.
	Category category = new Category();
	category.setRid(cursor.getString(0));
	category.setName(cursor.getString(1));
	category.setAccessLevel(cursor.getInt(2));
	int ndefault = cursor.getInt(3);
	category.setDefault(ndefault);
	category.setNoteCount(cursor.getInt(4));
	category.set_ID(cursor.getInt(5));
	category.setVersion(cursor.getString(6));
	category.set_pid(cursor.getLong(7));
	category.setDelete(cursor.getInt(8));
	category.setUpdate(cursor.getInt(9));
	category.setFinish(cursor.getInt(10));
	category.setUserID(cursor.getString(11));
	category.setGlobalId(cursor.getString(12));
	// When asked, the stored count column is replaced by a live count of the category's notes.
	if (countNotes) {
	    category.setNoteCount(getNoteListCountByCate_id(category.get_ID()));
	}

	return category;
    }

    /**
     * 根据数据库Cursor来填充一个AttachFile
     * 
     * @param cursor
     * @return AttachFile
     */
    private static AttachFile mappingCursor2AttachFile(Cursor cursor) {
	// Columns are read by position in attachQeurySelection order.
	AttachFile attachFile = new AttachFile();
	attachFile.setId(cursor.getInt(0));
	attachFile.setFileName(cursor.getString(1));
	attachFile.setFileDownPath(cursor.getString(2));
	attachFile.setFileSize(cursor.getInt(3));
	attachFile.setFileType(cursor.getInt(4));
	try {
	    // On a bad date the upload time stays unset and mapping continues.
	    synchronized (dateFormat) {
		attachFile.setUploadTime(dateFormat.parse(cursor.getString(5)));
	    }
	} catch (ParseException e) {
	    e.printStackTrace();
	}
	attachFile.setNote_id(cursor.getInt(6));
	attachFile.setRid(cursor.getString(7));
	attachFile.setUpdate(cursor.getInt(8));
	attachFile.setDelete(cursor.getInt(9));
	attachFile.setFinish(cursor.getInt(10));
	attachFile.setVersion(cursor.getString(11));
	attachFile.setGlobal_id(cursor.getString(12));
	return attachFile;
    }

    /**
     * 根据标签查询数目
     * 
     * @param tag
     * @return
     */
    public static int getNoteCountByTag(String tag) {
	int count = 0;
	// Same substring match as getNoteListCursorByTags so the count matches that list.
	String sqlKey = "%" + tag + "%";
	Cursor cursor = getInstance().getReadOnlyDb().rawQuery(
		"select count(_id) from " + DataHelper.NOTE_TABLE + " where tags like ? and isDelete = 0 and uid = ?",
		new String[] { sqlKey, Inote.getUserID() });
	if (cursor != null) {
	    if (cursor.moveToFirst()) {
		count = cursor.getInt(0);
	    }
	    if (!cursor.isClosed()) {
		cursor.close();
	    }
	}
	return count;
    }

    /**
     * 为所有的计算 checkSum
     */
    public static void generateNoteCheckSum() {
	// Only notes with content but no checksum yet are hashed, so repeat calls skip rows done
	// earlier.
	Cursor cursor = getInstance()
		.getReadOnlyDb()
		.rawQuery(
			"select content,_id from " + DataHelper.NOTE_TABLE
				+ " where content not null and content != '' and checksum is null and uid = ?",
			new String[] { Inote.getUserID() });
	if (cursor != null) {
	    if (cursor.moveToFirst()) {
		do {
		    ContentValues value = new ContentValues();
		    String content = cursor.getString(0);
		    long _id = cursor.getLong(1);
		    // Each row's checksum is the MD5 of its content, written back by _id while the read
		    // cursor is still open.
		    value.put("checksum", StringUtil.md5(content));
		    getInstance().getWriteableDb()
			    .update(DataHelper.NOTE_TABLE, value, "_id = ?", new String[] { String.valueOf(_id) });
		} while (cursor.moveToNext());
	    }
	    if (!cursor.isClosed()) {
		cursor.close();
	    }
	}
    }

    /**
     * 将本地数据归到当前登录用户名下
     */
    public static void updateLocalNoteInfo2Remote() {
	// Moves all offline data (uid -1) to the logged-in user: notes, categories, attachments and
	// tags.
	SQLiteDatabase sqLiteDatabase = getInstance().getWriteableDb();
	ContentValues value = new ContentValues();
	value.put("uid", Inote.getUserID());
	// Notes whose title is one of the two listed stay under uid -1 and are not moved to the
	// account.
	sqLiteDatabase.update(DataHelper.NOTE_TABLE, value,
		"uid = -1 and title not in ('小麦成长日记（职场篇）', '快速了解麦库，高效使用必读')", null);
	sqLiteDatabase.update(DataHelper.CATEGORY_TABLE, value, "uid = -1", null);
	sqLiteDatabase.update(DataHelper.ATTACH_TABLE, value, "uid = -1", null);
	sqLiteDatabase.update(DataHelper.TAG_TABLE, value, "uid = -1", null);
    }

    /**
     * 若用户是第一次使用且第一次没有登录 则为用户创建一个体验账号
     */
    public static void createExpAccountInfo() {

	// Seeding runs only when the offline user has no note rows at all, deleted ones included.
	int count = getNoteTotalCountWithDelete(User.OFFLINE_USER_ID);
	if (count == 0) {
	    Category category = getDefaultCategory();

	    // getDefaultCategory never returns null, so an unset name is what signals that no default
	    // category exists yet.
	    if (category == null || category.getName() == null) {

		// The returned object carries the new row id and becomes the home of both sample notes
		// below.
		category = new Category("默认分类", 1, 0, User.OFFLINE_USER_ID);
		category = addCategory(category);
		addCategory(new Category("个人记事/文档", 0, 0, User.OFFLINE_USER_ID));
		addCategory(new Category("学习相关", 0, 0, User.OFFLINE_USER_ID));
		addCategory(new Category("工作相关", 0, 0, User.OFFLINE_USER_ID));
		addCategory(new Category("我的文件", 0, 0, User.OFFLINE_USER_ID));
		addCategory(new Category("我的相册", 0, 0, User.OFFLINE_USER_ID));
		addCategory(new Category("网络文章", 0, 0, User.OFFLINE_USER_ID));
		addCategory(new Category("默认笔记", 1, 1, User.OFFLINE_USER_ID));
	    }

	    Note note2 = new Note();
	    note2.setTitle("玩玩：电脑或另一台手机访问我的笔记");
	    // Both sample notes share one timestamp for creation and update.
	    Date initDate = new Date();
	    note2.setUpdateTime(initDate);
	    note2.setCreateTime(initDate);
	    note2.setContent("<p><span style=\"color:#000000;font-weight:600;\"><strong>简单3步，即可用任一手机、电脑随时随地访问我的麦库。</strong></span></p>\n"
		    + "<p><span style=\"color:#006600;\">1、拥有一个免费麦库帐号；</span></p>\n"
		    + "<p>通过手机注册或到 <a href=\"http://memo.example\" target=\"_blank\">memo.example</a> 注册</p>\n"
		    + "<p><span style=\"color:#006600;\">2.、按菜单里的'同步'按钮；</span></p>\n" + "<p>点‘同步’，或‘注销’，用麦库帐号登录，资料自动绑定帐号，永不丢失</p>\n"
		    + "<p>帐号<span style=\"color:#006600;\">3、用任一台电脑打开<a href=\"http://memo.example\" target=\"_blank\">memo.example</a>，用麦库帐号登录，查看所有笔记</span></p>\n"
		    + "<p>开始整理、分享笔记和资料吧。</p>\n"
		    + "<p><span style=\"color:#006600;\">PS： 您还可以访问memo.example下载麦库的电脑客户端，在任一台windows、mac、linux系统的电脑上使用</span></p>");
	    note2.setTags("麦库");
	    note2.setCate_id(category.get_ID());
	    addNote(note2);

	    Note note1 = new Note();
	    note1.setTitle("麦库记事——我的安全随身记事本");
	    note1.setUpdateTime(initDate);
	    note1.setCreateTime(initDate);
	    note1.setContent("<span>麦库记事——我的安全随身记事本。 </span><span> <p><span style=\"color:#006600;\">用麦库，您可以方便的随手记事、记备忘、拍照、录音，轻松的整理和分享。数据保存云端，永不丢失。</span></p>\n"
		    + "<p align=\"center\"><span><img style=\"width:120px;height:99px;\" title=\"\" border=\"0\" alt=\"\" src=\"http://files.memo.example/2011/07/07/3147/8881/16/ri8dx~jxkyvFnM00I01-7b/%e5%89%aa%e5%88%87%e6%9d%bf(2011-07-07%2011_22_54).png\" /></span></p>\n"
		    + "<p>&nbsp;<span>任意手机、电脑都可轻松访问</span>，数据在多终端间同步，更提供了多种方式访问：</p>\n"
		    + "<ul>\n<li><span style=\"color:#006600;\">登录 </span><a href=\"http://memo.example/\"><span style=\"color:#006600;\">memo.example</span></a><span style=\"color:#006600;\">，通过网站访问麦库</span></li>\n<li><span style=\"color:#333333;\">下载PC客户端，更方便的通过电脑写笔记、整理个人资料；</span></li>\n<li><span style=\"color:#006600;\">手机Wap访问网站：</span><a href=\"http://m.memo.example/\"><span style=\"color:#006600;\">m.memo.example</span></a><span style=\"color:#006600;\">&nbsp;；</span></li>\n<li><span style=\"color:#333333;\">网页剪辑器，一键保存任何有用的网页；</span></li>\n</ul>\n"
		    + "<p style=\"color:green;\">&nbsp;您还可以在网站上编辑、整理资料，用手机同步下来随时查看……</p>\n</span>");
	    note1.setTags("麦库");
	    note1.setCate_id(category.get_ID());
	    addNote(note1);
	    // The tag used by both sample notes is registered once here; addTag skips it if it already
	    // exists.
	    addTag(new Tag("麦库"));
	}
    }

    public static void addAction(UserAction action) {
	// The action row is inserted first so its id is known when it is linked to a class.
	long id = getInstance().getWriteableDb().insert("actions", null, action.toContentValue());
	action.setId(id);
	// Actions are grouped by the triple version, channel and user, serialized as JSON text that
	// serves as the class key.
	JSONObject param = new JSONObject();
	try {
	    param.put("version", action.getVersion());
	    param.put("channel", action.getChannel());
	    param.put("user", action.getUser());
	} catch (JSONException e) {
	    e.printStackTrace();
	}
	if (param != null) {
	    Cursor cursor = getInstance().getReadOnlyDb().query("action_class", new String[] { "_id" }, "name = ?",
		    new String[] { param.toString() }, null, null, null);
	    long classId;
	    // The class row is found by exact JSON text, so a new triple creates one class row and
	    // later identical triples reuse it.
	    if (cursor != null && cursor.moveToFirst()) {
		classId = cursor.getInt(0);
	    } else {
		ContentValues cv = new ContentValues();
		cv.put("name", param.toString());
		classId = getInstance().getWriteableDb().insert("action_class", null, cv);
	    }
	    // Links the new action to its class after the fact, through the action's own _id.
	    ContentValues values = new ContentValues();
	    values.put("class_id", classId);
	    getInstance().getWriteableDb().update("actions", values, "_id = ?",
		    new String[] { String.valueOf(id) });
	    if (cursor != null && !cursor.isClosed()) {
		cursor.close();
	    }
	}
    }

    /**
     * Removes one action; its class row stays.
     */
    public static void deleteAction(int id) {
	getInstance().getWriteableDb().delete("actions", "_id = ?", new String[] { String.valueOf(id) });
    }

    public static Cursor getActionsCursor() {
	// Returns only action ids; the caller closes the cursor.
	return getInstance().getReadOnlyDb().query("actions", new String[] { "_id" }, null, null, null, null, null);
    }

    public static Cursor getActionsByClassId(int class_id) {
	// Actions of one class, returned for upload grouped by class; the caller closes the cursor.
	return getInstance().getReadOnlyDb().query("actions", new String[] { "name", "value", "time" }, "class_id = ?",
		new String[] { String.valueOf(class_id) }, null, null, null);
    }

    public static Cursor getActionClassCursor() {
	return getInstance().getReadOnlyDb().query("action_class", null, null, null, null, null, null);
    }

    /**
     * Clears all actions and returns the count; action_class rows are kept.
     */
    public static int deteleActions() {
	return getInstance().getWriteableDb().delete("actions", null, null);
    }

    /**
     * 获得指定tag名的note的cursor
     * 
     * @param tag
     * @param uid
     * @return
     */
    public static Cursor getNotesByTag(String tag, String uid) {

	// Both sides are wrapped in commas so only whole tags match, e.g. tags "a,b" become ",a,b,"
	// and match "b" but not "ab"; a space after a comma stops the match.
	String select = "select _id,tags,uid from " + DataHelper.NOTE_TABLE
		+ " where uid = ? and ','||tags||',' like ('%,' || ? || ',%')";
	Log.e("select", "select=" + select);
	return getInstance().getReadOnlyDb().rawQuery(select,
		new String[] { String.valueOf(uid), String.valueOf(tag) });
    }

    /**
     * 更改笔记的tags
     * 
     * @param id
     * @param tags
     */
    public void updateNoteTag(long id, String tags) {
	// An instance method, unlike the rest; it writes only the tags column.
	ContentValues cv = new ContentValues();
	cv.put("tags", tags);
	getInstance().getWriteableDb().update(DataHelper.NOTE_TABLE, cv, "_id = ?",
		new String[] { String.valueOf(id) });
    }

    /**
     * 添加附件
     * 
     * @param oldFile
     * @param note
     * @param context
     * @return
     */
    public static AttachFile addFileToAttachFileList(File oldFile, Note note, Context context) {
	AttachFile attachFile = null;
	// Files over 25 MiB (26,214,400 bytes) or a null file yield null; nothing is written to the
	// database here.
	if (oldFile != null && oldFile.length() <= 25 * 1024 * 1024) {
	    long noteID = note.get_ID();
	    attachFile = new AttachFile();
	    String fileName = oldFile.getName();
	    if (!StringUtil.isEmpty(fileName)) {
		// The name gets the resource prefix and an underscore unless it already contains it, e.g.
		// a.jpg becomes prefix_a.jpg.
		int i = fileName.indexOf(context.getString(R.string.attach_transcript));
		if (i < 0) {
		    fileName = context.getString(R.string.attach_transcript) + "_" + fileName;
		}
	    }

	    attachFile.setFileName(fileName);
	    attachFile.setFile(oldFile);
	    attachFile.setUploadTime(new Date());
	    attachFile.setNote_id(noteID);
	    attachFile.setFileType(0);
	    // operate = 2 marks the file as added during the current edit, so updateAttachForEdit
	    // removes it if the note is not saved.
	    attachFile.setOperate(2);

	    String rid = note.getRid();
	    File newFile;
	    // Unsynced notes keep files under their local _id, synced ones under their rid.
	    if (rid == null) {
		newFile = IOUtil.getExternalFile("maiku/cache/.localfile/" + noteID + "/" + fileName);
	    } else {
		newFile = IOUtil.getExternalFile("maiku/cache/.file/" + rid + "/" + fileName);
	    }

	    if (newFile.exists()) {
		// 如果已存在时，修正文件名
		int dot = fileName.lastIndexOf('.');
		String newName;
		String extension;
		if (dot > 0) {
		    extension = fileName.substring(dot);
		    newName = fileName.substring(0, dot);
		} else {
		    newName = fileName;
		    extension = "";
		}
		int i = 1;
		while (newFile.exists()) {
		    if (rid == null) {
			newFile = IOUtil.getExternalFile("maiku/cache/.localfile/" + noteID + "/" + newName + "(" + i + ")"
				+ extension);
		    } else {
			newFile = IOUtil.getExternalFile("maiku/cache/.file/" + rid + "/" + newName + "(" + i + ")"
				+ extension);
		    }
		    i++;
		}
		// The stored name follows the renamed file so the row and the disk agree.
		attachFile.setFileName(newFile.getName());
	    }

	    try {
		// The size is read before the move, since the old path no longer holds the file
		// afterwards; a failed move is only logged and the attachment is still returned.
		attachFile.setFileSize(oldFile.length());
		IOUtil.move(oldFile, newFile);
	    } catch (Exception e1) {
		e1.printStackTrace();
	    }
	}
	return attachFile;
    }

    /**
     * 刷新 note的url 用第一张和倒数第一张更新
     * 
     * @param note_id
     */
    public static void refreshPicurl(long note_id) {
	SQLiteDatabase db = getInstance().getWriteableDb();
	// Both picture columns change in one transaction; any error is swallowed and endTransaction
	// rolls both back.
	db.beginTransaction();
	try {
	    // picurl1 gets the rid of the earliest-uploaded live image over 3000 bytes, judged by png,
	    // gif or jpg in the filename; NULL if none qualifies.
	    db.execSQL("update notes set picurl1 = "
		    + "(select rid from attachs where note_id = "
		    + note_id
		    + " and isDelete = 0 and filesize > 3000 and (filename like '%png%' or filename like '%gif%' or filename like '%jpg%') order by uploadTime limit 1 offset 0) where _id = "
		    + note_id);
	    // picurl2 is chosen the same way but from the latest upload, so with one image both
	    // columns hold the same rid.
	    db.execSQL("update notes set picurl2 = "
		    + "(select rid from attachs where note_id = "
		    + note_id
		    + " and isDelete = 0 and filesize > 3000 and (filename like '%png%' or filename like '%gif%' or filename like '%jpg%') order by uploadTime desc limit 1 offset 0) where _id = "
		    + note_id);
	    db.setTransactionSuccessful();

	} catch (Exception e) {
	} finally {
	    db.endTransaction();
	}
    }

    public static File getImageFile(String imgName, String note_id) {
	return null;
    }

    /**
     * 判断本地是否有SAVE状态标注的文档
     * 
     * @return
     */
    public static boolean isLocalHasChange() {
	int count = 0;
	// Category 检索
	String cateSelection = " and ((isDelete =0 and rid is null) or (isUpdate = 1 and isFinish = 1 and rid not null) or (isDelete = 1 and isFinish = 1))";
	Cursor cateCursor = getInstance().getReadOnlyDb().query(DataHelper.CATEGORY_TABLE, new String[] { "_id" },
		"uid = " + Inote.getUserID() + cateSelection, null, null, null, null);
	if (cateCursor != null) {
	    count += cateCursor.getCount();
	    cateCursor.close();
	}

	// note 检索
	String conditions = " and ((isDelete = 2 and isFinish = 1) or (isUpdate = 0 and isDelete = 1 and isFinish = 1) or (isDelete = 0 and rid is null) or (((isUpdate = 1) or (isUpdate = 0))  and isFinish = 1 and ((isDelete = 0) or (isDelete = 1))))";
	Cursor noteCursor = getInstance().getReadOnlyDb().query(DataHelper.NOTE_TABLE, new String[] { "_id" },
		"uid = ? " + conditions, new String[] { Inote.getUserID() }, null, null, null, null);
	if (noteCursor != null) {
	    count += noteCursor.getCount();
	    noteCursor.close();
	}

	// 附件检索
	String attachConditions = " and ((isUpdate = 1 and isFinish = 1 and rid not null) or (isDelete = 1 and isFinish = 1 and rid not null) or (rid is null and isDelete = 0 and operate = 0))";
	Cursor attachCursor = getInstance().getReadOnlyDb().query(
		DataHelper.ATTACH_TABLE,
		new String[] { "_id" },
		"uid = ? " + attachConditions, new String[] { Inote.getUserID() }, null, null, null, null);
	if (attachCursor != null) {
	    count += attachCursor.getCount();
	    attachCursor.close();
	}

	// True as soon as any table has at least one pending row.
	return count > 0;
    }

    /**
     * 判断是否是首次使用本软件
     * 
     * @return
     */
    public static boolean isFirstUse() {
	boolean result = true;
	// Any note row of any user, deleted or not, means the app has been used before.
	Cursor cursor = getInstance().getReadOnlyDb().query(DataHelper.NOTE_TABLE, new String[] { "_id" }, null, null,
		null, null, null);
	if (cursor != null) {
	    int count = cursor.getCount();
	    if (count > 0) {
		result = false;
	    }
	    cursor.close();
	}
	return result;
    }
}
