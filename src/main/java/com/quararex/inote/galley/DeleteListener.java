/*
 * Callbacks for deletion: closing a delete dialog by position, deleting by name, and removing a
 * FileInfo.
 */
package com.quararex.inote.galley;

public interface DeleteListener {
	public void closeDeleteDialog(int position);
	public void deleteName(String name);
	public void removeFileInfo(FileInfo fileInfo);
}
