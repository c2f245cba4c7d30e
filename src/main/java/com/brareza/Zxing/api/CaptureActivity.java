package com.brareza.Zxing.api;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.quararex.inote.Inote;
import com.quararex.inote.R;
import com.quararex.inote.activity.camera.CameraConstants;
import com.quararex.inote.activity.camera.MenuHelper;
import com.quararex.inote.activity.camera.util.CameraUtil;
import com.quararex.inote.api.MaiKuStorageV2;
import com.quararex.inote.model.Note;
import com.quararex.inote.model.QRHistoryItem;
import com.quararex.inote.util.IntentUtils;
import com.quararex.inote.util.MessageHandlerUtil;
import com.quararex.inote.util.StringUtil;
import com.brareza.Zxing.api.camera.CameraManager;
import com.brareza.Zxing.api.camera.RGBLuminanceSource;
import com.brareza.Zxing.api.decoding.CaptureActivityHandler;
import com.brareza.Zxing.api.decoding.InactivityTimer;
import com.brareza.Zxing.api.view.ViewfinderView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This activity opens the camera and does the actual scanning on a background
 * thread. It draws a viewfinder to help the user place the barcode correctly.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback,
		View.OnClickListener {

	private CaptureActivityHandler handler;

	private static final long VIBRATE_DURATION = 200L;
	private static final float DEFAULT_CAMERA_BRIGHTNESS = 0.7f;
	private static final float BEEP_VOLUME = 0.10f;
	private ViewfinderView viewfinderView;
	private boolean hasSurface;
	private String characterSet;
	private InactivityTimer inactivityTimer;
	private MediaPlayer mediaPlayer;
	private boolean playBeep;
	private boolean vibrate;
	private CameraManager cameraManager;
	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;
	private Vector<BarcodeFormat> decodeFormats;

	private boolean needOpenCamera = true;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zxing_main);
		initializeScreenBrightness();
		CameraManager.init(getApplication());

		findViewById(R.id.closeImage).setOnClickListener(this);
		findViewById(R.id.pickImage).setOnClickListener(this);
		findViewById(R.id.historyImage).setOnClickListener(this);
		viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
		hasSurface = false;
		inactivityTimer = new InactivityTimer(this);

		shineImageView = (ImageView) findViewById(R.id.shineImage);
		surfaceView = (SurfaceView) findViewById(R.id.preview_view);
		surfaceHolder = surfaceView.getHolder();
	}
	public void startAnimation(){
		if(cameraManager!=null&&cameraManager.getFramingRect()!=null){
			final TranslateAnimation translateButtomAnimation = new TranslateAnimation(
					0, 0, cameraManager.getFramingRect().bottom-25, cameraManager.getFramingRect().top);
			translateButtomAnimation.setDuration(2000);
			translateButtomAnimation.setInterpolator(new LinearInterpolator());
			final TranslateAnimation translateTopAnimation = new TranslateAnimation(
					0, 0, cameraManager.getFramingRect().top, cameraManager.getFramingRect().bottom-25);
			translateTopAnimation.setDuration(2000);
			translateTopAnimation.setInterpolator(new LinearInterpolator());
			translateButtomAnimation.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					shineImageView.startAnimation(translateTopAnimation);
				}
			});
			translateTopAnimation.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					shineImageView.startAnimation(translateButtomAnimation);
				}
			});
			shineImageView.startAnimation(translateTopAnimation);
		}
	}
	private void initializeScreenBrightness() {
		Window win = getWindow();
		if (Settings.System.getInt(getContentResolver(), 
				Settings.System.SCREEN_BRIGHTNESS_MODE, 
				Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)== Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
			WindowManager.LayoutParams winParams = win.getAttributes();
			winParams.screenBrightness = DEFAULT_CAMERA_BRIGHTNESS;
			win.setAttributes(winParams);
		}
	}

	protected void onResume() {
		super.onResume();

		cameraManager = CameraManager.get();

		surfaceHolder.addCallback(this);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		if (hasSurface) {
			// The surface still exists, so surfaceCreated() won't be called;
			// init the camera here.
			initCamera(surfaceHolder);
		}

		decodeFormats = null;
		characterSet = "UTF-8";

		shineImageView.post(shineRunnable);
	}
	private int callTime = 0;
	@Override
	protected void onStop() {
		super.onStop();
		callTime++;
		if(callTime==1){
			hasSurface = false;
		}else if(callTime>=2){
			hasSurface = true;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		stop();
	}
	private void stop() {
		shineImageView.removeCallbacks(shineRunnable);
		if (handler != null) {
			handler.quitSynchronously();
			handler = null;
		}
		needOpenCamera = true;
		cameraManager.closeDriver();
		surfaceHolder.removeCallback(this);
	}
	@Override
	protected void onDestroy() {
		inactivityTimer.shutdown();
		super.onDestroy();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	public synchronized void surfaceCreated(SurfaceHolder holder) {
		if (!hasSurface) {
			initCamera(holder);
			hasSurface = true;
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	private void initCamera(SurfaceHolder surfaceHolder) {
		Log.e("initCamera", "initCamera");
		try {
			if (!hasSurface||needOpenCamera) {
				cameraManager.openDriver(surfaceHolder);
				needOpenCamera = false;
			}
		} catch (IOException ioe) {
			return;
		} catch (RuntimeException e) {
			// Retry opening the camera once
			try {
				cameraManager.openDriver(surfaceHolder);
			} catch (Exception e1) {
				e1.printStackTrace();
				return;
			}
		}
		if (handler == null) {
			handler = new CaptureActivityHandler(this, decodeFormats,
					characterSet);
		}
	}

	public ViewfinderView getViewfinderView() {
		return viewfinderView;
	}

	public Handler getHandler() {
		return handler;
	}

	public void drawViewfinder() {
		viewfinderView.drawViewfinder();

	}
 
	private final int DIALOG_SAVE_NOTE = 0;
	private String data;
	private ImageView shineImageView;
	private Runnable shineRunnable = new Runnable() {
		public void run() {
			startAnimation();
		}
	};
	public void handleDecode(Result rawResult, Bitmap barcode) {
		inactivityTimer.onActivity();
		playBeepSoundAndVibrate();
		if (rawResult == null || rawResult.getText() == null) {
			return;
		}
		String resultStr = rawResult.getText();
		String GB_Str="";
		try {
			String UTF_Str = new String(resultStr.getBytes("ISO-8859-1"),"UTF-8");
			boolean is_cN = IsChineseOrNot.isChineseCharacter(UTF_Str);
			boolean special = IsChineseOrNot.isSpecialCharacter(resultStr);
			if (special) {
				is_cN=true;
			}
			if (!is_cN) {
				GB_Str = new String(resultStr.getBytes("ISO-8859-1"),"GB2312"); 
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		if (GB_Str!=null&&GB_Str.length()>0) {
			resultStr=GB_Str;
		}
		data = resultStr;
	
		Bitmap thumbnail = CameraUtil.decodeBitmapToWidth(barcode,
				getResources().getDisplayMetrics().widthPixels / 4);
		if (thumbnail != null && !thumbnail.isRecycled() && !StringUtil.isEmpty(resultStr)) {
			QRHistoryItem qrHistoryItem = new QRHistoryItem();
			qrHistoryItem.content = resultStr;
			qrHistoryItem.bitmap = thumbnail;
			MaiKuStorageV2.addQRHistory(qrHistoryItem);
		}
		handleCodeResult(data);
	}

	private void initBeepSound() {
		if (playBeep && mediaPlayer == null) {
			// Play on the music stream.
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(beepListener);

			AssetFileDescriptor file = getResources().openRawResourceFd(
					R.raw.beep);
			try {
				mediaPlayer.setDataSource(file.getFileDescriptor(),
						file.getStartOffset(), file.getLength());
				file.close();
				mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
				mediaPlayer.prepare();
			} catch (IOException e) {
				mediaPlayer = null;
			}
		}
	}

	private void playBeepSoundAndVibrate() {
		if (playBeep && mediaPlayer != null) {
			mediaPlayer.start();
		}
		if (vibrate) {
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(VIBRATE_DURATION);
		}
	}

	public CameraManager getCameraManager(){
		return cameraManager;
	}
	/**
	 * When the beep has finished playing, rewind to queue up another one.
	 */
	private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mediaPlayer) {
			mediaPlayer.seekTo(0);
		}
	};
	@Override
	public void onBackPressed() {
		if(needOpenCamera){
			super.onBackPressed();
		}else{
			MenuHelper.gotoCameraMode(this);
			finish();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			return false;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1001 && resultCode == RESULT_OK) {
			finish();
		}else if (requestCode == 100 && resultCode == RESULT_OK) {
			if (data != null) {
				(new ScanThread(data.getData())).start();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.closeImage) {
			finish();
		}else if (v.getId() == R.id.pickImage) {
			pick();
		}else if (v.getId() == R.id.historyImage) {
			history();
		}
		
	}
	
	private void history() {
		Intent intent = new Intent(this, CaptureHistoryActivity.class);
		startActivity(intent);
		finish();
	}
	
	private void pick() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		startActivityForResult(intent, 100);
	}

	class ScanThread extends Thread {
		private Uri uri;
		
		public ScanThread(Uri uri) {
			this.uri = uri;
		}
		
		@Override
		public void run() {
			scanPath(uri);
		}
		
	}
	
	private void scanPath(Uri uriData) {
		String path = null;
		if (uriData != null) {
			if (uriData.toString().startsWith("content://media/external/images/media")) {
				long id = ContentUris.parseId(uriData);
				Cursor cursor =getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						CameraConstants.Projection, "_id=" + id, null, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						path = cursor.getString(1);
					}
					cursor.close();
				}
			}else {
				path = uriData.getPath();
			}
			if (!StringUtil.isEmpty(path)) {
				try {
					Hashtable<DecodeHintType, String> hints = new Hashtable<DecodeHintType, String>();
		            hints.put(DecodeHintType.CHARACTER_SET,"utf-8");
					LuminanceSource source = new RGBLuminanceSource(
							CameraUtil.decodeBitmap(path, 
									getResources().getDisplayMetrics().widthPixels
								* getResources().getDisplayMetrics().heightPixels
									, true));
					BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
					QRCodeReader reader = new QRCodeReader();
					data = reader.decode(bitmap, hints).getText();
					
					MessageHandlerUtil.sendMessageToHandler(mHandler, 2);
				} catch (Exception e) {
					Log.e("Exception", "Exception", e);
					MessageHandlerUtil.sendMessageToHandler(mHandler, 1);
				} catch (OutOfMemoryError e) {
					MessageHandlerUtil.sendMessageToHandler(mHandler, 1);
				}
			}
		}
	}
	
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Toast.makeText(getBaseContext(),R.string.qrcode_error, Toast.LENGTH_SHORT).show();
				break;
			case 2:
				handleCodeResult(data);
			default:
				break;
			}
		}
	};
	private void handleCodeResult(String result) {
		if(result!=null&&result.trim().length()>=1){
			if(result.matches("[a-zA-Z]+://[^\\s]*")){
				IntentUtils.openURI(CaptureActivity.this, result);
				finish();
			}else{
				boolean prefixed = false;
				if(!result.startsWith("http://") && !result.startsWith("https://")){
					result = "http://"+result;
					prefixed = true;
				}
				if(result.matches("(\\w+://)?\\w+(\\.\\w+)+.*")){
					IntentUtils.openURI(CaptureActivity.this, result);
					finish();
				}else{
					if (prefixed) {
						result = result.substring(7);
					}
					new SaveCodeNoteTask().execute(new String[]{result});
				}
			}
		}

	}
	
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dia = null;
		switch (id) {
		case DIALOG_SAVE_NOTE:
				dia = new ProgressDialog(this);
				((ProgressDialog) dia).setTitle(R.string.saving);
				((ProgressDialog) dia).setMessage(getString(R.string.note_save));
			break;
		default:
			dia = super.onCreateDialog(id);
			break;
	}
	return dia;
	}
	
	class SaveCodeNoteTask extends AsyncTask<String, Integer, Integer> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(DIALOG_SAVE_NOTE);
		}
		@Override
		protected Integer doInBackground(String... params) {
			String content = params[0];
			String title = content;
			if (title.trim().length() > 40) {
				title = title.trim().substring(0, 40);
			}
			String summary=content;
			if(summary!=null&&summary.trim().length()>0&&summary.length()>300){
				summary=summary.substring(0, 300);
			}
			Note note = new Note();
			note.setTitle(title);
			note.setContent(content);
			note.setSummary(summary);
			note.setCreateTime(new Date());
			note.setUpdateTime(new Date());
			note.setDelete(0);
			note.setEncrypted(0);
			MaiKuStorageV2.addNote(note);

			return null;
		}
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			Inote.instance.startSyncByNormalAuto();
			
			Intent intentRefresh = new Intent(
					"com.sdo.note.sync");
			intentRefresh.putExtra("key", "servie_note_10_count");
			sendBroadcast(intentRefresh);
			
			Intent intentWidgetReload = new Intent("com.sdo.note.widget_reload");
			sendBroadcast(intentWidgetReload);
			
			removeDialog(DIALOG_SAVE_NOTE);
			finish();
		}
	}

	public static class IsChineseOrNot {
		public static final boolean isChineseCharacter(String chineseStr) {
			char[] charArray = chineseStr.toCharArray();
			for (int i = 0; i < charArray.length; i++) {
				if (!((charArray[i] >= '\u0000' && charArray[i] < '\uFFFD') || ((charArray[i] > '\uFFFD') && (charArray[i] < '\uFFFF')))) {
					return false;
				}
			}
			return true;
		}
		public static final boolean isSpecialCharacter(String str){
			if(str.contains("\uFFFD")){
				return true;
			}else {
				return false;
			}
		}
	}
	
}
