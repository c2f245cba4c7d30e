/*
 * Lets the user review a batch of pictures in a swipeable pager, give each one a GPU filter, crop
 * the current one, and then either return the list as it stands or render the filtered copies to
 * disk. Incoming pictures are wrapped as ImageFilterPath entries in mImageList, and the pager
 * adapter is built on that list. Each filter or crop change replaces the current entry, evicts its
 * cached page under a "path_index" key and rebinds the adapter so the page is redrawn. Back
 * returns RESULT_CANCELED with the current paths and degrees. OK clears the pager and runs
 * ImageSaveTask, which writes one JPEG per filtered picture and returns RESULT_OK with the new
 * list.
 */
package com.quararex.inote.activity.camera;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.quararex.inote.R;
import com.quararex.inote.activity.camera.util.CameraUtil;
import com.quararex.inote.adapter.PicEditorPagerAdapter;
import com.quararex.inote.control.FilterListener;
import com.quararex.inote.control.OnPicEditorListener;
import com.quararex.inote.model.ImageFilterPath;
import com.quararex.inote.model.PicPath;
import com.quararex.inote.util.DateUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageColorInvertFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageRGBFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSepiaFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSobelEdgeDetection;

/**
 * Takes four listener roles: button clicks, the adapter's delete callback, page changes, and the
 * callback that unlocks the filter buttons.
 */
