package com.quararex.inote.galley;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

/**
 * Data-access wrapper over the SQLite tables documents, video, archivers, apkarchivers, favorites,
 * statistics and bookmark. Call open() before anything else: query methods use mDb directly, while
 * most insert, update and delete methods return -1 without touching the database when it is not
 * open.
 */
public class FileManagerSQLImpl extends FileManagerSQL {

	private SQLiteDatabase mDb;

	private Context mCtx = null;

	public FileManagerSQLImpl(Context ctx) {
		this.mCtx = ctx;
		// mDatabaseHelper is inherited from FileManagerSQL and must be set here, because both
		// open() and close() go through it.
		mDatabaseHelper = getDataBaseHelper(mCtx);
	}

	/**
	 * 打开数据库，可读可写
	 * 
	 * @throws SQLException
	 */
	public FileManagerSQLImpl open() throws SQLException {
		// getWritableDatabase may create or upgrade the database file, and it throws if the
		// database cannot be opened for writing. Returning this lets callers write new
		// FileManagerSQLImpl(ctx).open().
		mDb = mDatabaseHelper.getWritableDatabase();
		return this;
	}

	/**
	 * 事务开始
	 */
	public void beginTransaction() {
		mDb.beginTransaction();
	}

	/**
	 * 关闭数据库
	 */
	public void close() throws SQLException {
		// Each step is null-checked, so close() does no harm even if open() was never called.
		if (mDb != null) {
			mDb.close();
		}
		if (mDatabaseHelper != null) {
			mDatabaseHelper.close();
		}
	}

	/**
	 * 获取存储文档的数据表里所有记录的cursor
	 * 
	 * @return 数据表里所有记录的cursor
	 * @throws SQLException
	 */
	public Cursor getDocuments() throws SQLException {
		// Null columns and a null selection return every column of every row. The caller owns the
		// returned cursor and must close it; this holds for every query method here.
		return mDb.query("documents", null, null, null, null,
				null, null);
	}

	/**
	 * 根据条件查找存储文档的数据表里满足条件的记录
	 * 
	 * @param path
	 *            查找条件
	 * @return 数据表里满足条件的记录的cursor
	 * @throws SQLException
	 */
	public Cursor getDocumentsByPath(String path) throws SQLException {
		// Exact match. String.valueOf turns a null path into the text "null", so a null argument
		// matches rows whose path is literally "null", never rows where path is SQL NULL. The same
		// holds for every path=? lookup and delete in this class.
		return mDb.query("documents", null, "path=?",
				new String[] { String.valueOf(path) }, null, null, null);
	}

	/**
	 * 根据条件模糊查找存储文档的数据表里满足条件的记录
	 * 
	 * @param path
	 *            查找条件
	 * @return 数据表里满足条件的记录的cursor
	 * @throws SQLException
	 */
	public Cursor getDocumentsLikePath(String path) throws SQLException {
		// Substring match: "music" becomes the pattern "%music%". Any % or _ inside path also acts
		// as a wildcard, and SQLite's LIKE ignores ASCII case, so "/SDCard" matches "/sdcard". The
		// other LikePath methods follow the same rule.
		return mDb.query("documents", null, "path like ?",
				new String[] { "%" + path + "%" }, null, null, null);
	}

	/**
	 * 获取存储视频的数据表里所有记录的cursor
	 * 
	 * @return 数据表里所有记录的cursor
	 * @throws SQLException
	 */
	public Cursor getVideos() throws SQLException {
		return mDb.query("video", null, null, null, null,
				null, null);
	}

	/**
	 * 根据条件查找存储视频的数据表里满足条件的记录
	 * 
	 * @param path
	 *            查找条件
	 * @return 数据表里满足条件的记录的cursor
	 * @throws SQLException
	 */
	public Cursor getVideoByPath(String path) throws SQLException {
		return mDb.query("video", null, "path=?",
				new String[] { String.valueOf(path) }, null, null, null);
	}

	/**
	 * 根据条件模糊查找存储视频的数据表里满足条件的记录
	 * 
	 * @param path
	 *            查找条件
	 * @return 数据表里满足条件的记录的cursor
	 * @throws SQLException
	 */
	public Cursor getVideoLikePath(String path) throws SQLException {
		return mDb.query("video", null, "path like ?",
				new String[] { "%" + path + "%" }, null, null, null);
	}

