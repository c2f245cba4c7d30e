/*
 * Accepts only non-directory files whose lowercased name ends in one of the listed image
 * extensions.
 */
package com.quararex.inote.galley;

import java.io.File;
import java.io.FileFilter;

public class CategoryFileFilter implements FileFilter {

	@Override
	public boolean accept(File f) {
		if(f.isDirectory()) {
			return false;
		}
		String name = f.getName().toLowerCase();
		
		// "Photo.JPG" lowercases to "photo.jpg" and matches; ".png" fails because ^.+ needs at
		// least one character before the dot.
		return name.matches("^.+\\.(jpg|png|bmp|jpeg|jpe|gif|tif|tga)$");
	}

}
