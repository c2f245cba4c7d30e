/*
 * Runs the app's entry screen, which takes one of two paths in onCreate. An offline user, when
 * TabManagerActivity is not running, gets an intro pager with login, register, phone-number login
 * and a sample-notes button. Everyone else gets a splash background and, from onResume, a
 * one-second delayed jump to TabManagerActivity. SIM login goes through OpenAPI.mobileLogin, then
 * the LoginMaikuOA task, then either loginSucessHandler or the upload-local-notes dialog. The
 * static AutoSyncService.needLock flag is cleared by every startActivity from here and set again
 * in onResume, and the "com.sdo.note.login" broadcast is both sent and received here.
 */
package com.quararex.inote.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.quararex.inote.Inote;
import com.quararex.inote.R;
import com.quararex.inote.activity.view.Indicator;
import com.quararex.inote.activity.view.MKAlertDialogBuilder;
import com.quararex.inote.api.DataReporter;
import com.quararex.inote.api.MaiKuHttpApiV2;
import com.quararex.inote.api.MaiKuStorageV2;
import com.quararex.inote.control.SplashLoaderRunnable;
import com.quararex.inote.model.Category;
import com.quararex.inote.model.Note;
import com.quararex.inote.model.SplashTimeRange;
import com.quararex.inote.model.Tag;
import com.quararex.inote.model.User;
import com.quararex.inote.model.UserAction;
import com.quararex.inote.service.AutoSyncService;
import com.quararex.inote.util.AppUtil;
import com.quararex.inote.util.DateUtil;
import com.quararex.inote.util.DeviceUtil;
import com.quararex.inote.util.HttpManager;
import com.quararex.inote.util.IOUtil;
import com.quararex.inote.util.Json;
import com.quararex.inote.util.LogAnalysisHelper;
import com.quararex.inote.util.MessageHandlerUtil;
import com.quararex.inote.util.NetWorkUtil;
import com.quararex.inote.util.PhoneNumberLoginUntils;
import com.quararex.inote.util.StringUtil;
import com.quararex.inote.util.UIUtil;
import com.quararex.inote.util.UserTask;
import com.quararex.woa.android.OpenAPI;
import com.quararex.woa.android.callback.MobileLoginCallBack;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;
import org.jsoup.Jsoup;

public class WelcomeActivity extends BaseActivity {
    /**
     * Holds this activity itself, so anonymous listeners and callbacks can launch screens and
     * build dialogs without qualifying WelcomeActivity.this.
     */
    private final Context context = this;
    /**
     * True only after onCreate's intro branch registers finsihReceiver. onDestroy unregisters only
     * when this is set, because unregistering a receiver that was never registered throws
     * IllegalArgumentException.
     */
    private boolean isReceiveRegister = false;

    /**
     * Last toast shown by showToast, kept so the next message can cancel it first.
     */
    private Toast mToast;

    /**
     * Pager arrows in the intro layout. The right arrow's tag is non-null only on the last intro
     * page, and onClick reads it to tell "next page" from "create sample notes".
     */
    private ImageView mToLeftImageView = null;
    private ImageView mToRightImageView = null;

    /**
     * SharedPreferences
     */
    private SharedPreferences mSharedPreferences;

    /**
     * Finishes this screen whenever the login broadcast arrives. loginSucessHandler and
     * LoginMaikuOA send that broadcast, so a login completed elsewhere also closes the intro.
     */
    private BroadcastReceiver finsihReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    /**
     * These ids share one namespace in onCreateDialog and must stay distinct.
     */
    private static final int QUICK_REGISTER = 1;

    /**
     * The login and loading ids both map to identical non-cancelable spinners. DIALOG_LOGIN covers
     * the SIM login round trip, DIALOG_LOADING is removed in loginSucessHandler, and
     * DIALOG_UPLOAD_LOCAL asks whether to push existing local notes.
     */
    private static final int DIALOG_LOGIN = 0;
    private static final int DIALOG_LOADING = 3;
    private static final int DIALOG_UPLOAD_LOCAL = 4;

    private ViewPager mIntroPager;
    /**
     * Download source of the app read in onCreate. isCustomAction matches substrings of it to
     * decide the reduced intro layout.
     */
    private String mChanel;

    /**
     * Set by initSettings through dynamicSettings or defaultSettings. onCreate shows the rotating
     * image only when this is true.
     */
    private boolean isDefault;
    /**
     * splash.png in the splash directory if present, otherwise splash.jpg there. It is checked for
     * existence only after the fallback.
     */
    private File splashFile;
    private File splashDirFile;
    private Calendar calendar;
    /**
     * Hour of day (0-23) captured in initSettings and read by checkTime.
     */
    private int hour;
    /**
     * Background thread running a SplashLoaderRunnable. It is started at most once per onCreate,
     * and only when the download condition there holds.
     */
    private Thread splashThread;
    private SplashLoaderRunnable splashLoaderRunnable;


