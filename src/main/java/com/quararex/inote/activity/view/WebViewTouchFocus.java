/*
 * A WebView with JavaScript enabled that exposes a bridge object to page scripts under the name
 * getCursorTextView. Script calls on the bridge are forwarded to whatever
 * WebViewTouchFocusListener has been set. When no listener is set they are dropped, except that
 * the log calls still write their message. Every constructor runs init, so the bridge exists
 * however the view is created.
 */
package com.quararex.inote.activity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

public class WebViewTouchFocus extends WebView{
	
	class WebViewTouchJavaScriptInterface {
		/**
		 * Only methods with this annotation can be reached from script, and they are invoked on a
		 * WebView background thread rather than the UI thread, so listener implementations must
		 * post any view work.
		 */
		@JavascriptInterface
		public void setCursorTextViewContent(String noteContent) {
			if (webViewTouchFocusListener != null) {
				webViewTouchFocusListener.setCursorTextViewContent(noteContent);
			}
		}
		@JavascriptInterface
		public void addMaiuContent() {
			if (webViewTouchFocusListener != null) {
				webViewTouchFocusListener.addMaiuContent();
			}
		}
		@JavascriptInterface
		public void saveMaiuContent() {
			if (webViewTouchFocusListener != null) {
				webViewTouchFocusListener.saveMaiuContent();
			}
		}
		
		
		@JavascriptInterface
		public void outLogMessage(String message) {
			Log.d("EditInoteJS", message);
		}

		@JavascriptInterface
		public void setCaretStringsCallBack(String isEditState, String isLastLine) {
			Log.d("EditInoteJS", isEditState + "+++++" + isLastLine);
			if (webViewTouchFocusListener != null) {
				webViewTouchFocusListener.setCaretStringsCallBack(isEditState,
						isLastLine);
			}
		}
	}
	
	private WebViewTouchFocusListener webViewTouchFocusListener;
	
	public WebViewTouchFocusListener getWebViewTouchFocusListener() {
		return webViewTouchFocusListener;
	}
	
	public void setWebViewTouchFocusListener(
			WebViewTouchFocusListener webViewTouchFocusListener) {
		this.webViewTouchFocusListener = webViewTouchFocusListener;
	}
	
	public static interface WebViewTouchFocusListener {
		void setCursorTextViewContent(String noteContent);
		void addMaiuContent();
		void saveMaiuContent();
		void setCaretStringsCallBack(String isEditState, String isLastLine);

	}
	
	public WebViewTouchFocus(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public WebViewTouchFocus(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public WebViewTouchFocus(Context context) {
		super(context);
		init();
	}
	
	private void init() {
		getSettings().setJavaScriptEnabled(true);
		
		this.addJavascriptInterface(
                new WebViewTouchJavaScriptInterface(),"getCursorTextView");
	}

}
