/*
 * Runs a freehand pen editor for a note: onCreate wires the toolbar and two popups (pen color, pen
 * size) to a DrawView, then starts a background loader that fetches the note by its id. When an
 * existing drawing attachment is being edited (nonzero att_id), a second task parses its stroke
 * file into undoBuffer and posts message 1, and mHandler then hands the buffer to the view on the
 * UI thread. saveDraw writes a bitmap snapshot and a JSON stroke file and registers both with the
 * note. Color, size, eraser and undo actions keep the view state, toolbar icons and popups in
 * step.
 */
package com.quararex.inote.activity.drawpen;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.quararex.inote.R;
import com.quararex.inote.activity.drawpen.draw.DrawView;
import com.quararex.inote.activity.drawpen.draw.Point;
import com.quararex.inote.activity.drawpen.draw.UndoDraw;
import com.quararex.inote.activity.drawpen.draw.UndoDrawBuffer;
import com.quararex.inote.api.MaiKuStorageV2;
import com.quararex.inote.model.AttachFile;
import com.quararex.inote.model.Note;
import com.quararex.inote.util.IOUtil;
import com.quararex.inote.util.MessageHandlerUtil;
import com.quararex.inote.util.StringUtil;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

@SuppressWarnings("deprecation")
public class DrawActivity extends Activity implements View.OnClickListener,
		SeekBar.OnSeekBarChangeListener {
	private final String TAG = "DrawActivity";

	private PopupWindow colorPopupWindow;
	private PopupWindow sizePopupWindow;
	private SeekBar penSeekBar;
	private DrawView drawview;
	/**
	 * Order matters: position i here is the pen color index used by DrawView, indexByColorValue
	 * and DrawPenConstants.colorImages (0 purple, 1 red, 2 dark, 3 blue, 4 green, 5 yellow).
	 */
	private int[] colorButton = { R.id.purpleImage, R.id.redImage,
			R.id.darkImage, R.id.blueImage, R.id.greenImage, R.id.yellowImage };
	private int[] sizeImages = { R.id.biggerImage, R.id.smallerImage };
	private LinearLayout drawButtonBar;
	private ImageView eraserImage;
	private View contentSizeView;
	private ImageView colorImage;
	private ImageView sizeImage;
	/**
	 * Note row id and attachment id, both read from the intent in onCreate; a zero att_id means a
	 * new drawing.
	 */
	private long _id;
	private long att_id;
	private AttachFile attachFile;
	private File file;
	private Note note;
	private boolean isEdit = false;
	private int width = 0;
	private int height = 0;
	/**
	 * Filled by decodePenFile on a background thread, then given to the view by addAllUndoBuffer
	 * and again by setDraw through mHandler.
	 */
	private UndoDrawBuffer undoBuffer = new UndoDrawBuffer();
	/**
	 * Number of strokes loaded from the stroke file; isChange compares the view's current undo
	 * count with it.
	 */
	private int changeSize = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.drawlayout);
		drawview = (DrawView) findViewById(R.id.drawview);
		drawButtonBar = (LinearLayout) findViewById(R.id.drawButtonBar);
		eraserImage = (ImageView) findViewById(R.id.eraserImage);
		eraserImage.setOnClickListener(this);
		colorImage = (ImageView) findViewById(R.id.colorImage);
		colorImage.setOnClickListener(this);
		width = getResources().getDisplayMetrics().widthPixels;
		height = getResources().getDisplayMetrics().heightPixels;

		findViewById(R.id.deleteImage).setOnClickListener(this);
		sizeImage = (ImageView) findViewById(R.id.paintSizeImage);
		sizeImage.setOnClickListener(this);
		View contentView = getLayoutInflater().inflate(
				R.layout.colorpopuplayou, null);
		colorPopupWindow = new PopupWindow(contentView,
				android.view.ViewGroup.LayoutParams.FILL_PARENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		colorPopupWindow.setAnimationStyle(R.style.AnimationPopup);
		for (int i = 0; i < colorButton.length; i++) {
			contentView.findViewById(colorButton[i]).setOnClickListener(this);
			// Shows the toolbar icon for whatever color the view starts with.
			if (drawview.getPenColorIndex() == i)
				setColorPenImage(DrawPenConstants.colorImages[i]);
		}
		contentSizeView = getLayoutInflater().inflate(
				R.layout.paintsizepopuplayout, null);
		sizePopupWindow = new PopupWindow(contentSizeView,
				android.view.ViewGroup.LayoutParams.FILL_PARENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		sizePopupWindow.setAnimationStyle(R.style.AnimationPopup);
		for (int j = 0; j < sizeImages.length; j++) {
			contentSizeView.findViewById(sizeImages[j]).setOnClickListener(this);
		}
		penSeekBar = (SeekBar) contentSizeView.findViewById(R.id.penSeekBar);
		penSeekBar.setOnSeekBarChangeListener(this);
		// The view's stored size index becomes the seek bar position; the bigger and smaller
		// buttons use 9 and 0 as the two ends.
		penSeekBar.setProgress(drawview.getSizeIndex());
		_id = getIntent().getLongExtra("_id", 0);
		att_id = getIntent().getLongExtra("att_id", 0);
		
		isEdit = (att_id != 0);
		// Starts the load chain: DrawNoteDataLoder, then DrawNoteLoadTask only when editing.
		new DrawNoteDataLoder().execute();
	}
	
	/**
	 * Shows the loading dialog, reads the note off the UI thread, and on completion either chains
	 * the stroke-file load (the dialog stays up) or removes the dialog for a new drawing.
	 */
	private class DrawNoteDataLoder extends AsyncTask<Void, Void, Void>
	{
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (isEdit) {
				// The "path" extra names the stroke file being edited; saveDraw later derives the
				// old image name from it.
				String path = getIntent().getStringExtra("path");
				file = new File(path);
				new DrawNoteLoadTask().execute();
			}
			else
			{
				removeDialog(DrawPenConstants.DIALOG_LOAD_NOTE);
			}
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(DrawPenConstants.DIALOG_LOAD_NOTE);
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			note = MaiKuStorageV2.getNoteBy_ID(_id);
			return null;
		}
	}
	
	/**
	 * Reads the existing attachment record and parses the stroke file in the background, then
	 * removes the dialog and asks mHandler to push the strokes to the view.
	 */
	private class DrawNoteLoadTask extends AsyncTask<String, Void, String>
	{
		@Override
		public String doInBackground(String... params) {
			if (isEdit) {
				attachFile = MaiKuStorageV2.getAttachFileBy_id(att_id);
			}
			// This also clears and refills undoBuffer and calls drawview.addAllUndoBuffer from
			// this background thread.
			decodePenFile(file);
			return null;
		}
		
		@Override
		public void onPostExecute(String result) {
				removeDialog(DrawPenConstants.DIALOG_LOAD_NOTE);
				MessageHandlerUtil.sendMessageToHandler(mHandler, 1);
		}
	}
	
	/**
	 * Reads one line of JSON shaped [paths, colors, sizes, view], where paths[i] is a list of
	 * segments and each segment a list of [x, y] points; stroke i takes colors[i] and sizes[i]. An
	 * empty first line leaves undoBuffer and the view unchanged.
	 */
	private void decodePenFile(File file) {
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(file));
			String line = br.readLine();
			if(!StringUtil.isEmpty(line))
			{
				JSONArray jsonArray = new JSONArray(line);
				// Cleared first so a reload does not stack strokes on top of earlier ones.
				undoBuffer.clear();
				JSONArray pathsJSONArray = new JSONArray(jsonArray.get(0).toString());
				JSONArray pathsColorJSONArray = new JSONArray(jsonArray.get(1).toString());
				JSONArray pathsSizeJSONArray = new JSONArray(jsonArray.get(2).toString());
				int viewWidth = this.width;
				int viewHeigth = this.height;
				JSONArray viewJSONArray = null;
	
				int screenWidth = 0;
				int screenHeight = 0;
	
				// The fourth element, the saved view size, is optional; when it is absent the
				// exception is swallowed and both values stay 0.
				try {
					viewJSONArray = new JSONArray(jsonArray.get(3).toString());
					if (viewJSONArray != null) {
						screenWidth = viewJSONArray.getInt(0);
						screenHeight = viewJSONArray.getInt(1);
					}
				} catch (Exception e) {
				}
				
				Path currentPath = null;
				Paint currentPaint = null;
				for (int i = 0; i < pathsJSONArray.length(); i++) {
	
					currentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
					currentPaint.setStyle(Paint.Style.STROKE);
					currentPaint.setStrokeCap(Paint.Cap.ROUND);
	
					currentPath = new Path();
					
					JSONArray pathPointJSONArray = new JSONArray(pathsJSONArray
							.get(i).toString());
					List<Point> points = new ArrayList<Point>();
					for (int j = 0; j < pathPointJSONArray.length(); j++) {
						JSONArray pointJSONArray = new JSONArray(pathPointJSONArray
								.get(j).toString());
						for (int k = 0; k < pointJSONArray.length(); k++) {
							JSONArray xyJSONArray = new JSONArray(pointJSONArray
									.get(k).toString());
							float x = Float.parseFloat(xyJSONArray.get(0).toString());
							float y = Float.parseFloat(xyJSONArray.get(1).toString());
	
							// The first point of each segment starts a new subpath with moveTo, so
							// separate segments of one stroke are not joined by a line.
							if (k == 0) {
								points.add(new Point(x, y));
								currentPath.moveTo(x, y);
							} else {
								points.add(new Point(x, y));
								currentPath.lineTo(x, y);
							}
						}
					}
	
					JSONArray colorJSONArray = new JSONArray(pathsColorJSONArray
							.get(i).toString());
					float rc = Float.parseFloat(colorJSONArray.get(0).toString());
					float gc = Float.parseFloat(colorJSONArray.get(1).toString());
					float bc = Float.parseFloat(colorJSONArray.get(2).toString());
	
					// Channels are stored as fractions of 1: "1.0" gives 255, and "0.5" gives 127
					// because the cast truncates 127.5.
					int c = Color.rgb((int) (255 * rc), (int) (255 * gc),
							(int) (255 * bc));
	
					float size = Float.parseFloat(pathsSizeJSONArray.getString(i));
					// White strokes get a freshly built paint with width, style, color and cap all
					// set here; other colors reuse the paint created at the top of the loop.
					if (c == Color.WHITE) {
						currentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
						currentPaint.setStrokeWidth(size);
						currentPaint.setStyle(Paint.Style.STROKE);
						currentPaint.setColor(Color.WHITE);
						currentPaint.setStrokeCap(Paint.Cap.ROUND);
					} else {
						currentPaint.setStrokeWidth(size);
						currentPaint.setColor(c);
					}
					UndoDraw undoDraw=new UndoDraw(currentPath, currentPaint, size, c); 
					undoDraw.setDrawPoints(points);
					undoBuffer.push(undoDraw);
				}
				// Taken after the whole file is parsed, so this is the stroke count isChange
				// treats as unchanged.
				changeSize = undoBuffer.size();
				drawview.addAllUndoBuffer(undoBuffer);
		}
		} catch (Exception e) {
			Log.e("Exception", "Exception", e);
		}
		finally
		{
			try {
				if (br != null) {
					br.close();					
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * A non-cancelable spinner for DIALOG_LOAD_NOTE; because it is dropped with removeDialog
	 * rather than dismissed, it is rebuilt on each showDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == DrawPenConstants.DIALOG_LOAD_NOTE) {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.loading));
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);
			return dialog;
		} 
		return super.onCreateDialog(id);
	}

	/**
	 * Routes every toolbar and popup button to its action by view id.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.purpleImage:
			purple();
			break;
		case R.id.redImage:
			red();
			break;
		case R.id.darkImage:
			dark();
			break;
		case R.id.blueImage:
			blue();
			break;
		case R.id.greenImage:
			green();
			break;
		case R.id.yellowImage:
			yellow();
			break;
		case R.id.colorImage:
			color();
			break;
		case R.id.paintSizeImage:
			size();
			break;
        case R.id.eraserImage:
			eraser();
			break;
        case R.id.deleteImage:
			undo();
			break;
        case R.id.smallerImage:
			smallestSize();
			break;
        case R.id.biggerImage:
			biggestSize();
			break;
		default:
			break;
		}
	}

	public void saveCurrentBitMap(String filePath) {
		drawview.saveCurrentBitMap(filePath);
	}

	/**
	 * Both the view and the seek bar are set so they agree; the seek bar listener acts only on
	 * touch release, so setProgress here does not apply the size twice.
	 */
	private void biggestSize() {
		drawview.setPenSize(9);
		penSeekBar.setProgress(9);
	}

	private void smallestSize() {
		drawview.setPenSize(0);
		penSeekBar.setProgress(0);
	}

	/**
	 * Each color action closes the color popup and turns the eraser off, sets the index and then
	 * the color resource, and updates the icon, which also saves size and color through
	 * savePenSizeColor.
	 */
	private void purple() {
		dissmissColor();
		drawview.setPenColorIndex(0);
		drawview.setPenColor(getResources().getColor(R.color.purple_pen));
		setColorPenImage(R.drawable.draw_pen_purple);
	}

	private void blue() {
		dissmissColor();
		drawview.setPenColorIndex(3);
		drawview.setPenColor(getResources().getColor(R.color.blue_pen));
		setColorPenImage(R.drawable.draw_pen_blue);
	}

	private void green() {
		dissmissColor();
		drawview.setPenColorIndex(4);
		drawview.setPenColor(getResources().getColor(R.color.green_pen));
		setColorPenImage(R.drawable.draw_pen_green);
	}

	private void dark() {
		dissmissColor();
		drawview.setPenColorIndex(2);
		drawview.setPenColor(getResources().getColor(R.color.dark_pen));
		setColorPenImage(R.drawable.draw_pen_dark);
	}

	private void yellow() {
		dissmissColor();
		drawview.setPenColorIndex(5);
		drawview.setPenColor(getResources().getColor(R.color.yellow_pen));
		setColorPenImage(R.drawable.draw_pen_yellow);
	}

	private void red() {
		dissmissColor();
		drawview.setPenColorIndex(1);
		drawview.setPenColor(getResources().getColor(R.color.red_pen));
		setColorPenImage(R.drawable.draw_pen_red);
	}

	/**
	 * Maps a pen color index back to its color action; any index outside 0 to 5 falls back to
	 * dark.
	 */
	private void indexByColorValue(int colorIndex) {
		switch (colorIndex) {
		case 0:
			purple();
			break;
		case 1:
			red();
			break;
		case 2:
			dark();
			break;
		case 3:
			blue();
			break;
		case 4:
			green();
			break;
		case 5:
			yellow();
			break;
		default:
			dark();
			break;
		}
	}

	/**
	 * Toggles the eraser and shows the active or normal eraser icon to match.
	 */
	private void eraser() {
		drawview.setEraserMode(!drawview.isEraserMode());
		if (drawview.isEraserMode()) {
			eraserImage.setImageResource(R.drawable.draw_erase_icon_active);
		} else {
			eraserImage.setImageResource(R.drawable.draw_erase_icon);
		}
	}

	/**
	 * Toggles the size popup after closing the color popup. Nothing happens unless this activity
	 * has a parent that is not finishing. The popup is placed at the bottom-left of drawMain,
	 * raised by the button bar's height so it sits above the bar; errors while showing are
	 * ignored.
	 */
	private void size() {
		dissmissColor();
		if (sizePopupWindow != null && sizePopupWindow.isShowing()
				&& !isFinishing()) {
			if (getParent() != null && !getParent().isFinishing())
				sizePopupWindow.dismiss();
		} else if (sizePopupWindow != null && !sizePopupWindow.isShowing()
				&& !isFinishing()) {
			if (getParent() != null && !getParent().isFinishing()) {
				try {
					sizePopupWindow.showAtLocation((View) findViewById(R.id.drawMain),
							Gravity.BOTTOM | Gravity.LEFT, 0,
							drawButtonBar.getHeight());
				} catch (Exception e) {
				}
			}
		}
	}

	private void setColorPenImage(int imageId) {
		colorImage.setImageResource(imageId);
		
		//实时记录画笔颜色和大小
		drawview.savePenSizeColor();
	}

	/**
	 * Same toggle as size() for the color popup, closing the size popup first.
	 */
	private void color() {
		dissmissSize();
		if (colorPopupWindow != null && colorPopupWindow.isShowing()
				&& !isFinishing()) {
			if (getParent() != null && !getParent().isFinishing())
				colorPopupWindow.dismiss();
		} else if (colorPopupWindow != null && !colorPopupWindow.isShowing()
				&& !isFinishing()) {
			if (getParent() != null && !getParent().isFinishing())
				colorPopupWindow.showAtLocation((View) findViewById(R.id.drawMain),
						Gravity.BOTTOM | Gravity.LEFT, 0,
						drawButtonBar.getHeight());
		}
	}

	/**
	 * Turns eraser mode off and resets its icon before closing the color popup, so choosing a
	 * color always leaves drawing mode.
	 */
	private void dissmissColor() {
		drawview.setEraserMode(false);
		if (drawview.isEraserMode()) {
			eraserImage.setImageResource(R.drawable.draw_erase_icon_active);
		} else {
			eraserImage.setImageResource(R.drawable.draw_erase_icon);
		}
		if (colorPopupWindow != null && colorPopupWindow.isShowing()
				&& !isFinishing()) {
			if (getParent() != null && !getParent().isFinishing())
				colorPopupWindow.dismiss();
		}
	}

	private void dissmissSize() {
		drawview.setEraserMode(false);
		if (drawview.isEraserMode()) {
			eraserImage.setImageResource(R.drawable.draw_erase_icon_active);
		} else {
			eraserImage.setImageResource(R.drawable.draw_erase_icon);
		}
		if (sizePopupWindow != null && sizePopupWindow.isShowing()
				&& !isFinishing()) {
			if (getParent() != null && !getParent().isFinishing())
				sizePopupWindow.dismiss();
		}
	}

	/**
	 * Closes whichever popup is open, checking the color popup first, before the activity pauses.
	 */
	@Override
	protected void onPause() {
		if (colorPopupWindow != null && colorPopupWindow.isShowing()
				&& !isFinishing()) {
			if (getParent() != null && !getParent().isFinishing())
				colorPopupWindow.dismiss();
		} else if (sizePopupWindow != null && sizePopupWindow.isShowing()
				&& !isFinishing()) {
			if (getParent() != null && !getParent().isFinishing())
				sizePopupWindow.dismiss();
		}
		super.onPause();
	}

	/**
	 * Back closes an open popup and consumes the key; when no popup closes it returns false
	 * without calling super, so the key is reported as unhandled here.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (colorPopupWindow != null && colorPopupWindow.isShowing()
					&& !isFinishing()) {
				if (getParent() != null && !getParent().isFinishing()) {
					colorPopupWindow.dismiss();
					return true;
				}
			} else if (sizePopupWindow != null && sizePopupWindow.isShowing()
					&& !isFinishing()) {
				if (getParent() != null && !getParent().isFinishing()) {
					sizePopupWindow.dismiss();
					return true;
				}
			}
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Closes both popups and leaves eraser mode before undoing, then reapplies the color for the
	 * view's current index so the pen color and icon follow the restored state.
	 */
	private void undo() {
		dissmissColor();
		dissmissSize();
		drawview.setEraserMode(false);
		drawview.undo();
		indexByColorValue(drawview.getPenColorIndex());
	}

	/**
	 * When editing an existing file, the drawing counts as changed if the stroke count differs
	 * from the loaded count or the view reports a change; for example, with 5 loaded strokes,
	 * drawing one and undoing it gives 5 again, so only drawview.isChange can report it. A new
	 * drawing counts as changed once it has any stroke.
	 */
	public boolean isChange() {
		if (file != null && file.exists()) {
			int size = drawview.undoSize();
			if (changeSize != size || drawview.isChange()) {
				return true;
			}
		} else if (drawview.undoSize() > 0)
			return true;
		return false;

	}

	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {

	}

	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	/**
	 * The size is applied only when the drag ends; onProgressChanged is empty.
	 */
	public void onStopTrackingTouch(SeekBar seekBar) {
		int size = seekBar.getProgress();
		drawview.setPenSize(size);
		
		//实时记录画笔颜色和大小
		drawview.savePenSizeColor();
	}

	//返回的是生成的*.scrawl画笔文件名
	public String saveDraw() {
		// Stays null when anything below throws, so callers get null on failure.
		String drawFileName = null;
		try {
			drawview.buildDrawingCache();
			Bitmap b = drawview.getDrawingCache();
			// One timestamp names both files, e.g. scrawl_<ms>.jpg and scrawl_<ms>.scrawl, so the
			// image and stroke file pair up.
			long pen_part_name = System.currentTimeMillis();
			String pngFilePath = "maiku/temp/"
					+ "scrawl_" + pen_part_name + ".jpg";
			String sPath = null;
			if (isEdit) 
				sPath = file.getPath().substring(0, file.getPath().length() - 7) + ".jpg";
			File f = null;
			if (isEdit) {
				f = new File(sPath);
			} else {
				f = IOUtil.getExternalFile(pngFilePath);
			}
			try {
				if (isEdit) {
					// 清除一下以往的图片缓存
					AttachFile oldImageAttach = null;
					oldImageAttach = MaiKuStorageV2.getAttachByNote_idAndName(f
							.getName(), note.get_ID());
					MaiKuStorageV2.deleteAttachByStatus(oldImageAttach, false);
				}
				// The new image is always written under maiku/temp with the new timestamp, whether
				// or not an older image was found.
				f = IOUtil.getExternalFile(pngFilePath);
				IOUtil.makeLocalDir("maiku/temp/");
				f.createNewFile();
				FileOutputStream fOut = new FileOutputStream(f);
				try {
					// PNG is lossless, so Android ignores the quality value of 90.
					b.compress(Bitmap.CompressFormat.PNG, 90, fOut);
				} finally {
					fOut.close();
				}
				// The image is added with type 0 and the stroke file below with type 1.
				IOUtil.addFileToAttachFileList(note, f, 0);

			} catch (Exception e) {
				e.printStackTrace();
			}

			String penFile = "maiku/temp/"
					+ "scrawl_" + pen_part_name + ".scrawl";
			String name = "scrawl_" + pen_part_name + ".scrawl";
			File jsonfile = IOUtil.getExternalFile(penFile);
			if (isEdit) {
				// When editing, the old stroke attachment read in DrawNoteLoadTask is removed
				// before the new one is added.
				MaiKuStorageV2.deleteAttachByStatus(attachFile, false);
			}
			jsonfile.createNewFile();
			// Must follow createNewFile, because saveEncodePenFile returns without writing when
			// the file does not exist.
			saveEncodePenFile(jsonfile);
			IOUtil.addFileToAttachFileList(note, jsonfile, 1);
			drawFileName = name;
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Exception", e);
		}
		return drawFileName;

	}

	//实时记录画笔颜色和大小
	@Override
	protected void onStop() {
		// Saves the current pen size and color whenever the activity stops.
		super.onStop();
		drawview.savePenSizeColor();
	}
	
	public void savePenSizeColor()
	{
		drawview.savePenSizeColor();
	}

	/**
	 * Writes the format decodePenFile reads, skipping null strokes in all three loops so colors[i]
	 * and sizes[i] stay aligned with paths[i]. Colors are written as fraction strings (red 255
	 * becomes "1.0"), and the view's current size is added last. Text is encoded with the platform
	 * default charset, and any failure is rethrown as a RuntimeException.
	 */
	private void saveEncodePenFile(File file) {
		if (file == null || !file.exists())
			return;
		BufferedOutputStream fous = null;
		try {
			fous = new BufferedOutputStream(
					new FileOutputStream(file));
			ArrayList<UndoDraw> mBuffer = drawview.getUndoBuffer()
					.getList();
			JSONArray allJSONArray = new JSONArray();
			JSONArray pathJSONArray = null;
			JSONArray pointJSONArray = null;
			JSONArray pathsJSONArray = new JSONArray();
			for (UndoDraw undoDraw : mBuffer) {
				if (undoDraw == null)
					continue;
				pathJSONArray = new JSONArray();
				List<Point> points=undoDraw.getDrawPoints();
				for (Point p : points) {
					pointJSONArray = new JSONArray();
					pointJSONArray.put(p.getX());
					pointJSONArray.put(p.getY());
					pathJSONArray.put(pointJSONArray);
				}
				// Each stroke is wrapped in one more array, saving it as a single segment so it
				// matches the three nesting levels decodePenFile walks.
				pathsJSONArray.put(new JSONArray().put(pathJSONArray));
			}
			allJSONArray.put(pathsJSONArray);

			JSONArray pathsColorJSONArray = new JSONArray();
			JSONArray colors = null;
			for (UndoDraw undoDraw : mBuffer) {
				if (undoDraw == null)
					continue;
				colors = new JSONArray();
				float r = Color.red(undoDraw.getPenColor()) / 255.0F;
				float g = Color.green(undoDraw.getPenColor()) / 255.0F;
				float b = Color.blue(undoDraw.getPenColor()) / 255.0F;
				colors.put(String.valueOf(r));
				colors.put(String.valueOf(g));
				colors.put(String.valueOf(b));
				pathsColorJSONArray.put(colors);
			}
			allJSONArray.put(pathsColorJSONArray);

			JSONArray pathsSizeJSONArray = new JSONArray();
			for (UndoDraw undoDraw : mBuffer) {
				if (undoDraw == null)
					continue;
				pathsSizeJSONArray.put(undoDraw.getPenSize());
			}
			allJSONArray.put(pathsSizeJSONArray);

			JSONArray viewJSONArray = new JSONArray();
			viewJSONArray.put(drawview.getWidth());
			viewJSONArray.put(drawview.getHeight());
			allJSONArray.put(viewJSONArray);
			String json = allJSONArray.toString();
			if (!StringUtil.isEmpty(json)) {
				byte[] b = json.getBytes();
				fous.write(b, 0, b.length);
			}
			fous.close();
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			try {
				if (fous != null)
					fous.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Created with the activity on the main thread, so setDraw runs on the UI thread; message 1 is
	 * sent after the stroke file has loaded.
	 */
	@SuppressWarnings({ "unchecked", "unused" })
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				drawview.setDraw(undoBuffer);
				break;
			default:
				break;
			}
		}
	};
}
