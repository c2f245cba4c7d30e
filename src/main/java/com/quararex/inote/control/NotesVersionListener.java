/*
 * Single callback for showing note-version tips to the user.
 */
package com.quararex.inote.control;

public interface NotesVersionListener {
	
	public void showNoteVersionTips();
	
}