    /**
     * Initialises the OpenAPI SDK and swallows any Throwable, including errors, so a failing SDK
     * cannot stop the welcome screen from starting. The intro branch calls it directly. The splash
     * branch reaches it through initWOARunnable and mHandler, so the call still runs on the main
     * thread.
     */
    private void initSystem() {
        try {
            OpenAPI.init(this.context);
        } catch (Throwable e) {
            // ignore exception
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Guarded by the flag because the splash branch never registers the receiver.
        if(isReceiveRegister){
        	this.unregisterReceiver(finsihReceiver);
        	isReceiveRegister = false;
        }
    }

    /**
     * Millis of the last splash download attempt from "splash_update_time"; 0 means none has been
     * recorded yet.
     */
    private long updateTime = 0;
    /**
     * Cleared and refilled on every checkTime call, so ranges never pile up across calls.
     */
    private ArrayList<SplashTimeRange> mList = new ArrayList<SplashTimeRange>();
    private ImageView rotateImage;

    /**
     * Parses "splash_time_range" as "-"-separated segments, each "start,expire" in integers, then
     * tests whether the current hour, as seconds since midnight, falls in any range with both ends
     * inclusive. Example: "28800,43200-64800,79200" at hour 9 gives 32400, which lies in the first
     * range, so it returns true. An empty preference returns false. A malformed segment, such as
     * one without a comma or with a non-number, throws while parsing; that is logged and false is
     * returned, because the comparison loop is never reached.
     */
    private boolean checkTime() {
        mList.clear();
        boolean isShow = false;
        try {
            String timeRangStr = mSharedPreferences.getString("splash_time_range", "");
            if (!StringUtil.isEmpty(timeRangStr)) {
                String[] timeRangs = timeRangStr.split("-");
                if (timeRangs != null) {
                    for (String rangeStr : timeRangs) {
                        if (!StringUtil.isEmpty(rangeStr)) {
                            String[] rangs = rangeStr.split(",");
                            mList.add(new SplashTimeRange(Integer.valueOf(rangs[0]),
                                    Integer.valueOf(rangs[1])));
                        }
                    }
                }

                // Minutes are not used: 9:59 counts as 32400, the same as 9:00.
                int time = hour * 60 * 60;
                for (SplashTimeRange range : mList) {
                    // Any single matching range is enough; later ranges cannot unset isShow.
                    if (time >= range.getStartTime() && time <= range.getExpireTime()) {
                        isShow = true;
                    }
                }

            }
        } catch (Exception e) {
            Log.e("Exception", "Exception", e);
        }
        return isShow;
    }

    /**
     * Chooses the window theme and background, so onCreate calls it before setContentView. The
     * downloaded splash is used only when the hour falls in a configured range, external storage
     * is mounted and one of the two image files exists; otherwise the bundled default is used.
     */
    private void initSettings() {
        splashDirFile = IOUtil.getExternalFile("maiku/.splash/");
        calendar = Calendar.getInstance(Locale.CHINA);
        // Calendar.getInstance(Locale) uses the device's default time zone; the locale affects
        // only calendar conventions, not the hour read here.
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        splashFile = new File(splashDirFile, "splash.png");
        if (!splashFile.exists())
            splashFile = new File(splashDirFile, "splash.jpg");

        if (checkTime() && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && splashFile.exists()) {
            dynamicSettings();
        } else {
            defaultSettings();
        }
    }

    /**
     * Applies the dynamic theme and decodes the splash file as the window background. A null
     * drawable (undecodable file), an OutOfMemoryError or any other exception falls back to
     * defaultSettings, so the window always ends up with a background. isDefault turns false only
     * after the image has been set.
     */
    private void dynamicSettings() {
        try {
            this.setTheme(R.style.DynamicTheme);
            final Drawable backgroundDrawable = Drawable.createFromPath(splashFile.getPath());
            if (backgroundDrawable == null) {
                defaultSettings();
                return;
            }
            this.getWindow().setBackgroundDrawable(backgroundDrawable);
            isDefault = false;
        } catch (OutOfMemoryError e) {
            defaultSettings();
        } catch (Exception e) {
            defaultSettings();
        }
    }

    /**
     * Bundled theme and background. isDefault = true later makes onCreate show the rotating image.
     */
    private void defaultSettings() {
        this.setTheme(R.style.DefaultTheme);
        this.getWindow().setBackgroundDrawableResource(R.drawable.welcome_img);
        isDefault = true;
    }


    /**
     * Applies low-light mode keyed by user id, then picks the intro or splash branch. After either
     * branch it sets needLock, may show the notification, and handles a launcher shortcut request.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        String lightName = "LowLight" + Inote.getUserID();
        boolean isLowLight = mSharedPreferences.getBoolean(lightName, false);
        mChanel = AppUtil.getAppDownloadSource(Inote.instance);
        if (isLowLight) {
            UIUtil.lowLight(this, mSharedPreferences);
        }
        User user = Inote.getUser_2();

        // The intro appears only for an offline user while the tab host is not running. show()
        // resets TabManagerActivity.isRuning so that going back to this screen can reach the intro
        // again.
        if (!TabManagerActivity.isRuning && user.isOffLineUser()) {
            setContentView(R.layout.welcome_layout);
            registerReceiver(finsihReceiver, new IntentFilter("com.sdo.note.login"));
            isReceiveRegister = true;

            initSystem();
            // Must run before the custom-action check below, which hides mIntroPager.
            loadIntroView();
            mToLeftImageView = (ImageView) findViewById(R.id.iv_to_left);
            mToLeftImageView.setOnClickListener(onClickListener);
            mToRightImageView = (ImageView) findViewById(R.id.iv_to_right);
            mToRightImageView.setOnClickListener(onClickListener);

            Button btn_login = (Button) findViewById(R.id.btn_login);
            Button btn_register = (Button) findViewById(R.id.btn_register);
            findViewById(R.id.btn_login2).setOnClickListener(onClickListener);
            btn_login.setOnClickListener(onClickListener);
            btn_register.setOnClickListener(onClickListener);
            // For matching channels, the pager, arrows, indicator and register button are hidden,
            // the second layout and the wifi view are shown, and the login button is relabeled.
            if (isCustomAction()) {
                mToLeftImageView.setVisibility(View.GONE);
                mToRightImageView.setVisibility(View.GONE);
                btn_register.setVisibility(View.GONE);
                btn_login.setText(R.string.right_now);
                mIntroPager.setVisibility(View.GONE);
                findViewById(R.id.indicator).setVisibility(View.GONE);
                findViewById(R.id.linearLayout1).setVisibility(View.GONE);
                findViewById(R.id.linearLayout2).setVisibility(View.VISIBLE);
                findViewById(R.id.wifiView).setVisibility(View.VISIBLE);
            } else {
                // showWithAutoRegister puts this extra in the intent, and it starts SMS
                // registration at once. It is read only outside the custom-action layout.
                String customAction = getIntent().getStringExtra("customAction");
                if (StringUtil.hasText(customAction)) {
                    registerAccountBySMS();
                }
            }

        } else {
            // 展示启动图
            initSettings();
            // Runs after initSettings because the theme must be set before the content view is
            // inflated.
            setContentView(R.layout.maikusplashlayout);
            updateTime = mSharedPreferences.getLong("splash_update_time", 0);
            rotateImage = (ImageView) findViewById(R.id.rotateImage);
            if (isDefault) {
                showDefaultAnimation();
            } else {
                hiddenDefaultAnimation();
            }
            // The runnable only posts message 1 to mHandler, so OpenAPI.init ends up on the main
            // thread even though it is scheduled on the executor.
            Inote.executorService.execute(initWOARunnable);
            // Starts a splash download when none is recorded or DateUtil.betweenDay reports at
            // least one day since the last attempt, NetWorkUtil.isNetworkAvailable returns 0, and
            // external storage is mounted.
            if ((updateTime == 0 || DateUtil.betweenDay(new Date(System.currentTimeMillis()),
                    new Date(updateTime)) >= 1)
                    && NetWorkUtil.isNetworkAvailable(getBaseContext()) == 0
                    && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                // The time is saved before the thread starts, so a failed download is not retried
                // until the day condition holds again.
                saveUpdateTime();
                splashLoaderRunnable = new SplashLoaderRunnable(mSharedPreferences);
                splashThread = new Thread(splashLoaderRunnable);
                splashThread.start();
            }
        }
        // Reset here because startActivity calls made earlier in this method clear it.
        AutoSyncService.needLock = true;
        boolean isShowNotification = mSharedPreferences.getBoolean("NotificationShow", true);
        if (isShowNotification) {
            UIUtil.showNotification(getBaseContext());
        }

        String action = getIntent().getAction();
        // When a launcher asks for a shortcut, the shortcut intent is set as the result and the
        // screen closes without waiting for the splash delay.
        if (Intent.ACTION_CREATE_SHORTCUT.equals(action)) {
            createShortCut();
            finish();
        }
    }

    private void saveUpdateTime() {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putLong("splash_update_time", System.currentTimeMillis());
        // commit() writes synchronously on the main thread, so the value is stored before the
        // thread starts.
        editor.commit();
    }

    private void showDefaultAnimation() {
        // Rotates rotateImage linearly using the rotatesplash animation.
        Animation operatingAnim = AnimationUtils.loadAnimation(this, R.anim.rotatesplash);
        LinearInterpolator interpolator = new LinearInterpolator();
        operatingAnim.setInterpolator(interpolator);
        rotateImage.setVisibility(View.VISIBLE);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Pushes the image right by half the screen width plus 30dp. Example: 1080 px wide at
        // density 3 gives 1080 / -2 = -540, minus 90, so -630 px. The division is integer division
        // before the float subtraction.
        layoutParams.rightMargin = (int) ((super.getResources().getDisplayMetrics().widthPixels / -2 - 30 * super.getResources().getDisplayMetrics().density));
        rotateImage.setLayoutParams(layoutParams);
        rotateImage.startAnimation(operatingAnim);
    }

    private void hiddenDefaultAnimation() {
        rotateImage.setVisibility(View.GONE);
    }

    /**
     * 判断是否为自定义动作
     */
    private boolean isCustomAction() {
        // True for any channel containing "m-ad-p-youni", or containing "m-ad-p-wifi" while
        // MaiKuStorageV2.isFirstUse() is true. A null channel returns false.
        return mChanel != null && (mChanel.contains("m-ad-p-youni")
                || (mChanel.contains("m-ad-p-wifi") && MaiKuStorageV2.isFirstUse()));
    }

    /**
     * Called from splashRunnable. It finishes this screen so Back from the tabs does not return to
     * the splash.
     */
    protected void start() {
        final Intent intent = new Intent(getBaseContext(), TabManagerActivity.class);
        startActivity(intent);
        finish();
    }

    // 上报启动信息
    private void reportData() {
        // 上报运行事件
        LogAnalysisHelper.addActionLogItem("Run_App");
        // The resolution action is built only on the first call, and the "re_reported" flag keeps
        // later calls from repeating it. On later calls resAction stays null when passed to
        // DataReporter alongside the launch and network actions.
        UserAction resAction = null;
        final UserAction launchAction = new UserAction("app.launch", "", new Date());
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        if (!sp.getBoolean("re_reported", false)) {
            resAction = new UserAction("other.resolution", DeviceUtil.getResolution(this),
                    new Date());
            sp.edit().putBoolean("re_reported", true).commit();
        }
        final UserAction netAction = new UserAction("other.network", NetWorkUtil
                .getNetworkType(this), new Date());
        DataReporter.getInstance().reportData(false, launchAction, resAction, netAction);
    }


    /**
     * Fills the intro pager with five full-page images and links page changes to the indicator and
     * the arrow images. Pages are ImageViews created on demand and removed when the pager destroys
     * them.
     */
    private void loadIntroView() {
        mIntroPager = (ViewPager) findViewById(R.id.intro_pager);
        final Indicator indicator = (Indicator) findViewById(R.id.indicator);
        mIntroPager.setAdapter(new PagerAdapter() {
            private final int[] imgIds = {R.drawable.welcome_00, R.drawable.welcome_01,
                    R.drawable.welcome_02, R.drawable.welcome_03, R.drawable.welcome_04};

            // Each page object is the ImageView itself, so identity comparison is enough.
            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public int getCount() {
                return imgIds.length;
            }

            // Uses the older View-based adapter overloads; the container is cast to ViewPager for
            // addView.
            @Override
            public Object instantiateItem(View container, int position) {
                ImageView imageView = new ImageView(WelcomeActivity.this.getBaseContext());
                imageView.setBackgroundResource(imgIds[position]);
                ((ViewPager) container).addView(imageView);
                return imageView;
            }

            @Override
            public void destroyItem(View container, int position, Object object) {
                if (object != null) {
                    ((ViewPager) container).removeView((View) object);
                }
            }
        });
        mIntroPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            // The tag is cleared on every page change and set only on index 4, the last of the
            // five pages, which switches the right arrow into the sample-notes button. Index 3
            // restores the normal arrow image when the user pages back from the last page.
            @Override
            public void onPageSelected(int position) {
                indicator.setSelected(position);
                mToRightImageView.setTag(null);
                if (position == 4) {
                    mToRightImageView.setImageResource(R.drawable.intro_ancor02);
                    mToRightImageView.setTag(position);
                } else if (position == 3) {
                    mToRightImageView.setImageResource(R.drawable.intro_ancor01_r);
                }

                // The left arrow is hidden on the first page and shown again on reaching page 1,
                // except in the custom-action layout where both arrows stay hidden.
                if (position == 0) {
                    mToLeftImageView.setVisibility(View.GONE);
                } else if (position == 1 && !isCustomAction()) {
                    mToLeftImageView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

    }

    /**
     * Shared handler for the arrows and the three login and register buttons, dispatched by view
     * id.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_to_left:
                    mIntroPager.setCurrentItem(mIntroPager.getCurrentItem() - 1, true);
                    break;
                case R.id.iv_to_right:
                    // A tagged right arrow means the last intro page. exprBtnWorking blocks a
                    // second CreateExpNoteTask until the first reaches onPostExecute.
                    if (v.getTag() != null) {
                        if (!exprBtnWorking) {
                            exprBtnWorking = true;
                            new CreateExpNoteTask().execute(new Void[0]);
                        }
                    } else {
                        mIntroPager.setCurrentItem(mIntroPager.getCurrentItem() + 1, true);
                    }
                    break;
                case R.id.btn_login:
                    LoginNewOAActivity.show(context, false);
                    break;
                case R.id.btn_register:
                    EmailRegisterActivity.show(context);
                    break;
                case R.id.btn_login2:
                    // Phone-number login is attempted only while Inote reports a connection;
                    // otherwise a toast asks the user to check the network.
                    if (Inote.isConnected()) {
                        new PhoneNumberLoginUntils(WelcomeActivity.this).loginByPhoneNumber();
                    } else
                        showToast("登录失败,请检查您的网络");
                    break;
            }
        }
    };

    /**
     * Seeds two sample HTML notes, but only when MaiKuStorageV2 counts zero notes for "-1"
     * including deleted ones, so repeated calls add nothing once any note exists. It runs on
     * CreateExpNoteTask's background thread.
     */
    private void createExpNote() {
        int noteCount = MaiKuStorageV2.getNoteTotalCountWithDelete("-1");
        if (noteCount == 0) {
            Category category = MaiKuStorageV2.getDefaultCategory();
            // Creates and stores a default category when none exists or it has no name; both
            // sample notes are then filed under category.get_ID().
            if (category == null || category.getName() == null) {
                category = new Category();
                category.setDefault(1);
                category.setName(getString(R.string.offline_default_category_name));
                category.setAccessLevel(0);
                MaiKuStorageV2.addCategory(category);
            }
            Note savedNote = null;

            // The HTML is stored as content unchanged; only the summary is derived from it through
            // getSummary.
            String noteContent = "<p style=\"white-space:normal\"><span style=\"background-color:#3f3f3f;color:#ffffff\">&nbsp;职场新人介绍&nbsp;</span><span style=\"color:#ffffff\">&nbsp;</span>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<br></p><p style=\"white-space:normal\">姓名：小麦</p><p style=\"white-space:normal\">性别：男&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</p><p style=\"white-space:normal\">年龄：23岁&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</p><p style=\"white-space:normal\">职位：公司职员&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</p><p style=\"white-space:normal\">三围：秘密</p><p style=\"white-space:normal\">技能：乾坤大挪移&nbsp;——（将内容保存到麦库记事，可以同步到手机和平板电脑上&nbsp;,信息轻松转移）</p><p style=\"white-space:normal\">吸星大法&nbsp;——&nbsp;（通过网页剪集把网页内容保存到麦库记事，信息不丢失，预防404）</p><p style=\"white-space:normal\">过目不忘&nbsp;——&nbsp;（文字、照片、录音、附件，万能记录永不忘）&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</p><p style=\"white-space:normal\"><span style=\"background-color:#3f3f3f;color:#ffffff\">&nbsp;小麦成长日记（职场篇）</span>&nbsp;<span style=\"color:#ffffff\">&nbsp;</span>&nbsp;<br>2012年11月5日</p><p style=\"white-space:normal\">&gt;&nbsp;9:00&nbsp;-&nbsp;10:00<br>又是新的一天，到公司先把今天要做的<strong>工作任务</strong>都记录到麦库里，事项太多也不怕，条理清楚不忘记。</p><p style=\"white-space:normal\">&gt;&nbsp;10:00&nbsp;-&nbsp;11:00<br>突然被老板拉出门谈业务，做到一半的工作，存在麦库就不会遗失了。出门之前把<strong>客户资料</strong>存到麦库记事，然后用手机同步一下，路上就可以随时查询地址路线，还能温习客户资料，见客户之前做好充足准备，老板看了，一阵猛夸！</p><p style=\"white-space:normal\">&gt;&nbsp;11:00&nbsp;-&nbsp;12:30<br>业务谈判信息量好大啊，赶紧用麦库记事录音，回去再整理<strong>报告</strong>，就万无一失了。</p><p style=\"white-space:normal\">&gt;&nbsp;13:00&nbsp;-&nbsp;15:30<br>回公司，边听录音边查资料，很快搞定报告！&nbsp;剩余工作也井井有条完成。</p><p style=\"white-space:normal\">&gt;&nbsp;16:00&nbsp;-&nbsp;17:30<br>开会啦，作为职场新人，要为老大做<strong>会议纪要</strong>，全部记在麦库里吧，每周工作安排及完成情况，清清楚楚。整理完毕直接用麦库给同事们发送邮件，太轻松了。</p><p style=\"white-space:normal\">&gt;&nbsp;17:30&nbsp;-&nbsp;18:00<br>再半个小时就下班了，作为职场新人，还是有很多东西要学习一下。在网上搜索<strong>相关资料</strong>，用麦库记事剪集保存到麦库。下班后在地铁上，用手机同步一下，就可以看了。碎片时间也不要浪费哦。</p><p style=\"white-space:normal\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<br></p><p style=\"white-space:normal\"></p><p style=\"white-space:normal\">&nbsp;<img title=\"剪贴板20121605165601953.jpg\" alt=\"剪贴板20121605165601953.jpg\" src=\"http://files.cloudpad.example/w92ZY~kmfJIMLX0bI00fBc\" border=\"0\"></p><p style=\"text-align:left;white-space:normal\"><strong>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;用麦库记事，生活工作更高效</strong></p><p style=\"white-space:normal\"></p><p></p><p></p>";
            savedNote = new Note();
            savedNote.setTitle("小麦成长日记（职场篇）");
            savedNote.setUpdateTime(new Date());
            savedNote.setCreateTime(new Date());
            savedNote.setContent(noteContent);
            savedNote.setSummary(getSummary(noteContent));
            savedNote.setTags(getString(R.string.mknote_short));
            savedNote.setCate_id(category.get_ID());
            MaiKuStorageV2.addNote(savedNote);
            // 添加范例笔记
            savedNote = new Note();//添加一篇新的介绍文字

            noteContent = "<p><span style=\"background-color:#92d050;font-family:微软雅黑,microsoft yahei;font-size:36px\"><strong>&nbsp;<span style=\"background-color:#92d050;font-family:微软雅黑,microsoft yahei;font-size:24px\">欢迎使用麦库记事&nbsp;</span></strong></span><strong><span style=\"background-color:#92d050;font-family:微软雅黑,microsoft yahei;font-size:36px\">&nbsp;</span></strong></p><p>&nbsp;&nbsp;&nbsp;&nbsp;<span style=\"font-family:'宋体','simsun'\">用麦库记事，让您的生活工作更高效。</span></p><p>&nbsp;&nbsp;&nbsp;&nbsp;<img style=\"float:none\" title=\"默认.jpg\" src=\"http://files.cloudpad.example/w92ZY~kmfJIMLX0bI00fBc\" border=\"0\" hspace=\"0\"></p><p>&nbsp;&nbsp;&nbsp;&nbsp;<span style=\"background-color:#a5a5a5;font-family:微软雅黑,microsoft yahei;color:#ffffff;font-size:18px\"><span style=\"background-color:#7f7f7f;font-family:微软雅黑,microsoft yahei;color:#ffffff;font-size:16px\">&nbsp;轻松记录各类信息&nbsp;&nbsp;</span></span></p><p>&nbsp;&nbsp;&nbsp;&nbsp;<span style=\"font-family:微软雅黑,microsoft yahei\">&nbsp;-试着用麦库记录您的工作任务、学习笔记、灵感创意等信息。</span></p><p>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<span style=\"font-family:微软雅黑,microsoft yahei\">-麦库记事还可以保存录音、照片等任何类型文件。</span></p><p>&nbsp;&nbsp;&nbsp;&nbsp;<span style=\"background-color:#7f7f7f;font-family:微软雅黑,microsoft yahei;color:#ffffff;font-size:16px\">&nbsp;增量同步&nbsp;数据永不丢失&nbsp;&nbsp;</span></p><p>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<span style=\"font-family:微软雅黑,microsoft yahei\">-数据保存在云端，永不丢失</span><span style=\"font-family:微软雅黑,microsoft yahei\">。</span></p><p>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;-如果您还在使用体验账号，请尽快进行注册，尝试同步功能。</p><p>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<span style=\"font-family:微软雅黑,microsoft yahei\">-通过同步，您可以用电脑、手机随时访问编辑您记录的信息。</span></p><p>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<span style=\"background-color:#7f7f7f;font-family:微软雅黑,microsoft yahei;color:#ffffff;font-size:16px\">&nbsp;丰富的实用功能&nbsp;&nbsp;</span></p><p>&nbsp;&nbsp;&nbsp;&nbsp;<span style=\"font-family:微软雅黑,microsoft yahei\">&nbsp;-将笔记方便的分享给您的朋友。</span></p><p>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<span style=\"font-family:微软雅黑,microsoft yahei\">-单篇笔记和本地访问双重密码保护，个人信息更私密。</span></p><p>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<span style=\"font-family:微软雅黑,microsoft yahei\">-如果您是手机用户，请登陆</span><span style=\"font-family:微软雅黑,microsoft yahei\">麦库记事官网（<a href=\"http://www.jotbook.example\" target=\"_blank\">www.jotbook.example</a>）</span><span style=\"font-family:微软雅黑,microsoft yahei\">，体验完整服务以及</span><a style=\"font-family:'宋体','simsun';text-decoration:underline\" href=\"http://cloudpad.example/home/functions\" target=\"_blank\"><span style=\"font-family:微软雅黑,microsoft yahei\">更多特色功能</span></a><span style=\"font-family:微软雅黑,microsoft yahei\">。</span></p><p>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<span style=\"background-color:#7f7f7f;font-family:微软雅黑,microsoft yahei;color:#ffffff;font-size:16px\">&nbsp;下载适合您系统设备的麦库记事版本&nbsp;&nbsp;</span></p><p>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<span style=\"font-family:微软雅黑,microsoft yahei\">电脑：</span><a style=\"font-family:'宋体','simsun';text-decoration:underline\" href=\"http://cloudpad.example/download\" target=\"_blank\"><span style=\"font-family:微软雅黑,microsoft yahei\">Windows</span></a>&nbsp;|&nbsp;<a style=\"font-family:'宋体','simsun';text-decoration:underline\" href=\"http://itunes.apple.com/cn/app/jotbook/id507868445\" target=\"_blank\"><span style=\"font-family:微软雅黑,microsoft yahei\">Mac</span></a>&nbsp;|&nbsp;<a href=\"http://jotbook.example\" target=\"_blank\">网页版</a></p><p>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<span style=\"font-family:微软雅黑,microsoft yahei\">手机：</span><a style=\"font-family:'宋体','simsun';text-decoration:underline\" href=\"http://itunes.apple.com/cn/app/id429863467\" target=\"_blank\"><span style=\"font-family:微软雅黑,microsoft yahei\">iPhone</span></a>&nbsp;|&nbsp;<a style=\"font-family:'宋体','simsun';text-decoration:underline\" href=\"http://cloudpad.example/download#android\" target=\"_blank\"><span style=\"font-family:微软雅黑,microsoft yahei\">Android</span></a>&nbsp;|&nbsp;<a style=\"font-family:'宋体','simsun';text-decoration:underline\" href=\"http://cloudpad.example/download#wp7\" target=\"_blank\"><span style=\"font-family:微软雅黑,microsoft yahei\">WP7</span></a>&nbsp;|&nbsp;<a style=\"font-family:'宋体','simsun';text-decoration:underline\" href=\"http://cloudpad.example/download#symbian\" target=\"_blank\"><span style=\"font-family:微软雅黑,microsoft yahei\">Symbian</span></a>&nbsp;|&nbsp;<a href=\"http://m.cloudpad.example/\" target=\"_blank\">手机网页版</a></p><p>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<span style=\"font-family:微软雅黑,microsoft yahei\">平板电脑：</span><a style=\"font-family:'宋体','simsun';text-decoration:underline\" href=\"http://itunes.apple.com/cn/app/id443325387\" target=\"_blank\"><span style=\"font-family:微软雅黑,microsoft yahei\">iPad</span></a>&nbsp;|&nbsp;<span style=\"color:#0000ee\" class=\"Apple-style-span\"><a style=\"font-family:'宋体','simsun';text-decoration:underline\" href=\"http://cloudpad.example/download#androidpad\" target=\"_blank\"><span style=\"font-family:微软雅黑,microsoft yahei;color:#0000ee\">Android&nbsp;Pad</span></a></span></p><p>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<span style=\"background-color:#7f7f7f;font-family:微软雅黑,microsoft yahei;color:#ffffff;font-size:16px\">&nbsp;及时了解产品动态&nbsp;&nbsp;</span></p><p>&nbsp;&nbsp;&nbsp;&nbsp;<span style=\"font-family:微软雅黑,microsoft yahei\">&nbsp;-关注</span><a href=\"http://weibo.com/jotbook\" target=\"_blank\"><span style=\"font-family:微软雅黑,microsoft yahei\">麦库记事新浪微博</span></a></p>";

            savedNote.setTitle("快速了解麦库，高效使用必读");
            savedNote.setUpdateTime(new Date());
            savedNote.setCreateTime(new Date());
            savedNote.setContent(noteContent);
            savedNote.setSummary(getSummary(noteContent));
            savedNote.setTags("麦库");
            savedNote.setCate_id(category.get_ID());
            MaiKuStorageV2.addNote(savedNote);
            // Registers the tag string that the second note carries.
            MaiKuStorageV2.addTag(new Tag("麦库"));
        }
    }

    /**
     * Strips the HTML with Jsoup, trims it, and keeps at most the first 300 characters. Example:
     * 450 characters of text give characters 0 to 299; 120 characters are returned whole.
     */
    private String getSummary(String noteHtml) {
        String noteContent = Jsoup.parse(noteHtml).text().trim();
        if (noteContent != null) {
            if (noteContent.length() > 300) {
                noteContent = noteContent.substring(0, 300);
            }
        } else {
            noteContent = "";
        }
        return noteContent;
    }

    /**
     * Cancels the previous toast so a new message replaces it at once instead of queuing behind
     * it.
     */
    public void showToast(String msg) {
        if (mToast != null) // 取消已显示的提示
            mToast.cancel();
        mToast = Toast.makeText(getBaseContext(), msg, Toast.LENGTH_LONG);
        mToast.show();
    }

    /**
     * 手机短信注册
     */
    private void registerAccountBySMS() {
        // Without a SIM card it shows a tip and opens the login screen with true instead of
        // attempting mobile login.
        if (!IOUtil.hasSIMCard(context)) {// 未检测到SIM卡，跳转登录注册界面
            showToast(getString(R.string.not_find_simcard_tip));
            LoginNewOAActivity.show(context, true);

        } else {
            // The dialog stays up across the asynchronous callback and is removed either in the
            // failure branch below or in LoginMaikuOA.onPostExecute.
            showDialog(DIALOG_LOGIN);
            OpenAPI.mobileLogin(new MobileLoginCallBack() {
                @Override
                public void callBack(int resultCode, String msg, String token) {
                    // Code 0 passes the token on to LoginMaikuOA and reports success to the SDK.
                    // Any other code reports failure and removes the dialog. Only the two specific
                    // codes below show a toast; other codes fail silently.
                    if (resultCode == 0) {
                        new LoginMaikuOA().execute(token);
                        OpenAPI.loginFeedBack(WelcomeActivity.this, true, 0, token);
                    } else {
                        OpenAPI.loginFeedBack(WelcomeActivity.this, false, resultCode, "");
                        removeDialog(DIALOG_LOGIN);
                        if (resultCode == -10801003) {
                            showToast("网络异常");
                        }
                        if (-10256311 == resultCode) {
                            showToast("手机注册失败");
                        }
                    }
                }
            }, false, context, null);
        }

    }

    /**
     * 获取本机号码
     *
     */
    private String getMyPhoneNumber() {
        // getLine1Number may return null or an empty string; loginSucessHandler checks for text
        // before storing it.
        TelephonyManager mTelephonyMgr;
        mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return mTelephonyMgr.getLine1Number();
    }


    /**
     * Completes a login. It rebuilds the HTTP manager, clears needLock so the lock screen is not
     * demanded during the switch, broadcasts the login so listening screens finish, and opens the
     * tabs. It then stores the device number as "lastUserName" when readable, ignoring any
     * exception such as a permission error, refreshes user info, removes the loading dialog and
     * finishes.
     */
    private void loginSucessHandler() {
        HttpManager.recreateHttpManager(this.context);
        AutoSyncService.needLock = false;
        sendBroadcast(new Intent("com.sdo.note.login"));
        TabManagerActivity.showForLogin(this.context);
        try {
            String tel = getMyPhoneNumber();
            if (StringUtil.hasText(tel)) {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.context);
                sp.edit().putString("lastUserName", tel).commit();
            }
        } catch (Exception e) {
        }
        MaiKuHttpApiV2.updateUserInfo(WelcomeActivity.this);
        removeDialog(DIALOG_LOADING);
        finish();
    }

    /**
     * Resets TabManagerActivity.isRuning so onCreate takes the intro branch for an offline user.
     * CLEAR_TOP removes activities stacked above an existing instance.
     */
    public static void show(Context _context) {
        TabManagerActivity.isRuning = false;
        Intent intent = new Intent();
        intent.setClass(_context, WelcomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        _context.startActivity(intent);
    }

    /**
     * Unlike show(), this leaves isRuning untouched. The "customAction" extra triggers
     * registerAccountBySMS in onCreate's intro branch.
     */
    public static void showWithAutoRegister(Context _context) {
        Intent intent = new Intent();
        intent.setClass(_context, WelcomeActivity.class);
        intent.putExtra("customAction", "showdialog");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        _context.startActivity(intent);
    }

    /**
     * Builds dialogs for showDialog. DIALOG_LOGIN and DIALOG_LOADING are identical non-cancelable
     * spinners. Every outcome of DIALOG_UPLOAD_LOCAL, whether sync, skip or back-press cancel,
     * ends in loginSucessHandler, and sync first pushes local notes. Unknown ids return null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_LOGIN:
                ProgressDialog loadingDialog = new ProgressDialog(context);
                dialog = loadingDialog;
                loadingDialog.setMessage(getString(R.string.sync_logining));
                loadingDialog.setIndeterminate(true);
                loadingDialog.setCancelable(false);
                break;
            case DIALOG_LOADING:
                ProgressDialog progressDialog = new ProgressDialog(context);
                progressDialog.setMessage(getString(R.string.sync_logining));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                dialog = progressDialog;
                break;
            case DIALOG_UPLOAD_LOCAL:
                dialog = new MKAlertDialogBuilder(this).setMessage(
                        getString(R.string.sync_local_note_tip)).setPositiveButton(R.string.alert_sync, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Runs before loginSucessHandler so the push is started while this
                        // activity is still alive.
                        MaiKuStorageV2.updateLocalNoteInfo2Remote();
                        loginSucessHandler();
                    }
                }).setNegativeButton(R.string.alert_sync_no, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loginSucessHandler();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        loginSucessHandler();
                    }
                }).create();
                break;
            // The positive button reuses simSignUpListener to start SMS registration; the negative
            // one opens the login screen with true.
            case QUICK_REGISTER:
                dialog = new MKAlertDialogBuilder(context).setTitle(getString(R.string.prompt))
                        .setMessage(getString(R.string.register_by_phonenum_tip))
                        .setPositiveButton(R.string.goon, simSignUpListener)
                        .setNegativeButton(getString(R.string.other_register_type), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                LoginNewOAActivity.show(context, true);
                            }
                        }).create();
                break;
            default:
                dialog = null;
        }
        return dialog;
    }

    // 创建快捷方式
    public void createShortCutIfNotExist() {
        // The "shortCut" flag is stored before creating the shortcut, so it is attempted once per
        // preferences store even if the launcher ignores the broadcast.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String shortCutKey = "shortCut";
        boolean isAdd = prefs.getBoolean(shortCutKey, false);
        if (!isAdd) {
            prefs.edit().putBoolean(shortCutKey, true).commit();
            createShortCut();//创建快捷方式
        }
    }


    /**
     * 创建快捷方式
     */
    private void createShortCut() {
        // Removes any existing shortcut first, then broadcasts an install with duplicates
        // disallowed. The target component name is built from the package name plus
        // ".activity.WelcomeActivity", so it has to match this class's actual package.
        delShortcut();
        String name = getResources().getString(R.string.title_main);// 快捷方式名
        Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");// 设置建立快捷方式
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);// 快捷方式的标题
        shortcut.putExtra("duplicate", false);// 不允许重复建立
        shortcut.putExtra("key", "Provided This Shortcut");

        Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
        launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        launcherIntent.setComponent(new ComponentName(getPackageName(), getPackageName() + ".activity.WelcomeActivity"));

        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launcherIntent);// 快捷方式的动作
        // 快捷方式的图标
        Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(this, R.drawable.icon);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);
        sendBroadcast(shortcut);// 广播发送
        // A launcher that sent CREATE_SHORTCUT takes the shortcut from the result.
        setResult(RESULT_OK, shortcut);
        // 注意，必须设置权限
        // <uses-permission android:name="com.android.launcher.permission.INSTALL_SHORTCUT" />，
    }

