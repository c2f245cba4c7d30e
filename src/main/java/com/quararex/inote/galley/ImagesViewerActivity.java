/*
 * Shows image files one at a time with swipe navigation, pinch and button zoom, on-screen
 * rotation, a timed slideshow over two alternating views, deletion, saving a rotated copy and
 * copying the file to external storage. onCreate reads the launching intent and fills mList
 * through initGrid or initSlideshow, or decodes a lone MMS or mail image straight into the view
 * under mMode 0. setImage then draws mList[mCurrentPosition] and caches each decoded bitmap in
 * mCache under its list index. Background work (the delete thread, the save job and the
 * DeleteListener callbacks) reports back through mHandler message codes, which change mList,
 * mCache and mCurrentPosition on the main thread. isRefresh and addFile decide what result the
 * activity returns when it closes.
 */
package com.quararex.inote.galley;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.format.Formatter;
import android.util.Log;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.inote.Inote;
import com.quararex.inote.R;
import com.quararex.inote.activity.camera.ImageViewTouchBase;
import com.quararex.inote.activity.camera.RotateBitmap;
import com.quararex.inote.activity.view.MKAlertDialogBuilder;
import com.quararex.inote.api.MaiKuStorageV2;
import com.quararex.inote.model.AttachFile;
import com.quararex.inote.util.DateUtil;
import com.quararex.inote.util.IOUtil;
import com.quararex.inote.util.MessageHandlerUtil;
import com.quararex.inote.util.StorageUtil;
import com.quararex.inote.util.StringUtil;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ImagesViewerActivity extends Activity implements View.OnClickListener, View.OnTouchListener, DeleteListener {

    private final String TAG = "ImagesViewerActivity";
    // constants
    static final int MODE_NORMAL = 1;
    static final int MODE_SLIDESHOW = 2;

    private Inote app;

    private int mPerWidth;

    private RelativeLayout rootlayout;

    private Animation[] mSlideShowInAnimation, mSlideShowOutAnimation;

    private SharedPreferences mSharedPref;

    /**
     * Files being shown. mCurrentPosition, slideshowIndex and every mCache key are indexes into
     * this list, so any change to its length or order must be followed by mCache.clear(), as
     * handler cases 2 and 4 do.
     */
    private List<FileInfo> mList;

    private TextView activityTitle;

    private View viewDownerLayout, viewUpperLayout;

    /**
     * Index into mList of the image in the normal view; initGrid sets it from currentPath and
     * setImage sets it on every draw.
     */
    private int mCurrentPosition = 0;

    private ImageViewTouch mImageView;

    /**
     * Decoded bitmaps keyed by list index. A damaged image's slot holds the placeholder bitmap, so
     * later visits to that index skip decoding.
     */
    private BitmapCache mCache;

    private Button backButton;

    /**
     * Built once in onCreate and reused for every delete; deleteOne shows it and handler case 2 or
     * the close button dismisses it.
     */
    private FileProgressDialog deleteProgressDialog;

    private View deleteView;
    
    private View baseShowContainer;

    /**
     * True from onStop until onStart, and while true showOnScreenControls does nothing. It starts
     * true so that the draws made from onCreate show no controls before the activity is visible.
     */
    boolean mPaused = true;

    private TextView deleteText;

    private Button closeDeleteButton;

    /**
     * Besides MODE_NORMAL and MODE_SLIDESHOW this can be 0, set in onCreate for a single MMS or
     * mail image that has no list behind it. onTouch, onStart and onStop test for 0 to keep
     * list-based code away from that image.
     */
    private int mMode = MODE_NORMAL;

    /**
     * The slideshow alternates between these two views: one fades or slides out while the other
     * takes the next image.
     */
    private final ImageViewTouchBase[] mSlideShowImageViews = new ImageViewTouchBase[2];

    /**
     * Index (0 or 1) into mSlideShowImageViews of the view that is currently on screen.
     */
    private int mSlideShowImageCurrent = 0;

    /**
     * Set after a delete, crop or save has changed files on disk; the back key and back button
     * then return RESULT_OK.
     */
    private boolean isRefresh;

    /**
     * Path of the file the list should open on. Both initGrid methods match entries against it to
     * pick mCurrentPosition, and savePic decodes it.
     */
    private String currentPath;

    private ImageView moreImageView;

    private ImageView rotateRightButton;

    private ImageView rotateLeftButton;

    private ImageView playButton;

    private ImageView enlargeButton;

    private ImageView reduceButton;

    private ImageView saveButton;

    private TextView imageorder;

    private int mWidth, mHeight;

    /**
     * Display rotation in degrees for the current image. setImage loads it from the FileInfo, the
     * rotate buttons add or subtract 90, and savePic applies it to the saved copy.
     */
    private int rotate = 0;

    /**
     * An intent whose data is exactly this URI, after trimming, starts a random slideshow of all
     * thumbnails on the device instead of opening one file.
     */
    private final String slideShow = "content://media/external/images/media";

    /**
     * True for slideshow-only launches: double tap, fling, scroll, long press and taps do nothing,
     * and back always finishes.
     */
    private boolean isOnlySlideShow = false;

    /**
     * Stays -1 when the intent has no noteID extra; initGrid(String) passes it to the attachment
     * lookup.
     */
    private long mNote_ID = -1; // 所属笔记ID，用于读取附件列表
    
    private View slideShowContainer;

    /**
     * Created while the activity is constructed on the main thread, so messages sent from the
     * delete thread or the save job are handled here on the UI thread.
     */
    private Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
            // 更新deleteText
                case 1: {
                    String deleteName = (String) msg.obj;
                    deleteText.setText(deleteName);
                    break;
                }
                // 删除完成，关闭删除对话框
                case 2: {
                    isRefresh = true;
                    int failedCount = msg.arg1;
                    if (failedCount == 0) {
                        Toast.makeText(getBaseContext(), R.string.delete_successfully, Toast.LENGTH_SHORT).show();

                    } else {
                        Toast.makeText(getBaseContext(), R.string.delete_failed, Toast.LENGTH_SHORT).show();
                    }
                    // Removal shifts every later index, so the cached bitmaps no longer match
                    // positions and must be dropped. Stepping back one means that deleting item 3
                    // of 0..4 shows what was item 2, while deleting item 0 clamps to 0 and shows
                    // the old item 1. If the list is now empty, setImage finds 0 out of range and
                    // finishes the activity.
                    mCache.clear();
                    mCurrentPosition = mCurrentPosition - 1;
                    if (mCurrentPosition < 0) {
                        mCurrentPosition = 0;
                    }

                    setImage(mCurrentPosition, true);
                    if (!isFinishing()) {
                        deleteProgressDialog.dismiss();
                    }

                    break;
                }

                // 从列表中移除已删除项
                case 3: {

                    FileInfo deleteInfo = (FileInfo) msg.obj;
                    if (deleteInfo != null) {
                        // A null obj removes nothing; otherwise the entry is found through
                        // FileInfo equality.
                        mList.remove(deleteInfo);
                    }
                    break;
                }
                // 刷新列表
                case 4: {

                    // Sent by saveRotate after addFile was set to the new file. The list is
                    // rebuilt around that file and the cache is cleared because positions change.
                    // Position 0 is only a default, and initGrid overwrites it when it finds
                    // currentPath among the entries.
                    if (mCache != null)
                        mCache.clear();

                    mCurrentPosition = 0;

                    currentPath = addFile.getAbsolutePath();
                    initGrid(currentPath);
                    // Passing false keeps the controls hidden after the save finishes.
                    setImage(mCurrentPosition, false);
                    isRefresh = true;

                    break;
                }
                default:
                    break;
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.imagesviewerlayout);

        app = (Inote) getApplication();
        sqlImpl = new FileManagerSQLImpl(this);

        // Screen width and height in pixels. Their product is passed to decodeBitmap as its size
        // limit; for example, 480x800 gives 384000.
        mWidth = getWindow().getWindowManager().getDefaultDisplay().getWidth();
        mHeight = getWindow().getWindowManager().getDefaultDisplay().getHeight();

        mPerWidth = mWidth / 4;

        // The in and out arrays line up by index; the slideshow runner plays in[1] on the incoming
        // view and out[0] on the outgoing one.
        mSlideShowInAnimation = new Animation[] { makeInAnimation(R.anim.transition_in), makeInAnimation(R.anim.slide_in),
                makeInAnimation(R.anim.slide_in_vertical) };

        mSlideShowOutAnimation = new Animation[] { makeOutAnimation(R.anim.transition_out), makeOutAnimation(R.anim.slide_out),
                makeOutAnimation(R.anim.slide_out_vertical), };

        rootlayout = (RelativeLayout) findViewById(R.id.rootLayout);
        // onTouch receives every touch on the root, handling two-finger pinch itself and passing
        // the rest to mGestureDetector.
        rootlayout.setOnTouchListener(this);

        moreImageView = (ImageView) findViewById(R.id.moreImageView);
        // The menu opens when moreImageView is clicked, because onClick calls showContextMenu on
        // it.
        moreImageView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menu.setHeaderTitle(R.string.photo);
                // These item ids must match the cases in onContextItemSelected. MENU_CANCEL has
                // no case and only closes the menu.
                menu.add(0, FileManagerConstant.MENU_SET_WALLPAPER, 0, R.string.set_as_wallpaper);
                menu.add(0, FileManagerConstant.MENU_CROP, 0, R.string.crop);
                menu.add(0, FileManagerConstant.MENU_ROTATE_LEFT, 0, R.string.rotate_left);
                menu.add(0, FileManagerConstant.MENU_ROTATE_RIGHT, 0, R.string.rotate_right);
                menu.add(0, FileManagerConstant.MENU_PROPERTY, 0, R.string.property);
                menu.add(0, FileManagerConstant.MENU_CANCEL, 0, R.string.cancel);
            }
        });

        moreImageView.setOnClickListener(this);

        mSharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        activityTitle = (TextView) findViewById(R.id.activityTitle);

        viewDownerLayout = findViewById(R.id.viewDownerLayout);
        viewUpperLayout = findViewById(R.id.viewUpperLayout);
        imageorder = (TextView) findViewById(R.id.imageorder);
        backButton = (Button) findViewById(R.id.backButton);

        rotateRightButton = (ImageView) findViewById(R.id.image_rotate_right);
        rotateLeftButton = (ImageView) findViewById(R.id.image_rotate_left);
        playButton = (ImageView) findViewById(R.id.imageslideshow);
        enlargeButton = (ImageView) findViewById(R.id.imageenlarge);
        reduceButton = (ImageView) findViewById(R.id.imagereduce);
        saveButton = (ImageView) findViewById(R.id.imagesave);

        mImageView = (ImageViewTouch) findViewById(R.id.image);
        mImageView.setEnableTrackballScroll(true);

        // These two views are used only in slideshow mode; setMode swaps their container with
        // baseShowContainer.
        mSlideShowImageViews[0] = (ImageViewTouchBase) findViewById(R.id.image1_slideShow);
        mSlideShowImageViews[1] = (ImageViewTouchBase) findViewById(R.id.image2_slideShow);

        mCache = new BitmapCache(3);
        // The normal view is given the cache through setRecycler.
        mImageView.setRecycler(mCache);

        baseShowContainer = findViewById(R.id.baseShowContainer);
        slideShowContainer = findViewById(R.id.slideShowContainer);

        // ViewGestureListener turns single-finger gestures into zoom, paging, panning and control
        // toggling.
        mGestureDetector = new GestureDetector(this, new ViewGestureListener());

        // The layout is inflated once and kept; deleteName updates deleteText through the handler
        // as files are removed.
        deleteProgressDialog = new FileProgressDialog(this, R.style.NotTitleDialog);
        deleteView = this.getLayoutInflater().inflate(R.layout.deleteprogresslayout, null);
        deleteText = (TextView) deleteView.findViewById(R.id.deleteText);
        closeDeleteButton = (Button) deleteView.findViewById(R.id.closeDeleteButton);
        closeDeleteButton.setOnClickListener(this);
        deleteProgressDialog.setContentView(deleteView);
        deleteProgressDialog.getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // listener
        saveButton.setOnClickListener(this);
        rotateRightButton.setOnClickListener(this);
        rotateLeftButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        enlargeButton.setOnClickListener(this);
        reduceButton.setOnClickListener(this);

        mList = new ArrayList<FileInfo>();

        // 检测系统是否支持多点触控
        Method[] methods = MotionEvent.class.getDeclaredMethods();
        // Both methods must be declared on MotionEvent: each sets one flag, and
        // isSupportMultiTouch requires both before onTouch reads a second pointer.
        for (Method m : methods) {
            if (m.getName().equals("getPointerCount")) {
                multiTouchAvailable1 = true;
            }
            if (m.getName().equals("getPointerId")) {
                multiTouchAvailable2 = true;
            }
        }

        Intent intent = getIntent();
        // VIEW_INOTE intents carry the image as data and may carry the owning note's id; the form
        // of the URI picks the loading path below, and intents with other actions load nothing.
        if ("android.intent.action.VIEW_INOTE".equals(intent.getAction())) {
            Uri uri = intent.getData();
            mNote_ID = getIntent().getLongExtra("noteID", -1L);
            if (uri != null) {
                currentPath = uri.getPath();
                // An empty URI string falls back to the path, which must itself be non-empty
                // before anything loads.
                if (StringUtil.isEmpty(uri.toString())) {
                    if (!StringUtil.isEmpty(currentPath)) {
                        initGrid(currentPath);
                    }
                } else if (uri.toString().startsWith("content://")) {// 系统内容提供
                    if (uri.toString().startsWith("content://mms")) {// 彩信
                        try {
                            // The trailing id of the MMS URI names a message part. The image is
                            // decoded straight into the view and never enters mList, so mMode 0
                            // keeps onStart, onStop and the gestures away from it. Any failure
                            // leaves the view empty.
                            long imageId = ContentUris.parseId(uri);
                            if (imageId > 0) {
                                Bitmap b = getMmsImage(imageId);

                                mMode = 0;
                                if (b != null && !b.isRecycled()) {
                                    mImageView.setImageRotateBitmapResetBase(new RotateBitmap(b, 0), true);
                                }
                            }
                        } catch (Exception e) {
                        }

                    } else if (uri.toString().indexOf("mail.attachmentprovider") > 0) {// 邮箱
                        try {
                            // Mail attachments are handled like MMS parts: read once through the
                            // content resolver at full size and shown with mMode 0.
                            Bitmap b = getattachment(uri);
                            mMode = 0;
                            if (b != null && !b.isRecycled()) {
                                mImageView.setImageRotateBitmapResetBase(new RotateBitmap(b, 0), true);
                            }
                        } catch (Exception e) {

                        }
                    } else if (uri.toString().startsWith("content://media")) {// Media唯一ID
                        if (slideShow.equals(uri.toString().trim())) {
                            isOnlySlideShow = true;
                            initSlideshow();
                        } else if (uri.toString().startsWith("content://media/external/images/media?bucketId=")) {// 按目录显示
                            // Replacing the prefix with "0" always leaves a string to test. For
                            // example, ...?bucketId=123 becomes "0123" and parses as 123, while a
                            // bare prefix becomes "0" and is skipped. A non-numeric id throws and
                            // is ignored, which leaves mList empty.
                            String bucketIdStr = uri.toString().replace("content://media/external/images/media?bucketId=", "0");
                            if (!"0".equals(bucketIdStr)) {
                                try {
                                    long bucketId = Long.parseLong(bucketIdStr);
                                    initGrid(bucketId);
                                } catch (Exception e) {
                                }
                            }
                        } else {
                            try {
                                // A positive id is resolved to a file and opened together with its
                                // note's attachments or as a single file; any other id value falls
                                // back to the random slideshow.
                                long imageId = ContentUris.parseId(uri);
                                if (imageId > 0) {
                                    File file = ImageUtil.queryImageFile(this, imageId);
                                    if (file != null && file.exists()) {
                                        mMode = MODE_NORMAL;
                                        currentPath = file.getPath();
                                        initGrid(currentPath);
                                    }
                                } else {
                                    isOnlySlideShow = true;
                                    initSlideshow();
                                }

                            } catch (Exception e) {
                                Log.e("ImagesView", "Exception", e);
                            }
                        }

                    } else {
                        // Any other content URI also falls back to the slideshow over all
                        // thumbnails.
                        isOnlySlideShow = true;
                        initSlideshow();
                    }

                } else {
                    initGrid(currentPath);

                }
            }
        } else if ("com.cooliris.media.action.REVIEW".equals(intent.getAction())) {
            // The id is taken from the data URI, and the list is built around the matching file in
            // the same way as for a media id.
            long matchId = ContentUris.parseId(intent.getData());
            File file = ImageUtil.queryImageFile(this, matchId);
            if (file != null && file.exists()) {
                currentPath = file.getPath();
                initGrid(currentPath);
            }
        }
    }

    /**
     * Decodes the whole stream at full size with no sampling. Any failure is logged and null is
     * returned, and the stream is closed whenever it was opened.
     */
    private Bitmap getattachment(Uri uri) {
        InputStream is = null;
        Bitmap bitmap = null;
        try {
            is = getContentResolver().openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(is);
        } catch (Exception e) {

            Log.v(TAG, "Exception" + e.getMessage());
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {

                    Log.v(TAG, "Exception" + e.getMessage());
                }
            }
        }
        return bitmap;
    }

    private Bitmap getMmsImage(long _id) {
        Uri partURI = Uri.parse("content://mms/part/" + _id);
        InputStream is = null;
        Bitmap bitmap = null;
        try {
            is = getContentResolver().openInputStream(partURI);
            bitmap = BitmapFactory.decodeStream(is);
        } catch (Exception e) {

            Log.v(TAG, "Exception" + e.getMessage());

        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    Log.v(TAG, "Exception" + e.getMessage());

                }
            }

        }
        return bitmap;
    }

    /**
     * Set by the reflection check in onCreate and read only through isSupportMultiTouch.
     */
    boolean multiTouchAvailable1 = false;
    boolean multiTouchAvailable2 = false;

    private boolean isSupportMultiTouch() {
        return multiTouchAvailable1 & multiTouchAvailable2;
    }

    private TextView sizeText;

    private TextView pixelText;

    private TextView timeText;

    private TextView locationText;

    private TextView readableText;

    private TextView writeableText;

    private TextView hiddenText;

    private LinearLayout pixelLinearLayout;

    private int pixelWidth;

    private int pixelHeight;

    private Dialog propertyDialog;

    private View propertyView;

    private Button closeProperty;

    /**
     * Builds a new dialog on each call and fills it from the current list entry, so the list must
     * be non-empty and the position in range. The pixel size comes from pixelWidth and pixelHeight
     * stored by the last setImage, so it is the size of the decoded bitmap, which sampling may
     * have halved, or of the placeholder. When the entry has no file, the dialog still shows but
     * its fields stay empty.
     */
    public void showPropertyDialog() {
        propertyDialog = new Dialog(this, R.style.NotTitleDialog);
        propertyDialog.setTitle(R.string.property);
        propertyView = this.getLayoutInflater().inflate(R.layout.propertylayout, null);
        propertyDialog.setContentView(propertyView);

        sizeText = (TextView) propertyView.findViewById(R.id.sizeText);
        pixelText = (TextView) propertyView.findViewById(R.id.pixelText);
        pixelLinearLayout = (LinearLayout) propertyView.findViewById(R.id.pixelLinearLayout);
        pixelLinearLayout.setVisibility(View.VISIBLE);
        locationText = (TextView) propertyView.findViewById(R.id.locationText);
        timeText = (TextView) propertyView.findViewById(R.id.timeText);
        readableText = (TextView) propertyView.findViewById(R.id.readableText);
        writeableText = (TextView) propertyView.findViewById(R.id.writeableText);
        hiddenText = (TextView) propertyView.findViewById(R.id.hiddenText);
        closeProperty = (Button) propertyView.findViewById(R.id.closeProperty);
        closeProperty.setOnClickListener(this);

        propertyDialog.getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        FileInfo currentFileInfo = mList.get(mCurrentPosition);

        if (currentFileInfo.getFile() != null) {
            locationText.setText(currentFileInfo.getFile().getAbsolutePath());
            timeText.setText(DateUtil.getDataToString(currentFileInfo.getFile().lastModified()));
            readableText.setText((currentFileInfo.getFile().canRead() ? R.string.yes : R.string.no));
            writeableText.setText((currentFileInfo.getFile().canWrite() ? R.string.yes : R.string.no));
            hiddenText.setText((currentFileInfo.getFile().isHidden() ? R.string.yes : R.string.no));

            sizeText.setText(formatSize(currentFileInfo.getFile().length()));

            // Produces text such as 1024x768 followed by the localized pixel label.
            pixelText.setText(String.format("%sx%s%s", pixelWidth, pixelHeight, this.getString(R.string.pixel)));

        }
        if (!isFinishing())
            propertyDialog.show();
    }

    /**
     * Gives a human-readable size from a byte count, such as a value in KB or MB for the current
     * locale.
     */
    private String formatSize(long size) {
        return Formatter.formatFileSize(this, size);
    }

    private Animation makeInAnimation(int id) {
        return AnimationUtils.loadAnimation(this, id);
    }

    private Animation makeOutAnimation(int id) {
        return AnimationUtils.loadAnimation(this, id);
    }

    /**
     * Only acts outside normal mode. It records the starting index and posts the runner after 1500
     * ms; the runner first advances, so the first slide it shows is requestedPos + 1.
     */
    private void loadNextImage(int requestedPos) {
        if (mMode != MODE_NORMAL) {
            slideshowIndex = requestedPos;
            mHandler.postDelayed(mSlideshowRunner, 1500);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // PHOTO_CROP_REQUEST_CODE returns the new image's content URI in the result intent's
        // action string, not in its data.
        if (requestCode == FileManagerConstant.PHOTO_CROP_REQUEST_CODE) {
            if (data != null) {
                Uri saveUri = Uri.parse(data.getAction());
                if (saveUri != null) {
                    long matchId = ContentUris.parseId(saveUri);
                    // Kept in addFile so that a later back press returns the cropped file's URI to
                    // the caller.
                    addFile = ImageUtil.queryImageFile(this, matchId);
                    if (addFile != null && addFile.exists()) {
                        // This is a default that initGrid overwrites when the cropped file appears
                        // in the rebuilt list.
                        mCurrentPosition = 0;

                        currentPath = addFile.getAbsolutePath();
                        initGrid(currentPath);
                        setImage(mCurrentPosition, true);
                        isRefresh = true;
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);

    }

    private final Runnable mDismissOnScreenControlRunner = new Runnable() {
        public void run() {
            hideOnScreenControls();
        }
    };

    /**
     * Removing the pending runner first restarts the 3000 ms countdown, so every interaction that
     * shows the controls keeps them up another three seconds.
     */
    private void scheduleDismissOnScreenControls() {
        mHandler.removeCallbacks(mDismissOnScreenControlRunner);
        mHandler.postDelayed(mDismissOnScreenControlRunner, 3000);
    }

    /**
     * Hides the top and bottom control bars. The dismiss timer calls it, as do single taps and
     * setImage when it is asked not to show controls.
     */
    private void hideOnScreenControls() {

        if (viewUpperLayout.getVisibility() == View.VISIBLE) {
            viewUpperLayout.setVisibility(View.GONE);
        }

        if (viewDownerLayout.getVisibility() == View.VISIBLE) {
            viewDownerLayout.setVisibility(View.GONE);
        }

    }

    /**
     * The most recent file written by a crop or a save. When it is set and still on disk, back
     * returns its URI in the result.
     */
    private File addFile;

    /**
     * Passed to DeleteRunnable with each delete.
     */
    private FileManagerSQLImpl sqlImpl;

    /**
     * Reads column 0 of the thumbnail cursor as a file path and skips missing files and
     * duplicates. With two or more images it starts the slideshow at a random index; for example,
     * 10 images give an index from 0 to 9. With fewer images no slideshow starts and mMode stays
     * normal, so onStart shows a single image, or finishes on an empty list.
     */
    private void initSlideshow() {

        mList.clear();
        try {

            Cursor cursor = ImageUtil.queryThumbnails(this);

            if (cursor != null) {

                while (cursor.moveToNext()) {
                    String cachePath = cursor.getString(0);
                    File file = new File(cachePath);
                    if (file.exists()) {
                        FileInfo info = new FileInfo(file, R.drawable.icon_file);
                        if (!mList.contains(info)) {
                            mList.add(info);
                        }
                    }
                }
                cursor.close();

            }
            if (!mList.isEmpty() && mList.size() > 1) {

                int index = (int) (Math.random() * mList.size());
                FileInfo info = mList.get(index);
                currentPath = info.getFile().getAbsolutePath();
                mCurrentPosition = index;
                slideshow();

            }
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);

        }

    }

    /**
     * Callers set currentPath to path first, because the position lookup compares against
     * currentPath. If the note has no attachments, the list is just this one file at position 0.
     * Otherwise only existing attachment files whose lower-cased path ends in an image extension
     * are listed. If the opened file is not among them, mCurrentPosition keeps its previous value.
     * An empty path leaves mList untouched, and an exception is logged and keeps whatever was
     * added before it.
     */
    private void initGrid(String path) {

        if (!StringUtil.isEmpty(path)) {
            mList.clear();
            try {

                List<AttachFile> attachFileList = MaiKuStorageV2.getAttachFileListByNote_ID(mNote_ID);

                if (attachFileList.size() <= 0) {
                    File file = new File(path);
                    FileInfo info = new FileInfo(file, R.drawable.icon_file);
                    mList.add(info);
                    mCurrentPosition = 0;
                } else {// 只显示附件图片
                    for (AttachFile attachFile : attachFileList) {
                        File file = attachFile.getFile();
                        if (file != null
                                && file.getAbsolutePath().toLowerCase().matches("^.+\\.(jpg|png|bmp|jpeg|jpe|gif|tif|tga)$")
                                && file.exists()) {
                            FileInfo info = new FileInfo(file, R.drawable.icon_file);
                            mList.add(info);
                            if (file.getAbsolutePath().equals(currentPath)) {
                                mCurrentPosition = mList.size() - 1;
                                if (mCurrentPosition < 0)
                                    mCurrentPosition = 0;
                            }
                        }
                    }
                }

            } catch (Exception e) {
                Log.e(TAG, "Exception", e);

            }
        }
    }

    /**
     * Reads the path from column 1 and the orientation from column 3 of the bucket query, skipping
     * missing files and duplicates. Files in currentPath's folder that pass CategoryFileFilter and
     * are longer than zero bytes are then appended after the bucket images, with no rotation set.
     * Both passes check contains, so a file already listed from the cursor is not added twice. The
     * folder pass runs only when the cursor has rows.
     */
    private void initGrid(long bucketId) {

        mList.clear();

        try {

            Cursor cursor = ImageUtil.queryImagesByBucketId(this, bucketId);
            if (cursor != null) {
                if (cursor.getCount() != 0) {
                    while (cursor.moveToNext()) {
                        String cachePath = cursor.getString(1);

                        int orientation = cursor.getInt(3);
                        File file = new File(cachePath);
                        if (file.exists()) {
                            FileInfo info = new FileInfo(file, R.drawable.icon_file);
                            if (!mList.contains(info)) {
                                info.setRotate(orientation);
                                mList.add(info);
                                if (cachePath.equals(currentPath)) {
                                    mCurrentPosition = mList.size() - 1;
                                    if (mCurrentPosition < 0)
                                        mCurrentPosition = 0;
                                }
                            }
                        }
                    }

                    if (!StringUtil.isEmpty(currentPath)) {

                        File categoryFile = new File(currentPath).getParentFile();// 根据此文件获得文件夹路径
                        if (categoryFile != null && categoryFile.exists()) {
                            File[] listFile = categoryFile.listFiles(new CategoryFileFilter());
                            if (listFile != null) {
                                for (File f : listFile) {
                                    if (f.length() > 0) {// 文件大小大于零时显示
                                        FileInfo info = new FileInfo();
                                        info.setFile(f);
                                        if (!mList.contains(info)) {
                                            mList.add(info);

                                            if (f.getAbsolutePath().equals(currentPath)) {
                                                mCurrentPosition = mList.size() - 1;
                                                if (mCurrentPosition < 0)
                                                    mCurrentPosition = 0;
                                            }
                                        }

                                    }
                                }
                            }
                        }

                    }
                }

                cursor.close();

            }
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);

        }

    }

    /**
     * 获得路径指定文件的同级文件列表
     * 
     * @param path
     *            路径
     */
    private void getList(String path) {
        // Appends every existing entry of path's folder to mList, without clearing the list first
        // or filtering by file type. mCurrentPosition becomes the matching entry's index in the
        // folder listing.
        if (!StringUtil.isEmpty(path)) {

            File file = new File(path);
            File dirFile = file.getParentFile();

            if (dirFile != null && dirFile.exists() && dirFile.isDirectory()) {
                File[] list = dirFile.listFiles();
                int size = list.length;

                for (int i = 0; i < size; i++) {
                    File cacheFile = list[i];
                    String cachePath = cacheFile.getAbsolutePath();
                    if (cacheFile.exists()) {
                        FileInfo info = new FileInfo(cacheFile, R.drawable.icon_file);
                        mList.add(info);
                        if (cachePath.equals(currentPath)) {
                            mCurrentPosition = i;
                        }
                    }
                }
            }
        }
    }

    /**
     * Resets rotate, then draws the entry at pos from the cache or by decoding it at screen-area
     * size and caching the result. If decoding fails, it shows a toast and caches the placeholder,
     * so the toast appears once per cache lifetime. It also stores the bitmap size for the
     * property dialog, updates the title and counter, and shows or hides the controls.
     */
    public void setImage(int pos, boolean showControls) {
        rotate = 0;
        mCurrentPosition = pos;
        int size = mList.size();
        if (mCurrentPosition >= 0 && mCurrentPosition < size) {

            Bitmap b = mCache.getBitmap(mCurrentPosition);

            FileInfo info = mList.get(mCurrentPosition);
            if (info != null) {

                String path = info.getFile().getAbsolutePath();
                String name = info.getFile().getName();

                if (b != null && !b.isRecycled()) {
                    pixelWidth = b.getWidth();
                    pixelHeight = b.getHeight();
                    rotate = info.getRotate();
                    mImageView.setImageRotateBitmapResetBase(new RotateBitmap(b, info.getRotate()), true);
                } else {

                    // Uses RGB_565 (hd false), which takes half the memory of ARGB_8888, for
                    // display.
                    b = decodeBitmap(path, mWidth * mHeight, false);
                    if (b != null && !b.isRecycled()) {
                        rotate = info.getRotate();
                        pixelWidth = b.getWidth();
                        pixelHeight = b.getHeight();
                        mImageView.setImageRotateBitmapResetBase(new RotateBitmap(b, info.getRotate()), true);
                        mCache.put(mCurrentPosition, b);

                    } else {
                        pixelWidth = 0;
                        pixelHeight = 0;
                        Toast.makeText(getBaseContext(), R.string.this_picture_id_damaged, Toast.LENGTH_SHORT).show();
                        b = BitmapFactory.decodeResource(getBaseContext().getResources(), R.drawable.pic_bad_black);
                        if (b != null && !b.isRecycled()) {
                            mCache.put(mCurrentPosition, b);
                            mImageView.setImageRotateBitmapResetBase(new RotateBitmap(b, 0), true);

                        }
                    }

                }

                activityTitle.setText(name);
                // Shows the 1-based position, the count and the file size; the escaped backslash
                // prints one backslash, for example 3\7 followed by the size in parentheses.
                imageorder.setText(String.format("%s\\%s (%s)", mCurrentPosition + 1, mList.size(), formatSize(info.getFile()
                        .length())));

                if (showControls) {
                    showOnScreenControls();

                } else {
                    hideOnScreenControls();
                }
            }
        } else {
            // Any position out of range, including every position on an empty list, closes the
            // viewer.
            finish();
        }
    }

    /**
     * Tries up to four decodes, each used only after the previous one ran out of memory.
     * minSideLength is passed through to ImageUtil.computeSampleSize in the later attempts, and hd
     * chooses ARGB_8888 over RGB_565.
     */
    public Bitmap decodeBitmap(String path, int minSideLength, boolean hd) {
        Bitmap bmp = null;
        int sampleSize = 1;
        try {
            // isOutOfMaxViewSize fully decodes the file once to test its sides, so an image wider
            // or taller than 2048 is decoded with both sides halved.
            if (isOutOfMaxViewSize(path)) {
                sampleSize = 2;
            }
            System.gc();
            BitmapFactory.Options op = new BitmapFactory.Options();
            // In the first two attempts the bounds pass is followed by a reset of the out sizes,
            // and the sample size stays fixed at 1 or 2.
            op.inJustDecodeBounds = true;
            bmp = BitmapFactory.decodeFile(path, op);
            op.inJustDecodeBounds = false;
            op.inSampleSize = sampleSize;
            op.mCancel = false;
            op.inDither = false;
            op.outWidth = 0;
            op.outHeight = 0;
            if (hd) {
                op.inPreferredConfig = Bitmap.Config.ARGB_8888;
            } else {
                op.inPreferredConfig = Bitmap.Config.RGB_565;
            }
            bmp = BitmapFactory.decodeFile(path, op);
        } catch (OutOfMemoryError e) {

            if (bmp != null && !bmp.isRecycled()) {
                bmp.recycle();
                bmp = null;
                System.gc();

            }
            try {
                clearBitmap(mCurrentPosition);
                BitmapFactory.Options op = new BitmapFactory.Options();
                op.inJustDecodeBounds = true;
                bmp = BitmapFactory.decodeFile(path, op);
                op.inJustDecodeBounds = false;
                op.inSampleSize = sampleSize;
                op.mCancel = false;
                op.inDither = false;
                op.outWidth = 0;
                op.outHeight = 0;
                if (hd) {
                    op.inPreferredConfig = Bitmap.Config.ARGB_8888;
                } else {
                    op.inPreferredConfig = Bitmap.Config.RGB_565;
                }
                bmp = BitmapFactory.decodeFile(path, op);
            } catch (OutOfMemoryError e1) {
                if (bmp != null && !bmp.isRecycled()) {
                    bmp.recycle();
                    System.gc();

                }
                // Second retry: the bounds pass now feeds ImageUtil.computeSampleSize together
                // with minSideLength, which callers set to the screen area.
                BitmapFactory.Options op = new BitmapFactory.Options();
                op.inJustDecodeBounds = true;
                bmp = BitmapFactory.decodeFile(path, op);
                op.inJustDecodeBounds = false;
                op.inSampleSize = ImageUtil.computeSampleSize(op, -1, minSideLength);
                op.mCancel = false;
                op.inDither = false;
                op.outWidth = 0;
                op.outHeight = 0;
                if (hd) {
                    op.inPreferredConfig = Bitmap.Config.ARGB_8888;
                } else {
                    op.inPreferredConfig = Bitmap.Config.RGB_565;
                }
                try {
                    bmp = BitmapFactory.decodeFile(path, op);
                } catch (OutOfMemoryError e2) {
                    if (bmp != null && !bmp.isRecycled()) {
                        bmp.recycle();
                        System.gc();
                    }
                    // 以加倍的采样率再试一次
                    BitmapFactory.Options op1 = new BitmapFactory.Options();
                    op1.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(path, op1);
                    op1.inJustDecodeBounds = false;
                    op1.inSampleSize = ImageUtil.computeSampleSize(op1, -1, minSideLength) * 2;
                    op1.mCancel = false;
                    op1.inDither = false;
                    op1.outWidth = 0;
                    op1.outHeight = 0;
                    if (hd) {
                        op1.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    } else {
                        op1.inPreferredConfig = Bitmap.Config.RGB_565;
                    }
                    bmp = BitmapFactory.decodeFile(path, op1);
                }
            }
        }
        // May be null when BitmapFactory cannot decode the file; the callers then fall back to the
        // placeholder image.
        return bmp;
    }

    /**
     * With isRefresh set, back returns RESULT_OK and carries addFile's URI when that file still
     * exists; in slideshow-only launches back simply finishes. Every key, back included, is still
     * passed to super.onKeyDown.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if (isRefresh) {
                if (addFile != null && addFile.exists()) {
                    setResult(RESULT_OK, new Intent().setData(Uri.fromFile(addFile)));
                } else {
                    setResult(RESULT_OK);
                }

                finish();
            } else if (isOnlySlideShow) {
                finish();
            }

        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Recycles the cached bitmaps on either side of index, empties those slots and keeps index's
     * own bitmap; decodeBitmap calls it to free memory before retrying. For example, index 0 on a
     * five-item list touches only slot 1.
     */
    private void clearBitmap(int index) {
        int indexPre = index - 1;
        int indexNext = index + 1;
        int size = mList.size();
        Bitmap b;
        if (indexPre >= 0 && indexPre < size) {
            b = mCache.getBitmap(indexPre);
            if (b != null && !b.isRecycled()) {
                b.recycle();
                mCache.put(indexPre, null);
            }
        }
        if (indexNext >= 0 && indexNext < size) {
            b = mCache.getBitmap(indexNext);
            if (b != null && !b.isRecycled()) {
                b.recycle();
                mCache.put(indexNext, null);
            }
        }

    }

    private void updateInfo() {

    }

    /**
     * Stores the current time in milliseconds under updateTime; commit writes it synchronously.
     */
    private void saveTime() {
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putLong("updateTime", System.currentTimeMillis());
        editor.commit();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.moreImageView: {
                moreImageView.showContextMenu();
                break;
            }

            case R.id.closeProperty: {
                if (propertyDialog != null && propertyDialog.isShowing()) {
                    if (!isFinishing())
                        propertyDialog.dismiss();
                }
                break;
            }

            case R.id.backButton: {
                // After a change, back returns RESULT_OK, with addFile's URI when it exists; with
                // no change it defers to the normal back handling.
                if (isRefresh) {
                    if (addFile != null && addFile.exists()) {
                        setResult(RESULT_OK, new Intent().setData(Uri.fromFile(addFile)));
                        finish();
                    } else {
                        setResult(RESULT_OK);
                        finish();
                    }
                } else {
                    onBackPressed();
                }
                break;
            }

            case R.id.imageenlarge: {
                // zoomOut doubles the scale, so it serves the enlarge button, while zoomIn halves
                // it for the reduce button.
                zoomOut();
                break;
            }

            case R.id.imagereduce: {
                zoomIn();
                break;
            }

            case R.id.imageslideshow: {
                slideshow();
                break;
            }

            case R.id.image_rotate_right: {
                rotateRight();
                break;
            }
            case R.id.image_rotate_left: {
                rotateLeft();
                break;
            }
            case R.id.imagesave: {
                // The copy runs only when the SD card is present, the network is connected and at
                // least 50 MB are free.
                if (validatdSDcardAndNetworkStatus()) {
                    new CopyLoadTask().execute();
                }

                break;
            }

            case R.id.closeDeleteButton: {
                // setStop asks a running delete to stop. deleteRunnable stays null until the first
                // deleteOne, so the null check is needed.
                if (deleteRunnable != null) {
                    deleteRunnable.setStop(true);
                }
                if (!isFinishing()) {
                    deleteProgressDialog.dismiss();
                }
                break;

            }
            default:
                break;
        }
    }

    /**
     * Util.startBackgroundJob runs this work off the main thread. It decodes currentPath in
     * ARGB_8888 with the screen area as the limit, applies the accumulated rotate and hands the
     * result to saveRotate, which writes a new file; this code does not modify the file at
     * currentPath.
     */
    private void savePic() {

        Util.startBackgroundJob(this, null, getResources().getString(R.string.saving_this_picture), new Runnable() {

            @Override
            public void run() {

                Bitmap b = decodeBitmap(currentPath, mWidth * mHeight, true);
                b = ImageUtil.rotate(b, rotate);
                if (b != null && !b.isRecycled()) {
                    saveRotate(b);
                }

            }
        }, mHandler);
    }

    /**
     * Builds the new name from the old base name: photo.png in /sdcard/DCIM becomes photo-1.jpg,
     * or photo-2.jpg if photo-1.jpg already exists, and so on. The image is stored through
     * ImageUtil.addImage, the id of the returned URI is resolved back to a file, and handler code
     * 4 rebuilds the list around that file on the main thread. Failures are logged and leave the
     * list as it was.
     */
    private void saveRotate(Bitmap croppedImage) {
        if (croppedImage != null && (croppedImage == null || !croppedImage.isRecycled())) {

            File oldPath = new File(currentPath);

            File directory = new File(oldPath.getParent());
            int x = 0;
            String fileName = oldPath.getName();
            fileName = fileName.substring(0, fileName.lastIndexOf("."));

            // Try file-1.jpg, file-2.jpg, ... until we find a filename which
            // does not exist yet.
            while (true) {
                x += 1;
                String candidate = directory.toString() + "/" + fileName + "-" + x + ".jpg";
                boolean exists = (new File(candidate)).exists();
                if (!exists) {
                    break;
                }
            }

            try {
                int[] degree = new int[1];
                Uri uri = Uri.parse(ImageUtil.addImage(getContentResolver(), fileName, System.currentTimeMillis(), null,
                        directory.toString(), fileName + "-" + x + ".jpg", croppedImage, null, degree, 100).toString());
                long matchId = ContentUris.parseId(uri);
                addFile = ImageUtil.queryImageFile(this, matchId);
                if (addFile != null && addFile.exists()) {
                    currentPath = addFile.getAbsolutePath();
                    MessageHandlerUtil.sendMessageToHandler(mHandler, 4);
                }

            } catch (Exception ex) {
                Log.e(TAG, "store image fail, continue anyway", ex);

            }
        }
    }

    /**
     * Changes only the on-screen rotation, and rotate accumulates, so pressing left twice gives
     * -180. Nothing happens when the current image is not in the cache. setImage resets the value
     * on the next draw.
     */
    private void rotateLeft() {
        Bitmap b = mCache.getBitmap(mCurrentPosition);
        if (b != null && !b.isRecycled()) {
            rotate = rotate - 90;
            mImageView.setImageRotateBitmapResetBase(new RotateBitmap(b, rotate), true);
            showOnScreenControls();
        }
    }

    /**
     * Mirrors rotateLeft with +90 each time; for example, three presses give 270.
     */
    private void rotateRight() {
        Bitmap b = mCache.getBitmap(mCurrentPosition);
        if (b != null && !b.isRecycled()) {
            rotate = rotate + 90;
            mImageView.setImageRotateBitmapResetBase(new RotateBitmap(b, rotate), true);
            showOnScreenControls();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The ids match the ones added in onCreateContextMenu; MENU_CANCEL falls to default. The
        // return value is always super's.
        switch (item.getItemId()) {
            case FileManagerConstant.MENU_CROP: {
                crop();
                break;
            }
            case FileManagerConstant.MENU_SET_WALLPAPER: {
                setWallpager();
                break;
            }
            case FileManagerConstant.MENU_PROPERTY: {
                showPropertyDialog();
                break;
            }

            case FileManagerConstant.MENU_ROTATE_LEFT: {
                rotateLeft();
                break;
            }
            case FileManagerConstant.MENU_ROTATE_RIGHT: {
                rotateRight();
                break;
            }
            default:
                break;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Decodes the whole image at full size to read its sides, recycles it and reports true if
     * either side exceeds 2048. A decode that runs out of memory counts as too large, while a file
     * that cannot be decoded counts as not too large.
     */
    public boolean isOutOfMaxViewSize(String path) {
        boolean result = false;
        try {
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            if (bitmap != null) {
                if (bitmap.getHeight() > 2048 || bitmap.getWidth() > 2048) {
                    result = true;
                }
                bitmap.recycle();
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            System.gc();
            result = true;
        }
        return result;
    }

    private void crop() {
    }

    /**
     * Index of the last slide the runner showed; setMode(MODE_NORMAL) reopens the normal view on
     * it.
     */
    private int slideshowIndex = 0;

    /**
     * Needs at least two images. Any pending runner is removed before switching, so a repeated
     * call never leaves two runners posting. setMode draws the current image into the slideshow
     * view, and loadNextImage schedules the first advance.
     */
    public void slideshow() {
        if (mList != null && mList.size() > 1) {
            hideOnScreenControls();
            mHandler.removeCallbacks(mSlideshowRunner);
            setMode(MODE_SLIDESHOW);
            loadNextImage(mCurrentPosition);
        }
    }

    /**
     * Passes the current file to FilesManager to send; a position out of range does nothing.
     */
    @SuppressWarnings("unused")
    private void send() {
        int size = mList.size();
        if (mCurrentPosition >= 0 && mCurrentPosition < size) {
            FileInfo info = mList.get(mCurrentPosition);
            if (info != null) {
                FilesManager.getInstance(this).sendFile(info.getFile());
            }
        }

    }

    /**
     * Asks for confirmation before deleteOne; only the positive button is set.
     */
    private void deleteAlertDialog() {
        MKAlertDialogBuilder deleteDialog = new MKAlertDialogBuilder(this);
        deleteDialog.setTitle(R.string.delete);
        deleteDialog.setMessage(R.string.are_you_sure_to_delete);

        deleteDialog.setPositiveButton(R.string.ok, new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                deleteOne();

            }
        });

        deleteDialog.create().show();
    }

    /**
     * Kept so that the close button in the progress dialog can stop the delete while it runs.
     */
    private DeleteRunnable deleteRunnable;

    private Thread deleteThread;

    /**
     * Sets the current file as wallpaper and reports success or failure in a toast; a position out
     * of range does nothing.
     */
    protected void setWallpager() {
        int size = mList.size();
        if (mCurrentPosition >= 0 && mCurrentPosition < size) {
            FileInfo info = mList.get(mCurrentPosition);
            if (info != null) {
                if (FilesManager.setWallpaper(this, info.getFile()))
                    Toast.makeText(this, R.string.successfully_set_as_wallpaper, Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(this, R.string.failed_to_set_the_wallpaper, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Wraps the current entry in a one-item list and runs DeleteRunnable on a new thread while the
     * progress dialog is shown. The runnable reports back through deleteName, removeFileInfo and
     * closeDeleteDialog, which this activity implements by posting to mHandler.
     */
    @SuppressWarnings("unchecked")
    protected void deleteOne() {
        int size = mList.size();
        if (mCurrentPosition >= 0 && mCurrentPosition < size) {
            FileInfo info = mList.get(mCurrentPosition);
            if (info != null) {
                ArrayList<FileInfo> deletList = new ArrayList<FileInfo>();
                deletList.add(info);
                deleteRunnable = new DeleteRunnable(deletList, this, sqlImpl, app);
                deleteProgressDialog.setStopListener(deleteRunnable);
                if (!isFinishing()) {
                    deleteProgressDialog.show();
                }

                deleteThread = new Thread(deleteRunnable);
                deleteThread.start();

            }
        }
    }

    /**
     * Moves by delta, so +1 goes from 2 to 3, and a target outside 0..size-1 does nothing. Landing
     * on the first or last image shows a toast, and the controls stay shown or hidden as they
     * were.
     */
    private void moveNextOrPrevious(int delta) {
        int nextImagePos = mCurrentPosition + delta;
        int size = mList.size();
        if (nextImagePos >= 0 && nextImagePos < size) {

            if (nextImagePos == 0) {
                // show a toast
                Toast.makeText(this, R.string.first_picture, Toast.LENGTH_SHORT).show();
            } else if (nextImagePos == size - 1) {
                // show a toast
                Toast.makeText(this, R.string.last_picture, Toast.LENGTH_SHORT).show();
            }
            if (viewUpperLayout.getVisibility() == View.GONE) {
                setImage(nextImagePos, false);
            } else {
                setImage(nextImagePos, true);
            }
        }
    }

    /**
     * Acts only when the mode actually changes. Entering slideshow keeps the screen on, draws the
     * current image into the active slideshow view (taking it from the cache, decoding it, or
     * using the placeholder, as setImage does), swaps the containers and clears the normal view.
     * Leaving it cancels the runner, clears both slideshow views and redraws slideshowIndex in the
     * normal view.
     */
    void setMode(int mode) {

        if (mMode != mode) {
            Window win = getWindow();
            mMode = mode;
            if (mode == MODE_SLIDESHOW) {
                win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                ImageViewTouchBase newView = mSlideShowImageViews[mSlideShowImageCurrent];
                Bitmap bitmap = mCache.getBitmap(mCurrentPosition);
                // slideshow() has already checked that the list holds at least two entries, but
                // the position itself must still be in range for this lookup.
                FileInfo info = mList.get(mCurrentPosition);

                if (bitmap != null && !bitmap.isRecycled()) {
                    rotate = info.getRotate();
                    newView.setImageRotateBitmapResetBase(new RotateBitmap(bitmap, info.getRotate()), true);
                } else {

                    bitmap = decodeBitmap(info.getFile().getAbsolutePath(), mWidth * mHeight, false);
                    if (bitmap != null && !bitmap.isRecycled()) {
                        rotate = info.getRotate();
                        newView.setImageRotateBitmapResetBase(new RotateBitmap(bitmap, info.getRotate()), true);
                        mCache.put(mCurrentPosition, bitmap);

                    } else {
                        Toast.makeText(getBaseContext(), R.string.this_picture_id_damaged, Toast.LENGTH_SHORT).show();
                        bitmap = BitmapFactory.decodeResource(getBaseContext().getResources(), R.drawable.pic_bad_black);
                        if (bitmap != null && !bitmap.isRecycled()) {
                            mCache.put(mCurrentPosition, bitmap);
                            newView.setImageRotateBitmapResetBase(new RotateBitmap(bitmap, 0), true);

                        }
                    }

                }

                slideShowContainer.setVisibility(View.VISIBLE);
                baseShowContainer.setVisibility(View.GONE);
                mImageView.clear();

            } else { // MODE_NORMAL

                mHandler.removeCallbacks(mSlideshowRunner);
                win.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                baseShowContainer.setVisibility(View.VISIBLE);
                slideShowContainer.setVisibility(View.GONE);
                for (ImageViewTouchBase ivt : mSlideShowImageViews) {
                    ivt.clear();
                }

                // slideshowIndex is the last slide shown, so normal viewing resumes where the
                // slideshow stopped.
                setImage(slideshowIndex, true);
            }
        }
    }

    /**
     * Each run flips to the other slideshow view and advances slideshowIndex with wrap-around;
     * with four images, 3 goes to 0. It draws that image into the incoming view, animates both
     * views, clears the outgoing one and posts itself again after 2000 ms until mMode returns to
     * normal.
     */
    private final Runnable mSlideshowRunner = new Runnable() {
        public void run() {
            if (mMode != MODE_NORMAL) {
                final ImageViewTouchBase oldView = mSlideShowImageViews[mSlideShowImageCurrent];
                // Flips the view index: 0 becomes 1, and 1 reaches the array length and wraps to
                // 0.
                if (++mSlideShowImageCurrent == mSlideShowImageViews.length) {
                    mSlideShowImageCurrent = 0;
                }

                final ImageViewTouchBase newView = mSlideShowImageViews[mSlideShowImageCurrent];

                slideshowIndex = slideshowIndex + 1;

                final int size = mList.size();

                if (slideshowIndex >= size)
                    slideshowIndex = 0;

                Bitmap bitmap = mCache.getBitmap(slideshowIndex);
                FileInfo info = mList.get(slideshowIndex);

                if (bitmap != null && !bitmap.isRecycled()) {
                    rotate = info.getRotate();
                    newView.setImageRotateBitmapResetBase(new RotateBitmap(bitmap, info.getRotate()), true);
                } else {
                    bitmap = decodeBitmap(info.getFile().getAbsolutePath(), mWidth * mHeight, false);
                    if (bitmap != null && !bitmap.isRecycled()) {
                        rotate = info.getRotate();
                        newView.setImageRotateBitmapResetBase(new RotateBitmap(bitmap, info.getRotate()), true);
                        mCache.put(slideshowIndex, bitmap);
                    } else {
                        Toast.makeText(getBaseContext(), R.string.this_picture_id_damaged, Toast.LENGTH_SHORT).show();
                        bitmap = BitmapFactory.decodeResource(getBaseContext().getResources(), R.drawable.pic_bad_black);
                        if (bitmap != null && !bitmap.isRecycled()) {
                            mCache.put(slideshowIndex, bitmap);
                            newView.setImageRotateBitmapResetBase(new RotateBitmap(bitmap, 0), true);
                        }
                    }
                }

                // animation
                {
                    Animation anim;
                    {
                        // Plays the animations loaded from R.anim.slide_in and
                        // R.anim.transition_out in onCreate.
                        anim = mSlideShowInAnimation[1];
                    }
                    newView.setVisibility(View.VISIBLE);
                    newView.startAnimation(anim);
                }
                {
                    Animation anim;
                    {
                        anim = mSlideShowOutAnimation[0];
                    }
                    oldView.setVisibility(View.GONE);
                    oldView.startAnimation(anim);
                    // The outgoing view is emptied right after its animation starts, so it never
                    // holds an image the slideshow has moved past.
                    oldView.clear();
                }

                mHandler.postDelayed(this, 2000);
            }
        }
    };

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // With two pointers and multi-touch support, the pinch is handled here even in mode 0;
        // every other touch goes to the gesture detector unless mMode is 0.
        if (event.getPointerCount() == 2 && isSupportMultiTouch()) {
            float x0 = event.getX(0);
            float y0 = event.getY(0);
            float x1 = event.getX(1);
            float y1 = event.getY(1);
            float gap = getGap(x0, x1, y0, y1);
            switch (event.getAction()) {
                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_POINTER_2_DOWN: {
                    mGap = gap;
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    // The change is measured against the previous gap, and 5 to that power sets
                    // the step. For example, a gap going from 100 to 120 gives dgap 0.2 and a
                    // factor of about 1.38, while 100 to 80 gives about 0.72.
                    float dgap = (gap - mGap) / mGap;
                    mGap = gap;
                    float scaleFactor = (float) Math.pow(5, dgap);
                    ImageViewTouch imageView = mImageView;
                    float scale = imageView.getScale();
                    float scaleMax = imageView.getMaxZoom();

                    float newScale = scale * scaleFactor;
                    // Clamps the result to the range between getMixZoom and getMaxZoom.
                    if (newScale >= scaleMax) {
                        mImageView.zoomTo(scaleMax);
                    } else if (newScale < mImageView.getMixZoom()) {
                        mImageView.zoomTo(mImageView.getMixZoom());
                    } else {
                        mImageView.zoomTo(newScale);

                    }

                    break;
                }
            }

        } else {
            if (mMode != 0)
                mGestureDetector.onTouchEvent(event);
        }
        // Returning true consumes every event, so the root layout keeps receiving the rest of each
        // gesture.
        return true;
    }

    /**
     * Doubles the scale around the tap point. If the doubled scale would reach the maximum, it
     * resets to 1 instead, so with a maximum of 8, repeated double taps go 1, 2, 4, then back to
     * 1.
     */
    private void zoom(MotionEvent event) {
        ImageViewTouch imageView = mImageView;
        float scale = imageView.getScale();
        float scaleMax = imageView.getMaxZoom();

        float newScale = scale * 2;
        if (newScale >= scaleMax) {
            mImageView.zoomTo(1f);
        } else {
            mImageView.zoomToPoint(newScale, event.getX(), event.getY());

        }
    }

    /**
     * Halves the scale but never goes below getMixZoom, then shows the controls so the zoom
     * buttons' enabled state is refreshed.
     */
    private void zoomIn() {
        ImageViewTouch imageView = mImageView;
        float newScale = imageView.getScale() / 2;

        if (newScale < mImageView.getMixZoom()) {
            mImageView.zoomTo(mImageView.getMixZoom());
        } else {
            mImageView.zoomTo(newScale);
        }
        showOnScreenControls();

    }

    /**
     * Doubles the scale up to getMaxZoom; for example, with a maximum of 6, 4 becomes 6, not 8.
     */
    private void zoomOut() {
        ImageViewTouch imageView = mImageView;
        float scale = imageView.getScale();
        float scaleMax = imageView.getMaxZoom();

        float newScale = scale * 2;
        if (newScale >= scaleMax) {
            mImageView.zoomTo(scaleMax);
        } else {
            mImageView.zoomTo(newScale);
        }
        showOnScreenControls();
    }

    /**
     * Euclidean distance between the two points; for example, (0,0) and (3,4) give 5.
     */
    public static float getGap(float x0, float x1, float y0, float y1) {
        return (float) Math.pow(Math.pow(x0 - x1, 2) + Math.pow(y0 - y1, 2), 0.5);
    }

    /**
     * Last measured distance between the two fingers; each pinch move step is scaled by its change
     * relative to this value.
     */
    private float mGap;

    /**
     * Enables enlarge only below the maximum scale and reduce only above the minimum.
     */
    private void updateZoomButtonsEnabled() {
        float scale = mImageView.getScale();
        enlargeButton.setEnabled(scale < mImageView.getMaxZoom());
        reduceButton.setEnabled(scale > mImageView.getMixZoom());
    }

    /**
     * Shows both bars and restarts the three-second hide timer, but only while the activity is
     * started.
     */
    private void showOnScreenControls() {

        if (!mPaused) {
            updateZoomButtonsEnabled();

            if (viewUpperLayout.getVisibility() == View.GONE) {
                viewUpperLayout.setVisibility(View.VISIBLE);
            }
            if (viewDownerLayout.getVisibility() == View.GONE) {
                viewDownerLayout.setVisibility(View.VISIBLE);
            }

            scheduleDismissOnScreenControls();
        }

    }

    private GestureDetector mGestureDetector;

    private class ViewGestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Distances are in pixels and velocity is in pixels per second; a fling counts only if it
         * moves more than 75 px horizontally, drifts no more than 250 px vertically and moves
         * faster than 200 px/s horizontally.
         */
        private static final int SWIPE_MIN_DISTANCE = 75;
        private static final int SWIPE_MAX_OFF_PATH = 250;
        private static final int SWIPE_THRESHOLD_VELOCITY = 200;

        @Override
        public boolean onDoubleTap(MotionEvent e) {

            if (!isOnlySlideShow) {
                zoom(e);
            }

            return true;

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            if (!isOnlySlideShow) {
                try {

                    // Any fling first leaves slideshow mode, even one too short to change the
                    // image.
                    if (mMode == MODE_SLIDESHOW) {
                        setMode(MODE_NORMAL);
                    }

                    // 纵向偏移过大时不切换图片
                    if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
                        return false;
                    }
                    // A right-to-left fling, where the start x exceeds the end x by more than 75
                    // px, shows the next image; the opposite direction shows the previous one.
                    if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {

                        moveNextOrPrevious(1);

                    } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {

                        moveNextOrPrevious(-1);
                    }
                } catch (Exception e) {
                    // nothing
                }
            }
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (!isOnlySlideShow) {
                ImageViewTouch imageView = mImageView;

                // Panning applies only when the image is zoomed in beyond scale 1.
                if (imageView.getScale() > 1F) {
                    imageView.postTranslateCenter(-distanceX, -distanceY);
                }
            }
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {

            if (!isOnlySlideShow) {
                showOnScreenControls();
            }

            super.onLongPress(e);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {

            // A confirmed single tap toggles both control bars, using the top bar's visibility as
            // the current state.
            if (!isOnlySlideShow) {

                if (viewUpperLayout.getVisibility() == View.GONE) {
                    showOnScreenControls();
                } else {
                    hideOnScreenControls();
                }

            }

            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {

            // Any tap leaves slideshow mode in a normal launch; setMode ignores the call when the
            // mode is already normal.
            if (!isOnlySlideShow) {
                setMode(MODE_NORMAL);
            }
            return true;
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // mPaused is cleared before setImage so that its showOnScreenControls call takes effect;
        // the redraw is needed because onStop cleared the view.
        mPaused = false;
        if (mMode == MODE_NORMAL) {
            setImage(mCurrentPosition, true);
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        // mPaused is set before setMode(MODE_NORMAL), so the setImage that setMode calls does not
        // show controls on a stopped screen. Removing the dismiss runner keeps it from firing
        // while the activity is stopped.
        mPaused = true;
        mHandler.removeCallbacks(mDismissOnScreenControlRunner);
        if (mMode == MODE_SLIDESHOW)
            setMode(MODE_NORMAL);
        // Mode 0 (MMS or mail picture) has no list to redraw from in onStart, so its bitmap stays.
        if (mImageView != null && mMode != 0)
            mImageView.clear();

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        // Empties the cache and the list when the activity is destroyed.
        if (mCache != null) {
            mCache.clear();
            mCache = null;
        }
        if (mList != null) {
            mList.clear();
            mCache = null;
        }

        System.gc();
    }

    @Override
    public void deleteName(String name) {
        // Each of these DeleteListener callbacks posts to mHandler, so the UI changes run on the
        // main thread whichever thread calls them.
        MessageHandlerUtil.sendMessageToHandler(mHandler, 1, name);
    }

    @Override
    public void removeFileInfo(FileInfo info) {
        MessageHandlerUtil.sendMessageToHandler(mHandler, 3, info);
    }

    @Override
    public void closeDeleteDialog(int failedCount) {
        MessageHandlerUtil.sendMessageToHandler(mHandler, 2, failedCount);
    }

    private Toast mToast;

    /**
     * 校验sd卡状态及网络状态
     */
    private boolean validatdSDcardAndNetworkStatus() {
        // Checks in order and reports only the first failure: a removed card, no network, then
        // less than 50 MB (52,428,800 bytes) of free space.
        boolean valid = false;
        if (IOUtil.isRemovedSDCard()) {
            showToast(getString(R.string.attach_download_tip));
        } else if (!Inote.isConnected()) {
            showToast(getString(R.string.connection_error));
        } else if (StorageUtil.getAvailableSDCardStorage() < (long) 50 * 1024 * 1024) {
            // 可用剩余空间
            showToast(getString(R.string.sdcard_is_full));
        } else {
            valid = true;
        }
        return valid;
    }

    /**
     * 显示消息
     */
    private void showToast(String str) {
        // Cancelling the previous toast first makes a new message replace it rather than queue
        // behind it.
        if (mToast != null) {
            mToast.cancel();
        }
        mToast = Toast.makeText(this, str, Toast.LENGTH_LONG);
        mToast.show();
    }

    /**
     * Copies the current file, under its own name, into a fixed folder at the root of external
     * storage. Media files are then handed to the media scanner, and the outcome is reported in a
     * toast.
     */
    private class CopyLoadTask extends AsyncTask<Void, Void, Void> {

        private File fileSave;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // mkdir creates only this one folder level; if creation fails, the copy below
                // fails too.
                File maikuFile = new File(Environment.getExternalStorageDirectory(), "/maikufiles");
                if (!maikuFile.exists()) {
                    maikuFile.mkdir();
                }

                // Reads mList and mCurrentPosition from the background thread. Any exception
                // leaves fileSave null, which onPostExecute reports as a failed save.
                File file = new File(maikuFile.getPath(), mList.get(mCurrentPosition).getFile().getName());
                IOUtil.copy(mList.get(mCurrentPosition).getFile(), file);
                fileSave = file;

            } catch (Exception e) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Matching is case-sensitive here, unlike initGrid, so a name ending in .JPG takes the
            // else branch: it is reported as saved but is not scanned.
            if (fileSave != null
                    && (fileSave.getPath().matches("^.+\\.(jpg|png|bmp|jpeg|jpe|gif|tif|tga)$")
                            || fileSave.getPath().matches("^.+\\.(imy|mp3|3gpp|mid|wav|midi|wma|aac|vqf|flac|ape|ogg|m4a|aiff|amr|awb)$")
                            || fileSave.getPath().matches("^.+\\.(mp4|3gp|avi|mov|rm|rmvb|wmv|flv|mpg|mkv|mpeg)$"))) {
                MediaScannerConnection.scanFile(getBaseContext(), new String[] { fileSave.toString() }, null,
                        new MediaScannerConnection.OnScanCompletedListener() {

                            @Override
                            public void onScanCompleted(final String path, final Uri uri) {
                                // The scan callback may arrive on another thread, so the toast is
                                // posted to mHandler to run on the main thread; a null path or URI
                                // means the scan failed.
                                mHandler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        if (path != null && uri != null) {
                                            Toast.makeText(getBaseContext(),
                                                    getString(R.string.successfully_saved) + " " + path, Toast.LENGTH_LONG)
                                                    .show();
                                        } else {
                                            Toast.makeText(getBaseContext(), R.string.failed_to_save, Toast.LENGTH_SHORT)
                                                    .show();
                                        }
                                    }
                                });

                            }
                        });

            } else {
                // Types that are not scanned are reported at once, with the copied path or a
                // failure message.
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (fileSave != null) {
                            Toast.makeText(getBaseContext(), getString(R.string.successfully_saved) + " " + fileSave.getPath(),
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getBaseContext(), R.string.failed_to_save, Toast.LENGTH_SHORT).show();
                        }

                    }
                });

            }
        }

    }

}