public class PicEditorActivity extends Activity implements View.OnClickListener, OnPicEditorListener,
        ViewPager.OnPageChangeListener, FilterListener
{

    /**
     * Dialog id shared by ImageSaveTask's showDialog and removeDialog calls and by onCreateDialog,
     * which builds the non-cancelable "saving" progress dialog for it.
     */
    private final static int DIALOG_LOADING = 1;

    private Thread loadThread;

    private final Handler mHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {

            switch (msg.what)
            {
                default:
                    break;
            }
        }

    };

    private ViewPager mPager;

    private PicEditorPagerAdapter picEditorPagerAdapter;

    /**
     * One entry per picture, with the list index equal to the pager position; a null filter means
     * the save task passes the picture through untouched.
     */
    private ArrayList<ImageFilterPath> mImageList;

    private TextView pagerTextView;

    private GPUImage mGPUImage;

    /**
     * Captured in crop() so that cropUpdate can carry this picture's filter over to the cropped
     * file.
     */
    private ImageFilterPath curImageFilterPath;

    private int currentIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.piceditorlayout);

        mImageList = new ArrayList<ImageFilterPath>();

        findViewById(R.id.cutImage).setOnClickListener(this);
        pagerTextView = (TextView) findViewById(R.id.pagerTextView);

        findViewById(R.id.backImage).setOnClickListener(this);

        findViewById(R.id.originalButton).setOnClickListener(this);
        findViewById(R.id.filterToggle).setOnClickListener(this);

        findViewById(R.id.sobeledgeButton).setOnClickListener(this);
        findViewById(R.id.grayScaleButton).setOnClickListener(this);
        findViewById(R.id.sepiaButton).setOnClickListener(this);
        findViewById(R.id.sepiaButton).setOnClickListener(this);
        findViewById(R.id.rgbBlueButton).setOnClickListener(this);
        findViewById(R.id.rgbYellowButton).setOnClickListener(this);
        findViewById(R.id.rgbRedButton).setOnClickListener(this);
        findViewById(R.id.invertButton).setOnClickListener(this);
        findViewById(R.id.exposureButton).setOnClickListener(this);

        findViewById(R.id.okImage).setOnClickListener(this);

        // Every incoming picture starts with a null filter and keeps the rotation degree it
        // arrived with.
        ArrayList<PicPath> mList = getIntent().getParcelableArrayListExtra("ExtraPic");
        for (int i = 0; i < mList.size(); i++)
        {
            PicPath picPath = mList.get(i);
            mImageList.add(new ImageFilterPath(null, picPath.getPath(), picPath.getDegree()));
        }

        // The pages' loader hands its results to the activity of the page views, so this activity
        // is their context.
        picEditorPagerAdapter = new PicEditorPagerAdapter(this, mImageList, this);
        picEditorPagerAdapter.setOnPicEditorListener(this);

        mPager = (ViewPager) findViewById(R.id.editorViewPager);
        mPager.setAdapter(picEditorPagerAdapter);
        mPager.setOnPageChangeListener(this);
        // Sets the counter to "1/N" before any page-selected event arrives.
        onScreenSwitched(0);

        mGPUImage = new GPUImage(getBaseContext());
    }

    /**
     * Works like a radio group: only the button whose id matches is checked, and every other id in
     * CameraConstants.FilterImage is unchecked; ids missing from the layout are skipped.
     */
    private void setcheckImage(int id)
    {
        for (int i = 0, length = CameraConstants.FilterImage.length; i < length; i++)
        {
            FilterButton iv = (FilterButton) findViewById(CameraConstants.FilterImage[i]);
            if (iv != null)
            {
                if (id == CameraConstants.FilterImage[i])
                {
                    iv.setChecked(true);
                }
                else
                {
                    iv.setChecked(false);
                }
            }
        }
    }

    /**
     * Locks or unlocks all filter buttons together, so that no new filter can be picked while a
     * page is re-rendered.
     */
    private void setcheckImageEnable(boolean enable)
    {
        for (int i = 0, length = CameraConstants.FilterImage.length; i < length; i++)
        {
            FilterButton iv = (FilterButton) findViewById(CameraConstants.FilterImage[i]);
            if (iv != null)
            {
                iv.setEnabled(enable);
                iv.setClickable(enable);
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.cutImage)
        {
            crop();
        }
        else if (v.getId() == R.id.backImage)
        {
            okGoBack();
        }
        else if (v.getId() == R.id.filterToggle)
        {
            filterToggle();
        }
        else if (v.getId() == R.id.sobeledgeButton)
        {
            switchFilterTo(v.getId(), new GPUImageSobelEdgeDetection());
        }
        else if (v.getId() == R.id.grayScaleButton)
        {
            switchFilterTo(v.getId(), new GPUImageGrayscaleFilter());
        }
        else if (v.getId() == R.id.sepiaButton)
        {
            switchFilterTo(v.getId(), new GPUImageSepiaFilter());
        }
        else if (v.getId() == R.id.originalButton)
        {
            // The plain GPUImageFilter leaves the pixels as they are, but it is still a non-null
            // filter, so the save task will re-render this picture into a new file.
            switchFilterTo(v.getId(), new GPUImageFilter());
        }
        else if (v.getId() == R.id.rgbBlueButton)
        {
            // Channel multipliers are byte values scaled to the range 0..1; for example, red here
            // is 115/255 ≈ 0.45.
            switchFilterTo(
                    v.getId(),
                    new GPUImageRGBFilter(115f / 255.f, 191f / 255.f, 164f / 255.f));
        }
        else if (v.getId() == R.id.rgbYellowButton)
        {
            switchFilterTo(
                    v.getId(),
                    new GPUImageRGBFilter(251f / 255.f, 248f / 255.f, 121f / 255.f));
        }
        else if (v.getId() == R.id.rgbRedButton)
        {
            switchFilterTo(
                    v.getId(),
                    new GPUImageRGBFilter(254f / 255.f, 185f / 255.f, 175f / 255.f));
        }
        else if (v.getId() == R.id.invertButton)
        {
            switchFilterTo(v.getId(), new GPUImageColorInvertFilter());
        }
        else if (v.getId() == R.id.exposureButton)
        {
            switchFilterTo(v.getId(), new GPUImageExposureFilter(0.8f));
        }
        else if (v.getId() == R.id.okImage)
        {
            okFinish();
        }
    }

    // 切换滤镜效果
    private void switchFilterTo(int id, GPUImageFilter filter)
    {
        // The buttons are marked and locked first; they stay locked until setFilterEnable is
        // called back.
        setcheckImage(id);

        setcheckImageEnable(false);

        int currentId = mPager.getCurrentItem();

        ImageFilterPath imageFilterPath = mImageList.get(currentId);
        // The filter is set on the entry in place, and set() writes the same object back at the
        // current position.
        imageFilterPath.setImageFilter(filter);
        mImageList.set(mPager.getCurrentItem(), imageFilterPath);

        String path = imageFilterPath.getPath();
        // The key joins the path and the position; the third page of "/sdcard/a.jpg" gives
        // "/sdcard/a.jpg_2". Evicting that key makes the adapter rebuild the page with the new
        // filter.
        String key = String.format("%s_%s", path, currentId);
        picEditorPagerAdapter.remove(key);
        // Detaching and reattaching the adapter makes the pager recreate its pages, and doing so
        // resets the pager to position 0. setCurrentItem then returns to the same picture.
        mPager.setAdapter(null);
        mPager.setAdapter(picEditorPagerAdapter);
        mPager.setCurrentItem(currentId);
    }

    private void filterToggle()
    {
        // The strip's visibility decides which way to animate. On exit it is hidden only when the
        // animation ends, and on enter it is shown when the animation starts, so it stays visible
        // through both animations; the wand icon flips after each one.
        if (findViewById(R.id.filterScrollView).getVisibility() == View.VISIBLE)
        {
            Animation exitAnimation = AnimationUtils.loadAnimation(getBaseContext(), R.anim.menu_exit);
            exitAnimation.setAnimationListener(new Animation.AnimationListener()
            {

                @Override
                public void onAnimationStart(Animation animation)
                {
                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {
                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    findViewById(R.id.filterScrollView).setVisibility(View.GONE);
                    ((ImageView) findViewById(R.id.filterImage)).setImageResource(R.drawable.capture_wandup_selector);
                }
            });
            findViewById(R.id.filterScrollView).startAnimation(exitAnimation);
        }
        else
        {
            Animation enterAnimation = AnimationUtils.loadAnimation(getBaseContext(), R.anim.menu_enter);
            enterAnimation.setAnimationListener(new Animation.AnimationListener()
            {

                @Override
                public void onAnimationStart(Animation animation)
                {
                    findViewById(R.id.filterScrollView).setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {
                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    ((ImageView) findViewById(R.id.filterImage)).setImageResource(R.drawable.capture_wanddown_selector);
                }
            });
            findViewById(R.id.filterScrollView).startAnimation(enterAnimation);
        }
    }

    public void onScreenSwitched(int screen)
    {

        // Shows a 1-based position against the adapter's count: screen 0 of 5 pages reads "1/5".
        pagerTextView.setText(String.format("%s/%s", screen + 1, picEditorPagerAdapter.getCount()));

    }

    /**
     * Converts the entries back into (path, degree) pairs and drops the filters, so the caller
     * still receives crop results when leaving through back.
     */
    private ArrayList<PicPath> changeImageListToString()
    {
        ArrayList<PicPath> mArrayList = new ArrayList<PicPath>();
        for (int i = 0; i < mImageList.size(); i++)
        {
            ImageFilterPath imageFilterPath = mImageList.get(i);
            mArrayList.add(new PicPath(imageFilterPath.getPath(), imageFilterPath.getDegree()));
        }
        return mArrayList;
    }

    @Override
    public void onDelete()
    {
        // An empty list leaves the editor at once, returning the empty list as cancelled.
        if (mImageList.isEmpty())
        {
            okGoBack();
        }
        else
        {
            int currentId = mPager.getCurrentItem();
            // Clamps the position to the last valid page; with 3 pages left and the pager still on
            // position 3, size is 2 and the position becomes 2.
            int size = picEditorPagerAdapter.getCount() - 1;
            if (size < 0)
                size = 0;

            if (currentId > size)
                currentId = size;

            ImageFilterPath imageFilterPath = mImageList.get(currentId);

            String path = imageFilterPath.getPath();
            String key = String.format("%s_%s", path, currentId);
            // Evicts that page's cache, rebinds the adapter and refreshes the counter, whose total
            // has dropped by one.
            picEditorPagerAdapter.remove(key);
            mPager.setAdapter(null);
            mPager.setAdapter(picEditorPagerAdapter);
            mPager.setCurrentItem(currentId);

            onScreenSwitched(currentId);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
    }

    @Override
    public void onPageSelected(int screen)
    {
        onScreenSwitched(screen);
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {
    }

    private void crop()
    {

        // The entry is remembered before launching; CropActivity receives the file uri plus the
        // degree, and its result returns through onActivityResult.
        currentIndex = mPager.getCurrentItem();
        curImageFilterPath = mImageList.get(mPager.getCurrentItem());
        Intent intent = new Intent(this, CropActivity.class);
        intent.putExtra("Degree", curImageFilterPath.getDegree());
        intent.setData(Uri.fromFile(new File(curImageFilterPath.getPath())));
        startActivityForResult(intent, CameraConstants.PHOTO_CROP_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == CameraConstants.PHOTO_CROP_REQUEST_CODE)
        {
            if (resultCode == RESULT_OK)
            {
                if (data != null)
                {
                    // The cropped image's location is read from the result intent's action string,
                    // not its data uri, and parsed into a Uri.
                    cropUpdate(Uri.parse(data.getAction()));
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void cropUpdate(Uri uriData)
    {
        if (uriData != null)
        {
            if (uriData == null || uriData.toString() != null)
            {
                try
                {
                    String imgPathString = null;
                    // Two uri forms are handled. A MediaStore content uri is looked up by id to
                    // get both path and degree; a file uri is looked up by its DATA path only to
                    // get the degree. Column 1 of CameraConstants.Projection is read as the path
                    // and column 2 as the degree.
                    if (uriData.toString().startsWith("content://media/external/images/media"))
                    {
                        long imageId = ContentUris.parseId(uriData);
                        Cursor mCursor = getContentResolver()
                                .query(
                                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                        CameraConstants.Projection,
                                        MediaStore.Images.ImageColumns._ID + "=" + imageId, null,
                                        null);
                        if (mCursor != null && mCursor.moveToFirst())
                        {
                            imgPathString = mCursor.getString(1);
                            File file = new File(imgPathString);
                            int degree = mCursor.getInt(2);

                            if (file.exists())
                            {
                                int currentId = mPager.getCurrentItem();
                                // The new entry keeps the filter the picture had when cropping
                                // began, but takes the cropped path and its degree.
                                ImageFilterPath imageFilterPath = new ImageFilterPath(
                                        curImageFilterPath.getImageFilter(), imgPathString, degree);
                                mImageList.set(currentId, imageFilterPath);

                                String key = imageFilterPath.getPath();
                                key = String.format("%s_%s", key, currentId);
                                picEditorPagerAdapter.remove(key);
                                // The adapter is given the updated list before it is rebound, and
                                // the pager then returns to the cropped page.
                                picEditorPagerAdapter.setList(mImageList);
                                mPager.setAdapter(picEditorPagerAdapter);
                                mPager.setCurrentItem(currentId);
                            }
                        }
                        // The cursor is closed whether or not a row matched.
                        if (mCursor != null)
                        {
                            mCursor.close();
                        }
                    }
                    else if (uriData.toString().startsWith("file://"))
                    {
                        File file = new File(uriData.getPath());

                        imgPathString = file.getPath();
                        int degree = 0;
                        Cursor mCursor = getContentResolver()
                                .query(
                                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                        CameraConstants.Projection,
                                        MediaStore.Images.ImageColumns.DATA + "=?", new String[] {
                                                imgPathString
                                        },
                                        null);
                        // The degree stays 0 when MediaStore has no row for this path.
                        if (mCursor != null && mCursor.moveToFirst())
                        {
                            degree = mCursor.getInt(2);
                        }
                        if (mCursor != null)
                        {
                            mCursor.close();
                        }

                        if (file.exists())
                        {
                            int currentId = mPager.getCurrentItem();
                            ImageFilterPath imageFilterPath = new ImageFilterPath(
                                    curImageFilterPath.getImageFilter(), file.getPath(), degree);
                            mImageList.set(currentId, imageFilterPath);

                            String key = imageFilterPath.getPath();
                            key = String.format("%s_%s", key, currentId);
                            picEditorPagerAdapter.remove(key);
                            picEditorPagerAdapter.setList(mImageList);
                            mPager.setAdapter(picEditorPagerAdapter);
                            mPager.setCurrentItem(currentId);
                        }
                    }
                }
                catch (Exception e)
                {
                    // Any failure is only logged, and the entry keeps its uncropped path.
                    Log.e("Exception", "Exception", e);
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Back leaves through okGoBack, which sets the result and finishes before the default
            // key handling runs.
            okGoBack();
        }
        return super.onKeyDown(keyCode, event);
    }

    // 返回
    private void okGoBack()
    {
        // Even a cancelled result carries the list, so crops made here reach the caller; filters
        // are not applied on this path.
        Intent intent = new Intent();
        intent.putExtra("ExtraPic", changeImageListToString());
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    // 完成
    private void okFinish()
    {
        saveOutput();
    }

    // 保存结果
    private void saveOutput()
    {
        // The adapter's pages are cleared and the pager is detached before the background save
        // starts.
        picEditorPagerAdapter.clear();
        mPager.setAdapter(null);
        new ImageSaveTask().execute();
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {

        // Managed-dialog factory; an unknown id returns null.
        ProgressDialog dialog = null;

        switch (id)
        {
            case DIALOG_LOADING:
                dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.saving));
                dialog.setIndeterminate(true);
                dialog.setCancelable(false);
                break;
            case 2:
                dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.loading));
                dialog.setIndeterminate(true);
                dialog.setCancelable(false);
                break;
            default:
                break;
        }

        return dialog;

    }

    @Override
    public void setFilterEnable(boolean isEnable)
    {
        // Unlocks the filter buttons that switchFilterTo locked.
        setcheckImageEnable(true);
    }

    /**
     * Runs the save on a background thread over mImageList. Its fields hold the state of each run:
     * the current source file, the renderer's output size, and postList, which collects results in
     * list order for onPostExecute.
     */
    public class ImageSaveTask extends AsyncTask<Void, Void, Void>
    {

        private File mImageFile;

        private int mOutputWidth, mOutputHeight;

        /**
         * A fresh renderer is made for each filtered picture; it is separate from the activity's
         * mGPUImage.
         */
        private GPUImage mGPUImage;

        /**
         * One PicPath per picture handled: filtered pictures point to their new JPEG, and
         * unfiltered ones keep their original path.
         */
        private ArrayList<PicPath> postList = new ArrayList<PicPath>();

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            showDialog(PicEditorActivity.DIALOG_LOADING);
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            for (int i = 0; i < mImageList.size(); i++)
            {
                System.gc();
                ImageFilterPath imageFilterPath = mImageList.get(i);
                mImageFile = new File(imageFilterPath.getPath());

                // Only filtered entries are rendered; unfiltered ones go straight to postList in
                // the else branch.
                if (imageFilterPath.getImageFilter() != null)
                {

                    mGPUImage = new GPUImage(getBaseContext());
                    mGPUImage.setFilter(imageFilterPath.getImageFilter());

                    if (mGPUImage.getGPUImageRenderer() != null)
                    {
                        // A frame width of 0 means the renderer has no surface size yet, so the
                        // task waits up to 3000 ms on mSurfaceChangedWaiter; an interrupt is only
                        // logged, and the task carries on.
                        if (mGPUImage.getGPUImageRenderer().getFrameWidth() == 0)
                        {
                            try
                            {
                                synchronized (mGPUImage.getGPUImageRenderer().mSurfaceChangedWaiter)
                                {
                                    System.gc();
                                    mGPUImage.getGPUImageRenderer().mSurfaceChangedWaiter.wait(3000);
                                }
                            }
                            catch (InterruptedException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }

                    mOutputWidth = mGPUImage.getOutputWidth();
                    mOutputHeight = mGPUImage.getOutputHeight();

                    // The renderer's pixel count is passed as the decode limit; for a 1080×1920
                    // output that is 2,073,600.
                    Bitmap outputImage = CameraUtil.decodeBitmap(mImageFile.getAbsolutePath(), mOutputWidth * mOutputHeight, true);
                    // A missing or recycled bitmap ends the whole task, and onPostExecute then
                    // returns only the pictures finished so far.
                    if (outputImage == null || (outputImage != null && outputImage.isRecycled()))
                    {
                        return null;
                    }

                    // The rotation is written into the pixels before filtering; a 90° degree turns
                    // a 4000×3000 decode into 3000×4000.
                    if (imageFilterPath.getDegree() > 0)
                    {
                        Matrix m = new Matrix();
                        m.postRotate(imageFilterPath.getDegree());
                        outputImage = Bitmap.createBitmap(outputImage, 0, 0,
                                outputImage.getWidth(), outputImage.getHeight(),
                                m, true);
                    }

                    mGPUImage.setImage(outputImage);

                    // The filter is rendered off-screen, and a new bitmap comes back.
                    outputImage = mGPUImage.getBitmapWithFilterApplied();

                    if (outputImage == null
                            || (outputImage != null && outputImage.isRecycled()))
                    {
                        return null;
                    }

                    File extStore = Environment
                            .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

                    // The name is a fixed prefix, the DateUtil date, and the current milliseconds,
                    // inside a subfolder of the public Pictures directory, so names within one run
                    // stay distinct.
                    File tempFile = new File(extStore, "MaikuCamera/\u7167\u7247\u7b14\u8bb0_"
                            + DateUtil.getImageDateName(System.currentTimeMillis()) + "_"
                            + System.currentTimeMillis() + ".jpg");
                    try
                    {

                        // Creates the subfolder on first use; an existing folder makes mkdirs
                        // return false, and that result is ignored.
                        tempFile.getParentFile().mkdirs();
                        FileOutputStream out = new FileOutputStream(tempFile);
                        try
                        {
                            // JPEG at quality 90; the stream is closed in finally even if compress
                            // throws.
                            outputImage.compress(Bitmap.CompressFormat.JPEG, 90, out);
                        }
                        finally
                        {
                            out.close();
                        }

                        // Added only after the file is written, so a picture whose write fails is
                        // left out of the result.
                        postList.add(new PicPath(tempFile.getPath(), imageFilterPath.getDegree()));

                        // Asks the media scanner to index the new file so MediaStore queries find
                        // it; the completion callback does nothing.
                        MediaScannerConnection.scanFile(getBaseContext(),
                                new String[] {
                                        tempFile.toString()
                                }, null,
                                new MediaScannerConnection.OnScanCompletedListener()
                                {
                                    @Override
                                    public void onScanCompleted(String path, Uri uri)
                                    {
                                    }
                                });
                    }
                    catch (FileNotFoundException e)
                    {
                        e.printStackTrace();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                    finally
                    {
                        System.gc();
                        // Each output bitmap is recycled before the next picture, so only one
                        // full-size result is held at a time.
                        if (outputImage != null && !outputImage.isRecycled())
                        {
                            outputImage.recycle();
                        }
                    }
                }
                else
                {
                    postList.add(new PicPath(imageFilterPath.getPath(), imageFilterPath.getDegree()));
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);

            // Dismisses and discards the managed dialog, then returns RESULT_OK with postList
            // under "ExtraPic", the same key the pictures arrived under.
            removeDialog(PicEditorActivity.DIALOG_LOADING);

            Intent intent = new Intent();
            intent.putExtra("ExtraPic", postList);
            setResult(RESULT_OK, intent);
            finish();
        }

        protected Bitmap decode(BitmapFactory.Options options)
        {
            // With inJustDecodeBounds set, this fills only the size fields of options and returns
            // no pixels.
            return BitmapFactory.decodeFile(mImageFile.getAbsolutePath(), options);
        }

        protected int getImageOrientation() throws IOException
        {
            // Maps EXIF orientation to clockwise degrees; a missing tag and mirrored values give
            // 0.
            ExifInterface exif = new ExifInterface(mImageFile.getAbsolutePath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            int degrees = 0;
            switch (orientation)
            {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degrees = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degrees = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degrees = 270;
                    break;
            }
            return degrees;
        }

        private Bitmap loadResizedImage()
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            decode(options);
            int scale = 1;
            // The sample size grows while the shrunk image is still larger than the output (both
            // sides for CENTER_CROP, either side otherwise). For 4000×3000 into 1000×750 under
            // CENTER_CROP the loop stops at 4, since 4000/4 > 1000 is false.
            while (checkSize(options.outWidth / scale > mOutputWidth,
                    options.outHeight / scale > mOutputHeight))
            {
                scale++;
            }
            // Stepping back one keeps the decode at least as large as the output: 3 in the example
            // above, which gives about 1333×1000.
            scale--;
            if (scale < 1)
            {
                scale = 1;
            }

            options = new BitmapFactory.Options();
            options.inSampleSize = scale;
            // RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inPurgeable = true;
            options.inTempStorage = new byte[32 * 1024];

            Bitmap outputImage = decode(options);
            if (outputImage == null)
            {
                return null;
            }

            outputImage = rotateImage(outputImage);

            outputImage = scaleBitmap(outputImage);

            return outputImage;
        }

        private Bitmap scaleBitmap(Bitmap bitmap)
        {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] newSize = getScaleSize(width, height);

            // Scales to getScaleSize and recycles the source.
            Bitmap workBitmap = Bitmap.createScaledBitmap(bitmap, newSize[0], newSize[1], true);
            bitmap.recycle();
            bitmap = workBitmap;
            System.gc();

            if (mGPUImage.getScaleType() == GPUImage.ScaleType.CENTER_CROP)
            {
                // Under CENTER_CROP the overflow is trimmed evenly from both sides. A scaled
                // 1333×1000 image into a 1000×1000 output gives diffWidth 333, so the crop starts
                // at x = 166 and is 1000 wide.
                int diffWidth = newSize[0] - mOutputWidth;
                int diffHeight = newSize[1] - mOutputHeight;

                workBitmap = Bitmap.createBitmap(bitmap, diffWidth / 2, diffHeight / 2, newSize[0]
                        - diffWidth, newSize[1] - diffHeight);
                bitmap.recycle();
                bitmap = workBitmap;
            }

            return bitmap;
        }

        private int[] getScaleSize(int width, int height)
        {
            float newWidth, newHeight;
            float withRatio = (float) width / mOutputWidth;
            float heightRatio = (float) height / mOutputHeight;
            boolean adjustWidth;

            // CENTER_CROP matches the side with the smaller ratio, so the image covers the output;
            // otherwise the image fits inside it. For 4000×3000 into 1000×1000 the ratios are 4
            // and 3: crop gives 1333×1000, and fit gives 1000×750.
            if (mGPUImage.getScaleType() == GPUImage.ScaleType.CENTER_CROP)
            {
                adjustWidth = withRatio > heightRatio;
            }
            else
            {
                adjustWidth = withRatio < heightRatio;
            }

            if (adjustWidth)
            {
                newHeight = mOutputHeight;
                newWidth = (newHeight / height) * width;
            }
            else
            {
                newWidth = mOutputWidth;
                newHeight = (newWidth / width) * height;
            }

            return new int[] {
                    Math.round(newWidth), Math.round(newHeight)
            };
        }

        private boolean checkSize(boolean widthBigger, boolean heightBigger)
        {
            // Cropping needs both sides to exceed the output; fitting needs only one.
            if (mGPUImage.getScaleType() == GPUImage.ScaleType.CENTER_CROP)
            {
                return widthBigger && heightBigger;
            }
            else
            {
                return widthBigger || heightBigger;
            }
        }

        private Bitmap rotateImage(Bitmap bitmap)
        {
            if (bitmap == null)
            {
                return null;
            }
            try
            {
                // Applies the EXIF rotation and recycles the unrotated bitmap; if EXIF cannot be
                // read, the bitmap is returned as it was.
                int orientation = getImageOrientation();
                if (orientation != 0)
                {
                    Matrix m = new Matrix();
                    m.postRotate(orientation);

                    Bitmap oldBitmap = bitmap;
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0,
                            bitmap.getWidth(), bitmap.getHeight(), m, true);

                    oldBitmap.recycle();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            return bitmap;
        }

    }

}