	/**
	 * 获取存储压缩包的数据表里所有记录的cursor
	 * 
	 * @return 数据表里所有记录的cursor
	 * @throws SQLException
	 */
	public Cursor getArchivers() throws SQLException {
		return mDb.query("archivers", null, null, null, null,
				null, null);
	}

	/**
	 * 根据条件查找存储压缩包的数据表里满足条件的记录
	 * 
	 * @param path
	 *            查找条件
	 * @return 数据表里满足条件的记录的cursor
	 * @throws SQLException
	 */
	public Cursor getArchiversByPath(String path) throws SQLException {
		return mDb.query("archivers", null, "path=?",
				new String[] { String.valueOf(path) }, null, null, null);
	}

	/**
	 * 根据条件模糊查找存储压缩包的数据表里满足条件的记录
	 * 
	 * @param path
	 *            查找条件
	 * @return 数据表里满足条件的记录的cursor
	 * @throws SQLException
	 */
	public Cursor getArchiversLikePath(String path) throws SQLException {
		return mDb.query("archivers", null, "path like ?",
				new String[] { "%" + path + "%" }, null, null, null);
	}

	/**
	 * 获取存储安装包的数据表里所有记录的cursor
	 * 
	 * @return 数据表里所有记录的cursor
	 * @throws SQLException
	 */
	public Cursor getAPK() throws SQLException {
		return mDb.query("apkarchivers", null, null, null,
				null, null, null);
	}

	/**
	 * 根据条件查找存储安装包的数据表里满足条件的记录
	 * 
	 * @param path
	 *            查找条件
	 * @return 数据表里满足条件的记录的cursor
	 * @throws SQLException
	 */
	public Cursor getAPKByPath(String path) throws SQLException {
		return mDb.query("apkarchivers", null, "path=?",
				new String[] { String.valueOf(path) }, null, null, null);
	}

	/**
	 * 根据条件模糊查找存储安装包的数据表里满足条件的记录
	 * 
	 * @param path
	 *            查找条件
	 * @return 数据表里满足条件的记录的cursor
	 * @throws SQLException
	 */
	public Cursor getAPKLikePath(String path) throws SQLException {
		return mDb.query("apkarchivers", null, "path like ?",
				new String[] { "%" + path + "%" }, null, null, null);
	}

	/**
	 * 获取存储收藏的数据表里所有记录的cursor
	 * 
	 * @return 数据表里所有记录的cursor
	 * @throws SQLException
	 */
	public Cursor getFavorites() throws SQLException {
		return mDb.query("favorites", null, null, null, null,
				null, null);
	}

	/**
	 * 根据条件查找存储收藏的数据表里满足条件的记录
	 * 
	 * @param path
	 *            查找条件
	 * @return 数据表里满足条件的记录的cursor
	 * @throws SQLException
	 */
	public Cursor getFavoritesByPath(String path) throws SQLException {
		return mDb.query("favorites", null,
				"path=?", new String[] { String.valueOf(path) }, null, null, null);
	}

	/**
	 * 根据条件模糊查找存储收藏的数据表里满足条件的记录
	 * 
	 * @param path
	 *            查找条件
	 * @return 数据表里满足条件的记录的cursor
	 * @throws SQLException
	 */
	public Cursor getFavoritesLikePath(String path) throws SQLException {
		return mDb.query("favorites", null, "path like ?",
				new String[] { "%" + path + "%" }, null, null, null);
	}

	/**
	 * 获取存储统计信息的数据表里id为1的记录的cursor
	 * 
	 * @return 统计记录的cursor
	 * @throws SQLException
	 */
	public Cursor getStatistics() throws SQLException {
		// The statistics table is used as a single row with _id 1, and every statistics update
		// targets that row. insertStatistics must have created it; otherwise this cursor is empty
		// and the updates change 0 rows.
		return mDb.query("statistics", null, " _id = 1 ",
				null, null, null, null);
	}

