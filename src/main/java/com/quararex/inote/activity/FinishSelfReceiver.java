package com.quararex.inote.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Closes its screen on the local broadcast "com.note.finishself" (quit, and the lock screens' back),
 * which the base screens register for the whole time they exist.
 */
class FinishSelfReceiver extends BroadcastReceiver {
	static final String ACTION = "com.note.finishself";

	private final Activity activity;

	private FinishSelfReceiver(Activity activity) {
		this.activity = activity;
	}

	static FinishSelfReceiver register(Activity activity) {
		FinishSelfReceiver receiver = new FinishSelfReceiver(activity);
		LocalBroadcastManager.getInstance(activity).registerReceiver(receiver,
				new IntentFilter(ACTION));
		return receiver;
	}

	void unregister() {
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(this);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		activity.finish();
	}
}
