/*
 * Defines the schema and seed data for one SQLite database that stores file lists (documents,
 * archives, APKs, videos, favorites), reading bookmarks and a single row of storage statistics.
 * Column names and CREATE statements are string constants, and the nested SQLiteOpenHelper
 * subclass runs them. getDataBaseHelper lazily builds one helper that is shared through a static
 * field, and building it stores the context in mContext. When the database file is first created,
 * onCreate makes all seven tables and seeds the favorites and statistics rows; a higher
 * DATABASE_VERSION makes onUpgrade drop every table and rebuild, discarding stored rows.
 */
package com.quararex.inote.galley;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class FileManagerSQL {

	/**
	 * Every list table names its path column "path", so these keys are interchangeable;
	 * getStatisticPathValues relies on KEY_FAVORITES_PATH alone.
	 */
	protected static final String KEY_FAVORITES_PATH = "path";

	protected static final String KEY_APK_PATH = "path";
	protected static final String KEY_APK_TYPE = "type";

	protected static final String KEY_ARCHIVERS_PATH = "path";
	protected static final String KEY_ARCHIVERS_TYPE = "type";

	protected static final String KEY_DOCUMENTS_PATH = "path";
	protected static final String KEY_DOCUMENTS_TYPE = "type";

	protected static final String KEY_VIDEO_PATH = "path";
	protected static final String KEY_VIDEO_TYPE = "type";

	public static final String KEY_BOOKMARK_FILENAME = "filename";
	/**
	 * ContentValues keys are matched to column names, so this string must stay identical to the
	 * column spelled in TABLE_BOOKMARK_CREATE.
	 */
	public static final String KEY_BOOKMARK_POSITION = "postion";
	public static final String KEY_BOOKMARK_BEGIN = "begin";
	public static final String KEY_BOOKMARK_END = "end";
	public static final String KEY_BOOKMARK_CONTENT = "content";
	public static final String KEY_BOOKMARK_DATE = "date";

	/**
	 * SQLiteOpenHelper compares this with the version stored in the file; raising it runs
	 * onUpgrade, which wipes all tables.
	 */
	protected static final int DATABASE_VERSION = 20130319;

	public static final String DATABASE_NAME = "StarFileManagerDatabase.db";

	protected static final String TABLE_VIDEO = "video";

	protected static final String TABLE_ARCHIVERS = "archivers";

	protected static final String TABLE_APK = "apkarchivers";

	protected static final String TABLE_FAVORITES = "favorites";

	protected static final String TABLE_DOCUMENTS = "documents";

	protected static final String TABLE_STATISTICS = "statistics";

	protected static final String TABLE_BOOKMARK = "bookmark";

	/**
	 * Null until the first DatabaseHelper is constructed, then holds that helper's context.
	 */
	public static Context mContext;

	/**
	 * Static, so one helper and its open database are shared by every FileManagerSQL instance.
	 */
	protected static DatabaseHelper mDatabaseHelper;

	protected static final String KEY_STATISTIC_DOCUMENTS_TOTAL_SIZE = "documents_size";
	protected static final String KEY_STATISTIC_APK_TOTAL_SIZE = "apks_size";
	protected static final String KEY_STATISTIC_ARCHIVES_TOTAL_SIZE = "archives_size";
	protected static final String KEY_STATISTIC_PHOTO_TOTAL_SIZE = "photo_size";
	protected static final String KEY_STATISTIC_MUSIC_TOTAL_SIZE = "music_size";
	protected static final String KEY_STATISTIC_VIDEO_TOTAL_SIZE = "video_size";
	protected static final String KEY_STATISTIC_DOWNLOAD_TOTAL_SIZE = "download_size";
	protected static final String KEY_STATISTIC_DOCUMENTS_TOTAL_COUNT = "documents_count";
	protected static final String KEY_STATISTIC_APK_TOTAL_COUNT = "apks_count";
	protected static final String KEY_STATISTIC_ARCHIVES_TOTAL_COUNT = "archives_count";
	protected static final String KEY_STATISTIC_PHOTO_TOTAL_COUNT = "photo_count";
	protected static final String KEY_STATISTIC_MUSIC_TOTAL_COUNT = "music_count";
	protected static final String KEY_STATISTIC_VIDEO_TOTAL_COUNT = "video_count";
	protected static final String KEY_STATISTIC_APPS_TOTAL_COUNT = "application_count";
	protected static final String KEY_STATISTIC_DOWNLOAD_TOTAL_COUNT = "download_count";
	protected static final String KEY_STATISTIC_FAVORITES_TOTAL_COUNT = "favorites_count";

	public static final String TABLE_BOOKMARK_CREATE = "CREATE TABLE bookmark(_id integer primary key autoincrement, filename text"
			+ ", postion text, begin INTEGER, end INTEGER, content text, date timestamp);";

	/**
	 * The type column defaults to 0 here and in the archivers and video tables, but to 1 in
	 * apkarchivers, which equals APKARCHIVER.
	 */
	protected static final String TABLE_DOCUMENTS_CREATE = "CREATE TABLE documents(_id integer primary key autoincrement, path text, type INTEGER(1) DEFAULT '0' );";

	protected static final String TABLE_ARCHIVERS_CREATE = "CREATE TABLE archivers(_id integer primary key autoincrement, path text, type INTEGER(1) DEFAULT '0' );";

	protected static final String TABLE_APK_CREATE = "CREATE TABLE apkarchivers(_id integer primary key autoincrement, path text, type INTEGER(1) DEFAULT '1' );";

	protected static final String TABLE_FAVORITES_CREATE = "CREATE TABLE favorites(_id integer primary key autoincrement, path text );";

	protected static final String TABLE_VIDEO_CREATE = "CREATE TABLE video(_id integer primary key autoincrement, path text, type INTEGER(1) DEFAULT '0' );";

	/**
	 * Size columns are declared text while count columns are INTEGER defaulting to 0.
	 */
	public static final String TABLE_STATISTICS_CREATE = "CREATE TABLE statistics(_id integer primary key autoincrement, "
			+ KEY_STATISTIC_DOCUMENTS_TOTAL_SIZE
			+ " text, "
			+ KEY_STATISTIC_APK_TOTAL_SIZE
			+ " text, "
			+ KEY_STATISTIC_ARCHIVES_TOTAL_SIZE
			+ " text, "
			+ KEY_STATISTIC_PHOTO_TOTAL_SIZE
			+ " text, "
			+ KEY_STATISTIC_MUSIC_TOTAL_SIZE
			+ " text, "
			+ KEY_STATISTIC_VIDEO_TOTAL_SIZE
			+ " text, "
			+ KEY_STATISTIC_DOWNLOAD_TOTAL_SIZE
			+ " text, "
			+ KEY_STATISTIC_DOCUMENTS_TOTAL_COUNT
			+ " INTEGER DEFAULT '0', "
			+ KEY_STATISTIC_APK_TOTAL_COUNT
			+ " INTEGER DEFAULT '0', "
			+ KEY_STATISTIC_ARCHIVES_TOTAL_COUNT
			+ " INTEGER DEFAULT '0', "
			+ KEY_STATISTIC_PHOTO_TOTAL_COUNT
			+ " INTEGER DEFAULT '0', "
			+ KEY_STATISTIC_MUSIC_TOTAL_COUNT
			+ " INTEGER DEFAULT '0', "
			+ KEY_STATISTIC_VIDEO_TOTAL_COUNT
			+ " INTEGER DEFAULT '0', "
			+ KEY_STATISTIC_APPS_TOTAL_COUNT
			+ " INTEGER DEFAULT '0', "
			+ KEY_STATISTIC_DOWNLOAD_TOTAL_COUNT
			+ " INTEGER DEFAULT '0', "
			+ KEY_STATISTIC_FAVORITES_TOTAL_COUNT
			+ " INTEGER DEFAULT '0' );";

	public static final int DOCUMENT_TXT = 1;
	public static final int DOCUMENT_DOC = 2;
	public static final int DOCUMENT_PPT = 3;
	public static final int DOCUMENT_XLS = 4;
	public static final int DOCUMENT_PDF = 6;
	public static final int DOCUMENT_HTML = 7;
	public static final int DOCUMENT_XML = 8;

	public static final int APKARCHIVER = 1;
	/**
	 * ARCHIVER_ZIP and APKARCHIVER share the value 1, so a type code only has meaning together
	 * with the table it sits in.
	 */
	public static final int ARCHIVER_ZIP = 1;
	public static final int ARCHIVER_TAR = 2;
	public static final int ARCHIVER_JAR = 3;
	public static final int ARCHIVER_RAR = 4;
	public static final int ARCHIVER_GZ = 5;
	public static final int ARCHIVER_BZ = 6;
	public static final int ARCHIVER_7Z = 7;

	/**
	 * Every size and count starts at 0 except the favorites count, which is 2 to match the two
	 * favorites rows onCreate inserts; the integer 0 put into a text column is stored as the text
	 * "0" under SQLite type affinity.
	 */
	public static ContentValues getStatisticValues() {
		ContentValues value = new ContentValues();
		value.put(KEY_STATISTIC_DOCUMENTS_TOTAL_SIZE, 0);
		value.put(KEY_STATISTIC_APK_TOTAL_SIZE, 0);
		value.put(KEY_STATISTIC_ARCHIVES_TOTAL_SIZE, 0);
		value.put(KEY_STATISTIC_PHOTO_TOTAL_SIZE, 0);
		value.put(KEY_STATISTIC_MUSIC_TOTAL_SIZE, 0);
		value.put(KEY_STATISTIC_VIDEO_TOTAL_SIZE, 0);
		value.put(KEY_STATISTIC_DOWNLOAD_TOTAL_SIZE, 0);
		value.put(KEY_STATISTIC_DOCUMENTS_TOTAL_COUNT, 0);
		value.put(KEY_STATISTIC_APK_TOTAL_COUNT, 0);
		value.put(KEY_STATISTIC_ARCHIVES_TOTAL_COUNT, 0);
		value.put(KEY_STATISTIC_PHOTO_TOTAL_COUNT, 0);
		value.put(KEY_STATISTIC_MUSIC_TOTAL_COUNT, 0);
		value.put(KEY_STATISTIC_VIDEO_TOTAL_COUNT, 0);
		value.put(KEY_STATISTIC_APPS_TOTAL_COUNT, 0);
		value.put(KEY_STATISTIC_DOWNLOAD_TOTAL_COUNT, 0);
		value.put(KEY_STATISTIC_FAVORITES_TOTAL_COUNT, 2);
		return value;

	}

	/**
	 * Only the first call's context is used; later calls return the cached helper and ignore their
	 * argument.
	 */
	protected DatabaseHelper getDataBaseHelper(Context mCtx) {
		if (mDatabaseHelper == null) {
			mDatabaseHelper = new DatabaseHelper(mCtx);
		}
		return mDatabaseHelper;
	}

	/**
	 * Builds a one-column row keyed "path"; because all list tables share that column name, the
	 * result fits any of them, not only favorites.
	 */
	public static ContentValues getStatisticPathValues(String path) {
		ContentValues value = new ContentValues();
		value.put(FileManagerSQL.KEY_FAVORITES_PATH, path);
		return value;

	}

	protected static class DatabaseHelper extends SQLiteOpenHelper {

		/**
		 * These three fields are filled only inside onCreate and serve as scratch values for
		 * seeding.
		 */
		private String sdcardPath;
		private String photoPath;
		private File cameraFile;

		public DatabaseHelper(Context context) {
			// A null cursor factory selects the default cursors.
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			FileManagerSQL.mContext = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Any SQLException is logged and swallowed, so the remaining statements are skipped
			// while onCreate still returns normally and the helper treats the database as created.
			try {
				db.execSQL(TABLE_DOCUMENTS_CREATE);
				db.execSQL(TABLE_ARCHIVERS_CREATE);
				db.execSQL(TABLE_APK_CREATE);
				db.execSQL(TABLE_FAVORITES_CREATE);
				db.execSQL(TABLE_STATISTICS_CREATE);
				db.execSQL(TABLE_BOOKMARK_CREATE);
				db.execSQL(TABLE_VIDEO_CREATE);
				// The external storage root becomes the first favorite in every case.
				sdcardPath = Environment.getExternalStorageDirectory()
						.getAbsolutePath();
				photoPath = new File(sdcardPath, "DCIM").getAbsolutePath();
				cameraFile = new File(photoPath, "Camera");
				db.insert(TABLE_FAVORITES, null,
						getStatisticPathValues(sdcardPath));
				// When the DCIM/Camera folder exists it becomes the second favorite; otherwise the
				// DCIM path is stored, even if that folder does not exist.
				if (cameraFile != null && cameraFile.exists()) {
					db.insert(TABLE_FAVORITES, null,
							getStatisticPathValues(cameraFile.getAbsolutePath()));
				} else {
					db.insert(TABLE_FAVORITES, null,
							getStatisticPathValues(photoPath));
				}

				// Exactly one statistics row is inserted, holding the zeroed values from
				// getStatisticValues.
				db.insert(TABLE_STATISTICS, null, getStatisticValues());
			} catch (SQLException e) {
				Log.e("onCreate", "SQLException", e);
			}

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.e("oldVersion", "oldVersion=" + oldVersion);
			Log.e("newVersion", "newVersion=" + newVersion);
			// IF EXISTS keeps the drop from failing when a table is missing, for example after an
			// onCreate that stopped partway.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_DOCUMENTS);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_ARCHIVERS);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_APK);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_FAVORITES);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_STATISTICS);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_BOOKMARK);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_VIDEO);
			// Rebuilding reseeds the default favorites and statistics, so bookmarks and lists
			// saved before the upgrade are gone.
			onCreate(db);

		}

	}

}