	/**
	 * 向存储视频的数据表里添加一条记录
	 * 
	 * @param path
	 *            视频的路径
	 * @param type
	 *            视频的格式
	 * @return 数据插入的唯一行id号
	 * @throws SQLException
	 */
	public long insertVideo(String path, int type) throws SQLException {
		// -1 means either that the database is not open or that SQLiteDatabase.insert failed, and
		// callers cannot tell the two apart. The other insert methods behave the same way.
		long resId = -1;
		if (mDb != null) {
			ContentValues initialValues = new ContentValues();
			initialValues.put("path", path);
			initialValues.put("type", type);
			// No check for an existing path is made, so inserting the same path twice is attempted
			// as two rows.
			resId = mDb.insert("video", null, initialValues);
		}
		return resId;

	}

	/**
	 * 向存储文档的数据表里添加一条记录
	 * 
	 * @param path
	 *            文档的路径
	 * @param type
	 *            文档的格式
	 * @return 数据插入的唯一行id号
	 * @throws SQLException
	 */
	public long insertDocument(String path, int type) throws SQLException {
		long resId = -1;
		if (mDb != null) {
			ContentValues initialValues = new ContentValues();
			initialValues.put("path", path);
			initialValues.put("type", type);
			resId = mDb.insert("documents", null,
					initialValues);
		}
		return resId;
	}

	/**
	 * 向存储压缩包的数据表里添加一条记录
	 * 
	 * @param path
	 *            压缩包的路径
	 * @param type
	 *            压缩包的压缩格式
	 * @return 数据插入的唯一行id号
	 * @throws SQLException
	 */
	public long insertArchiver(String path, int type) throws SQLException {
		long resId = -1;
		if (mDb != null) {
			ContentValues initialValues = new ContentValues();
			initialValues.put("path", path);
			initialValues.put("type", type);
			resId = mDb.insert("archivers", null,
					initialValues);
		}
		return resId;
	}

	/**
	 * 向存储安装包的数据表里添加一条记录
	 * 
	 * @param path
	 *            安装包的文件路径
	 * @return 数据插入的唯一行id号
	 * @throws SQLException
	 */
	public long insertAPK(String path) throws SQLException {
		// Only the path is stored; unlike the other file tables, no type column is written.
		long resId = -1;
		if (mDb != null) {
			ContentValues initialValues = new ContentValues();
			initialValues.put("path", path);
			resId = mDb.insert("apkarchivers", null,
					initialValues);
		}
		return resId;
	}

	/**
	 * 向存储收藏的数据表里添加一条记录
	 * 
	 * @param path
	 *            收藏的文件路径
	 * @return 数据插入的唯一行id号
	 * @throws SQLException
	 */
	public long insertFavorites(String path) throws SQLException {
		long resId = -1;
		if (mDb != null) {
			ContentValues initialValues = new ContentValues();
			initialValues.put("path", path);
			resId = mDb.insert("favorites", null,
					initialValues);
		}
		return resId;
	}

	/**
	 * 向存储统计信息的数据表里添加一条记录
	 * 
	 * @param documents_size
	 * @param apks_size
	 * @param archives_size
	 * @param photo_size
	 * @param music_size
	 * @param video_size
	 * @param documents_count
	 * @param apks_count
	 * @param archives_count
	 * @param photo_count
	 * @param music_count
	 * @param video_count
	 * @param apps_count
	 * @param download_count
	 * @param favorites_count
	 * @return 数据插入的唯一行id号
	 * @throws SQLException
	 */
	public long insertStatistics(long documents_size, long apks_size,
			long archives_size, long photo_size, long music_size,
			long video_size, long documents_count, long apks_count,
			long archives_count, long photo_count, long music_count,
			long video_count, long apps_count, long download_count,
			long favorites_count) throws SQLException {
		long resId = -1;
		if (mDb != null) {
			ContentValues initialValues = new ContentValues();
			initialValues.put("documents_size", documents_size);
			initialValues.put("apks_size", apks_size);
			initialValues.put("archives_size", archives_size);
			initialValues.put("photo_size", photo_size);
			initialValues.put("music_size", music_size);
			initialValues.put("video_size", video_size);
			initialValues.put("documents_count", documents_count);
			initialValues.put("apks_count", apks_count);
			initialValues.put("archives_count", archives_count);
			initialValues.put("photo_count", photo_count);
			initialValues.put("music_count", music_count);
			initialValues.put("video_count", video_count);
			// The column is application_count while the parameter is apps_count. Keep this name in
			// step with updateStatistics.
			initialValues.put("application_count", apps_count);
			initialValues.put("download_count", download_count);
			initialValues.put("favorites_count", favorites_count);
			resId = mDb.insert("statistics", null,
					initialValues);
		}
		return resId;
	}

