/*
 * A WebView subclass. Each of its three constructors calls an empty init hook, so it behaves like
 * a plain WebView and can be created from code or inflated from XML, with or without a style.
 */
package com.quararex.inote.activity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class EditableWebView extends WebView {

	public EditableWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public EditableWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public EditableWebView( Context context) {
		super(context);
		init();
	}
	
	private void init(){
	}

}
