/*
 * A Dialog whose Back key can be redirected to a stop flag: while a StopListener is set, Back
 * calls setStop(true) and the dialog stays open; without one, the platform's default handling
 * applies.
 */
package com.quararex.inote.galley;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

public class FileProgressDialog extends Dialog {

	public FileProgressDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	public FileProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	public FileProgressDialog(Context context) {
		super(context);
	}

	public StopListener getStopListener() {
		return stopListener;
	}

	public void setStopListener(StopListener stopListener) {
		this.stopListener = stopListener;
	}

	private StopListener stopListener;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the key, so super.onKeyDown never runs and the dialog is not
		// dismissed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (stopListener != null) {
				stopListener.setStop(true);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

}