	/**
	 * 修改存储统计信息数据表的数据
	 * 
	 * @param documents_size
	 * @param apks_size
	 * @param archives_size
	 * @param photo_size
	 * @param music_size
	 * @param video_size
	 * @param documents_count
	 * @param apks_count
	 * @param archives_count
	 * @param photo_count
	 * @param music_count
	 * @param video_count
	 * @param apps_count
	 * @param download_count
	 * @param favorites_count
	 * @return 数据修改的行数
	 * @throws SQLException
	 */
	public int updateStatistics(long documents_size, long apks_size,
			long archives_size, long photo_size, long music_size,
			long video_size, long documents_count, long apks_count,
			long archives_count, long photo_count, long music_count,
			long video_count, long apps_count, long download_count,
			long favorites_count) throws SQLException {
		// Returns the number of rows changed: 1 when row 1 exists, 0 when it does not, and -1 only
		// when the database is not open. All fifteen columns are overwritten.
		int rowCount = -1;
		if (mDb != null) {
			ContentValues values = new ContentValues();
			values.put("documents_size", documents_size);
			values.put("apks_size", apks_size);
			values.put("archives_size", archives_size);
			values.put("photo_size", photo_size);
			values.put("music_size", music_size);
			values.put("video_size", video_size);
			values.put("documents_count", documents_count);
			values.put("apks_count", apks_count);
			values.put("archives_count", archives_count);
			values.put("photo_count", photo_count);
			values.put("music_count", music_count);
			values.put("video_count", video_count);
			values.put("application_count", apps_count);
			values.put("download_count", download_count);
			values.put("favorites_count", favorites_count);
			rowCount = mDb.update("statistics", values,
					" _id = 1", null);
		}
		return rowCount;
	}

	/**
	 * 修改收藏数据表的数据个数
	 * 
	 * @param favorites_count
	 * @return 数据修改的行数
	 */
	public int updateStatisticsFavorites(long favorites_count) {
		// Partial updates touch only the named columns of row 1; the other counters keep their
		// values.
		int rowCount = -1;
		if (mDb != null) {
			ContentValues values = new ContentValues();
			values.put("favorites_count", favorites_count);
			rowCount = mDb.update("statistics", values,
					" _id = 1", null);
		}
		return rowCount;
	}

	/**
	 * 修改文档数据表的数据个数
	 * 
	 * @param documents_count
	 * @return 数据修改的行数
	 */
	public int updateStatisticsDocuments(long documents_count) {
		int rowCount = -1;
		if (mDb != null) {
			ContentValues values = new ContentValues();
			values.put("documents_count", documents_count);
			rowCount = mDb.update("statistics", values,
					" _id = 1", null);
		}
		return rowCount;
	}

	/**
	 * 修改视频数据表的数据个数
	 * 
	 * @param video_count
	 * @return 数据修改的行数
	 */
	public int updateStatisticsVideos(long video_count) {
		// Same effect as updateStatisticsVideo.
		int rowCount = -1;
		if (mDb != null) {
			ContentValues values = new ContentValues();
			values.put("video_count", video_count);
			rowCount = mDb.update("statistics", values,
					" _id = 1", null);
		}
		return rowCount;
	}

	/**
	 * 修改文档数据表的数据个数和该表中文档的总大小
	 * 
	 * @param documents_count
	 * @param documents_size
	 * @return 数据修改的行数
	 */
	public int updateStatisticsDocuments(long documents_count,
			long documents_size) {
		int rowCount = -1;
		if (mDb != null) {
			ContentValues values = new ContentValues();
			values.put("documents_count", documents_count);
			values.put("documents_size", documents_size);
			rowCount = mDb.update("statistics", values,
					" _id = 1", null);
		}
		return rowCount;
	}

	/**
	 * 修改安装包数据表的数据个数
	 * 
	 * @param apks_count
	 * @return 数据修改的行数
	 */
	public int updateStatisticsAPK(long apks_count) {
		int rowCount = -1;
		if (mDb != null) {
			ContentValues values = new ContentValues();
			values.put("apks_count", apks_count);
			rowCount = mDb.update("statistics", values,
					" _id = 1", null);
		}
		return rowCount;

	}

