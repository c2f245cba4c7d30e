/*
 * Defines the provider contract: column name constants for each table, and for each table its MIME
 * types and Uri build and parse helpers under CONTENT_AUTHORITY. Each table class joins its column
 * interface with BaseColumns, so _ID and _COUNT are inherited too. Paths take shapes such as
 * notes/<id>, notes/search/<query>, notes/tag/<tag>, notes/<id>/attachs and categorys/rid/<rid>.
 * The get helpers read fixed path segment positions, so each must be given a Uri of the matching
 * shape.
 */
package com.quararex.inote.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public class MaikuContract {

	/**
	 * Column names for sync state; none of the four table classes below implements this interface,
	 * so these names are reached through SyncColumns itself.
	 */
	public interface SyncColumns {
		String REMOTE_ENTITY_ID = "rid";
		String UID = "uid";
		String DELETED = "isDelete";
		String FINISHED = "isFinish";
		String UPDATED = "isUpdate";
		String VERSION = "version";
	}

	public interface CategorysColumns {
		String CATEGORY_NAME = "name";
		String CATEGORY_PAREND_ID = "p_id";
		String CATEGORY_NDEFAULT = "ndefault";
		String CATEGORY_NOTE_COUNT = "count";
		String CATEGORY_ACCESSLEVEL = "accessLevel";
	}

	public interface NotesColumns {
		String NOTE_TITLE = "title";

		String NOTE_CATE_ID = "cate_id";
		String NOTE_CONTENT = "content";
		String NOTE_TAGS = "tags";
		String NOTE_CREATETIME = "createTime";
		String NOTE_UPDATETIME = "updateTime";

		String NOTE_PASSWORD = "password";
		String NOTE_PASSWORDHINT = "passwordHint";
		String NOTE_ENCRYPTED = "encrypted";
		String NOTE_SOURCEURL = "sourceUrl";

		String NOTE_CHECKSUM = "checksum";
		String NOTE_IMPORTANCE = "importanceStatus";
		String NOTE_LASTVIEWTIME = "lastviewtime";

	}

	public interface TagsColumns {

		String TAG_NAME = "name";
		String TAG_COLOR = "color";

	}

	/**
	 * Columns supported by {@link Attachs} records.
	 */
	public interface AttachsColumns {
		String NOTE_ID = "note_id";
		String ATTACH_TYPE = "filetype";
		String ATTACH_NAME = "filename";
		String ATTACH_PATH = "filepath";
		String ATTACH_SIZE = "filesize";
		String ATTACH_UPLOADTIME = "uploadTime";
	}

	/**
	 * Appended to the notes Uri to give notes/foreverdeleted.
	 */
	private static final String PATH_NOTES_FOREVER_DELETE = "foreverdeleted";
	/**
	 * Second path segment of every CONTENT_URI_EXP, as in notes/exp or tags/exp.
	 */
	private static final String EXP = "exp";
	/**
	 * Marks lookup by remote id, giving categorys/rid/<rid>.
	 */
	private static final String RID = "rid";
	public static final String CONTENT_AUTHORITY = "com.quararex.in.maiku";

	private static final Uri BASE_CONTENT_URI = Uri.parse("content://"
			+ CONTENT_AUTHORITY);
	private static final String VERSION = "version";
	private static final String PATH_TAGS = "tags";
	private static final String PATH_CATEGORYS = "categorys";
	private static final String PATH_NOTES = "notes";
	private static final String PATH_ATTACHS = "attachs";
	/**
	 * Used after notes, as in notes/search/<query>.
	 */
	private static final String PATH_SEARCH = "search";
	/**
	 * Used after notes, as in notes/tag/<tag>.
	 */
	private static final String PATH_TAG = "tag";

	public static class Categorys implements CategorysColumns, BaseColumns {

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.maiku.category";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.maiku.category";

		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
				.appendPath(PATH_CATEGORYS).build();

		/* exp */
		public static final Uri CONTENT_URI_EXP = BASE_CONTENT_URI.buildUpon()
				.appendPath(PATH_CATEGORYS).appendPath(EXP).build();

		/** Builds the Uri of a category, or of all categories when the id is null. */
		public static Uri buildCategoryUri(String categoryId) {
			// A null id returns a copy of CONTENT_URI, i.e. categorys, and any other id gives
			// categorys/<id>.
			return categoryId == null ? CONTENT_URI.buildUpon().build()
					: CONTENT_URI.buildUpon().appendPath(categoryId).build();
		}

		public static Uri buildCategoryRidURI(String rid) {
			return CONTENT_URI.buildUpon().appendPath(RID)
					.appendPath(rid).build();
		}

		/** Reads the category ID from a category Uri. */
		public static String getCategoryId(Uri uri) {
			// Segment 0 is the table name categorys, so index 1 holds the id in categorys/<id>.
			return uri.getPathSegments().get(1);
		}

		public static String getCategoryRId(Uri uri) {
			// Index 2 fits the categorys/rid/<rid> shape from buildCategoryRidURI; on a
			// two-segment Uri like categorys/<id> the list get throws IndexOutOfBoundsException.
			return uri.getPathSegments().get(2);
		}
	}

	public static class Notes implements NotesColumns, BaseColumns {
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.maiku.note";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.maiku.note";

		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
				.appendPath(PATH_NOTES).build();
		/* exp */
		public static final Uri CONTENT_URI_EXP = BASE_CONTENT_URI.buildUpon()
				.appendPath(PATH_NOTES).appendPath(EXP).build();
		/**
		 * Gives notes/foreverdeleted.
		 */
		public static final Uri CONTENT_URI_FOREVER_DELETE = CONTENT_URI
				.buildUpon().appendPath(PATH_NOTES_FOREVER_DELETE).build();

		/** Builds the Uri of a single note. */
		public static Uri buildNoteUri(String noteId) {
			return CONTENT_URI.buildUpon().appendPath(noteId).build();
		}

		/** Builds the Uri for searching notes. */
		public static Uri buildSearchUri(String Query) {
			// appendPath encodes the query, so spaces and slashes stay inside one segment, and
			// getSearchQuery reads it back decoded from segment 2.
			return CONTENT_URI.buildUpon().appendPath(PATH_SEARCH)
					.appendPath(Query).build();
		}

		/** Builds the Uri for notes with a tag. */
		public static Uri buildTagUri(String searchTag) {
			// Gives notes/tag/<tag>, which getTag reads back from segment 2.
			return CONTENT_URI.buildUpon().appendPath(PATH_TAG)
					.appendPath(searchTag).build();
		}

		/**
		 * Builds the Uri of the attachments of a note.
		 */
		public static Uri buildAttachByNoteIDUri(String noteID) {
			// Gives notes/<id>/attachs, so getNoteId still finds the id at segment 1.
			return CONTENT_URI.buildUpon().appendPath(noteID)
					.appendPath(PATH_ATTACHS).build();
		}

		/**
		 * Works for both notes/<id> and notes/<id>/attachs; on search or tag Uris it returns
		 * "search" or "tag".
		 */
		public static String getNoteId(Uri uri) {
			return uri.getPathSegments().get(1);
		}

		/**
		 * Reads segment 2 of notes/search/<query>.
		 */
		public static String getSearchQuery(Uri uri) {
			return uri.getPathSegments().get(2);
		}

		public static String getTag(Uri uri) {
			return uri.getPathSegments().get(2);
		}
	}

	public static class Tags implements TagsColumns, BaseColumns {

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.maiku.tag";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.maiku.tag";

		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
				.appendPath(PATH_TAGS).build();
		/* exp */
		public static final Uri CONTENT_URI_EXP = BASE_CONTENT_URI.buildUpon()
				.appendPath(PATH_TAGS).appendPath(EXP).build();

		/** Builds the Uri of a single tag. */
		public static Uri buildTagUri(String tagID) {
			// Gives tags/<id>.
			return CONTENT_URI.buildUpon().appendPath(tagID).build();
		}
	}

	public static class Attachs implements AttachsColumns, BaseColumns {

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.maiku.attach";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.maiku.attach";

		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
				.appendPath(PATH_ATTACHS).build();
		/* exp */
		public static final Uri CONTENT_URI_EXP = BASE_CONTENT_URI.buildUpon()
				.appendPath(PATH_ATTACHS).appendPath(EXP).build();

		/** Builds the Uri of a single attachment. */
		public static Uri buildAttachUri(String AttachID) {
			// Gives attachs/<id>, which getAttachId reads back from segment 1.
			return CONTENT_URI.buildUpon().appendPath(AttachID).build();
		}

		/** Reads the attachment ID from an attachment Uri. */
		public static String getAttachId(Uri uri) {
			return uri.getPathSegments().get(1);
		}

	}
}
