/*
 * Owns the app's SQLite database through a private SQLiteOpenHelper subclass: building a
 * DataHelper only creates the helper, and the database is opened on the first call to either
 * getter. On a fresh install onCreate builds every table and the note indexes at the current
 * schema version. On an existing install onUpgrade brings the schema forward, partly through
 * repeatable try/catch steps and partly through blocks gated on the old version number. Table
 * names are static fields of the outer class and column names come from MKNoteContract, so a new
 * column has to be added to both the create path and the upgrade path.
 */
package com.quararex.inote.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * 访问数据库的句柄
 * 
 */
public class DataHelper {


	// Action table constants
	public static final String ACTION_TABLE = "actions";
	public static final String ACTION_CLASS_TABLE = "action_class";

	// Category table constants
	public static String CATEGORY_TABLE = "categories";

	// Note table constants
	public static String NOTE_TABLE = "notes";

	// Attach table constants
	public static String ATTACH_TABLE = "attachs";

    // Tag table constants
    public static String TAG_TABLE = "tags";

	/**
	 * One helper per DataHelper object; two DataHelper objects give two helpers over the same
	 * database file.
	 */
	private OpenHelper openHelper;

	/**
	 * The constructor
	 * 
	 * @param _context
	 *            The Context within which to work
	 */
	public DataHelper(Context _context) {
		// Creating the helper does not touch the file; SQLiteOpenHelper opens, creates or upgrades
		// the database on the first getReadableDatabase or getWritableDatabase call.
		openHelper = new OpenHelper(_context);
	}

	/**
	 * @return the readable database.
	 */
	public SQLiteDatabase getReadOnlyDb() {
		// getReadableDatabase normally returns the same writable connection and falls back to
		// read-only only when writing is impossible; like the writable getter, the first call may
		// run onCreate or onUpgrade before returning.
		return openHelper.getReadableDatabase();
	}

	/**
	 * @return the writable database.
	 */
	public SQLiteDatabase getWriteableDb() {
		// Throws if the database can't be opened for writing, for example when storage is full.
		return openHelper.getWritableDatabase();
	}

	/**
	 * A helper that creates and upgrades the database and provides
	 * {@link SQLiteOpenHelper#getWritableDatabase} and
	 * {@link SQLiteOpenHelper#getReadableDatabase}.
	 */
	private static class OpenHelper extends SQLiteOpenHelper {

		/**
		 * Kept only so that onUpgrade can reach the default SharedPreferences.
		 */
		private Context mContext = null;

		public OpenHelper(Context context) {
			// The version passed here decides which callback runs: with no database file onCreate
			// runs, and with a stored version below DATABASE_VERSION (13) onUpgrade runs with the
			// old and new numbers.
			super(context, MKNoteContract.DATABASE_NAME, null,
					MKNoteContract.DATABASE_VERSION);
			this.mContext = context;
		}

