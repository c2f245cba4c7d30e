package com.quararex.inote.accounts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.quararex.inote.AppRunner;

import org.robolectric.shadows.ShadowToast;

/** What the account tests share: the form fields, the phone's SIM, the toasts. */
final class Accounts {
	private Accounts() {
	}

	static void type(Activity screen, int field, String text) {
		((EditText) screen.findViewById(field)).setText(text);
	}

	/** The phone's SIM: ready with this number (null: no number on it), or no SIM (absent). */
	static void sim(boolean ready, String number) {
		TelephonyManager tm = (TelephonyManager) AppRunner.app().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSimState(ready ? TelephonyManager.SIM_STATE_READY : TelephonyManager.SIM_STATE_ABSENT);
		shadowOf(tm).setLine1Number(number);
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** How many requests for this path (host and path, e.g. "passport.notes.example/service/register") the server got. */
	static int requests(String path) {
		int n = 0;
		for (String request : AppRunner.server().getRequests()) {
			if (request.split(" ", 2)[1].startsWith(path)) {
				n++;
			}
		}
		return n;
	}
}
