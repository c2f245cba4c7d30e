package com.quararex.inote;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.quararex.inote.activity.TabManagerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (mvn test -Dtest=StartApp): runs the app from its launcher with the stub
 * server, as a first-time user goes through the intro and "try it" to the main screen and its four
 * tabs, then signs in and launches again past the splash. Each screen it reaches is saved as a
 * PNG under target/screens/ and what it shows is printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	private static final int[] TABS = { R.id.tab_notes, R.id.tab_categories, R.id.tab_tags, R.id.tab_setting };

	private int shot;

	@Test
	public void run() throws Exception {
		show("intro", AppRunner.launch());
		AppRunner.closeAll();
		TabManagerActivity main = AppRunner.tryOffline();
		showTabs("offline", main);
		AppRunner.closeAll();
		AppRunner.signIn("demo@notes.example", "demo1234");
		AppRunner.closeAll();
		show("splash", AppRunner.launch());
		AppRunner.idleFor(1000);
		showTabs("signed-in", AppRunner.main());
	}

	private void showTabs(String who, TabManagerActivity main) throws Exception {
		for (int tab : TABS) {
			AppRunner.click(main, tab);
			show(who + "-" + main.getResources().getResourceEntryName(tab), main);
		}
	}

	/** Saves the screen as target/screens/NN-name.png and prints its texts. */
	private void show(String name, Activity screen) throws Exception {
		View root = screen.getWindow().getDecorView();
		if (root.getWidth() == 0) {
			root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 480, 800);
		}
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		File file = new File(dir, String.format("%02d-%s.png", ++shot, name));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Activity shown = screen instanceof TabManagerActivity ? AppRunner.currentTab((TabManagerActivity) screen) : screen;
		StringBuilder texts = new StringBuilder();
		for (String text : AppRunner.texts(screen)) {
			texts.append(" | ").append(text.length() > 30 ? text.substring(0, 30) + "…" : text);
		}
		System.out.println(file + ": " + shown.getClass().getSimpleName() + texts);
	}
}