	/**
	 * 修改安装包数据表的数据个数和该表中安装包的总大小
	 * 
	 * @param apks_count
	 * @param apks_size
	 * @return 数据修改的行数
	 */
	public int updateStatisticsAPK(long apks_count, long apks_size) {
		int rowCount = -1;
		if (mDb != null) {
			ContentValues values = new ContentValues();
			values.put("apks_count", apks_count);
			values.put("apks_size", apks_size);
			rowCount = mDb.update("statistics", values,
					" _id = 1", null);
		}
		return rowCount;

	}

	/**
	 * 修改照片数据表的数据个数
	 * 
	 * @param photo_count
	 * @return 数据修改的行数
	 */
	public int updateStatisticsPhoto(long photo_count) {
		int rowCount = -1;
		if (mDb != null) {
			ContentValues values = new ContentValues();
			values.put("photo_count", photo_count);
			rowCount = mDb.update("statistics", values,
					" _id = 1", null);
		}
		return rowCount;
	}

	/**
	 * 修改音乐数据表的数据个数
	 * 
	 * @param music_count
	 * @return 数据修改的行数
	 */
	public int updateStatisticsMusic(long music_count) {
		int rowCount = -1;
		if (mDb != null) {
			ContentValues values = new ContentValues();
			values.put("music_count", music_count);
			rowCount = mDb.update("statistics", values,
					" _id = 1", null);
		}
		return rowCount;
	}

	/**
	 * 修改视频数据表的数据个数
	 * 
	 * @param video_count
	 * @return 数据修改的行数
	 */
	public int updateStatisticsVideo(long video_count) {
		int rowCount = -1;
		if (mDb != null) {
			ContentValues values = new ContentValues();
			values.put("video_count", video_count);
			rowCount = mDb.update("statistics", values,
					" _id = 1", null);
		}
		return rowCount;
	}

	/**
	 * Unlike the guarded updates, this one and the two-argument version use mDb without checking
	 * it. They require a prior open() and never return -1.
	 */
	public int updateStatisticsArchive(long archives_count) {
		ContentValues values = new ContentValues();
		values.put("archives_count", archives_count);
		return mDb.update("statistics", values, " _id = 1",
				null);
	}

	public int updateStatisticsArchive(long archives_count, long archives_size) {
		ContentValues values = new ContentValues();
		values.put("archives_count", archives_count);
		values.put("archives_size", archives_size);
		return mDb.update("statistics", values, " _id = 1",
				null);
	}

	/**
	 * 修改文档数据表的数据
	 * 
	 * @param rowId
	 *            修改数据对应的行id号
	 * @param path
	 *            修改的文档的的路径
	 * @param type
	 *            修改的文档的格式
	 * @return 数据修改的行数
	 * @throws SQLException
	 */
	public int updateDocument(long rowId, String path, int type)
			throws SQLException {
		// rowId is a long, so the concatenation yields, for example, " _id = 42". A rowId with no
		// matching row changes 0 rows.
		int rowCount = -1;
		if (mDb != null) {
			ContentValues valuesPath = new ContentValues();
			valuesPath.put("path", path);
			valuesPath.put("type", type);
			rowCount = mDb.update("documents", valuesPath,
					" _id = " + rowId, null);
		}
		return rowCount;
	}

	/**
	 * 修改视频数据表的数据
	 * 
	 * @param rowId
	 *            修改数据对应的行id号
	 * @param path
	 *            修改的视频的的路径
	 * @param type
	 *            修改的视频的格式
	 * @return 数据修改的行数
	 * @throws SQLException
	 */
	public int updateVideo(long rowId, String path, int type)
			throws SQLException {
		int rowCount = -1;
		if (mDb != null) {
			ContentValues valuesPath = new ContentValues();
			valuesPath.put("path", path);
			valuesPath.put("type", type);
			rowCount = mDb.update("video", valuesPath,
					" _id = " + rowId, null);
		}
		return rowCount;
	}

	/**
	 * 修改压缩包数据表的数据
	 * 
	 * @param rowId
	 *            修改数据对应的行id号
	 * @param path
	 *            修改的压缩包的的路径
	 * @param type
	 *            修改的压缩包的压缩格式
	 * @return 数据修改的行数
	 * @throws SQLException
	 */
	public int updateArchiver(long rowId, String path, int type)
			throws SQLException {
		int rowCount = -1;
		if (mDb != null) {
			ContentValues valuesPath = new ContentValues();
			valuesPath.put("path", path);
			valuesPath.put("type", type);
			rowCount = mDb.update("archivers", valuesPath,
					" _id = " + rowId, null);
		}
		return rowCount;
	}

