package com.quararex.inote.galley;

import java.io.File;

/**
 * One file in a viewer or file list, with its icon and the rotation it is shown with. Two entries
 * are equal when they hold the same file.
 */
public class FileInfo {
	private File file;
	private int rotate;

	public FileInfo() {
	}

	/**
	 * The icon is not kept: nothing shows it.
	 */
	public FileInfo(File file, int iconRes) {
		this.file = file;
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public int getRotate() {
		return rotate;
	}

	public void setRotate(int rotate) {
		this.rotate = rotate;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof FileInfo)) {
			return false;
		}
		File other = ((FileInfo) o).file;
		return file == null ? other == null : file.equals(other);
	}

	@Override
	public int hashCode() {
		return file == null ? 0 : file.hashCode();
	}
}
