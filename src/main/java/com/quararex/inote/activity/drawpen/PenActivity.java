package com.quararex.inote.activity.drawpen;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.quararex.inote.R;
import com.quararex.inote.activity.view.DrawNotePageView;
import com.quararex.inote.activity.view.DrawNoteView;
import com.quararex.inote.activity.view.DrawNoteView.Point;
import com.quararex.inote.api.MaiKuStorageV2;
import com.quararex.inote.model.AttachFile;
import com.quararex.inote.model.Note;
import com.quararex.inote.util.IOUtil;
import com.quararex.inote.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Handwriting. Each group of strokes written on the surface becomes one character on the page, laid
 * out left to right. Saving writes the page as a picture (hw_*.jpg, shown in the note) and its
 * strokes as text (hw_*.hw, to edit it again), both as attachments of the note "_id". With "path"
 * and "att_id" an earlier .hw file is edited and its two attachments are replaced.
 */
public class PenActivity extends Activity implements View.OnClickListener, DrawNoteView.DrawNoteListener {
	private static final String TAG = "PenActivity";

	// the colour choices, at the indices of DrawPenConstants.pensColor
	private static final int[] COLOR_VIEWS = { R.id.hw_color_purple, R.id.hw_color_red, R.id.hw_color_dark,
			R.id.hw_color_blue, R.id.hw_color_green };
	// DrawNotePageView grows characters in this many steps
	private static final int SIZE_STEPS = 4;