	/**
	 * 修改安装包数据表的数据
	 * 
	 * @param rowId
	 *            修改数据对应的行id号
	 * @param path
	 *            修改的安装包的的路径
	 * @return 数据修改的行数
	 * @throws SQLException
	 */
	public int updateAPK(long rowId, String path) throws SQLException {
		int rowCount = -1;
		if (mDb != null) {
			ContentValues valuesPath = new ContentValues();
			valuesPath.put("path", path);
			rowCount = mDb.update("apkarchivers", valuesPath,
					" _id = " + rowId, null);
		}
		return rowCount;
	}

	/**
	 * 修改收藏数据表的数据
	 * 
	 * @param rowId
	 *            修改数据对应的行id号
	 * @param path
	 *            修改的收藏的的路径
	 * @return 数据修改的行数
	 * @throws SQLException
	 */
	public int updateFavorites(long rowId, String path) throws SQLException {
		int rowCount = -1;
		if (mDb != null) {
			ContentValues valuesPath = new ContentValues();
			valuesPath.put("path", path);
			rowCount = mDb.update("favorites", valuesPath,
					" _id = " + rowId, null);
		}
		return rowCount;
	}

	/**
	 * 根据id删除一个文档数据
	 * 
	 * @param rowId
	 *            文档数据对应的行id
	 * @return 数据删除的个数
	 * @throws SQLException
	 */
	public int deleteDocument(long rowId) throws SQLException {
		int rowCount = -1;
		if (mDb != null) {
			rowCount = mDb.delete("documents",
					" _id = " + rowId, null);
		}
		return rowCount;
	}

	/**
	 * 根据id删除一个视频数据
	 * 
	 * @param rowId
	 *            视频数据对应的行id
	 * @return 数据删除的个数
	 * @throws SQLException
	 */
	public int deleteVideo(long rowId) throws SQLException {
		int rowCount = -1;
		if (mDb != null) {
			rowCount = mDb.delete("video", " _id = " + rowId,
					null);
		}
		return rowCount;
	}

	/**
	 * 根据path删除一个文档数据
	 * 
	 * @param path
	 *            文档数据对应的的path
	 * @return 数据删除的个数
	 * @throws SQLException
	 */
	public int deleteDocument(String path) throws SQLException {
		int rowCount = -1;
		if (mDb != null) {
			// Every row with exactly this path is removed, duplicates included, and the count of
			// removed rows is returned.
			rowCount = mDb.delete("documents", "path=?",
					new String[] { String.valueOf(path) });
		}
		return rowCount;
	}

	/**
	 * 根据path删除一个视频数据
	 * 
	 * @param path
	 *            视频数据对应的的path
	 * @return 数据删除的个数
	 * @throws SQLException
	 */
	public int deleteVideo(String path) throws SQLException {
		int rowCount = -1;
		if (mDb != null) {
			rowCount = mDb.delete("video", "path=?",
					new String[] { String.valueOf(path) });
		}
		return rowCount;
	}

	/**
	 * 根据id删除一个压缩包数据数据
	 * 
	 * @param rowId
	 *            压缩包数据对应的的行id号
	 * @return 数据删除的个数
	 * @throws SQLException
	 */
	public int deleteArchiver(long rowId) throws SQLException {
		int rowCount = -1;
		if (mDb != null) {
			rowCount = mDb.delete("archivers", " _id = " + rowId,
					null);
		}
		return rowCount;
	}

	/**
	 * 根据path删除一个压缩包数据数据
	 * 
	 * @param path
	 *            压缩包数据对应的的path
	 * @return 数据删除的个数
	 * @throws SQLException
	 */
	public int deleteArchiver(String path) throws SQLException {
		int rowCount = -1;
		if (mDb != null) {
			rowCount = mDb.delete("archivers", "path=?",
					new String[] { String.valueOf(path) });
		}
		return rowCount;
	}