    /**
     * 删除快捷方式
     */
    private void delShortcut() {
        // Builds the uninstall broadcast with the same component and ACTION_MAIN intent the
        // install uses, so a launcher can match the earlier shortcut.
        Intent shortcut = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");
        ComponentName comp = new ComponentName(getPackageName(), getPackageName() + ".activity.WelcomeActivity");
        shortcut.setComponent(comp);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_MAIN).setComponent(comp));
        sendBroadcast(shortcut);
    }

    GestureDetector gestureDetector;

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Touches go to gestureDetector only when it has been assigned; otherwise default handling
        // applies.
        if (gestureDetector != null) {
            return gestureDetector.onTouchEvent(ev);
        } else {
            return super.onTouchEvent(ev);
        }
    }

    /**
     * Positive-button handler of the QUICK_REGISTER dialog.
     */
    View.OnClickListener simSignUpListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            registerAccountBySMS();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();

        // A return of 1 means the password lock screen and 2 the gesture lock screen. Either one
        // is shown only while needLock is set, and the method then returns without scheduling the
        // splash jump.
        int pwdStyle = TabManagerActivity.checkNeedShowLockActivity();
        if (pwdStyle != 0 && AutoSyncService.needLock) {
            if (pwdStyle == 1) {
                PwdSettingActivity.showForDecrypt(WelcomeActivity.this);
                // Set back because the overridden startActivity has just cleared the flag.
                AutoSyncService.needLock = true;
                return;
            } else if (pwdStyle == 2) {
                GestureSettingActivity.showForDecrypt(WelcomeActivity.this);
                AutoSyncService.needLock = true;
                return;
            }
        } else {
            // Any other case rearms the lock for the next resume.
            AutoSyncService.needLock = true;
        }

        // Only non-offline users advance automatically; offline users stay on the intro until they
        // act.
        if (!Inote.getUser_2().isOffLineUser()) {
            mHandler.postDelayed(splashRunnable, 1000);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen within the one-second delay cancels the jump; onResume posts it
        // again.
        mHandler.removeCallbacks(splashRunnable);
    }

    /**
     * Created when the activity is constructed, so messages are handled on the main thread. Only
     * what 1 is handled, which runs initSystem.
     */
    protected Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    initSystem();
                    break;
            }
        }
    };

    protected Runnable splashRunnable = new Runnable() {

        @Override
        public void run() {
            start();
        }
    };

    /**
     * Every launch from this screen, including dialogs' and listeners' calls, uses the custom
     * slide transition and clears needLock so the next onResume here does not demand the lock.
     */
    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        overridePendingTransition(R.anim.flyrightcommon, R.anim.out_from_right_to_left);
        AutoSyncService.needLock = false;
    }

    /**
     * Scheduled on Inote.executorService in the splash branch; it only hands work back to
     * mHandler.
     */
    private Runnable initWOARunnable = new Runnable() {

        @Override
        public void run() {
            MessageHandlerUtil.sendMessageToHandler(mHandler, 1);
        }
    };

    /**
     * Logs the click, seeds sample notes off the main thread, then re-enables the button and opens
     * the tab host.
     */
    private class CreateExpNoteTask extends AsyncTask<Void, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            // 记录点击体验范例按钮
            LogAnalysisHelper.addActionLogItem("ExpButtonClick");
            createExpNote();
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            exprBtnWorking = false;
            TabManagerActivity.show(context);
        }
    }

    /**
     * Guards CreateExpNoteTask against double taps; set in onClick and cleared in onPostExecute.
     */
    private boolean exprBtnWorking = false;

    /**
     * Results from launched activities are not acted on here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Exchanges the mobile-login token for a user session. It returns 0 when the account is set
     * and no local notes exist, 1 when it is set and local notes exist, and 2 on failure.
     */
    private class LoginMaikuOA extends UserTask<String, Void, Integer> {
        @Override
        public Integer doInBackground(String... params) {
            int flag = 0;
            Json json = null;
            // A failing first request is retried once; a second failure returns 2 immediately.
            try {
                json = MaiKuHttpApiV2.userLoginOA(params[0]);
            } catch (Exception e) {
                try {
                    json = MaiKuHttpApiV2.userLoginOA(params[0]);
                    e.printStackTrace();
                } catch (Exception e1) {
                    e1.printStackTrace();
                    return 2;
                }
            }
            String oaToken = "";
            try {

                // 判断账号下是否有笔记
                boolean isNewUser = MaiKuStorageV2.getNoteTotalCountWithDelete("-1") == 0;
                // Note count is taken from local storage before the new user is set, so it
                // reflects notes already on the device.
                if (!isNewUser) {
                    flag = 1;
                }
                // UserId 获取于此
                String token = json.getString("token");
                String userId = json.getString("userId");
                String nickName = json.getString("nickname");
                // Both token and userId need text; otherwise no user is set and the result becomes
                // 2, which overrides a 1 set just above.
                if (StringUtil.hasText(token) && StringUtil.hasText(userId)) {
                    AutoSyncService.needLock = false;
                    Inote.instance.setUser(new User(token, nickName, userId));
                } else {
                    flag = 2;
                }

                //OA Token
                try {
                    JSONObject jsonObject = json.getJson();
                    JSONObject dataObject = jsonObject.getJSONObject("data");
                    oaToken = dataObject.getString("accessToken");
                    int resultCode = json.getInt("resultCode");
                    OpenAPI.loginFeedBack(WelcomeActivity.this, flag != 2 ? true : false, resultCode, oaToken);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } catch (Exception e) {
                e.printStackTrace();
                flag = 2;
            }
            return flag;
        }

        /**
         * Runs on the main thread. It removes the login spinner first, then finishes the login
         * (0), asks about uploading local notes (1), or shows a network toast (2).
         */
        public void onPostExecute(Integer result) {
            removeDialog(DIALOG_LOGIN);
            switch (result.intValue()) {
                case 0:
                    // 本地无笔记,直接登陆
                    loginSucessHandler();
                    break;
                case 1:
                    // 本地有笔记,提示上传本地笔记

                    sendBroadcast(new Intent("com.sdo.note.login"));
                    // Each button and the cancel path of this dialog lead to loginSucessHandler.
                    showDialog(DIALOG_UPLOAD_LOCAL);
                    break;
                case 2:
                    showToast("登录失败,请检查您的网络");
                    break;
            }
        }
    }
}