		/**
		 * Builds the whole schema at the current version in one pass; SQLiteOpenHelper runs it
		 * inside a transaction, so a failing statement leaves no partial schema behind.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			// Note
			this.createNoteTable(db);
			// Attach
			this.createAttachTable(db);
			// Category
			this.createCategoryTable(db);
            // Tag
            this.createTagTable(db);
			//action
			this.createActionTable(db);
			//action_class
			this.createActionClassTable(db);
			//qr_history
			this.createQRHistoryTable(db);
		}

		/**
		 * Identifiers are bracket-quoted, which SQLite accepts, and a bracketed type such as
		 * [varchar(100)] is read as the declared type name; because it contains CHAR, SQLite gives
		 * the column TEXT affinity, and the length is not enforced.
		 */
		private void createNoteTable(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE [" + NOTE_TABLE + "] (" + "["
					+ MKNoteContract.Note.ID + "] INTEGER PRIMARY KEY, "
					+ "[" + MKNoteContract.Note.RID
					+ "] [varchar(100)], " 
					+ "[" + MKNoteContract.Note.UID + "] [varchar(100)], "
					+ "[" + MKNoteContract.Note.TITLE + "] [varchar(200)], " 
					+ "["
					+ MKNoteContract.Note.UPDATE_TIME + "] datetime, " 
					+ "["
					+ MKNoteContract.Note.CREATE_TIME + "] datetime, " 
					+ "["
					+ MKNoteContract.Note.TAGS + "] [varchar(100)], "
					+ "["
					+ MKNoteContract.Note.SOURCE_URL + "] [varchar(300)], "
					+ "["
					+ MKNoteContract.Note.IMPORTANCE + "] [varchar(20)], "
					+ "["
					+ MKNoteContract.Note.CATEGORY_ID + "] INTEGER, "
					+ "["
					+ MKNoteContract.Note.VERSION + "] [varchar(100)], "
					+ "["
					+ MKNoteContract.Note.ISDELETE + "] INTEGER DEFAULT 0, "
					+ "["
					+ MKNoteContract.Note.ISFINISH + "] INTEGER DEFAULT 0, "
					+ "["
					+ MKNoteContract.Note.ISUPDATE + "] INTEGER DEFAULT 0, "
					+ "["
					+ MKNoteContract.Note.PASSWORD + "] [varchar(100)], "
					+ "["
					+ MKNoteContract.Note.PASSWORD_HINT + "] [varchar(100)], "
					+ "[" + MKNoteContract.Note.ENCRYPT
					+ "] INTEGER DEFAULT 0, "
					+ "[" + MKNoteContract.Note.CHECKSUM
					+ "] [varchar(100)], "
					+ "[" + MKNoteContract.Note.CONTENT + "] TEXT, "
					+ "["
					+ MKNoteContract.Note.LAST_VIEW_TIME + "] datetime, "
					+ "["
					+ MKNoteContract.Note.PICTURE_UTL1 + "] [VARCHAR(300)], "
					+ "["
					+ MKNoteContract.Note.PICTURE_UTL2 + "] [VARCHAR(300)], "
					+ "["
					+ MKNoteContract.Note.SUMMARY + "] TEXT, "
                    + "["
                    + MKNoteContract.Note.GLOBAL_ID + "] [varchar(100)] )");
            
            // Every note index starts with uid and isDelete, so a query for one user's rows with a
            // given delete flag can use it, then filter or sort on the trailing column such as
            // last view time or update time.
            db.execSQL("CREATE INDEX [note_uid_isdelete_lastviewtime] ON [" + NOTE_TABLE + "] ([" 
					+ MKNoteContract.Note.UID + "], [" 
					+ MKNoteContract.Note.ISDELETE + "], [" 
					+ MKNoteContract.Note.LAST_VIEW_TIME + "])");
            
            db.execSQL("CREATE INDEX [note_uid_isdelete_updatetime] ON [" + NOTE_TABLE + "] ([" 
					+ MKNoteContract.Note.UID + "], [" 
					+ MKNoteContract.Note.ISDELETE + "], [" 
					+ MKNoteContract.Note.UPDATE_TIME + "])");
            
            db.execSQL("CREATE INDEX [note_uid_isdelete_cateid_updatetime] ON [" + NOTE_TABLE + "] ([" 
					+ MKNoteContract.Note.UID + "], [" 
					+ MKNoteContract.Note.ISDELETE + "], [" 
					+ MKNoteContract.Note.CATEGORY_ID + "], [" 
					+ MKNoteContract.Note.UPDATE_TIME + "])");
            
            db.execSQL("CREATE INDEX [note_uid_isdelete_import_updatetime] ON [" + NOTE_TABLE + "] ([" 
					+ MKNoteContract.Note.UID + "], [" 
					+ MKNoteContract.Note.ISDELETE + "], [" 
					+ MKNoteContract.Note.IMPORTANCE + "], [" 
					+ MKNoteContract.Note.UPDATE_TIME + "])");
            
            db.execSQL("CREATE INDEX [note_uid_isdelete_rid_updatetime] ON [" + NOTE_TABLE + "] ([" 
					+ MKNoteContract.Note.UID + "], [" 
					+ MKNoteContract.Note.ISDELETE + "], [" 
					+ MKNoteContract.Note.RID + "], [" 
					+ MKNoteContract.Note.UPDATE_TIME + "])");
            
            // The widest index adds rid and the isUpdate and isFinish flags before update time,
            // which covers queries that select one user's rows by upload state.
            db.execSQL("CREATE INDEX [note_uid_isdelete_rid_isupdate_isfinish_updatetime] ON [" + NOTE_TABLE + "] ([" 
					+ MKNoteContract.Note.UID + "], [" 
					+ MKNoteContract.Note.ISDELETE + "], [" 
					+ MKNoteContract.Note.RID + "], [" 
					+ MKNoteContract.Note.ISUPDATE + "], [" 
					+ MKNoteContract.Note.ISFINISH + "], [" 
					+ MKNoteContract.Note.UPDATE_TIME + "])");
		}

		/**
		 * Attachments refer to their note through note_id, the note's local _id; no foreign key is
		 * declared, so the code that writes rows keeps that link.
		 */
		private void createAttachTable(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE [" + ATTACH_TABLE + "] (" + "["
					+ MKNoteContract.Attach.ID + "] INTEGER PRIMARY KEY, "
					+ "["+ MKNoteContract.Attach.RID + "] [varchar(100)], " 
					+ "["+ MKNoteContract.Attach.UID + "] [varchar(100)], "
					+ "["+ MKNoteContract.Attach.NOTE_ID + "] INTEGER, " 
					+ "["+ MKNoteContract.Attach.FILE_NAME + "] [varchar(100)], " 
					+ "["
					+ MKNoteContract.Attach.FILE_PATH + "] [varchar(100)], "
					+ "[" + MKNoteContract.Attach.FILE_SIZE + "] INTEGER, "
					+ "["
					+ MKNoteContract.Attach.FILE_TYPE + "] INTEGER DEFAULT 0, "
					+ "["
					+ MKNoteContract.Attach.UPLOAD_TIME + "] datetime, "
					+ "["
					+ MKNoteContract.Attach.VERSION + "] [varchar(100)], "
					+ "["
					+ MKNoteContract.Attach.ISDELETE + "] INTEGER DEFAULT 0, "
					+ "["
					+ MKNoteContract.Attach.ISFINISH + "] INTEGER DEFAULT 0, "
					+ "["
					+ MKNoteContract.Attach.ISUPDATE + "] INTEGER DEFAULT 0, "
                    + "["
                    + MKNoteContract.Attach.OPERATE + "] INTEGER DEFAULT 0, "
                    + "["
                    + MKNoteContract.Attach.GLOBAL_ID + "] [varchar(100)] )");
		}

		/**
		 * p_id holds a parent category's id; like note_id it is a plain INTEGER with no
		 * constraint.
		 */
		private void createCategoryTable(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE [" + CATEGORY_TABLE + "] (" + "["
					+ MKNoteContract.Category.ID + "] INTEGER PRIMARY KEY, "
					+ "["+ MKNoteContract.Category.RID + "] [varchar(100)], "
					+ "["+ MKNoteContract.Category.UID + "] [varchar(100)], " 
					+ "["+ MKNoteContract.Category.NAME + "] [varchar(100)], "
					+ "["+ MKNoteContract.Category.ACCESS_LEVEL + "] INTEGER, "
					+ "["+ MKNoteContract.Category.NDEFAULT + "] INTEGER, "
					+ "["+ MKNoteContract.Category.COUNT + "] INTEGER, "
					+ "["+ MKNoteContract.Category.VERSION + "] [varchar(100)], "
					+ "["+ MKNoteContract.Category.ISDELETE + "] INTEGER DEFAULT 0, "
					+ "["+ MKNoteContract.Category.ISFINISH + "] INTEGER DEFAULT 0, "
					+ "["+ MKNoteContract.Category.ISUPDATE + "] INTEGER DEFAULT 0, "
                    + "["+ MKNoteContract.Category.PARENT_ID + "] INTEGER, "
					+ "["+ MKNoteContract.Category.GLOBAL_ID + "] [varchar(100)] )");
		}

        /**
         * Tags carry no delete, upload or version flags, unlike notes, attachments and categories;
         * onUpgrade creates the same four columns with literal names.
         */
        private void createTagTable(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE [" + TAG_TABLE + "] (" + "["
					+ MKNoteContract.Tag.ID + "] INTEGER PRIMARY KEY, "
					+ "["+ MKNoteContract.Tag.COLOR + "] [varchar(100)], " 
					+ "["+ MKNoteContract.Tag.NAME + "] [varchar(100)], "
					+ "["+ MKNoteContract.Tag.UID + "] [varchar(100)])");
		}
		
		/**
		 * Each action row points to an action_class row through class_id, again without a declared
		 * constraint.
		 */
		private void createActionTable(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE [" + ACTION_TABLE + "] (" + "["
					+ MKNoteContract.Action.ID + "] INTEGER PRIMARY KEY, "
					+ "[" + MKNoteContract.Action.CLASS_ID + "] INTEGER, " 
					+ "["+ MKNoteContract.Action.NAME + "] [varchar(100)], "
					+ "["+ MKNoteContract.Action.VALUE + "] [varchar(100)], "
					+ "["+ MKNoteContract.Action.TIME + "] datetime)");
		}
		
		private void createActionClassTable(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE [" + ACTION_CLASS_TABLE + "] (" + "["
					+ MKNoteContract.ActionClass.ID + "] INTEGER PRIMARY KEY, "
					+ "["+ MKNoteContract.ActionClass.NAME + "] TEXT)");
		}
		
		/**
		 * The table name comes from the QRHistory contract rather than an outer field, and the uid
		 * column is left unquoted; onUpgrade calls this same method, so upgraded and new databases
		 * get the same table.
		 */
		private void createQRHistoryTable(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE ["
					+ MKNoteContract.QRHistory.TABLE_NAME + "] ("
					+ "["+ MKNoteContract.QRHistory.ID
					+ "] INTEGER PRIMARY KEY, " 
					+ "["+ MKNoteContract.QRHistory.CONTENT
					+ "] TEXT, " 
					+ "["+ MKNoteContract.QRHistory.BITMAP
					+ "] blob, " 
					+ MKNoteContract.QRHistory.UID+ " varchar(100)" 
					+ ")");
		}

		/**
		 * Steps fall into two kinds: the unconditional statements each sit in their own try/catch,
		 * so an already existing column or table makes them no-ops, while the version-gated blocks
		 * are not wrapped, so an error there aborts the upgrade and the transaction
		 * SQLiteOpenHelper opens around it is rolled back.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.i("maiku","DataBase upgrade: " + oldVersion + "/" + newVersion);
			// Databases older than version 11 get upgrade_data set in the default preferences;
			// commit() writes it synchronously, so the flag stays stored even if a later step
			// throws.
			if(oldVersion < 11){
				SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
				setting.edit().putBoolean("upgrade_data", true).commit();
			}
			
			// On a database that already has the column this ALTER fails with a duplicate-column
			// error, which the empty catch ignores; the same holds for the other unconditional
			// ALTERs below, so they run on every upgrade whatever the old version.
			try {
				db.execSQL("ALTER TABLE " + NOTE_TABLE + " ADD "
						+ MKNoteContract.Note.CHECKSUM + " varchar(100) NULL");
			} catch (Exception e) {
			}

			try {
				db.execSQL("ALTER TABLE " + NOTE_TABLE + " ADD "
						+ MKNoteContract.Note.SOURCE_URL + " varchar(300) NULL");
			} catch (Exception e) {
			}

			try {
				db.execSQL("ALTER TABLE " + NOTE_TABLE + " ADD "
						+ MKNoteContract.Note.IMPORTANCE + " varchar(20) NULL");
			} catch (Exception e) {
			}

			try {
                // Literal column names here equal the Tag contract constants (_id, color, name,
                // uid); if the table exists the CREATE fails and is ignored.
                db.execSQL("CREATE TABLE " + TAG_TABLE + " (_id INTEGER PRIMARY KEY,"
						+ "color varchar(100)," 
						+ "name varchar(100)," 
						+ "uid varchar(100))");
			} catch (Exception e) {
			}
			
			try {
				db.execSQL("ALTER TABLE " + NOTE_TABLE + " ADD "
						+ MKNoteContract.Note.LAST_VIEW_TIME + " datetime");
			} catch (Exception e) {
			}

			try {
				db.execSQL("ALTER TABLE " + ATTACH_TABLE + " ADD "
						+ MKNoteContract.Attach.OPERATE + " INTEGER DEFAULT 0");
			} catch (Exception e) {
			}

			// Upgrading from 9 runs this block, from 10 or later it is skipped; both CREATEs share
			// one try, so if the first fails the second is never attempted.
			if (oldVersion < 10) {
				try {
					db.execSQL("CREATE TABLE " + ACTION_TABLE + " (_id INTEGER PRIMARY KEY, class_id INTEGER, name varchar(100), value varchar(100), time datetime)");
					db.execSQL("CREATE TABLE " + ACTION_CLASS_TABLE + " (_id INTEGER PRIMARY KEY,name TEXT)");
				} catch (Exception e) {
				}
			}
			
			// Adds picture and summary columns and the six note indexes with the same names and
			// columns createNoteTable uses, so an upgraded database matches a freshly created one.
			if(oldVersion < 11){
				db.execSQL("ALTER TABLE [" + NOTE_TABLE + "] ADD " + "["+ MKNoteContract.Note.PICTURE_UTL1 + "] [VARCHAR(300)]");
				db.execSQL("ALTER TABLE [" + NOTE_TABLE + "] ADD " + "["+ MKNoteContract.Note.PICTURE_UTL2 + "] [VARCHAR(300)]");
				db.execSQL("ALTER TABLE [" + NOTE_TABLE + "] ADD " + "["+ MKNoteContract.Note.SUMMARY + "] TEXT");
				db.execSQL("CREATE INDEX [note_uid_isdelete_lastviewtime] ON [" + NOTE_TABLE + "] ([" 
						+ MKNoteContract.Note.UID + "], [" 
						+ MKNoteContract.Note.ISDELETE + "], [" 
						+ MKNoteContract.Note.LAST_VIEW_TIME + "])");
	            
	            db.execSQL("CREATE INDEX [note_uid_isdelete_updatetime] ON [" + NOTE_TABLE + "] ([" 
						+ MKNoteContract.Note.UID + "], [" 
						+ MKNoteContract.Note.ISDELETE + "], [" 
						+ MKNoteContract.Note.UPDATE_TIME + "])");
	            
	            db.execSQL("CREATE INDEX [note_uid_isdelete_cateid_updatetime] ON [" + NOTE_TABLE + "] ([" 
						+ MKNoteContract.Note.UID + "], [" 
						+ MKNoteContract.Note.ISDELETE + "], [" 
						+ MKNoteContract.Note.CATEGORY_ID + "], [" 
						+ MKNoteContract.Note.UPDATE_TIME + "])");
	            
	            db.execSQL("CREATE INDEX [note_uid_isdelete_import_updatetime] ON [" + NOTE_TABLE + "] ([" 
						+ MKNoteContract.Note.UID + "], [" 
						+ MKNoteContract.Note.ISDELETE + "], [" 
						+ MKNoteContract.Note.IMPORTANCE + "], [" 
						+ MKNoteContract.Note.UPDATE_TIME + "])");
	            
	            db.execSQL("CREATE INDEX [note_uid_isdelete_rid_updatetime] ON [" + NOTE_TABLE + "] ([" 
						+ MKNoteContract.Note.UID + "], [" 
						+ MKNoteContract.Note.ISDELETE + "], [" 
						+ MKNoteContract.Note.RID + "], [" 
						+ MKNoteContract.Note.UPDATE_TIME + "])");
	            
	            db.execSQL("CREATE INDEX [note_uid_isdelete_rid_isupdate_isfinish_updatetime] ON [" + NOTE_TABLE + "] ([" 
						+ MKNoteContract.Note.UID + "], [" 
						+ MKNoteContract.Note.ISDELETE + "], [" 
						+ MKNoteContract.Note.RID + "], [" 
						+ MKNoteContract.Note.ISUPDATE + "], [" 
						+ MKNoteContract.Note.ISFINISH + "], [" 
						+ MKNoteContract.Note.UPDATE_TIME + "])");
			}
			
			// Version 12 introduced QR history, built by the same method onCreate calls.
			if(oldVersion < 12){
				createQRHistoryTable(db);
			}
			// Existing notes, categories and attachments get NULL in the new global_id column; an
			// upgrade from 12 runs only this block plus the unconditional steps above.
			if(oldVersion < 13){
				db.execSQL("ALTER TABLE [" + NOTE_TABLE + "] ADD " + "["+ MKNoteContract.Note.GLOBAL_ID + "] [varchar(100)] NULL");
                db.execSQL("ALTER TABLE [" + CATEGORY_TABLE + "] ADD " + "["+ MKNoteContract.Category.GLOBAL_ID + "] [varchar(100)] NULL");
                db.execSQL("ALTER TABLE [" + ATTACH_TABLE + "] ADD " + "["+ MKNoteContract.Attach.GLOBAL_ID + "] [varchar(100)] NULL");
			}
		}
	}

}
