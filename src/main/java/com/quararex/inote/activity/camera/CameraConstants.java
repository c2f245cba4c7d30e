/*
 * Shared constants for the camera package: a MediaStore image projection, intent extra keys, a
 * target image size, activity request codes, a mutable flash mode and filter button ids.
 */
package com.quararex.inote.activity.camera;

import android.hardware.Camera.Parameters;
import android.provider.MediaStore;

import com.quararex.inote.R;

public final class CameraConstants {
	/**
	 * Cursors queried with this projection return id, file path and orientation at column indexes
	 * 0, 1 and 2.
	 */
	public static final String Projection[] = new String[] {
		MediaStore.Images.ImageColumns._ID,
		MediaStore.Images.ImageColumns.DATA,
		MediaStore.Images.ImageColumns.ORIENTATION };
	public static final String EXTRA_MAIKU_CAMERA = "ExtraMaiKuCamear";
	public static final String EXTRA_PIC = "ExtraPic";
	public static final String FLASH_MODE = "FlashMode";

	public static final String FolderName = "MaikuCamera";
	public static final int WidthImage = 1280;
	public static final int HeightImage = 960;

	public static final int REQ_IMAGE_PICK = 100;
	public static final int PHOTO_CROP_REQUEST_CODE = 101;
	public static final int PHOTO_EDIT_REQUEST_CODE = 102;
	
	/**
	 * Non-final, so code can change it at runtime; it starts at auto.
	 */
	public static String FlashModeType = Parameters.FLASH_MODE_AUTO;
	
	public static int[] FilterImage = new int[] {
		R.id.originalButton, R.id.invertButton, R.id.sobeledgeButton,
			R.id.grayScaleButton, R.id.sepiaButton, R.id.rgbBlueButton,
			R.id.rgbYellowButton, R.id.rgbRedButton, R.id.exposureButton };
}
