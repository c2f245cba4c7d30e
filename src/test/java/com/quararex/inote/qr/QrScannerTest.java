/*
 * Drives the QR scanner from end to end under Robolectric. Each test starts the app offline and
 * opens the scanner through Qr.openScanner, then feeds it input: camera frames built by Qr.frame,
 * or gallery pictures built by Qr.photo and Qr.inGallery. It then checks what follows, which is a
 * browser intent, a note in the notes tab, or a row in the scan history. history() reads the
 * stored scans straight from MaiKuStorageV2, so assertions see the table and not only the screen.
 * The history helpers open CaptureHistoryActivity from a fresh scanner, wait for the expected row
 * count, and tap or long-press rows, idling the main looper after each step.
 */
package com.quararex.inote.qr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.brareza.Zxing.api.CaptureActivity;
import com.brareza.Zxing.api.CaptureHistoryActivity;
import com.quararex.inote.AppRunner;
import com.quararex.inote.R;
import com.quararex.inote.activity.NoteEditActivity;
import com.quararex.inote.activity.TabManagerActivity;
import com.quararex.inote.api.MaiKuStorageV2;
import com.quararex.inote.widgets.MkWebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

import java.util.ArrayList;
import java.util.List;

/** The scanner from the main screen's "+" fan: camera frames, gallery pictures, and the history. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrScannerTest {
	/**
	 * A URL with a query string; a scan of it is expected to leave through an ACTION_VIEW intent,
	 * and the query must survive unchanged.
	 */
	private static final String URL = "http://www.example.com/menu?table=7";
	/**
	 * Mixed Chinese and ASCII text; Qr.code encodes with UTF-8, so the multibyte characters have
	 * to come through intact into the history and the note title.
	 */
	private static final String TEXT = "买牛奶 two liters";

	/** The history rows as stored: content, thumbnail. */
	private static List<Object[]> history() {
		List<Object[]> rows = new ArrayList<Object[]>();
		// Reads every stored scan through the app's storage, in the cursor's order; the tests that
		// use get(0) expect a single row.
		Cursor c = MaiKuStorageV2.getQRHistoryList();
		while (c.moveToNext()) {
			// A null blob stays null instead of reaching BitmapFactory, so a scan stored without a
			// picture shows as content and null.
			byte[] png = c.getBlob(c.getColumnIndexOrThrow("bitmap"));
			rows.add(new Object[] { c.getString(c.getColumnIndexOrThrow("content")),
					png == null ? null : BitmapFactory.decodeByteArray(png, 0, png.length) });
		}
		c.close();
		return rows;
	}

	/** Qr.openScanner turns on Robolectric's real view animations; that switch outlives the test. */
	@After
	public void realViewAnimationsOff() {
		ShadowView.setUseRealViewAnimations(false);
	}

	private static void assertBrowserOpens(String url) {
		// Checks the next intent the app started: a VIEW action whose data equals the parsed URL,
		// so the query parameters must match as well.
		Intent browser = AppRunner.nextStarted();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse(url), browser.getData());
	}

	@Test
	public void aUrlThatTheCameraSeesIsKeptInTheHistoryAndOpensInTheBrowser() {
		TabManagerActivity main = AppRunner.tryOffline();
		CaptureActivity scanner = Qr.openScanner(main);
		// The code is 200 pixels a side, quiet zone included; Qr.frame centres it in the camera's
		// preview size and returns once the scanner has finished or asked for another frame.
		Qr.frame(scanner, Qr.code(URL, 200));

		// A decoded URL finishes the scanner within this single frame, so no extra wait is needed.
		assertTrue(scanner.isFinishing());
		assertBrowserOpens(URL);
		List<Object[]> history = history();
		assertEquals(1, history.size());
		assertEquals(URL, history.get(0)[0]);
		// the thumbnail is the code as the camera saw it, a quarter of the screen wide
		Bitmap thumbnail = (Bitmap) history.get(0)[1];
		// The width is tied to the display; on a 320-pixel-wide screen it would be 320 / 4 = 80
		// pixels. Only the width is checked.
		assertEquals(scanner.getResources().getDisplayMetrics().widthPixels / 4, thumbnail.getWidth());
	}

	@Test
	public void textIsSavedAsANewNoteAfterFramesWithoutACodeArePassedOver() {
		TabManagerActivity main = AppRunner.tryOffline();
		CaptureActivity scanner = Qr.openScanner(main);
		// the first frames show no code: the scanner goes on to the next one
		Qr.frame(scanner, null);
		// A second blank frame shows that the scanner asks for a new frame each time; had it not
		// re-armed its preview callback, Qr.frame's wait would not end here.
		Qr.frame(scanner, null);
		assertFalse(scanner.isFinishing());
		// A frame without a code stores nothing.
		assertTrue(history().isEmpty());

		Qr.frame(scanner, Qr.code(TEXT, 200));
		// The scanner may still be busy after Qr.frame returns, so the test polls isFinishing
		// instead of asserting it at once as the URL test does.
		AppRunner.waitUntil("the note to be saved", scanner::isFinishing);
		assertEquals(TEXT, history().get(0)[0]);
		// notesTabLists switches the main screen to the notes tab and polls until a row's title
		// equals the scanned text.
		assertTrue(Qr.notesTabLists(main, TEXT).contains(TEXT));
		// the camera is given back when the scanner closes
		Camera camera = Qr.camera();
		Qr.close(scanner);
		assertTrue(shadowOf(camera).isReleased());
	}

	@Test
	public void textThatStartsWithALinkIsSavedWhole() {
		// A link followed by a newline and a second line. The scan must be saved as text, not
		// opened as a link.
		String text = "https://shop.example.com/item\nSize M";
		TabManagerActivity main = AppRunner.tryOffline();
		CaptureActivity scanner = Qr.openScanner(main);
		Qr.frame(scanner, Qr.code(text, 200));
		AppRunner.waitUntil("the note to be saved", scanner::isFinishing);
		// The expected title includes the newline, so a note cut at the first line would not
		// match.
		assertTrue(Qr.notesTabLists(main, text).contains(text));
	}

	@Test
	public void aPictureFromTheGalleryIsDecodedAndOneWithoutACodeGivesTheErrorMessage() throws Exception {
		TabManagerActivity main = AppRunner.tryOffline();
		// Registers the SQLite-backed images provider before any rows are inserted into it.
		Qr.mediaStore();
		// One blank photo and one with a 260-pixel code, each written as a JPEG to the pictures
		// folder and given a row in the media store; the returned Uris are what the gallery would
		// hand back.
		Uri wall = Qr.inGallery(Qr.photo("wall.jpg", null));
		Uri poster = Qr.inGallery(Qr.photo("poster.jpg", Qr.code(TEXT, 260)));
		CaptureActivity scanner = Qr.openScanner(main);

		// The count taken before the pick lets the wait below tell a new toast from an older one.
		int toasts = ShadowToast.shownToastCount();
		pick(scanner, wall);
		AppRunner.waitUntil("a message", () -> ShadowToast.shownToastCount() > toasts);
		assertEquals(scanner.getString(R.string.qrcode_error), ShadowToast.getTextOfLatestToast());
		// A picture without a code leaves the scanner open, so another one can be picked.
		assertFalse(scanner.isFinishing());

		pick(scanner, poster);
		AppRunner.waitUntil("the note to be saved", scanner::isFinishing);
		assertTrue(Qr.notesTabLists(main, TEXT).contains(TEXT));
	}

	/** The pick button; the gallery app hands back the chosen picture's Uri. */
	private static void pick(CaptureActivity scanner, Uri picture) {
		AppRunner.click(scanner, R.id.pickImage);
		Intent request = AppRunner.nextStarted();
		assertEquals(Intent.ACTION_PICK, request.getAction());
		assertEquals("image/*", request.getType());
		// Plays the gallery's answer back to the scanner as if this picture were chosen, then
		// idles the main looper so work posted to the main thread runs before the caller's checks.
		shadowOf(scanner).receiveResult(request, Activity.RESULT_OK, new Intent().setData(picture));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theHistoryListsTheScansOpensThemAndDeletesThem() {
		TabManagerActivity main = AppRunner.tryOffline();
		CaptureActivity scanner = Qr.openScanner(main);
		Qr.frame(scanner, Qr.code(TEXT, 200));
		// Waiting for the note makes sure TEXT is stored before the URL scan, and the newest-first
		// check below relies on that order.
		Qr.notesTabLists(main, TEXT);
		// Each scan uses its own scanner, closed before the next one opens.
		Qr.close(scanner);
		scanner = Qr.openScanner(main);
		Qr.frame(scanner, Qr.code(URL, 200));
		assertBrowserOpens(URL);
		Qr.close(scanner);

		// openHistory waits until the grid shows both scans.
		CaptureHistoryActivity list = openHistory(main, 2);
		final GridView grid = historyGrid(list);
		assertEquals(View.GONE, list.findViewById(R.id.emptyText).getVisibility());
		// newest first, each with its code's picture
		View first = grid.getAdapter().getView(0, null, grid);
		assertEquals(URL, AppRunner.texts(first).get(0));
		assertEquals(TEXT, AppRunner.texts(grid.getAdapter().getView(1, null, grid)).get(0));
		assertNotNull(((android.widget.ImageView) first.findViewById(R.id.qrImage)).getDrawable());

		// A tap on the URL row opens the browser; a tap on the text row starts a new note in
		// insert mode.
		tap(grid, 0);
		assertBrowserOpens(URL);
		tap(grid, 1);
		NoteEditActivity editor = AppRunner.follow(NoteEditActivity.class);
		assertEquals(NoteEditActivity.STATE_INSERT, editor.mState);
		final MkWebView page = (MkWebView) editor.findViewById(R.id.editWebview);
		// The test polls until the last loadDataWithBaseURL call on the editor's web view carries
		// the scanned text.
		AppRunner.waitUntil("the editor to show the text", () -> shadowOf(page).getLastLoadDataWithBaseURL() != null
				&& shadowOf(page).getLastLoadDataWithBaseURL().data.contains(TEXT));

		// a long press offers Delete
		longPressDelete(list, grid, 0);
		AppRunner.waitUntil("the row to go", () -> grid.getCount() == 1);
		// Row 0, the newer URL scan, is gone; TEXT moves up to position 0, and the stored table
		// drops to one row as well.
		assertEquals(TEXT, AppRunner.texts(grid.getAdapter().getView(0, null, grid)).get(0));
		assertEquals(1, history().size());
		// in delete mode a tap deletes; the last one gone, the list says it is empty
		AppRunner.click(list, R.id.cleanImage);
		tap(grid, 0);
		// Removing the last row also turns the empty-state text from GONE, checked above, to
		// VISIBLE.
		AppRunner.waitUntil("the list to be empty", () -> grid.getCount() == 0);
		assertTrue(history().isEmpty());
		assertEquals(View.VISIBLE, list.findViewById(R.id.emptyText).getVisibility());
	}

	@Test
	public void aHistoryTextThatStartsWithALinkOpensWholeInANewNote() {
		String text = "https://shop.example.com/item\nSize M";
		TabManagerActivity main = AppRunner.tryOffline();
		scanText(main, text);

		// The history holds one scan, so row 0 is the text just scanned.
		tap(historyGrid(openHistory(main, 1)), 0);
		NoteEditActivity editor = AppRunner.follow(NoteEditActivity.class);
		// The whole scanned text, link and second line together, reaches the editor in the
		// decrypt_content extra.
		assertEquals(text, editor.getIntent().getStringExtra("decrypt_content"));
	}

	@Test
	public void theHistoryStillShowsAfterADeleteAndARotation() {
		TabManagerActivity main = AppRunner.tryOffline();
		scanText(main, TEXT);
		// Two text scans give the grid two rows before one of them is removed in delete mode.
		scanText(main, TEXT + " 2");
		CaptureHistoryActivity list = openHistory(main, 2);
		final GridView grid = historyGrid(list);
		AppRunner.click(list, R.id.cleanImage);
		tap(grid, 0);
		// Row 0 is the newest scan, TEXT + " 2", so the row left is TEXT.
		AppRunner.waitUntil("the row to go", () -> grid.getCount() == 1);

		ActivityController<CaptureHistoryActivity> screen = AppRunner.controller(list);
		// recreate() rebuilds the activity as a rotation would; the grid is looked up again on the
		// new instance, because the old view belongs to the destroyed one.
		screen.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		final GridView grid2 = historyGrid(screen.get());
		AppRunner.waitUntil("the history", () -> grid2.getCount() == 1);
		// The rebuilt screen must list only the surviving scan, not the deleted one.
		assertEquals(TEXT, AppRunner.texts(grid2.getAdapter().getView(0, null, grid2)).get(0));
	}

	/** Scans this text with the camera and waits until the scanner has saved it and closed. */
	private static void scanText(TabManagerActivity main, String text) {
		CaptureActivity scanner = Qr.openScanner(main);
		Qr.frame(scanner, Qr.code(text, 200));
		AppRunner.waitUntil("the note to be saved", scanner::isFinishing);
		Qr.close(scanner);
	}

	/** Opens the history from a new scanner's history button and waits until it lists this many scans. */
	private static CaptureHistoryActivity openHistory(TabManagerActivity main, int scans) {
		// Each call opens a fresh scanner only to reach its history button.
		AppRunner.click(Qr.openScanner(main), R.id.historyImage);
		CaptureHistoryActivity list = AppRunner.follow(CaptureHistoryActivity.class);
		final GridView grid = historyGrid(list);
		// The count is polled, so the grid may fill in after the screen starts.
		AppRunner.waitUntil("the scans", () -> grid.getCount() == scans);
		return list;
	}

	private static GridView historyGrid(CaptureHistoryActivity list) {
		return (GridView) list.findViewById(R.id.qrGridView);
	}

	private static void tap(GridView grid, int position) {
		// Clicks a freshly built row view at this position, passing the adapter's id, then idles
		// the main looper so whatever the click posts is done before the caller checks.
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, grid.getItemIdAtPosition(position));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void longPressDelete(CaptureHistoryActivity list, GridView grid, int position) {
		View row = grid.getAdapter().getView(position, null, grid);
		// The long-click listener must return false and not consume the press. The test then
		// builds the context menu itself and selects its first item, which must be titled Delete.
		assertFalse(grid.getOnItemLongClickListener().onItemLongClick(grid, row, position, grid.getItemIdAtPosition(position)));
		ContextMenuBuilder menu = new ContextMenuBuilder(list);
		list.onCreateContextMenu(menu, grid, new AdapterView.AdapterContextMenuInfo(row, position, grid.getItemIdAtPosition(position)));
		assertEquals(list.getString(R.string.delete), menu.getItem(0).getTitle().toString());
		list.onContextItemSelected(menu.getItem(0));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
