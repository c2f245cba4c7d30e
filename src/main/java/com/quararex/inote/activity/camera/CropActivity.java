/*
 * Loads a photo, turns it by the given degrees and lets the user mark a rectangle in CropView,
 * then writes that rectangle out as a JPEG and returns the file's URI. CropView keeps its frame in
 * view coordinates. The frame is built lazily from the photo's on-screen rectangle, dropped when
 * the view is resized, and moved or resized by touch drags that are clamped to the photo.
 * getCropRect converts it to bitmap pixels through the inverse of the image matrix. The activity
 * crops from the same turned bitmap it shows, so the frame maps onto the pixels the user saw.
 */
package com.quararex.inote.activity.camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.quararex.inote.R;
import com.quararex.inote.activity.camera.util.CameraUtil;
import com.quararex.inote.galley.ImageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Crops a photo. In: the file URI as data and its rotation as "Degree". The photo is shown turned,
 * a frame is dragged (inside: move, near a corner: resize), and save writes the framed part as a
 * new JPEG in Pictures/MaikuCamera. Out: RESULT_OK with the new file's URI as the action.
 */
public class CropActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "CropActivity";

	private CropView mCropView;
	private Bitmap mBitmap;
	private String mName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.croplayout);
		mCropView = (CropView) findViewById(R.id.image);
		findViewById(R.id.discard).setOnClickListener(this);
		findViewById(R.id.save).setOnClickListener(this);

		Uri uri = getIntent().getData();
		Bitmap b = null;
		if (uri != null && uri.getPath() != null) {
			mName = new File(uri.getPath()).getName();
			// The budget is twice the screen's pixel count: 1080x1920 gives 4,147,200 pixels, and
			// decodeBitmap samples down by powers of two to fit it, keeping ARGB_8888.
			int pixels = getResources().getDisplayMetrics().widthPixels * getResources().getDisplayMetrics().heightPixels;
			b = CameraUtil.decodeBitmap(uri.getPath(), pixels * 2, true);
		}
		// A missing URI or path, or a file that can't be decoded, ends the screen before any
		// bitmap is shown.
		if (b == null) {
			Toast.makeText(this, R.string.this_picture_id_damaged, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		// The crop is taken from this turned bitmap, so the saved file comes out already turned.
		mBitmap = ImageUtil.rotate(b, getIntent().getIntExtra("Degree", 0));
		mCropView.setImageBitmap(mBitmap);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.save) {
			save();
		} else {
			// Discard, and any other button that isn't save, cancels.
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	private void save() {
		// Maps the frame back to pixels of the bitmap that is shown.
		Rect r = mCropView.getCropRect(mBitmap.getWidth(), mBitmap.getHeight());
		Bitmap cropped = Bitmap.createBitmap(mBitmap, r.left, r.top, r.width(), r.height());
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				CameraConstants.FolderName);
		int dot = mName.lastIndexOf('.');
		// The source's base name is kept, so IMG_1.jpg becomes IMG_1_crop_<millis>.jpg; a name
		// with no dot, or whose only dot is at the start, is used whole.
		File out = new File(dir, (dot > 0 ? mName.substring(0, dot) : mName) + "_crop_" + System.currentTimeMillis() + ".jpg");
		try {
			// If the folder can't be made, opening the stream throws and the catch reports it.
			dir.mkdirs();
			OutputStream os = new FileOutputStream(out);
			try {
				cropped.compress(Bitmap.CompressFormat.JPEG, 90, os);
			} finally {
				// Closing in finally releases the file even when compress throws.
				os.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "save", e);
			Toast.makeText(this, R.string.failed_to_save, Toast.LENGTH_SHORT).show();
			return;
		}
		// The result Intent is built from the URI string, so the URI is the Intent's action, not
		// its data.
		setResult(RESULT_OK, new Intent(Uri.fromFile(out).toString()));
		finish();
	}

	/**
	 * The photo fitted into the view with a movable, resizable frame over it; outside the frame is
	 * dimmed.
	 */
	public static class CropView extends ImageView {
		/**
		 * These are the drag modes chosen on touch down; -1 in mMode means the touch missed the
		 * frame, so moves change nothing.
		 */
		private static final int MOVE = 0, LEFT_TOP = 1, RIGHT_TOP = 2, LEFT_BOTTOM = 3, RIGHT_BOTTOM = 4;

		private final Paint mFramePaint = new Paint();
		private final Paint mShadePaint = new Paint();
		/**
		 * How close, in pixels, a touch must come to a corner to grab it: 24dp, which is 48px at
		 * density 2.
		 */
		private final float mGrab;
		/**
		 * The frame in view coordinates; null or empty means frame() rebuilds it from the photo.
		 */
		private RectF mFrame;
		private int mMode = -1;
		private float mLastX, mLastY;

		public CropView(Context context, AttributeSet attrs) {
			super(context, attrs);
			setScaleType(ImageView.ScaleType.FIT_CENTER);
			mGrab = 24 * getResources().getDisplayMetrics().density;
			mFramePaint.setColor(Color.WHITE);
			mFramePaint.setStyle(Paint.Style.STROKE);
			mFramePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
			// Semi-transparent black for the shading outside the frame.
			mShadePaint.setColor(0x99000000);
		}

		/**
		 * Where the photo lies in the view.
		 */
		private RectF imageRect() {
			if (getDrawable() == null) {
				return new RectF();
			}
			RectF r = new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
			// The image matrix holds the FIT_CENTER placement relative to the content area, so
			// padding is added to get view coordinates.
			getImageMatrix().mapRect(r);
			r.offset(getPaddingLeft(), getPaddingTop());
			return r;
		}

		private RectF frame() {
			if (mFrame == null || mFrame.isEmpty()) {
				// starts a tenth in from each edge of the photo
				RectF r = imageRect();
				mFrame = new RectF(r);
				// A photo shown at 1000x600 is inset by 100 and 60, which leaves an 800x480 frame.
				mFrame.inset(r.width() / 10, r.height() / 10);
			}
			return mFrame;
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			// A new size changes the fit, so the old frame no longer lies on the photo; it is
			// rebuilt on the next use.
			mFrame = null;
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			RectF f = frame();
			float x = event.getX(), y = event.getY();
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Corners are tested before the inside, so a touch near a corner resizes even
				// though it is also inside. When a point is near two corners at once, the earlier
				// test wins.
				mMode = near(x, f.left) && near(y, f.top) ? LEFT_TOP : near(x, f.right) && near(y, f.top) ? RIGHT_TOP
						: near(x, f.left) && near(y, f.bottom) ? LEFT_BOTTOM
								: near(x, f.right) && near(y, f.bottom) ? RIGHT_BOTTOM : f.contains(x, y) ? MOVE : -1;
				break;
			case MotionEvent.ACTION_MOVE:
				// Moves are deltas from the last event, which is why the position is stored after
				// every action, down included.
				drag(f, x - mLastX, y - mLastY);
				invalidate();
				break;
			default:
				// Up, cancel and any other action end the drag.
				mMode = -1;
				break;
			}
			mLastX = x;
			mLastY = y;
			// Every event is consumed so the view keeps getting the moves and the up that follow a
			// down.
			return true;
		}

		private boolean near(float a, float b) {
			return Math.abs(a - b) <= mGrab;
		}

		/**
		 * Moves the frame or one corner, keeping it on the photo and at least two grab widths wide.
		 */
		private void drag(RectF f, float dx, float dy) {
			RectF bounds = imageRect();
			// The smallest side is two grab widths, 96px for a 48px grab, unless the photo is
			// smaller than that.
			float min = Math.min(2 * mGrab, Math.min(bounds.width(), bounds.height()));
			if (mMode == MOVE) {
				// The offset is clamped so no edge leaves the photo: with 30px to spare on the
				// left, a dx of -50 becomes -30.
				dx = Math.max(bounds.left - f.left, Math.min(bounds.right - f.right, dx));
				dy = Math.max(bounds.top - f.top, Math.min(bounds.bottom - f.bottom, dy));
				f.offset(dx, dy);
			}
			if (mMode == LEFT_TOP || mMode == LEFT_BOTTOM) {
				// The left edge stays on the photo and at least min short of the right edge; the
				// other three edges follow the same rule.
				f.left = Math.max(bounds.left, Math.min(f.right - min, f.left + dx));
			}
			if (mMode == RIGHT_TOP || mMode == RIGHT_BOTTOM) {
				f.right = Math.min(bounds.right, Math.max(f.left + min, f.right + dx));
			}
			if (mMode == LEFT_TOP || mMode == RIGHT_TOP) {
				f.top = Math.max(bounds.top, Math.min(f.bottom - min, f.top + dy));
			}
			if (mMode == LEFT_BOTTOM || mMode == RIGHT_BOTTOM) {
				f.bottom = Math.min(bounds.bottom, Math.max(f.top + min, f.bottom + dy));
			}
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			RectF f = frame();
			// Four strips surround the frame: full-width bands above and below it, and side pieces
			// between them, so no area is shaded twice.
			canvas.drawRect(0, 0, getWidth(), f.top, mShadePaint);
			canvas.drawRect(0, f.bottom, getWidth(), getHeight(), mShadePaint);
			canvas.drawRect(0, f.top, f.left, f.bottom, mShadePaint);
			canvas.drawRect(f.right, f.top, getWidth(), f.bottom, mShadePaint);
			canvas.drawRect(f, mFramePaint);
		}

		/**
		 * The frame in the pixels of a width x height photo; the whole photo before any layout.
		 */
		public Rect getCropRect(int width, int height) {
			// A copy, so mapping it leaves the live frame untouched.
			RectF r = new RectF(frame());
			Matrix inverse = new Matrix();
			// Padding is taken off first because the image matrix works in content coordinates;
			// imageRect does the reverse.
			r.offset(-getPaddingLeft(), -getPaddingTop());
			// An empty frame, or a matrix that can't be inverted, falls back to the whole photo.
			if (r.isEmpty() || !getImageMatrix().invert(inverse)) {
				return new Rect(0, 0, width, height);
			}
			inverse.mapRect(r);
			// Edges are rounded and clamped to the bitmap: a right edge of 1003.6 on a 1000-wide
			// bitmap becomes 1000. A crop that clamps down to nothing also gives the whole photo.
			Rect crop = new Rect(Math.max(0, Math.round(r.left)), Math.max(0, Math.round(r.top)),
					Math.min(width, Math.round(r.right)), Math.min(height, Math.round(r.bottom)));
			return crop.isEmpty() ? new Rect(0, 0, width, height) : crop;
		}
	}
}
