/*
 * Holds one QR history entry and turns it into a database row for the current user, storing the
 * bitmap as PNG bytes only when a bitmap is set.
 */
package com.quararex.inote.model;

import android.content.ContentValues;
import android.graphics.Bitmap;

import com.quararex.inote.Inote;

import java.io.ByteArrayOutputStream;

public class QRHistoryItem {

	public long id;
	public String content;
	public Bitmap bitmap;

	public ContentValues toContentValue() {
		ContentValues values = new ContentValues();
		values.put("uid", Inote.getUserID());
		values.put("content", this.content);
		ByteArrayOutputStream out = null;
		try {
			byte[] buffer = null;
			if (bitmap != null) {
				out = new ByteArrayOutputStream();
				// PNG is lossless, so Android ignores the quality value 80 here.
				bitmap.compress(Bitmap.CompressFormat.PNG, 80, out);
				buffer = out.toByteArray();
			}
			if (buffer != null)
				values.put("bitmap", buffer);
			if (out != null)
				out.close();
		} catch (Exception e) {
		}
		return values;
	}

}
