package com.quararex.inote.activity.camera;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.provider.MediaStore;
import android.util.Log;

/**
 * Hands over to the device's camera app.
 */
public class MenuHelper {

	/**
	 * Opens the still camera; nothing happens when no app offers it.
	 */
	public static void gotoCameraMode(Activity activity) {
		try {
			activity.startActivity(new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA));
		} catch (ActivityNotFoundException e) {
			Log.e("MenuHelper", "no camera app", e);
		}
	}
}
