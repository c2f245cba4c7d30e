/*
 * Shows one note in a web view, and can also create a new note, decrypt an encrypted one, delete,
 * star or share it, and switch between normal, full-screen and night display. onCreate takes one
 * of two paths. It either runs NoteCreateTask and hands straight off to the edit screen, or runs
 * NoteLoadTask. That task reads the note and attachment HTML in the background, then on the UI
 * thread picks the no-note dialog, the password dialog or direct rendering. The password dialog
 * starts NoteDecryptTask, which fills realContent, the decrypted text that sharing and editing
 * reuse. Sync, reload and logout broadcasts, edit results and new intents all rerun NoteLoadTask
 * for note_id, while the display helpers flip isLightMode and isFullScreen together and save night
 * mode per user.
 */
package com.quararex.inote.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomButtonsController;

import com.quararex.inote.Inote;
import com.quararex.inote.R;
import com.quararex.inote.activity.view.MKAlertDialogBuilder;
import com.quararex.inote.activity.view.MKDialog;
import com.quararex.inote.activity.view.NoteInfoActivity;
import com.quararex.inote.api.DataReporter;
import com.quararex.inote.api.MaiKuHttpApiV2;
import com.quararex.inote.api.MaiKuStorageV2;
import com.quararex.inote.api.MaiKuSyncService;
import com.quararex.inote.model.AttachFile;
import com.quararex.inote.model.Category;
import com.quararex.inote.model.Note;
import com.quararex.inote.model.UserAction;
import com.quararex.inote.service.AutoSyncService;
import com.quararex.inote.util.DisplayUtil;
import com.quararex.inote.util.IntentUtils;
import com.quararex.inote.util.MessageHandlerUtil;
import com.quararex.inote.util.NoteCrypt;
import com.quararex.inote.util.StringUtil;
import com.quararex.inote.util.UIUtil;
import com.quararex.inote.widgets.MkWebView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class NoteViewActivity extends SimpleBaseActivity {

    /**
     * Activity-typed alias of this, so anonymous listeners and dialog builders can reach a Context
     * without qualifying NoteViewActivity.this.
     */
    private final Activity context = this;
    /**
     * Dialog ids for showDialog. onCreateDialog(int) builds all of them except DIALOG_DECRYPR,
     * which only the Bundle overload builds; that is why NoteLoadTask opens it with showDialog(id,
     * null).
     */
    private static final int DIALOG_DELETE = 1;//删除提示对话框
    private static final int DIALOG_DECRYPR = 2;
    private static final int DIALOG_DOWNLOAD_LOADING = 4;//下载提示框
    private static final int DIALOG_LOADING = 5;//创建提示框
    /**
     * Request codes told apart in onActivityResult. The first marks the edit screen opened right
     * after NoteCreateTask made a blank note; the second marks an edit of a note that already
     * existed.
     */
    private static final int NOTE_NEW_EDIT_REQUEST = 6;//新建笔记编辑请求
    private static final int NOTE_EDIT_REQUEST = 7;//编辑请求
    private static final int WIDGET_NOTE_DETAIL = 8;
    private static final int DIALOG_MORE = 18;// 更多选项对话框
    private static final int DIALOG_SHARE_WX_CHOOSE = 19;//wx分享
    private static final int DIALOG_NO_NOTE = 20;//没有数据

    private TextView txtNoteTitle;

    private TextView attachCountTextView;

    /**
     * Labels of the "more" dialog, loaded from R.array.note_more_tool; onPrepareDialog rewrites
     * element 0 to the add-star or cancel-star text before each showing.
     */
    private String[] moreList;
    private ImageButton zoomOutBtn;
    private ImageButton zoomInBtn;
    private ImageView fsBtn;
    private ImageView lmBtn;
    private ProgressBar webProgressBar;
    private Button hideNavBtn;

    private Intent intent;
    private String type;// 数据类型
    private String tag;// 标签
    /**
     * Local row id of the shown note: 0 until read from the intent or set by NoteCreateTask,
     * replaced by onNewIntent, and used by every reload.
     */
    private long note_id = 0;//note id
    private Note note;   //note对象
    private String title;
    /**
     * Password the user typed in the decrypt dialog, forwarded to the edit screen for encrypted
     * notes; onNewIntent clears it so another note asks again.
     */
    private String password;
    private String keyword;
    private Cursor noteCursor;
    /**
     * Stays null while an encrypted note has not been decrypted. NoteLoadTask uses that null to
     * open the password dialog; otherwise it renders this text instead of the stored content.
     */
    private String realContent = null;  //解密后的内容

    /**
     * Message code for noteLoadHandler, sent from the background half of NoteLoadTask to update
     * the attachment count label.
     */
    private static final int UPDATE_ATTACH_COUNT = 0;//附件数量消息

    /**
     * True when the launcher asked for a new note; selects the create path in onCreate and allows
     * the cleanup of an unsaved blank note in onActivityResult.
     */
    private boolean isAddShow;//是否刚添加查看编辑
    private BroadcastReceiver syncReceiver;//同步广播
    private BroadcastReceiver finsihReceiver;
    private BroadcastReceiver reloadNoteBroadcastReceiver;

    private RelativeLayout mNoteContentContainer = null;
    private LinearLayout assistBar = null;
    private GestureDetector mGestureDetector = null;
    private MkWebView noteContentWebView;
    private View topBarView;  // 显示返回和编辑条,可以隐藏以实现全屏
    private View topTitleView;// 显示标题,可以隐藏以实现全屏
    
    private Animation inFromUpAnimation;
    private Animation outFromUpAnimation;
    
    private boolean isAllNoteShow;//是否全部 
    
    /**
     * One-shot guard, so onResume clears AutoSyncService.needLock only on the first resume of a
     * newly created note.
     */
    private boolean doit = true;
    //字体大小
    private static int fontSizeIndex = 2;
    
    /**
     * Created during construction on the main thread, so handleMessage runs on the UI thread. This
     * lets NoteLoadTask's background work show msg.arg1 as the attachment count.
     */
    private Handler noteLoadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == UPDATE_ATTACH_COUNT) {
                attachCountTextView
                        .setVisibility(View.VISIBLE);
                attachCountTextView
                        .setText(" " + msg.arg1 + " ");

            }
        }
    };
    /**
     * 公用的按钮事件
     */
    View.OnClickListener handlerClickLisenter = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Both back buttons stop the web view's loading before the normal back handling;
            // attachment list and note info need a loaded note and do nothing while note is null.
            switch (v.getId()) {
            case R.id.note_back_btn:
            case R.id.note_back_btn_content:
                noteContentWebView.stop();
                NoteViewActivity.this.onBackPressed();
                break;
            case R.id.note_view_more:
                showDialog(DIALOG_MORE);
                break;
            case R.id.attach_btn:
                if (note != null) {
                    AttachListActivity.showForView(context,
                            note.get_ID());
                }
                break;
            case R.id.note_edit_btn:
                showEditActivity();
                break;
            case R.id.note_info_btn:
                if (note != null) {
                    NoteInfoActivity.show(context, note.get_ID());
                }
                break;
            default:
                break;
            }

        }
    };

    /**
     * Hands every web view touch to mGestureDetector. The listener callbacks below return false,
     * so the detector usually reports events unhandled and the web view still scrolls and follows
     * links itself.
     */
    private View.OnTouchListener webTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return mGestureDetector.onTouchEvent(event);
        }
    };
    /**
     * Only two gestures do anything: a single tap toggles the floating assist bar, and a long
     * press sends a shift key to the web view for text selection.
     */
    private GestureDetector.OnGestureListener webGestureListener = new GestureDetector.OnGestureListener() {

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // When the bar is hidden, any pending hide is cancelled, the bar is shown and a new
            // hide is scheduled 4000 ms later. When it is visible, the pending hide is dropped and
            // the bar is hidden now.
            if (assistBar.getVisibility() == View.GONE) {
                mHandler.removeCallbacks(hideAssistBarRunnable);
                showFloating();
                mHandler.postDelayed(hideAssistBarRunnable, 4*1000);
            } else {
                mHandler.removeCallbacks(hideAssistBarRunnable);
                hideFloating();
            }
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            selectAndCopyText();
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            return false;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }
    };
    /**
     * Auto-hide for the assist bar. Every caller removes the pending copy before posting again, so
     * only the most recent 4000 ms timer fires.
     */
    private Runnable hideAssistBarRunnable = new Runnable() {

        @Override
        public void run() {
            hideFloating();
        }
    };
    /**
     * Main-thread handler that only schedules and cancels hideAssistBarRunnable.
     */
    private Handler mHandler = new Handler();

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.noteview);
        // Display preferences are stored per account by adding Inote.getUserID() to each key, so
        // two users on one device keep separate night-mode and font-size settings.
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
        String lightName = "LowLight" + Inote.getUserID();
        boolean isLowLight = sp.getBoolean(lightName, false);
        if (isLowLight) {
            UIUtil.lowLight(this, sp);
        }
        // Must be read before initView, which switches the web view to night colours and full
        // screen when this flag is set.
        isLightMode = sp.getBoolean("light_mode" +
                Inote.getUserID(), false);
        // The static fontSizeIndex is overwritten here from preferences, default 1.
        // initContentWebView then passes it to the web view and disables a zoom button at index 0
        // or 4.
        fontSizeIndex = sp.getInt("font_zise" + Inote.getUserID(), 1);
        initView();
        // Built after initView, so the web view already exists; touches cannot reach
        // webTouchListener before onCreate returns.
        mGestureDetector = new GestureDetector(this, webGestureListener);
        intent = this.getIntent();
        isAddShow = intent.getBooleanExtra("isAddShow", false);
        // A category id of 0 (or a missing extra) marks that the note was opened from the
        // all-notes view.
        long category_id = intent.getLongExtra("cate_id", 0);
        if (category_id == 0) {
            isAllNoteShow = true;
        }
        // Receivers are registered before either task starts, so a sync finishing during the first
        // load still triggers a reload.
        initReceiver();
        // New-note path: a non-cancelable progress dialog covers the screen until NoteCreateTask
        // has stored the note and opened the editor.
        if (isAddShow) {
            showDialog(DIALOG_LOADING);
            new NoteCreateTask().execute();
        } else {
            // View path: the note id and list context come from the intent, and any passed title
            // is shown at once while NoteLoadTask reads the full note.
            note_id = getIntent().getLongExtra("id", 0);
            type = intent.getStringExtra("type");
            tag = intent.getStringExtra("tag");
            keyword = intent.getStringExtra("keyword");
            title = intent.getStringExtra("title");
            overridePendingTransition(R.anim.still, R.anim.still); //不显示动画
            webProgressBar.setProgress(4);
            if (!StringUtil.isEmpty(title)) {
                txtNoteTitle.setText(title);
            }
            new NoteLoadTask().execute(note_id);
        }
    }

    /**
     * Stores a blank note off the UI thread, placing it in the category currently chosen in
     * Inote.selectCategoryID when that category exists and is not flagged deleted (delete != 1);
     * otherwise the note keeps whatever category addNoteByCreate gave it.
     */
    private class NoteCreateTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            note = MaiKuStorageV2.addNoteByCreate(true);
            if (Inote.selectCategoryID != 0) {
                Category _category = MaiKuStorageV2
                        .getCategoryBy_ID(Inote.selectCategoryID);
                if (_category != null && _category.getDelete() != 1) {
                    note.setCate_id(_category.get_ID());
                }
            }
            // note_id is written on the worker thread and read by goToEdit in onPostExecute, after
            // the background work has completed.
            note_id = note.get_ID();
            MaiKuStorageV2.updateNote(note);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The progress dialog is removed before the editor opens, so it does not reappear when
            // the user comes back from editing.
            super.onPostExecute(result);
            // 创建笔记后进入编辑状态.
            removeDialog(DIALOG_LOADING);
            goToEdit();
        }
    }

    /**
     * Opens the new-note editor for note_id with NOTE_NEW_EDIT_REQUEST and passes the launch
     * intent along; the result comes back to onActivityResult.
     */
    private void goToEdit() {
        IntentUtils.openEditNoteNewActivity(this, NOTE_NEW_EDIT_REQUEST, note_id,
                intent);
    }

    /**
     * Finds views and wires listeners. The zoom, full-screen and night buttons must be assigned
     * before initContentWebView and the night-mode restore below, because both touch them.
     */
    private void initView() {
        webProgressBar = (ProgressBar) findViewById(R.id.webProgressBar);
        webProgressBar.setMax(100);
        
        topBarView = findViewById(R.id.note_top_bar_view);
        topTitleView = findViewById(R.id.note_title_comp);
        
        assistBar = (LinearLayout) findViewById(R.id.assist_panle);
        mHandler.removeCallbacks(hideAssistBarRunnable);
        zoomOutBtn = (ImageButton) findViewById(R.id.zoomOut);
        zoomOutBtn.setOnClickListener(assistButtonListener);
        zoomInBtn = (ImageButton) findViewById(R.id.zoomIn);
        zoomInBtn.setOnClickListener(assistButtonListener);
        fsBtn = (ImageView) findViewById(R.id.fullScreen);
        fsBtn.setOnClickListener(assistButtonListener);
        lmBtn = (ImageView) findViewById(R.id.light_mode);
        lmBtn.setOnClickListener(assistButtonListener);
        outFromUpAnimation = AnimationUtils.loadAnimation(this, R.anim.out_from_up);
        inFromUpAnimation = AnimationUtils.loadAnimation(this, R.anim.in_from_up);
        
        txtNoteTitle = (TextView) findViewById(R.id.txtNoteTitle);
        attachCountTextView = (TextView) this.findViewById(R.id.attach_btn_label);
        findViewById(R.id.attach_btn).setOnClickListener(handlerClickLisenter);
        findViewById(R.id.note_view_more)
                .setOnClickListener(handlerClickLisenter);
        findViewById(R.id.note_edit_btn).setOnClickListener(
                handlerClickLisenter);
        findViewById(R.id.note_info_btn).setOnClickListener(
                handlerClickLisenter);
        hideNavBtn = (Button) findViewById(R.id.hideNavBigBtn);
        
        hideNavBtn.setOnClickListener(handlerClickLisenter);
        findViewById(R.id.note_back_btn).setOnClickListener(
                handlerClickLisenter);
        findViewById(R.id.note_back_btn_content).setOnClickListener(
                handlerClickLisenter);
        initContentWebView();
        // Loaded once here; onPrepareDialog may later replace element 0 or reload the whole array.
        moreList = getResources().getStringArray(R.array.note_more_tool);
        // Restores the saved night mode. changeWebColorToLight also sets isFullScreen, and
        // setFullScreen hides the top bars so the screen matches that flag.
        if (isLightMode) {
            changeWebColorToLight();
            setFullScreen();
            lmBtn.setImageResource(R.drawable.daylight);
        }
    }
    /**
     * For a newly created note, clears the sync lock once on the first resume (guarded by doit) so
     * automatic sync can run again.
     */
    @Override
    protected void onResume () {
        super.onResume();
    	if (isAddShow && doit) {
            AutoSyncService.needLock = false;  //解锁定时
            doit = false;
        }
    }
    /**
     * The web view is detached from its container and stopped before destroy.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mNoteContentContainer.removeAllViews();
        if (!noteContentWebView.isStop()) {
            noteContentWebView.stop();
        }
        noteContentWebView.destroy();
        // Cleanup runs in one try with the exception ignored; if an earlier call throws, the
        // unregister calls after it are skipped.
        try {
            stopManagingCursor(noteCursor);   //取消cursor
            unregisterReceiver(syncReceiver);//取消注册同步广播
            unregisterReceiver(finsihReceiver);
            
            LocalBroadcastManager.getInstance(this).unregisterReceiver(reloadNoteBroadcastReceiver);
        } catch (Exception e) {
        }
    }

    /**
     * Three receivers. A global logout action closes the screen, a global sync action reloads only
     * when its "key" extra is "servie_end", and a local-broadcast "Reloadnote" action reloads
     * unconditionally.
     */
    private void initReceiver() {
        // 监听广播 销毁
        finsihReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };
        registerReceiver(finsihReceiver, new IntentFilter("com.sdo.note.loginout"));
        // 同步刷新广播事件
        syncReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Other keys on the same action are ignored, for example the "list_refresh" that
                // this activity's own sendMessage sends after a delete.
                String key = intent.getStringExtra("key");
                if ("servie_end".equals(key)) {
                    new NoteLoadTask().execute(note_id);
                }
            }
        };
        registerReceiver(syncReceiver, new IntentFilter("com.sdo.note.sync"));  //注册同步广播
        
        //注册刷新笔记广播
        reloadNoteBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The filter lets only this action through, so the check here repeats it; each
                // match starts a fresh NoteLoadTask for the current note_id.
                if ("com.quararex.inote.Reloadnote".equals(intent.getAction())) {
                    new NoteLoadTask().execute(note_id);
                }
            }
        };
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction("com.quararex.inote.Reloadnote");
        LocalBroadcastManager.getInstance(this).registerReceiver(reloadNoteBroadcastReceiver, iFilter);
    }


    /**
     * Creates the note web view in code and fills note_content_container with it. The web view
     * gets the progress bar to drive and the saved font index; the scrollbar style overlays
     * content so no blank strip is left on the right.
     */
    @TargetApi(11)
    private void initContentWebView() {
        noteContentWebView = new MkWebView(this);
        noteContentWebView.setProgressBar(webProgressBar);
        noteContentWebView.setFontSizeIndex(fontSizeIndex);
        mNoteContentContainer = (RelativeLayout) findViewById(R.id.note_content_container);
        mNoteContentContainer.addView(noteContentWebView, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
        // Only the ends of the font range are checked: index 0 disables zoom-out and index 4
        // disables zoom-in, and any other value leaves both enabled.
        if (fontSizeIndex == 0) {
            zoomOutBtn.setEnabled(false);
        } else if (fontSizeIndex == 4) {
            zoomInBtn.setEnabled(false);
        }
        // Attaches the gesture handling; any failure is ignored, and dispatchTouchEvent attaches
        // the listener again anyway.
        try{
        	noteContentWebView.setOnTouchListener(webTouchListener);
        } catch (Exception e) {
        }
        noteContentWebView.setBackgroundColor(getResources().getColor(R.color.note_view_bg));

        // 滚动条样式，去除掉右侧空白条
        noteContentWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    }

    /**
     * Sends a left-shift key-down to the WebView on long press. Failures are ignored.
     */
    private void selectAndCopyText() {
        // Fired from onLongPress; the key event is sent straight to the web view with no key-state
        // tracker or receiver target.
        try {
            KeyEvent shiftPressEvent = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN,
                    KeyEvent.KEYCODE_SHIFT_LEFT, 0, 0);
            shiftPressEvent.dispatch(noteContentWebView, null, null);
        } catch (Exception e) {
        }
    }

    /**
     * Uses reflection to replace WebView's private mZoomButtonsController with a new controller
     * whose zoom controls are hidden. If the field is missing or cannot be set, the stack trace is
     * printed or ignored and the view is left unchanged.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void setZoomControlGone(WebView defaultView) {
        Class classType;
        Field field;
        try {
            classType = WebView.class;
            field = classType.getDeclaredField("mZoomButtonsController");
            field.setAccessible(true);
            ZoomButtonsController mZoomButtonsController = new ZoomButtonsController(defaultView);
            if (mZoomButtonsController != null && mZoomButtonsController.getZoomControls() != null) {
                mZoomButtonsController.getZoomControls().setVisibility(View.GONE);
            }
            try {
                if (mZoomButtonsController != null && defaultView != null) {
                    field.set(defaultView, mZoomButtonsController);
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }

        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch(Exception e) {
        }

    }


    /**
     * Re-attaches the gesture listener to the web view before passing on each touch, so web view
     * touches keep going through mGestureDetector; errors are ignored and normal dispatch still
     * happens.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
    	try{
        	noteContentWebView.setOnTouchListener(webTouchListener);
        } catch (Exception e) {
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Reuses this screen for another note id. Clearing realContent and password makes an encrypted
     * note ask for its own password instead of showing the previous note's text. Only the "id"
     * extra is read; type, tag and keyword keep their old values.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        long _note_id = intent.getLongExtra("id", 0);
        note_id = _note_id;
        realContent = null;
        password = null;
        new NoteLoadTask().execute(_note_id);
        super.onNewIntent(intent);
    }

    /**
     * Menu titles and icons reflect the current flags. For example, in night mode the item offers
     * day mode with the daylight icon, and in full screen the other item offers leaving full
     * screen.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem itemScreenMode = menu.findItem(R.id.menu_full_unfull_screen);
        MenuItem itemLigthMode = menu.findItem(R.id.menu_day_night_mode);
        if (isFullScreen) {
            itemScreenMode.setTitle(R.string.no_fullscreen_mode);
            itemScreenMode.setIcon(R.drawable.collapes);
        } else {
            itemScreenMode.setTitle(R.string.fullscreen_mode);
            itemScreenMode.setIcon(R.drawable.expand);
        }
        if (isLightMode) {
            itemLigthMode.setTitle(R.string.day_mode);
            itemLigthMode.setIcon(R.drawable.daylight);
        } else {
            itemLigthMode.setTitle(R.string.night_mode);
            itemLigthMode.setIcon(R.drawable.moonlight);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.note, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        switch (item.getItemId()) {
            // Refresh only starts a sync; the reload comes later through syncReceiver when the
            // service broadcasts its end key.
            case R.id.menu_refresh:
                Inote.instance.startSyncByAction();
                break;
            case R.id.menu_full_unfull_screen:
                changeScreen();
                break;
            case R.id.menu_day_night_mode:
                changeLightMode();
                break;
            case R.id.menu_edit:
                showEditActivity();
                break;
            case R.id.menu_delete:
                showDialog(DIALOG_DELETE);
                break;
            case R.id.menu_send:
                // An encrypted note is shared as its decrypted text, which is still null if the
                // password has not been entered yet; a plain note is shared as stored content.
                if (note != null) {
                    IntentUtils.shareNote(note.getTitle(),
                            note.getEncrypted() ==1?realContent:note.getContent(),
                            this);
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * 发送通知类型
     *
     * @param key
     */
    private void sendMessage(String key) {
        // Uses the same action that syncReceiver listens to, so every receiver of it, this
        // activity included, gets the key; here the key only tells list screens to refresh.
        Intent i = new Intent("com.sdo.note.sync");
        i.putExtra("key", key);
        sendBroadcast(i);
    }

    /**
     * Builds only the password dialog. The dialog is non-cancelable, so the user must either
     * decrypt or press cancel, which also closes the screen. Every other id goes to the platform
     * default, which falls back to onCreateDialog(int).
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle values) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_DECRYPR:
                View decryptDialogView = LayoutInflater.from(this).inflate(R.layout.decrypt_dialog_layout, null);
                final EditText mDecryptPasswordEditText = (EditText)decryptDialogView.findViewById(R.id.editText1);
                // Clears the field when the whole text consists of characters in U+4E00..U+9FA5,
                // for example a single CJK character. Mixed text such as "ab" plus one of those
                // characters does not match and is kept.
                mDecryptPasswordEditText.addTextChangedListener(new TextWatcher() {
                    
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        
                    }
                    
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count,
                            int after) {
                        
                    }
                    
                    @Override
                    public void afterTextChanged(Editable s) {
                         if(s.toString().matches("[\u4E00-\u9FA5]+")){
                             s.clear();
                             Toast.makeText(NoteViewActivity.this, R.string.pwd_contain_chinese_tip, Toast.LENGTH_SHORT).show();
                         }
                    }
                });
                final TextView mDecryptPasswordTextView = (TextView)decryptDialogView.findViewById(R.id.pwd_hint_text);
                final View mDecryptLoadView = decryptDialogView.findViewById(R.id.loading_view);
                final View mDecryptEditView = decryptDialogView.findViewById(R.id.edit_view);
                // The hint line appears only when the note has a non-empty password hint;
                // otherwise it is hidden.
                if(note.getPasswordHint() != null && note.getPasswordHint().length() > 0){
                    mDecryptPasswordTextView.setVisibility(View.VISIBLE);
                    mDecryptPasswordTextView.setText(this.getString(R.string.pwd_hint, note.getPasswordHint()));
                }else{
                    mDecryptPasswordTextView.setVisibility(View.GONE);
                }
                Button decryptButton = (Button)decryptDialogView.findViewById(R.id.encrypt_button);
                decryptButton.setText(R.string.decrypt);
                Button cancelButton = (Button)decryptDialogView.findViewById(R.id.cancel_button);
                View.OnClickListener clickListener = new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        UIUtil.hideKeyboardWithEditText(mDecryptPasswordEditText, NoteViewActivity.this);
                        // The keyboard is hidden first for both buttons.
                        if(R.id.encrypt_button == v.getId()){
                            String pwd = mDecryptPasswordEditText.getText().toString();
                            // Rejects fewer than two characters: "a" shows the error toast and
                            // keeps the dialog open, "ab" goes on to decryption.
                            if(pwd == null || pwd.length() < 2){
                                Toast.makeText(NoteViewActivity.this, "密码输入有误，请检查", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // The password is stored before decryption starts so showEditActivity
                            // can pass it on. The edit fields are swapped for a loading view until
                            // NoteDecryptTask removes the dialog.
                            password = pwd;
                            new NoteDecryptTask(pwd, note).execute();
                            mDecryptLoadView.setVisibility(View.VISIBLE);
                            mDecryptEditView.setVisibility(View.GONE);
                        }else if(R.id.cancel_button == v.getId()){
                            NoteViewActivity.this.removeDialog(DIALOG_DECRYPR);
                            NoteViewActivity.this.finish();
                        }
                    }
                };
                decryptButton.setOnClickListener(clickListener);
                cancelButton.setOnClickListener(clickListener);
                
                dialog = new MKDialog(this, decryptDialogView);
                dialog.setCancelable(false);
                break;
            default:
                dialog = super.onCreateDialog(id, values);
                break;
        }
        return dialog;
    }

    /**
     * Builds the cached dialogs opened by showDialog; onPrepareDialog adjusts the "more" list each
     * time it is shown again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_DELETE: {
                MKAlertDialogBuilder alertBuilder = new MKAlertDialogBuilder(
                        context);
                dialog = alertBuilder.setMessage(R.string.title_note_deleteTip)
                        .setPositiveButton(R.string.delete,
                                new android.view.View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        // Deletion is refused with a toast while a sync is
                                        // running. Otherwise the action is reported, the note is
                                        // deleted by status, a sync is started, the widget and
                                        // lists are told to reload, and the screen closes.
                                        if (MaiKuSyncService.isSyncing) {
                                            Toast.makeText(
                                                    getBaseContext(),
                                                    R.string.delete_note_when_syn,
                                                    Toast.LENGTH_SHORT).show();
                                        } else {
                
                                            UserAction userAction = new UserAction("note.delete","", new Date());
                                            DataReporter.getInstance().reportData(false, userAction);									
                                            
                                            MaiKuStorageV2.deleteNoteByStatus(note,false);
                                            Inote.instance.startSyncByNormalAuto();
                                            sendBroadcast(new Intent("com.sdo.note.widget_reload"));
                                            sendMessage("list_refresh");
                                            NoteViewActivity.this.finish();
                                        }
                                    }
                                }).setNegativeButton(R.string.cancel, null)
                        .create();
                break;
            }
            // Indeterminate, non-cancelable progress dialogs; DIALOG_LOADING covers
            // NoteCreateTask.
            case DIALOG_DOWNLOAD_LOADING: {
                ProgressDialog downloadDialog = new ProgressDialog(context);
                downloadDialog
                        .setMessage(getString(R.string.sync_downloading));
                downloadDialog.setIndeterminate(true);
                downloadDialog.setCancelable(false);
                dialog = downloadDialog;
                break;
            }
            case DIALOG_LOADING: {
                ProgressDialog loadingDialog = new ProgressDialog(context);
                loadingDialog.setMessage(getString(R.string.creating_a_note));
                loadingDialog.setIndeterminate(true);
                loadingDialog.setCancelable(false);
                dialog = loadingDialog;
                break;
            }
            // Rows map by position to moreList: 0 toggles the star, 1 asks to delete, 2 shares.
            // The share row uses the same decrypted-or-stored text as the menu item.
            case DIALOG_MORE://更多选择框
                dialog = new AlertDialog.Builder(context)
                        .setItems(moreList, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        // The star is set when importance is not exactly "1" and
                                        // cleared when it is "1"; a sync then pushes the change.
                                        boolean isImportance = "1".equals(note.getMkimportance());
                                        MaiKuStorageV2.updateNoteStar(
                                                note,
                                                isImportance ? false
                                                        : true);
                                        Inote.instance.startSyncByNormalAuto();
                                        break;
                                    case 1:
                                        showDialog(DIALOG_DELETE);
                                        break;
                                    case 2:
                                        IntentUtils.shareNote(note.getTitle(),
                                                note.getEncrypted() ==1?realContent:note.getContent(),
                                                NoteViewActivity.this);
                                        break;
                                }

                            }

                        }).create();
                break;
            // Passes the chosen row index of R.array.share_wx and the current note to
            // Inote.shareNoteToWX.
            case DIALOG_SHARE_WX_CHOOSE:
                //分享到微信
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.share_wx)
                        .setIcon(0)
                        .setItems(R.array.share_wx, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface inf, int which) {
                                Inote.shareNoteToWX(which, note);
                            }
                        })
                        .create();
                break;
            // Shown when the note is missing, flagged deleted or owned by another user. It cannot
            // be dismissed by touch or back; its OK button closes the screen.
            case DIALOG_NO_NOTE:
                	MKDialog errorDialog = new MKAlertDialogBuilder(this)
                        .setMessage(R.string.no_note)
                        .setTitle(R.string.open_error)
                        .setIcon(R.drawable.warning)
                        .setPositiveButton(R.string.alert_ok,new android.view.View.OnClickListener(){
                            @Override
                            public void onClick(View view) {
                                NoteViewActivity.this.finish();
                            }
                        })
                        .create();
                	errorDialog.setCanceledOnTouchOutside(false);
                	errorDialog.setCancelable(false);
                    dialog = errorDialog;
                    break;
            default:
                break;
        }
        return dialog;
    }

    /**
     * For the "more" dialog, rewrites moreList[0] to the label of the opposite star state and
     * notifies the list adapter to redraw. If the cast or update throws, moreList is reloaded from
     * resources instead.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        if (id == DIALOG_MORE) {
            AlertDialog alertDialog = (AlertDialog) dialog;
            ListAdapter listAdapter = alertDialog.getListView().getAdapter();
            try {
                ArrayAdapter adapter = (ArrayAdapter) listAdapter;
                if ("1".equals(note.getMkimportance())) {
                    moreList[0] = getString(R.string.cancel_note_star);
                } else {
                    moreList[0] = getString(R.string.add_note_star);
                }
                adapter.notifyDataSetChanged();
            } catch (Exception e) {
                moreList = getResources()
                        .getStringArray(R.array.note_more_tool);
            }
        } else if (id == WIDGET_NOTE_DETAIL) {
            EditText passwordEditText = (EditText) dialog
                    .findViewById(R.id.passwordEditText);
            TextView passwordTips = (TextView) dialog
                    .findViewById(R.id.passwordTips);
            if (note == null || StringUtil.isEmpty(note.getPasswordHint())) {
                passwordTips.setVisibility(View.GONE);
            } else {
                passwordTips.setText(String.format("%s%s",
                        getString(R.string.password_tip),
                        note.getPasswordHint()));
            }
            passwordEditText.setText("");
            passwordEditText.requestFocus();
        }

    }

    /**
     * A new note that the editor returns as cancelled is deleted for good and the screen closes,
     * so no blank note is kept. A result of OK reloads the note to show what was saved.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case NOTE_NEW_EDIT_REQUEST://新建返回，直返回列表
                // This branch applies only when this activity created the note.
                if (resultCode == RESULT_CANCELED && isAddShow) {
                    // 如果用户没有保存任何内容,则清除该干净数据.
                    MaiKuStorageV2.deleteNoteForeverByStatus(note, true);
                    finish();
                } else if (resultCode == RESULT_OK) {
                    new NoteLoadTask().execute(note_id);
                }
                break;
            // Editing an existing note returns the decrypted text, which is kept in realContent so
            // a reload of an encrypted note renders it instead of asking for the password again.
            case NOTE_EDIT_REQUEST:
                if (RESULT_OK == resultCode) {
                    realContent = data.getStringExtra("decrypt_content");
                    new NoteLoadTask().execute(note_id);   //刷新
                }
                break;
        }
    }
    
    /**
     * Opens the editor only when a note is loaded. For an encrypted note, the typed password and
     * decrypted text are passed along, so the editor can save and show it without decrypting
     * again.
     */
    private void showEditActivity() {
        if (note == null) {
            Toast.makeText(context, getString(R.string.load_note_error_tip), Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent(this, NoteEditActivity.class);
            intent.putExtra("id", note.get_ID());
            if(note.getEncrypted() == 1){
                intent.putExtra("pwd", password);
                intent.putExtra("decrypt_content", realContent);
            }
            startActivityForResult(intent, NOTE_EDIT_REQUEST);
        }
    }

    /**
     * Toggles the content container's bottom margin. If it equals 164 dp converted to pixels, it
     * becomes -13 px and the big hide button is hidden; any other value becomes 164 dp and the
     * button is shown.
     */
    private void showHiddenThumBrowser() {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mNoteContentContainer
                .getLayoutParams();
        if (lp.bottomMargin == DisplayUtil.dip2px(getApplicationContext(), 164)) {
            lp.bottomMargin = -13;
            hideNavBtn.setVisibility(View.GONE);
        } else {
            lp.bottomMargin = DisplayUtil.dip2px(getApplicationContext(), 164);
            hideNavBtn.setVisibility(View.VISIBLE);
        }
        mNoteContentContainer.setLayoutParams(lp);
    }

    /**
     * Builds HTML for image attachments of note_id. Each attachment that is not already referenced
     * in the note body becomes a tappable "attach:<id>" link around a full-width image, followed
     * by two line breaks.
     */
    private StringBuffer getAttachAppendHtml(String content) {
        StringBuffer stringBuilder = new StringBuffer();
        try {
            List<AttachFile> attachFiles = MaiKuStorageV2.getAttachFileListByNote_ID(note_id);

            // An attachment counts as an image when its lower-cased file name ends in png, jpg,
            // jpeg or bmp (no dot is required) and its file exists and is not empty. For example,
            // "Photo.JPG" becomes "photo.jpg" and matches.
            for (AttachFile attachFile : attachFiles) {
                String name = attachFile.getFileName();
                if (name == null) {
                    continue;
                }
                name = name.toLowerCase();
                File file = attachFile.getFile();
                if ((name.endsWith("png") || name.endsWith("jpg")
                        || name.endsWith("jpeg") || name.endsWith("bmp"))
                        && file != null && file.exists() && file.length() > 0) {
                    String fileDownPath = attachFile.getFileDownPath();
                    // An image whose download path already appears in the content is already shown
                    // in the body, so nothing is appended for it.
                    if (fileDownPath != null && content.contains(fileDownPath)) {

                    } else {
                        stringBuilder
                                .append("<a href='attach:")
                                .append(attachFile.getId())
                                .append("'><img style='max-width:100%' src='file://")
                                .append(file.getPath()).append("' /></a>")
                                .append("<br/><br/>");
                    }
                }
            }
        } catch (OutOfMemoryError e) {
            // On running out of memory, asks for garbage collection and redoes the whole pass into
            // the same buffer. Entries appended before the error stay in it, and a second failure
            // returns whatever has been built.
            System.gc();
            try {
                List<AttachFile> attachFiles = MaiKuStorageV2.getAttachFileListByNote_ID(note_id);
    
                for (AttachFile attachFile : attachFiles) {
                    String name = attachFile.getFileName();
                    if (name == null) {
                        continue;
                    }
                    name = name.toLowerCase();
                    File file = attachFile.getFile();
                    if ((name.endsWith("png") || name.endsWith("jpg")
                            || name.endsWith("jpeg") || name.endsWith("bmp"))
                            && file != null && file.exists() && file.length() > 0) {
                        String fileDownPath = attachFile.getFileDownPath();
                        if (fileDownPath != null && content.contains(fileDownPath)) {
    
                        } else {
                            stringBuilder
                                    .append("<a href='attach:")
                                    .append(attachFile.getId())
                                    .append("'><img style='max-width:100%' src='file://")
                                    .append(file.getPath()).append("' /></a>")
                                    .append("<br/><br/>");
                        }
                    }
                }
            } catch (OutOfMemoryError e1) {
                
            }
        }
        return stringBuilder;
    }

    /**
     * 以新任务方式打开笔记查看页
     *
     * @param context
     * @param _id
     * @param encryptedMap
     */
    public static void showForNewTaskFlag(Context context, long _id,
                                          Map<String, String> encryptedMap, String type,
                                          String tag, long cate_id, String keyword) {
        // Static launcher that packs the note id, optional password data and list context into
        // extras. The "from" value ends up in finish and onBackPressed, and a cate_id of 0 marks
        // the all-notes view.
        Intent intent = new Intent();
        intent.putExtra("id", _id);
        if (encryptedMap != null) {
            intent.putExtra("pwd", encryptedMap.get("pwd"));
            intent.putExtra("content", encryptedMap.get("content"));
            intent.putExtra("from", encryptedMap.get("from"));
        }
        if (type != null) {
            intent.putExtra("type", type);
        }
        if (tag != null) {
            intent.putExtra("tag", tag);
        }
        intent.putExtra("cate_id", cate_id);
        if (keyword != null) {
            intent.putExtra("keyword", keyword);
        }

        intent.setClass(context, NoteViewActivity.class);
        // A new task is needed because callers may pass a Context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Two halves. doInBackground reads the note, marks it viewed, posts the attachment count and
     * prepares attachment HTML, returning -1 when the row is missing and 1 otherwise.
     * onPostExecute on the UI thread then decides what to show from the loaded note.
     */
    private class NoteLoadTask extends AsyncTask<Long, Integer, Integer> {

        /**
         * Hands the loaded note from the worker thread to onPostExecute, which copies it into the
         * activity's note field.
         */
        private Note mLoadedNote;

        @Override
        protected Integer doInBackground(Long... params) {
            long note_id = params[0];

            // Times only the storage read and logs the elapsed milliseconds.
            long startTime = System.currentTimeMillis();
            Note note = MaiKuStorageV2.getNoteBy_ID(note_id);
            mLoadedNote = note;
            long end = System.currentTimeMillis() - startTime;
            Log.e("End","end="+end);
            if(note == null){
                return -1;
            }else{
                MaiKuStorageV2.updateNoteLastViewTime(note);
                int count = MaiKuStorageV2.getAttachCountByNote_id(note_id);
                // The count is sent through noteLoadHandler because this runs off the UI thread.
                MessageHandlerUtil.sendMessageToHandler(noteLoadHandler,
                        UPDATE_ATTACH_COUNT, count);
                // Attachment HTML and the note id are given to the web view before any content is
                // loaded, so the next loadContent call can use them.
                String attachHtml = getAttachAppendHtml(note.getContent())
                        .toString();
                noteContentWebView.setAttachHtml(attachHtml);
                noteContentWebView.setmNote_ID(note_id);
            }
            return 1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // Any earlier no-note dialog is removed first, so a reload that finds the note again
            // does not leave it on screen.
            removeDialog(DIALOG_NO_NOTE);
            note = mLoadedNote;
            if(note == null || note.getDelete() != 0){
                showDialog(DIALOG_NO_NOTE);
            }else{
                // A note whose user id is set and differs from the signed-in user is treated as
                // missing; a note with an empty user id passes this check.
                if(!TextUtils.isEmpty(note.getUserID()) && !note.getUserID().equals(Inote.getUserID())){
                    showDialog(DIALOG_NO_NOTE);
                    return;
                }
                if (result == 1) {
                    title = note.getTitle();
                    title = title == null ? "" : title;
                    txtNoteTitle.setText(title);
                    webProgressBar.setProgress(6);
                    // An encrypted note that has not been decrypted opens the password dialog,
                    // unless the screen is already closing. Anything else renders realContent when
                    // present, otherwise the stored content, in the current day or night mode.
                    if (note.getEncrypted() == 1 && realContent == null) {// 加密的且未解密
                        if (!isFinishing()) {
                            showDialog(DIALOG_DECRYPR, null);
                        }else{
                            finish();
                        }
                    } else {
                        noteContentWebView
                                .loadContent(
                                        realContent!=null?realContent:note.getContent(),
                                        isLightMode);
                    }
                }
            }
            
        }
    }

    /**
     * Decrypts the note with the given password off the UI thread and writes the result to
     * realContent. Progress codes 2, 3 and 4 become error toasts; the result is 1 on success, null
     * when offline with no stored content, and -1 on failure.
     */
    private class NoteDecryptTask extends AsyncTask<Void, Integer, Integer> {

        private String mPwd = null;
        private Note mNote = null;

        public NoteDecryptTask(String pwd, Note note) {
            mPwd = pwd;
            mNote = note;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // The constructor receives the activity's note as it was when the dialog button was
            // pressed; a null note fails at once.
            if (mNote == null) {
                return -1;
            }
            mNote.setPassword(mPwd);
            try {
                // When no content is stored locally, it has to be fetched. Offline, this reports
                // code 4 and returns null; online, the note is fetched by its remote id, re-read
                // from storage, and given the password again because it is a new object.
                if (mNote != null
                        && (mNote.getContent() == null || mNote.getContent().length() < 1)) {
                    if (!Inote.isConnected()) {
                        publishProgress(4);
                        return null;
                    } else {
                        MaiKuHttpApiV2.getNoteRemote(mNote.getRid(),
                                true);
                        mNote = MaiKuStorageV2.getNoteBy_ID(mNote.get_ID());
                        mNote.setPassword(mPwd);
                    }
                }
                // Local decryption is used when offline or when the note's update flag is
                // non-zero; otherwise the server is asked for the content with the password.
                if (!Inote.isConnected() || mNote.getUpdate() != 0) {
                    // 本地有数据
                    realContent = NoteCrypt.decrypt(mNote.getContent(), mPwd);
                } else {
                    realContent = MaiKuHttpApiV2.getNoteContentByPwd(mNote);
                }
                return 1;
            } catch (Exception e) {
                Log.e("maiku", "Decrypt error", e);
                publishProgress(2);
            } catch (OutOfMemoryError e) {
                Log.e("maiku", "Decrypt error", e);
                publishProgress(3);
            }
            return -1;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            if (values[0] == 2) {
                Toast.makeText(getApplicationContext(), "密码输入有误，请检查",
                        Toast.LENGTH_SHORT).show();
            } else if(values[0] == 3) {
                Toast.makeText(getApplicationContext(), "解密失败，请稍后再试",
                        Toast.LENGTH_SHORT).show();
            }else if(values[0] == 4){
                Toast.makeText(getApplicationContext(), "解密失败，请联网后重试",
                        Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * The password dialog is removed in every case. A null result leaves the screen open with
         * no content, 1 renders the decrypted text, and -1 closes the screen.
         */
        @Override
        protected void onPostExecute(Integer result) {
            removeDialog(DIALOG_DECRYPR);
            // 未联网时已提示，无结果
            if (result == null) {
                return;
            }
            if (result == 1) {
                noteContentWebView.loadContent(realContent,
                        isLightMode);
            } else if (result == -1) {
                Toast.makeText(getApplicationContext(), "解密失败，请稍后再试",
                        Toast.LENGTH_SHORT).show();
                NoteViewActivity.this.finish();
            }

        }
    }

    /**
     * Zoom buttons restart the 4000 ms hide timer, change the web view's font step, re-enable the
     * opposite button, and disable themselves once the web view reports the smallest or largest
     * font.
     */
    private View.OnClickListener assistButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.zoomOut:
                    mHandler.removeCallbacks(hideAssistBarRunnable);
                    mHandler.postDelayed(hideAssistBarRunnable, 4 * 1000);
                    noteContentWebView.mkZoomOut();
                    if (!zoomInBtn.isEnabled()) {
                        zoomInBtn.setEnabled(true);
                    }
                    if (noteContentWebView.isMinFont()) {
                        v.setEnabled(false);
                    }
                    break;
                case R.id.zoomIn:
                    mHandler.removeCallbacks(hideAssistBarRunnable);
                    mHandler.postDelayed(hideAssistBarRunnable, 4 * 1000);
                    noteContentWebView.mkZoomIn();
                    if (!zoomOutBtn.isEnabled()) {
                        zoomOutBtn.setEnabled(true);
                    }
                    if (noteContentWebView.isMaxFont()) {
                        v.setEnabled(false);
                    }
                    break;
                case R.id.fullScreen:
                    changeScreen();
                    break;
                case R.id.light_mode:
                    changeLightMode();
                    break;
            }
        }
    };

    /**
     * The bar becomes visible when the enter animation starts, so the animation can be seen.
     */
    private void showFloating() {
        Animation viAnimation = AnimationUtils.loadAnimation(getBaseContext(),
                R.anim.popupdrawpen_enter);
        viAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
                assistBar.setVisibility(View.VISIBLE);
            }
        });
        assistBar.startAnimation(viAnimation);
    }

    /**
     * The bar is hidden only after the exit animation ends, so the animation plays on a visible
     * view.
     */
    private void hideFloating() {
        Animation viAnimation = AnimationUtils.loadAnimation(getBaseContext(),
                R.anim.popupdrawpen_exit);
        viAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                assistBar.setVisibility(View.GONE);
            }
        });
        assistBar.startAnimation(viAnimation);
    }

    /**
     * Coupled display flags. Night mode always comes with full screen, so the states reached are
     * normal, full screen only, and full screen with night mode.
     */
    private boolean isLightMode = false;
    private boolean isFullScreen = false;

    /**
     * Leaving full screen also leaves night mode, while entering full screen keeps day colours.
     * Starting from full screen with night mode, this goes straight back to the normal window with
     * day colours.
     */
    private void changeScreen() {
        mHandler.removeCallbacks(hideAssistBarRunnable);
        mHandler.postDelayed(hideAssistBarRunnable, 4 * 1000);
        if (isFullScreen) {
            if(isLightMode){
                resetWebColotToNormal();
                resetWindows();
                isLightMode = false;
                isFullScreen = false;
            } else {
                resetWindows();
                isFullScreen = false;
            }
        } else {
            setFullScreen();
            isFullScreen = true;
        }
    }

    /**
     * Turning night mode on also enters full screen if needed; turning it off restores day colours
     * and the full window. For example, from the normal window this reaches full screen with night
     * mode in one step.
     */
    private void changeLightMode() {
        mHandler.removeCallbacks(hideAssistBarRunnable);
        mHandler.postDelayed(hideAssistBarRunnable, 4 * 1000);
        if (isLightMode) {
            resetWebColotToNormal();
            resetWindows();
            isFullScreen = false;
            isLightMode = false;
        } else {
            if(isFullScreen){
                changeWebColorToLight();
                isLightMode = true;
            } else {
                setFullScreen();
                changeWebColorToLight();
                isLightMode = true;
                isFullScreen = true;
            }
        }
    }

    /**
     * Slides the top bar and title out, hides the bottom line and switches the full-screen button
     * to the collapse icon.
     */
    private void setFullScreen() {
        topBarView.startAnimation(outFromUpAnimation);
        topBarView.setVisibility(View.GONE);
        topTitleView.startAnimation(outFromUpAnimation);
        topTitleView.setVisibility(View.GONE);
        findViewById(R.id.bottom_book_line).setVisibility(View.GONE);
        fsBtn.setImageResource(R.drawable.collapes);
        isFullScreen = true;
    }

    /**
     * Reverses setFullScreen: views are made visible before their slide-in animation starts.
     */
    private void resetWindows() {
        findViewById(R.id.bottom_book_line).setVisibility(View.VISIBLE);
        topTitleView.setVisibility(View.VISIBLE);
        topTitleView.startAnimation(inFromUpAnimation);
        topBarView.setVisibility(View.VISIBLE);
        topBarView.startAnimation(inFromUpAnimation);
        fsBtn.setImageResource(R.drawable.expand);
        isFullScreen = false;
    }

    /**
     * Besides recolouring the container, web view and assist buttons, this sets both flags to true
     * and saves night mode for the current user, which onCreate reads back.
     */
    private void changeWebColorToLight() {
        isLightMode = true;
        isFullScreen = true;
        mNoteContentContainer.setBackgroundColor(Color.parseColor("#182431"));
        if(noteContentWebView != null){
            
            noteContentWebView.setBackgroundColor(Color.parseColor("#182431"));
            
            noteContentWebView.mkLightMode();
        }
        zoomOutBtn.setBackgroundResource(R.drawable.night_selector);
        zoomInBtn.setBackgroundResource(R.drawable.night_selector);
        fsBtn.setBackgroundResource(R.drawable.night_selector);
        lmBtn.setBackgroundResource(R.drawable.night_selector);
        lmBtn.setImageResource(R.drawable.daylight);
        // commit writes synchronously, so the saved flag is current before a later onCreate reads
        // it.
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(this)
                .edit();
        editor.putBoolean("light_mode" + Inote.getUserID(), isLightMode);
        editor.commit();
    }

    /**
     * Reverse of changeWebColorToLight: both flags become false, day colours return, and the false
     * night-mode flag is saved for the current user.
     */
    private void resetWebColotToNormal() {
        isLightMode = false;
        isFullScreen = false;
        mNoteContentContainer.setBackgroundColor(getResources().getColor(R.color.note_view_bg));
        noteContentWebView.setBackgroundColor(getResources().getColor(R.color.note_view_bg));
        noteContentWebView.mkDayMode();
        zoomOutBtn.setBackgroundResource(R.drawable.day_bottom_bg);
        zoomInBtn.setBackgroundResource(R.drawable.day_bottom_bg);
        fsBtn.setBackgroundResource(R.drawable.day_bottom_bg);
        lmBtn.setBackgroundResource(R.drawable.day_bottom_bg);
        lmBtn.setImageResource(R.drawable.moonlight);
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(this)
                .edit();
        editor.putBoolean("light_mode" + Inote.getUserID(), isLightMode);
        editor.commit();
    }

    /**
     * Screens opened from the widget set the sync lock again when leaving.
     */
    @Override
    public void onBackPressed() {
        if("widget".equals(getIntent().getStringExtra("from"))){
            AutoSyncService.needLock = true;
        }
        super.onBackPressed();
    }

    /**
     * Also sets the lock for closes that do not go through back, such as the no-note dialog or a
     * failed decryption; the same-resource transition removes the closing animation.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.still, R.anim.still);
        if("widget".equals(getIntent().getStringExtra("from"))){
            AutoSyncService.needLock = true;
        }
    }

    /**
     * Back first closes a visible assist bar without leaving. Otherwise it stops the web view's
     * loading and continues with normal back handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (assistBar.getVisibility() == View.VISIBLE) {
                assistBar.setVisibility(View.GONE);
                return true;
            }
            noteContentWebView.stop();
        }
        return super.onKeyDown(keyCode, event);
    }
}
