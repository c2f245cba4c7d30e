package com.quararex.inote.model;

import android.graphics.Bitmap;

/**
 * What AttachLoader caches for one attachment row: its name, its picture (or null) and the
 * size and date text.
 */
public class Attach {
	private String name;
	private Bitmap bitmap;
	private String info;

	public Attach(String name, Bitmap bitmap, String info) {
		this.name = name;
		this.bitmap = bitmap;
		this.info = info;
	}

	public String getName() {
		return name;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public String getInfo() {
		return info;
	}
}
