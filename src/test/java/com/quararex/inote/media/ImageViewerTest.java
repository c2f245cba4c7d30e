/*
 * Robolectric tests of ImagesViewerActivity, opened either through view from a note's attachment
 * list or directly on a content Uri. The viewer is driven with swipe, its zoom and rotate buttons,
 * and lifecycle steps from AppRunner.controller. The shown picture is read back from the
 * ImageViewTouch's BitmapDrawable and judged by its width or a pixel's colour. Media.picture makes
 * each test picture black on its left half and its chosen colour on the right.
 */
package com.quararex.inote.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.quararex.inote.AppRunner;
import com.quararex.inote.R;
import com.quararex.inote.activity.AttachListActivity;
import com.quararex.inote.activity.TabManagerActivity;
import com.quararex.inote.galley.ImageViewTouch;
import com.quararex.inote.galley.ImagesViewerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;

/** The image viewer, opened on a picture of a note's attachment list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageViewerTest {

	/** Taps the picture in the note's list and opens the viewer it asks for. */
	private static ImagesViewerActivity view(AttachListActivity list, String name) {
		Media.tap(list, name);
		return (ImagesViewerActivity) AppRunner.open(AppRunner.nextStarted());
	}

	/** A quick swipe across the screen, from right to left (next) or left to right (previous). */
	private static void swipe(ImagesViewerActivity viewer, boolean next) {
		View root = viewer.findViewById(R.id.rootLayout);
		// A next swipe runs from x 260 to x 40, and a previous swipe the other way.
		float from = next ? 260 : 40, to = next ? 40 : 260;
		long t = SystemClock.uptimeMillis();
		// The four events stay at y 200 and are 10 ms apart, covering 30 ms in all, so the move is
		// fast enough to count as a swipe.
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 200, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (from + to) / 2, 200, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, to, 200, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, to, 200, 0));
		// Gives the viewer 100 ms to switch pictures before it is checked.
		AppRunner.idleFor(100);
	}

	private static String title(ImagesViewerActivity viewer) {
		return ((TextView) viewer.findViewById(R.id.activityTitle)).getText().toString();
	}

	private static Bitmap shown(ImagesViewerActivity viewer) {
		// The shown drawable is cast directly to BitmapDrawable to reach its bitmap.
		return ((BitmapDrawable) ((ImageViewTouch) viewer.findViewById(R.id.image)).getDrawable()).getBitmap();
	}

	@Test
	public void theNotesPicturesAreBrowsedZoomedAndTurned() throws Exception {
		TabManagerActivity main = AppRunner.tryOffline();
		// Three pictures and one text file; only the pictures are counted by the viewer.
		Media.note("garden", Media.picture(Media.temp("rose.jpg"), 200, 100, Color.RED),
				Media.picture(Media.temp("leaf.jpg"), 200, 100, Color.GREEN),
				Media.picture(Media.temp("sky.jpg"), 200, 100, Color.BLUE), Media.file(Media.temp("list.txt"), "seeds"));
		ImagesViewerActivity viewer = view(Media.attachments(main, "garden"), "leaf.jpg");
		assertEquals("leaf.jpg", title(viewer));
		// The Java literal "2\\3" is the text 2\3, meaning leaf.jpg is the second of three
		// pictures and list.txt is left out.
		assertTrue(((TextView) viewer.findViewById(R.id.imageorder)).getText().toString().startsWith("2\\3"));
		// Point (150, 50) lies in the right half of a 200-wide picture, so it shows the colour
		// rather than black.
		assertTrue(Media.near(shown(viewer).getPixel(150, 50), Color.GREEN));

		swipe(viewer, true);
		assertEquals("sky.jpg", title(viewer));
		swipe(viewer, true);
		// A further next swipe on the last picture stays on sky.jpg.
		assertEquals("sky.jpg", title(viewer));
		swipe(viewer, false);
		swipe(viewer, false);
		// Two previous swipes from sky.jpg lead back through leaf.jpg to rose.jpg.
		assertEquals("rose.jpg", title(viewer));
		assertTrue(Media.near(shown(viewer).getPixel(150, 50), Color.RED));

		ImageViewTouch image = (ImageViewTouch) viewer.findViewById(R.id.image);
		AppRunner.click(viewer, R.id.imageenlarge);
		// Enlarging doubles the scale, and reducing brings it back to 1.
		assertEquals(2f, image.getScale(), 0.01f);
		AppRunner.click(viewer, R.id.imagereduce);
		assertEquals(1f, image.getScale(), 0.01f);

		// the wide picture stands upright once turned
		AppRunner.click(viewer, R.id.image_rotate_right);
		// The picture's 200 by 100 bounds are mapped through the view's matrix; after a right turn
		// the result must be taller than it is wide.
		RectF shownRect = new RectF(0, 0, 200, 100);
		image.getImageMatrix().mapRect(shownRect);
		assertTrue(shownRect.toString(), shownRect.height() > shownRect.width());
	}

	@Test
	public void aDamagedPictureDoesNotHideTheOthers() throws Exception {
		TabManagerActivity main = AppRunner.tryOffline();
		Media.note("album", Media.picture(Media.temp("good.jpg"), 200, 100, Color.BLUE),
				Media.file(Media.temp("broken.jpg"), "not a picture"));
		ImagesViewerActivity viewer = view(Media.attachments(main, "album"), "broken.jpg");
		// The damaged file still counts as the second of two pictures.
		assertTrue(((TextView) viewer.findViewById(R.id.imageorder)).getText().toString().startsWith("2\\2"));
		swipe(viewer, false);
		assertEquals("good.jpg", title(viewer));
		// Swiping back shows good.jpg at its full width of 200.
		assertEquals(200, shown(viewer).getWidth());
	}

	@Test
	public void aPictureFromAMessageIsStillShownWhenTheViewerIsReturnedTo() throws Exception {
		AppRunner.tryOffline();
		File part = Media.picture(Media.temp("part.png"), 200, 100, Color.BLUE);
		shadowOf(AppRunner.app().getContentResolver()).registerInputStream(Uri.parse("content://mms/part/5"),
				new FileInputStream(part));
		// The viewer gets only the message Uri; a shown width of 200 matches part.png.
		Intent open = new Intent("android.intent.action.VIEW_INOTE", Uri.parse("content://mms/5"));
		open.setClass(AppRunner.app(), ImagesViewerActivity.class);
		ImagesViewerActivity viewer = (ImagesViewerActivity) AppRunner.open(open);
		assertEquals(200, shown(viewer).getWidth());

		// another screen comes over the viewer, then the user comes back
		AppRunner.controller(viewer).pause().stop();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(viewer.isFinishing());
		AppRunner.controller(viewer).restart().start().resume();
		shadowOf(Looper.getMainLooper()).idle();
		Bitmap back = shown(viewer);
		// After restart and resume, the same picture must still be shown.
		assertTrue("the picture is gone", back != null && back.getWidth() == 200);
	}
}
