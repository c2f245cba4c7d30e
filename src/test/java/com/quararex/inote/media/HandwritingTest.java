/*
 * Robolectric tests of the two drawing screens that a new note's editor opens inside
 * DrawPenActivity: the handwriting pad (PenActivity) and the free canvas (DrawActivity). Strokes
 * are put on the drawing view with Media.stroke, and pen colour and size are changed through the
 * screens' buttons and popups. Two of the tests then go through save, which clicks save, passes
 * the host's result back to the editor and checks the note's stored picture and strokes file.
 * Pictures are judged by colour: Media.width counts columns that hold a pixel within 40 per
 * channel of a colour.
 */
package com.quararex.inote.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.quararex.inote.AppRunner;
import com.quararex.inote.R;
import com.quararex.inote.activity.NoteEditActivity;
import com.quararex.inote.activity.TabManagerActivity;
import com.quararex.inote.activity.drawpen.DrawActivity;
import com.quararex.inote.activity.drawpen.DrawPenActivity;
import com.quararex.inote.activity.drawpen.PenActivity;
import com.quararex.inote.activity.view.DrawNotePageView;
import com.quararex.inote.api.MaiKuStorageV2;
import com.quararex.inote.model.AttachFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;
import java.util.Locale;

/** Handwriting and drawing, opened from a new note's editor; what is saved becomes the note's attachment. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HandwritingTest {

	/**
	 * Saves on the host screen and hands its result back to the editor, as Android does. The note
	 * then has one picture, prefix + time + ".jpg", and beside it its strokes (the same name with the
	 * strokes extension) to work on later. Gives the picture.
	 */
	private static Bitmap save(NoteEditActivity editor, Intent request, DrawPenActivity host, String prefix,
			String strokes) {
		AppRunner.click(host, R.id.saveButton);
		// Saving finishes the host, so waiting for isFinishing means the result has been set.
		AppRunner.waitUntil("the save", host::isFinishing);
		// the host is a group: its shadow is AppRunner's, an ActivityInGroup
		ShadowActivity result = Shadow.extract(host);
		assertEquals(Activity.RESULT_OK, result.getResultCode());
		// The host's result intent is passed to the editor under the request it answers; idling
		// lets the editor store the picture.
		shadowOf(editor).receiveResult(request, Activity.RESULT_OK, result.getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();

		// The editor put the note's id into the request as "_id".
		List<AttachFile> files = MaiKuStorageV2.getAttachFileListByNote_ID(request.getLongExtra("_id", 0));
		// The list holds only the picture; the strokes file is not counted in it, but it can be
		// found by name below.
		assertEquals(1, files.size());
		AttachFile picture = files.get(0);
		assertTrue(picture.getFileName(), picture.getFileName().matches(prefix + "\\d+\\.jpg"));
		// For example, hw_123.jpg with ".hw" becomes hw_123.hw.
		String source = picture.getFileName().replace(".jpg", strokes);
		assertTrue(MaiKuStorageV2.getAttachByNote_idAndName(source, picture.getNote_id()).getFile().exists());
		return BitmapFactory.decodeFile(picture.getFile().getPath());
	}

	@Test
	public void writtenCharactersInTheChosenColourBecomeThePicturePlusStrokesOfTheNote() {
		TabManagerActivity main = AppRunner.tryOffline();
		// The pen-note entry opens an editor that at once starts the handwriting screen for a
		// result.
		NoteEditActivity editor = AppRunner.newNote(main, R.id.create_pen_note);
		Intent request = shadowOf(editor).peekNextStartedActivityForResult().intent;
		DrawPenActivity host = AppRunner.follow(DrawPenActivity.class);
		PenActivity pen = (PenActivity) host.getLocalActivityManager().getCurrentActivity();
		DrawNotePageView page = (DrawNotePageView) pen.findViewById(R.id.draw_content);

		// two characters, and the second taken back
		View surface = pen.findViewById(R.id.draw_note_view);
		// A horizontal stroke at y 100, from x 10 to x 310, is written as one character.
		Media.stroke(surface, 10, 100, 60, 100, 110, 100, 160, 100, 210, 100, 260, 100, 310, 100);
		AppRunner.idleFor(400);
		Media.stroke(surface, 100, 40, 100, 120, 100, 200);
		AppRunner.idleFor(400);
		assertEquals(2, page.fontList.size());
		// The delete button removes the most recent character, dropping the count from two to one.
		AppRunner.click(pen, R.id.draw_edit_delete);
		assertEquals(1, page.fontList.size());

		// larger writing: the line on the page grows
		int dark = editor.getResources().getColor(R.color.dark_pen);
		// The width of the dark writing before the size change is the baseline.
		int before = Media.width(Media.draw(page), dark);
		AppRunner.click(pen, R.id.draw_edit_size);
		AppRunner.click(pen, R.id.hw_size_plus);
		// One step up in size must widen the drawn dark area by more than 4 columns.
		assertTrue(Media.width(Media.draw(page), dark) > before + 4);

		// then a red character
		AppRunner.click(pen, R.id.draw_edit_pen);
		AppRunner.click(pen, R.id.hw_color_red);
		Media.stroke(surface, 10, 150, 110, 150, 210, 150, 310, 150);
		AppRunner.idleFor(400);
		assertEquals(2, page.fontList.size());

		// The saved picture of a handwritten note is named hw_ plus digits, and its strokes file
		// ends in .hw.
		Bitmap image = save(editor, request, host, "hw_", ".hw");
		assertTrue(Media.width(image, dark) > before);
		// The red character must span more than 20 columns of the saved picture.
		assertTrue(Media.width(image, editor.getResources().getColor(R.color.red_pen)) > 20);
		// and the editor's strip shows the picture
		assertEquals(1, ((LinearLayout) editor.findViewById(R.id.editBarLayout)).getChildCount());
	}

	private static View popup() {
		// The canvas's colour and size pickers appear in popup windows, so the content of the
		// latest popup is where their buttons are found.
		return shadowOf(AppRunner.app()).getLatestPopupWindow().getContentView();
	}

	@Test
	public void drawnStrokesInTheChosenColourAndWidthBecomeThePictureOfTheNote() {
		TabManagerActivity main = AppRunner.tryOffline();
		NoteEditActivity editor = AppRunner.newNote(main, R.id.create_new_note);
		AppRunner.click(editor, R.id.drawingButton);
		Intent request = shadowOf(editor).peekNextStartedActivityForResult().intent;
		DrawPenActivity host = AppRunner.follow(DrawPenActivity.class);
		DrawActivity draw = (DrawActivity) host.getLocalActivityManager().getCurrentActivity();
		View canvas = draw.findViewById(R.id.drawview);

		// a thin dark line, and a stroke taken back
		Media.stroke(canvas, 20, 100, 150, 100, 280, 100);
		// A short vertical stroke at x 150, from y 20 to y 60, which the delete button then takes
		// back.
		Media.stroke(canvas, 150, 20, 150, 40, 150, 60);
		AppRunner.click(draw, R.id.deleteImage);
		// a red line at the widest size
		AppRunner.click(draw, R.id.colorImage);
		AppRunner.click(popup().findViewById(R.id.redImage));
		AppRunner.click(draw, R.id.paintSizeImage);
		AppRunner.click(popup().findViewById(R.id.biggerImage));
		Media.stroke(canvas, 20, 200, 150, 200, 280, 200);

		Bitmap image = save(editor, request, host, "scrawl_", ".scrawl");
		int dark = editor.getResources().getColor(R.color.dark_pen);
		int red = editor.getResources().getColor(R.color.red_pen);
		// Point (150, 100) lies on the first, dark line.
		assertTrue(Media.near(image.getPixel(150, 100), dark));
		// Point (150, 40) lay on the deleted stroke and must be blank white.
		assertTrue(Media.near(image.getPixel(150, 40), Color.WHITE));
		int thin = 0, wide = 0;
		// Column x 150 crosses both horizontal lines, so counting dark and red pixels down it
		// measures each line's thickness; the red one must be more than three times as thick.
		for (int y = 0; y < image.getHeight(); y++) {
			thin += Media.near(image.getPixel(150, y), dark) ? 1 : 0;
			wide += Media.near(image.getPixel(150, y), red) ? 1 : 0;
		}
		assertTrue(thin + " " + wide, thin > 0 && wide > 3 * thin);
	}

	@Test
	public void writingKeepsItsStrokesWhereNumbersAreWrittenWithADecimalComma() {
		// The default locale is set to Germany, where decimals are written with a comma, for this
		// test only; the finally block restores it so later tests keep their own locale.
		Locale before = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			TabManagerActivity main = AppRunner.tryOffline();
			NoteEditActivity editor = AppRunner.newNote(main, R.id.create_pen_note);
			DrawPenActivity host = AppRunner.follow(DrawPenActivity.class);
			PenActivity pen = (PenActivity) host.getLocalActivityManager().getCurrentActivity();
			DrawNotePageView page = (DrawNotePageView) pen.findViewById(R.id.draw_content);

			Media.stroke(pen.findViewById(R.id.draw_note_view), 13, 101, 63, 103, 113, 107, 163, 109, 213, 111, 263, 113, 313, 117);
			AppRunner.idleFor(400);
			// A stroke across the pad must still be counted as one character under this locale.
			assertEquals(1, page.fontList.size());
			int dark = editor.getResources().getColor(R.color.dark_pen);
			// The drawn character must show more than 4 columns of dark ink.
			assertTrue(Media.width(Media.draw(page), dark) > 4);
		} finally {
			Locale.setDefault(before);
		}
	}
}
