package com.quararex.inote.util;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;

import com.quararex.inote.api.MaiKuStorageV2;

/**
 * A CursorLoader over the app's own database: it runs the SQL with its arguments instead of
 * asking a content provider. Callers reload it with restartLoader.
 */
public class MKCursorLoader extends CursorLoader {
	private final String mSql;
	private final String[] mArgs;

	public MKCursorLoader(Context context, String sql, String[] args) {
		super(context);
		mSql = sql;
		mArgs = args;
	}

	@Override
	public Cursor loadInBackground() {
		Cursor cursor = MaiKuStorageV2.getInstance().getReadOnlyDb().rawQuery(mSql, mArgs);
		if (cursor != null) {
			// fills the window here, off the main thread
			cursor.getCount();
		}
		return cursor;
	}
}