	private SharedPreferences mSharedPref;
	private DrawNotePageView pageView;
	private DrawNoteView writeView;
	private View colorPicker;
	private View sizePicker;
	private Note note;
	private File file;
	private long att_id;
	private int colorIndex;
	private int sizeStep;
	private boolean isChange = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutId());
		mSharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		pageView = (DrawNotePageView) findViewById(R.id.draw_content);
		writeView = (DrawNoteView) findViewById(R.id.draw_note_view);
		writeView.setListener(this);
		colorPicker = findViewById(R.id.hw_color_select_picker);
		sizePicker = findViewById(R.id.hw_size_select_picker);
		int[] buttons = { R.id.draw_edit_pen, R.id.draw_edit_size, R.id.draw_edit_br, R.id.draw_edit_delete,
				R.id.hw_size_plus, R.id.hw_size_minus };
		for (int id : buttons) {
			findViewById(id).setOnClickListener(this);
		}
		for (int id : COLOR_VIEWS) {
			findViewById(id).setOnClickListener(this);
		}

		setColor(mSharedPref.getInt(DrawPenConstants.HANDWRITING_PEN_COLOR, 2));
		int step = mSharedPref.getInt(DrawPenConstants.HANDWRITING_PEN_SIZE, 0);
		while (sizeStep < step && sizeStep < SIZE_STEPS) {
			resize(true);
		}

		att_id = getIntent().getLongExtra("att_id", 0);
		String path = getIntent().getStringExtra("path");
		if (!StringUtil.isEmpty(path)) {
			file = new File(path);
		}
		new LoadTask().execute(getIntent().getLongExtra("_id", 0));
	}

	protected int getLayoutId() {
		return R.layout.penlayout;
	}

	/**
	 * The name prefix, the picture's extension and the stroke file's extension of saved files.
	 */
	protected String[] getFileNames() {
		return new String[] { "hw_", ".jpg", ".hw" };
	}

	/**
	 * Loads the note, and the strokes of the file being edited.
	 */
	private class LoadTask extends AsyncTask<Long, Void, List<List<List<Point>>>> {
		@Override
		protected List<List<List<Point>>> doInBackground(Long... ids) {
			note = MaiKuStorageV2.getNoteBy_ID(ids[0]);
			if (file == null || !file.exists()) {
				return null;
			}
			try {
				return decodeFonts(FileUtils.readFileToString(file, "UTF-8"));
			} catch (Exception e) {
				Log.e(TAG, "decode " + file, e);
				return null;
			}
		}

		@Override
		protected void onPostExecute(List<List<List<Point>>> fonts) {
			if (fonts != null) {
				pageView.fontList.addAll(fonts);
				pageView.invalidate();
			}
		}
	}

	/**
	 * Reads what DrawNotePageView.saveStr2Attach writes: points "x|y|color " ending each stroke
	 * with "," and each character with "]". A bare "]" is the empty character of a line break.
	 */
	static List<List<List<Point>>> decodeFonts(String text) {
		List<List<List<Point>>> fonts = new LinkedList<List<List<Point>>>();
		String[] fontParts = text.split("]", -1);
		for (int i = 0; i < fontParts.length - 1; i++) {
			List<List<Point>> font = new LinkedList<List<Point>>();
			String[] strokes = fontParts[i].split(",", -1);
			for (int j = 0; j < strokes.length - 1; j++) {
				List<Point> stroke = new ArrayList<Point>();
				for (String p : strokes[j].split(" ")) {
					if (p.length() > 0) {
						String[] v = p.split("\\|");
						Point point = new Point(Float.parseFloat(v[0]), Float.parseFloat(v[1]));
						point.color = Integer.parseInt(v[2]);
						stroke.add(point);
					}
				}
				font.add(stroke);
			}
			fonts.add(font);
		}
		return fonts;
	}

	@Override
	public void updateBitmap(List<List<Point>> listList) {
		pageView.addFont(listList);
		pageView.updateDrawArea();
		isChange = true;
	}

	@Override
	public boolean hideAllPicker() {
		boolean shown = colorPicker.getVisibility() == View.VISIBLE || sizePicker.getVisibility() == View.VISIBLE;
		colorPicker.setVisibility(View.GONE);
		sizePicker.setVisibility(View.GONE);
		return shown;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.draw_edit_pen) {
			togglePicker(colorPicker, sizePicker);
		} else if (id == R.id.draw_edit_size) {
			togglePicker(sizePicker, colorPicker);
		} else if (id == R.id.draw_edit_br) {
			hideAllPicker();
			pageView.addBrFont();
			isChange = true;
		} else if (id == R.id.draw_edit_delete) {
			hideAllPicker();
			if (!pageView.fontList.isEmpty()) {
				pageView.deleteFont();
				isChange = true;
			}
		} else if (id == R.id.hw_size_plus || id == R.id.hw_size_minus) {
			resize(id == R.id.hw_size_plus);
		} else {
			for (int i = 0; i < COLOR_VIEWS.length; i++) {
				if (id == COLOR_VIEWS[i]) {
					setColor(i);
					hideAllPicker();
				}
			}
		}
	}

	private void togglePicker(View picker, View other) {
		other.setVisibility(View.GONE);
		picker.setVisibility(picker.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}

	private void setColor(int index) {
		if (index < 0 || index >= COLOR_VIEWS.length) {
			index = 2;
		}
		colorIndex = index;
		String color = String.format("#%06X", 0xFFFFFF & getResources().getColor(DrawPenConstants.pensColor[index]));
		writeView.updatePaintColor(color);
		pageView.updatePaintColor(color);
	}

	private void resize(boolean bigger) {
		int step = sizeStep + (bigger ? 1 : -1);
		if (step >= 0 && step <= SIZE_STEPS) {
			sizeStep = step;
			pageView.updateFontSize(bigger);
		}
	}

	public boolean isChange() {
		return isChange;
	}

	/**
	 * Runs before the save starts; a picker left open is closed.
	 */
	public void onPreExecute() {
		hideAllPicker();
	}

	/**
	 * Writes the picture and the strokes to maiku/temp and adds them to the note. Returns the stroke
	 * file's name, or null when writing failed.
	 */
	public String savePen() {
		String[] names = getFileNames();
		long time = System.currentTimeMillis();
		try {
			IOUtil.makeLocalDir("maiku/temp/");
			File image = IOUtil.getExternalFile("maiku/temp/" + names[0] + time + names[1]);
			File strokes = IOUtil.getExternalFile("maiku/temp/" + names[0] + time + names[2]);
			Bitmap bitmap = pageView.saveImage2Attach();
			OutputStream out = new FileOutputStream(image);
			try {
				bitmap.compress(names[1].equals(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
			} finally {
				out.close();
			}
			FileUtils.writeStringToFile(strokes, pageView.saveStr2Attach(), "UTF-8");
			if (file != null && att_id != 0) {
				// the edited file and the picture made from it give way to the new pair
				String oldImage = file.getName().substring(0, file.getName().length() - names[2].length()) + names[1];
				AttachFile oldImageAttach = MaiKuStorageV2.getAttachByNote_idAndName(oldImage, note.get_ID());
				if (oldImageAttach != null) {
					MaiKuStorageV2.deleteAttachByStatus(oldImageAttach, false);
				}
				AttachFile oldAttach = MaiKuStorageV2.getAttachFileBy_id(att_id);
				if (oldAttach != null) {
					MaiKuStorageV2.deleteAttachByStatus(oldAttach, false);
				}
			}
			IOUtil.addFileToAttachFileList(note, image, 0);
			IOUtil.addFileToAttachFileList(note, strokes, 1);
			isChange = false;
			return strokes.getName();
		} catch (Exception e) {
			Log.e(TAG, "savePen", e);
			return null;
		}
	}

	public void savePenSizeColor() {
		mSharedPref.edit().putInt(DrawPenConstants.HANDWRITING_PEN_COLOR, colorIndex)
				.putInt(DrawPenConstants.HANDWRITING_PEN_SIZE, sizeStep).commit();
	}

	/**
	 * Back only closes an open picker; leaving is up to the host screen.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return hideAllPicker();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStop() {
		super.onStop();
		savePenSizeColor();
	}
}
