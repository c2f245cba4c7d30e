/*
 * Listener interface for picture editing with one no-argument callback.
 */
package com.quararex.inote.control;

public interface OnPicEditorListener {	
	public void onDelete();//删除图片回调事件
}
