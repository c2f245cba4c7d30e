package com.quararex.inote.activity;

import android.app.ActivityGroup;
import android.os.Bundle;

/** The base of the app's screens: each one closes on the "com.note.finishself" broadcast. */
public class BaseActivityGroup extends ActivityGroup {
	private FinishSelfReceiver finishSelfReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finishSelfReceiver = FinishSelfReceiver.register(this);
	}

	@Override
	protected void onDestroy() {
		finishSelfReceiver.unregister();
		super.onDestroy();
	}
}
