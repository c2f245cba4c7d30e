/*
 * Adds the camcorder's controls to the head-up display's indicator bar. One grouped indicator
 * collects the single-level settings, and separate indicators follow for white balance, video
 * flash mode and video quality. The caller passes the orientation and camera id to initialize,
 * which stores them before running the base setup. The bar is then rotated to the stored
 * orientation once every component is in place.
 */
package com.quararex.inote.activity.camera.ui;

import android.content.Context;

import com.quararex.inote.activity.camera.ListPreference;
import com.quararex.inote.activity.camera.PreferenceGroup;

public class CamcorderHeadUpDisplay extends HeadUpDisplay {
	@SuppressWarnings("unused")
	private static final String TAG = "CamcorderHeadUpDisplay";

	private int mInitialOrientation;
	private OtherSettingsIndicator mOtherSettings;
	private int mcamid;

	public CamcorderHeadUpDisplay(Context context) {
		super(context);
	}

	/**
	 * Sets the fields before calling the base initializer, so the orientation is already there if
	 * the indicator bar is built from inside that call.
	 */
	public void initialize(Context context, PreferenceGroup group,
			int orientation, int cameraId) {
		mcamid = cameraId;
		mInitialOrientation = orientation;
		super.initialize(context, group);
	}

	@Override
	protected void initializeIndicatorBar(Context context, PreferenceGroup group) {
		super.initializeIndicatorBar(context, group);
		// Add the single level preferences to OtherSettings indicator.	
		ListPreference[] prefs = getListPreferences(group,
					"pref_camera_focusmode_key",
					"pref_camera_exposure_key",
					"pref_camera_scenemode_key",
					"pref_camera_picturesize_key",
					"pref_camera_jpegquality_key",
					"pref_camera_coloreffect_key");

		mOtherSettings = new OtherSettingsIndicator(context, prefs);
		// The restore click goes to mListener only when one is set, so with no listener it does
		// nothing.
		mOtherSettings.setOnRestorePreferencesClickedRunner(new Runnable() {
			@Override
			public void run() {
				if (mListener != null)
					mListener.onRestorePreferencesClicked();
			}
		});
		// Add the level preferences to the indicator bar.		
		mIndicatorBar.addComponent(mOtherSettings);
		addIndicator(context, group, "pref_camera_whitebalance_key");
		addIndicator(context, group, "pref_camera_video_flashmode_key");
		addIndicator(context, group, "pref_video_quality_key");

		// Runs last, after all components are added, so the rotation covers each of them.
		mIndicatorBar.setOrientation(mInitialOrientation);
	}
}
