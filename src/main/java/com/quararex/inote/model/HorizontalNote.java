package com.quararex.inote.model;

import android.graphics.Bitmap;

/**
 * What HorizontalNoteLoader caches for one note: its picture (or null), title, plain-text
 * content and whether it is encrypted (1).
 */
public class HorizontalNote {
	private Bitmap bitmap;
	private String title;
	private String content;
	private int encry;

	public HorizontalNote(Bitmap bitmap, String title, String content, int encry) {
		this.bitmap = bitmap;
		this.title = title;
		this.content = content;
		this.encry = encry;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public int getEncry() {
		return encry;
	}
}
