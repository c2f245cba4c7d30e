package com.quararex.inote.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.quararex.inote.AppRunner;
import com.quararex.inote.R;
import com.quararex.inote.activity.NoteEditActivity;
import com.quararex.inote.activity.camera.CropActivity;
import com.quararex.inote.activity.camera.FilterButton;
import com.quararex.inote.activity.camera.PicEditorActivity;
import com.quararex.inote.api.MaiKuStorageV2;
import com.quararex.inote.model.AttachFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;

/** The photo filter editor, after a photo taken from a new note's editor. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoEditorTest {
	// the photo's right half; its left half is black
	private static final int PHOTO = Color.rgb(64, 128, 192);

	/** Each filter button, and the colour it makes of the photo's right half (worked out by hand). */
	private static final int[][] FILTERS = { { R.id.invertButton, 191, 127, 63 }, { R.id.grayScaleButton, 116, 116, 116 },
			{ R.id.sepiaButton, 160, 142, 111 }, { R.id.rgbBlueButton, 29, 96, 123 }, { R.id.rgbYellowButton, 63, 124, 91 },
			{ R.id.rgbRedButton, 64, 93, 132 }, { R.id.sobeledgeButton, 0, 0, 0 }, { R.id.originalButton, 64, 128, 192 },
			{ R.id.exposureButton, 111, 223, 255 } };

	private static boolean close(int pixel, int r, int g, int b) {
		return Math.abs(Color.red(pixel) - r) <= 6 && Math.abs(Color.green(pixel) - g) <= 6
				&& Math.abs(Color.blue(pixel) - b) <= 6;
	}

	/** The picture the editor's page shows, once it is loaded and the filters can be chosen again. */
	private static Bitmap shown(PicEditorActivity pics) {
		ViewPager pager = (ViewPager) pics.findViewById(R.id.editorViewPager);
		AppRunner.waitUntil("the photo on the page", () -> pager.getChildCount() == 1
				&& ((ImageView) pager.getChildAt(0).findViewById(R.id.capImage)).getDrawable() instanceof BitmapDrawable
				&& pics.findViewById(R.id.exposureButton).isEnabled());
		return ((BitmapDrawable) ((ImageView) pager.getChildAt(0).findViewById(R.id.capImage)).getDrawable()).getBitmap();
	}

	/** The camera app takes the photo the editor asks for; gives the editor's request for the filter editor. */
	private static Intent takePhoto(NoteEditActivity editor) throws Exception {
		Intent capture = AppRunner.nextStarted();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Media.picture(new File(output.getPath()), 200, 150, PHOTO);
		shadowOf(editor).receiveResult(capture, Activity.RESULT_OK, new Intent());
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(editor).peekNextStartedActivityForResult().intent;
	}

	@Test
	public void eachFilterChangesTheShownPhotoAndTheLastOneIsSavedAsTheNotesAttachment() throws Exception {
		NoteEditActivity editor = AppRunner.newNote(AppRunner.tryOffline(), R.id.create_photo_note);
		Intent request = takePhoto(editor);
		PicEditorActivity pics = AppRunner.follow(PicEditorActivity.class);
		assertTrue(close(shown(pics).getPixel(150, 75), 64, 128, 192));

		for (int[] filter : FILTERS) {
			AppRunner.click(pics, filter[0]);
			assertTrue(((FilterButton) pics.findViewById(filter[0])).isChecked());
			Bitmap shown = shown(pics);
			int pixel = shown.getPixel(150, 75);
			assertTrue(pics.getResources().getResourceEntryName(filter[0]) + " shows " + Integer.toHexString(pixel),
					close(pixel, filter[1], filter[2], filter[3]));
		}
		// the edge between the halves is what the edge filter keeps
		AppRunner.click(pics, R.id.sobeledgeButton);
		Bitmap edges = shown(pics);
		assertTrue(Color.red(edges.getPixel(100, 75)) > 200 && Color.red(edges.getPixel(50, 75)) < 20);
		AppRunner.click(pics, R.id.exposureButton);
		shown(pics);

		AppRunner.click(pics, R.id.okImage);
		AppRunner.waitUntil("the filtered photo saved", pics::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(pics).getResultCode());
		shadowOf(editor).receiveResult(request, Activity.RESULT_OK, shadowOf(pics).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();

		List<AttachFile> files = MaiKuStorageV2.getAttachFileListByNote_ID(Media.newestNoteId());
		assertEquals(1, files.size());
		Bitmap saved = BitmapFactory.decodeFile(files.get(0).getFile().getPath());
		int x = saved.getWidth() * 3 / 4, y = saved.getHeight() / 2;
		assertTrue(Integer.toHexString(saved.getPixel(x, y)), close(saved.getPixel(x, y), 111, 223, 255));
	}

	@Test
	public void theCroppedPartReplacesThePhoto() throws Exception {
		NoteEditActivity editor = AppRunner.newNote(AppRunner.tryOffline(), R.id.create_photo_note);
		takePhoto(editor);
		PicEditorActivity pics = AppRunner.follow(PicEditorActivity.class);
		shown(pics);

		AppRunner.click(pics, R.id.cutImage);
		Intent crop = shadowOf(pics).peekNextStartedActivityForResult().intent;
		CropActivity cropper = AppRunner.follow(CropActivity.class);
		// the frame, a tenth in from each edge, is dragged by its top left corner to the middle
		View frame = cropper.findViewById(R.id.image);
		RectF photo = new RectF(0, 0, 200, 150);
		((ImageView) frame).getImageMatrix().mapRect(photo);
		float x = photo.left + photo.width() / 10, y = photo.top + photo.height() / 10;
		Media.stroke(frame, x, y, photo.centerX(), photo.centerY());
		AppRunner.click(cropper, R.id.save);
		assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
		shadowOf(pics).receiveResult(crop, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());

		// the right lower part of the photo is left: its own colour, about 80 by 60
		Bitmap part = shown(pics);
		assertTrue(part.getWidth() + "x" + part.getHeight(), Math.abs(part.getWidth() - 80) <= 4 && Math.abs(part.getHeight() - 60) <= 4);
		assertTrue(close(part.getPixel(part.getWidth() / 2, part.getHeight() / 2), 64, 128, 192));
	}

	@Test
	public void anUnreadablePhotoLeavesTheFiltersUsableAndCanBeRemoved() throws Exception {
		NoteEditActivity editor = AppRunner.newNote(AppRunner.tryOffline(), R.id.create_photo_note);
		Intent capture = AppRunner.nextStarted();
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// the camera app leaves a file that is no picture
		Media.file(new File(output.getPath()), "not a picture");
		shadowOf(editor).receiveResult(capture, Activity.RESULT_OK, new Intent());
		shadowOf(Looper.getMainLooper()).idle();
		PicEditorActivity pics = AppRunner.follow(PicEditorActivity.class);
		ViewPager pager = (ViewPager) pics.findViewById(R.id.editorViewPager);
		AppRunner.waitUntil("the page loaded", () -> pager.getChildCount() == 1
				&& pager.getChildAt(0).findViewById(R.id.capCloseImage).getVisibility() == View.VISIBLE);

		// a filter asked for: the page loads again and the filters can be chosen once more
		AppRunner.click(pics, R.id.grayScaleButton);
		AppRunner.waitUntil("the filters usable again", () -> pics.findViewById(R.id.exposureButton).isEnabled()
				&& pager.getChildCount() == 1
				&& pager.getChildAt(0).findViewById(R.id.capCloseImage).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, pager.getChildAt(0).findViewById(R.id.loadProgressBar).getVisibility());

		// and the photo can be taken out
		AppRunner.click(pager.getChildAt(0).findViewById(R.id.capCloseImage));
		assertTrue(pics.isFinishing());
	}
}
