/*
 * Callbacks reporting attachment totals against a limit, plus per-index size or failure problems.
 */
package com.quararex.inote.control;

public interface AttachNotificationListener {

	public void refreshAttachNotification(int total, int limit);
	
	public void noSpaceOrFileLarge(int index);
	
	public void failAttachNotification(int index, String attachName);
}