	/**
	 * 根据id删除一个安装包数据数据
	 * 
	 * @param rowId
	 *            安装包数据对应的行id号
	 * @return 数据删除的个数
	 * @throws SQLException
	 */
	public int deleteAPK(long rowId) throws SQLException {
		int rowCount = -1;
		if (mDb != null) {
			rowCount = mDb.delete("apkarchivers", " _id = "
					+ rowId, null);
		}
		return rowCount;
	}

	/**
	 * 根据path删除一个安装包数据数据
	 * 
	 * @param path
	 *            安装包数据对应的的path
	 * @return 数据删除的个数
	 * @throws SQLException
	 */
	public int deleteAPK(String path) throws SQLException {
		int rowCount = -1;
		if (mDb != null) {
			rowCount = mDb.delete("apkarchivers",
					"path=?", new String[] { String.valueOf(path) });
		}
		return rowCount;
	}

	/**
	 * 根据path删除一个收藏数据
	 * 
	 * @param path
	 *            收藏数据对应的存储路径
	 * @return 数据删除的个数
	 * @throws SQLException
	 */
	public int deleteFavorites(String path) throws SQLException {
		int rowCount = -1;
		if (mDb != null) {
			rowCount = mDb.delete("favorites", "path=?",
					new String[] { String.valueOf(path) });
		}
		return rowCount;
	}

	/**
	 * 根据rowId删除一个收藏数据
	 * 
	 * @param rowId
	 *            收藏数据对应的id
	 * @return 数据删除的个数
	 * @throws SQLException
	 */
	public int deleteFavorites(long rowId) throws SQLException {
		int rowCount = -1;
		if (mDb != null) {
			rowCount = mDb.delete("favorites",
					" _id = " + rowId, null);
		}
		return rowCount;
	}

	/**
	 * 删除数据库表中所有的收藏数据
	 * 
	 * @return 数据删除的个数
	 * @throws SQLException
	 */
	public int deleteAllFavorites() throws SQLException {
		int rowCount = -1;
		if (mDb != null) {
			// Matches every row whose _id is positive. Ids that SQLite assigns automatically start
			// at 1, so this normally empties the table and returns the number of rows removed.
			rowCount = mDb.delete("favorites", " _id > 0", null);
		}
		return rowCount;
	}

	/**
	 * 查询更新文档数据库
	 * 
	 * @param parentPath
	 *            父路径
	 * @return 包含所有路径为 parentPath 下的文档的cursor
	 * @throws SQLException
	 */
	public Cursor renameQueryDocuments(String parentPath) throws SQLException {
		// parentPath is used as the LIKE pattern unchanged, so the caller supplies the wildcards,
		// for example "/sdcard/a/%" for everything under /sdcard/a/. Without a wildcard this is an
		// exact match that ignores ASCII case.
		return mDb.query("documents", null, "path like ?",
				new String[] { String.valueOf(parentPath) }, null, null, null);
	}

	/**
	 * 查询更新视频数据库
	 * 
	 * @param parentPath
	 *            父路径
	 * @return 包含所有路径为 parentPath 下的视频文件的cursor
	 * @throws SQLException
	 */
	public Cursor renameQueryVideo(String parentPath) throws SQLException {
		return mDb.query("video", null, "path like ?",
				new String[] { String.valueOf(parentPath) }, null, null, null);
	}

	public Cursor getBookmarks(String fileName) throws SQLException {
		// The where clause names fileName while insertBookMark writes filename. SQLite column
		// names ignore case, so both refer to the same column.
		return mDb.query("bookmark", null,
				"fileName = ?", new String[] { String.valueOf(fileName) }, null,
				null, null);

	}

	public long insertBookMark(String filename, String postion, int begin,
			int end, String content) throws SQLException {
		long resId = -1;
		if (mDb != null) {
			ContentValues initialValues = new ContentValues();
			initialValues.put("filename", filename);
			// The column is spelled postion, and the key must match the table as it stands.
			initialValues.put("postion", postion);
			initialValues.put("begin", begin);
			initialValues.put("end", end);
			initialValues.put("content", content);
			resId = mDb
					.insert("bookmark", null, initialValues);
		}
		return resId;
	}

	public int deleteBookMark(long rowId) throws SQLException {
		int rowCount = -1;
		if (mDb != null) {
			rowCount = mDb.delete("bookmark",
					" _id = " + rowId, null);
		}
		return rowCount;

	}

}
