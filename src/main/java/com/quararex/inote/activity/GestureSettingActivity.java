/*
 * Runs one lock-pattern screen in five modes chosen by the integer extra operate_type, which the
 * static launchers set: 0 creates a pattern, 1 checks the stored one and then switches to
 * creating, 2 unlocks, 3 checks and then blanks the stored value, and 4 checks and then opens
 * PwdSettingActivity. The pattern listener turns each finished drawing into a string with
 * LockPatternUtils. It then either moves mState forward or compares "pattern_" plus that string
 * with the preference stored under "key_" plus the user ID. updateUI draws the screen from mState,
 * and onClick handles the two bottom buttons, saving the pattern once the second drawing has
 * matched.
 */
package com.quararex.inote.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.quararex.inote.Inote;
import com.quararex.inote.R;
import com.quararex.inote.service.AutoSyncService;
import com.quararex.inote.util.LockPatternUtils;
import com.quararex.inote.widgets.LockPatternView;

import java.util.List;

/**
 * 定义7个与用户操作相关联的状态：<br>
 * 第一次画手势开始<br>
 * 第一次画手势结束 画完后要选择使用或者重画 <br>
 * 第二次画手势开始<br>
 * 第二次画手势结束 画完后要确定是否保存 <br>
 * 第二次画手势错误<br>
 * 进入加密输入状态 根据Intent里带的operate_type参数让用户输入密码<br>
 * 加密输入错误<br>
 * 
 */
public class GestureSettingActivity extends Activity implements View.OnClickListener {
	/**
	 * Values 0 to 4 belong to the two-drawing creation flow, and 5 and 6 to the checking modes
	 * (operate_type 1 to 4); updateUI renders each one.
	 */
	private static final int FIRST_DRAW_START = 0;
	private static final int FIRST_DRAW_END = 1;
	private static final int SECOND_DRAW_START = 2;
	private static final int SECOND_DRAW_END = 3;
	private static final int SECOND_DRAW_ERROR = 4;
	private static final int ENCRYPT_INPUT_START = 5;
	private static final int ENCRYPT_INPUT_ERROR = 6;

	private SharedPreferences mPreferences;
	private TextView mTopText;
	private Button mBtnSpLeft;
	private Button mBtnSpRight;
	private ImageButton mBackButton;
	private LockPatternView mLockPatternView;

	/**
	 * String form of the last drawing; in creation mode it holds the first drawing, which the
	 * second must equal and which the right button saves.
	 */
	private String mPassword;
	/**
	 * Mode 1 resets this to 0 after a correct drawing, so the drawings that follow take the
	 * creation path.
	 */
	private int mOperateType = 0; // 操作类型
	private int mState = FIRST_DRAW_START;
	private View mBottomView;

	// 清除已画的手势
	private Runnable mClearPatternRunnable = new Runnable() {
		@Override
		public void run() {
			mLockPatternView.clearPattern();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing extra gives 0, the creation mode.
		mOperateType = getIntent().getIntExtra("operate_type", 0);
		setContentView(R.layout.gesture_setting);

		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		mBackButton = (ImageButton) findViewById(R.id.btn_back);
		mBackButton.setOnClickListener(this);
		mTopText = (TextView) findViewById(R.id.promt_text);
		mBtnSpLeft = (Button) findViewById(R.id.btnSpLeft);
		mBtnSpRight = (Button) findViewById(R.id.btnSpRight);
		mBottomView = findViewById(R.id.bottom_view);

		mBtnSpLeft.setOnClickListener(this);
		mBtnSpRight.setOnClickListener(this);
		// Stays disabled until a drawing is accepted; updateUI enables it only in FIRST_DRAW_END
		// and SECOND_DRAW_END.
		mBtnSpRight.setEnabled(false);
		mLockPatternView = (LockPatternView) findViewById(R.id.SpLockPattern);
		mLockPatternView.setContext(this);
		mLockPatternView.setOnPatternListener(new LockPatternView.OnPatternListener() {
			public void onPatternStart() {
				mTopText.setText(R.string.draw_gesture_start);
				// If a stroke begins while the first drawing is still shown as accepted, that
				// stroke counts as the confirming drawing.
				if (mState == FIRST_DRAW_END) {

					mState = SECOND_DRAW_START;
				}
			}

			public void onPatternCleared() {
				Log.v("msg", "Cleared");
			}

			public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
			}

			public void onPatternDetected(List<LockPatternView.Cell> pattern) {

				// Drawings of fewer than four cells are rejected in every mode and leave mState
				// unchanged; for example, a three-cell stroke shows redraw_again and is cleared
				// after one second.
				if (pattern.size() >= 4) {
					switch (mOperateType) {
					case 0: // 创建手势密码
						// In FIRST_DRAW_END or SECOND_DRAW_END a drawing changes no state here,
						// though the UI is still refreshed.
						if (mState == FIRST_DRAW_START) {
							mPassword = LockPatternUtils.patternToString(pattern);
							mState = FIRST_DRAW_END;
						} else if (mState == SECOND_DRAW_START || mState == SECOND_DRAW_ERROR) {
							// The string forms are compared, so the same cells must be drawn in
							// the same order; a mismatch stays in SECOND_DRAW_ERROR, where input
							// remains enabled for another try.
							if (mPassword != null && mPassword.equals(LockPatternUtils.patternToString(pattern))) {

								mState = SECOND_DRAW_END;
							} else {
								// 密码不一致
								mState = SECOND_DRAW_ERROR;
								mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
								mLockPatternView.postDelayed(mClearPatternRunnable, 1000);
							}
						}

						updateUI();

						break;
					case 1: // 修改手势密码：验证后重新创建
						mPassword = LockPatternUtils.patternToString(pattern);
						String tmp = "pattern_" + mPassword;
						// A missing entry reads as an empty string, which can never equal the
						// "pattern_"-prefixed candidate.
						if (tmp.equals(mPreferences.getString("key_" + Inote.getUserID(), ""))) {
							mState = FIRST_DRAW_START;
							// Switching to mode 0 lets later drawings run the creation flow inside
							// this same screen.
							mOperateType = 0;
						} else {
							// 解锁失败
							mState = ENCRYPT_INPUT_ERROR;
							mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
							mLockPatternView.postDelayed(mClearPatternRunnable, 1000);
						}
						updateUI();

						break;
					case 2: // 解锁
						mPassword = LockPatternUtils.patternToString(pattern);
						String pwd = "pattern_" + mPassword;
						if (pwd.equals(mPreferences.getString("key_" + Inote.getUserID(), ""))) {
							// Clears AutoSyncService.needLock before the screen closes.
							AutoSyncService.needLock = false;
							finish();
						} else {
							// 解锁失败
							mState = ENCRYPT_INPUT_ERROR;
							mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
							mLockPatternView.postDelayed(mClearPatternRunnable, 1000);
							updateUI();
						}

						break;

					case 3: // 关闭加密
						mPassword = LockPatternUtils.patternToString(pattern);
						String key = "pattern_" + mPassword;
						if (key.equals(mPreferences.getString("key_" + Inote.getUserID(), ""))) {
							AutoSyncService.needLock = false;
							String userPwdKey = "key_" + Inote.getUserID();
							// Overwrites the stored value with an empty string, so later checks in
							// modes 1 to 4 cannot match; the broadcast that follows goes out as
							// reload_widget_broadcast.
							mPreferences.edit().putString(userPwdKey, "").commit();
							AutoSyncService.needLock = false;
							Intent intent = new Intent("reload_widget_broadcast");
							sendBroadcast(intent);
							finish();
						} else {
							// 解锁失败
							mState = ENCRYPT_INPUT_ERROR;
							mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
							mLockPatternView.postDelayed(mClearPatternRunnable, 1000);
							updateUI();
						}

						break;

					case 4: // 验证后改用密码设置
						mPassword = LockPatternUtils.patternToString(pattern);
						String keyChang = "pattern_" + mPassword;
						if (keyChang.equals(mPreferences.getString("key_" + Inote.getUserID(), ""))) {
							// The password screen is started before this one finishes.
							PwdSettingActivity.showForNew(GestureSettingActivity.this);
							AutoSyncService.needLock = false;
							finish();
						} else {
							// 解锁失败
							mState = ENCRYPT_INPUT_ERROR;
							mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
							mLockPatternView.postDelayed(mClearPatternRunnable, 1000);
							updateUI();
						}

						break;

					default:
						break;
					}
				} else {
					mTopText.setText(R.string.redraw_again);
					mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
					mLockPatternView.postDelayed(mClearPatternRunnable, 1000);
					return;
				}
			}

		});

		// Checking modes skip the creation states and hide the bottom button bar.
		if (mOperateType != 0) {
			mState = ENCRYPT_INPUT_START;
			updateUI();
		}
		// Modes 2 to 4 also hide the on-screen back button; for mode 2, onKeyDown handles the
		// hardware back key.
		if (mOperateType > 1) {
			// 用户不允许按返回操作
			mBackButton.setVisibility(View.INVISIBLE);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btnSpLeft: {

			// The left button acts as Redraw only in FIRST_DRAW_END, which returns to the first
			// drawing; in every other state it closes the screen.
			switch (mState) {
			case FIRST_DRAW_START:
				finish();
				break;
			case FIRST_DRAW_END:
				mState = FIRST_DRAW_START;
				updateUI();
				break;
			case SECOND_DRAW_START:
				finish();
				break;
			case SECOND_DRAW_END:
				finish();
				break;
			case SECOND_DRAW_ERROR:
				finish();
				break;
			default:
				finish();
				break;
			}
			break;
		}
		case R.id.btnSpRight: {

			// In any other state the right button saves mPassword; because it is enabled only in
			// FIRST_DRAW_END and SECOND_DRAW_END, a save can only come after a matching second
			// drawing.
			if (mState == FIRST_DRAW_END) {
				// 状态进入第二次画图
				mLockPatternView.enableInput();
				mState = SECOND_DRAW_START;
				updateUI();
			} else {
				// 密码保存

				AutoSyncService.needLock = false;
				String userPwdKey = "key_" + Inote.getUserID();
				// Saved with the "pattern_" prefix, the same form that modes 1 to 4 compare
				// against.
				mPreferences.edit().putString(userPwdKey, "pattern_" + mPassword).commit();
				AutoSyncService.needLock = false;
				Intent intent = new Intent("reload_widget_broadcast");
				sendBroadcast(intent);
				finish();
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * 根据状态变更ui；
	 */
	private void updateUI() {
		// Only the creation states change the buttons and the grid; the two checking states change
		// just the prompt and hide the bottom bar.
		switch (mState) {
		case FIRST_DRAW_START:
			mTopText.setText(R.string.draw_gesture_new);
			mBtnSpLeft.setText(R.string.cancel);
			mBtnSpRight.setEnabled(false);
			mBottomView.setVisibility(View.VISIBLE);
			// Clears and re-enables the grid, so Redraw starts from an empty pattern.
			mLockPatternView.clearPattern();
			mLockPatternView.enableInput();
			break;
		case FIRST_DRAW_END:
			mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Correct);
			mTopText.setText(R.string.draw_gesture_end);
			mBtnSpLeft.setText(R.string.redraw);
			mBtnSpRight.setText(R.string.next_stop);
			mBtnSpRight.setEnabled(true);
			mLockPatternView.disableInput();
			break;
		case SECOND_DRAW_START:
			mTopText.setText(R.string.redraw_again_do);
			mBtnSpLeft.setText(R.string.cancel);
			mBtnSpRight.setText(R.string.review_ok);
			mBtnSpRight.setEnabled(false);
			mLockPatternView.clearPattern();
			mLockPatternView.enableInput();
			break;
		case SECOND_DRAW_END:
			mTopText.setText(R.string.draw_gesture_end);
			mBtnSpLeft.setText(R.string.cancel);
			mBtnSpRight.setText(R.string.review_ok);
			mBtnSpRight.setEnabled(true);
			mLockPatternView.disableInput();
			break;
		case SECOND_DRAW_ERROR:
			mTopText.setText(R.string.redraw_again_diff);
			mBtnSpLeft.setText(R.string.cancel);
			mBtnSpRight.setText(R.string.review_ok);
			mBtnSpRight.setEnabled(false);
			mLockPatternView.enableInput();
			break;
		case ENCRYPT_INPUT_START:
			mTopText.setText(R.string.draw_gesture);
			mBottomView.setVisibility(View.INVISIBLE);
			break;
		case ENCRYPT_INPUT_ERROR:
			mTopText.setText(R.string.redraw_again_error);
			mBottomView.setVisibility(View.INVISIBLE);
			break;
		default:
			break;
		}
	}

	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
	 * com.note.finishself.
	 */
	private void sendFinishSelfBroadcast() {
		Intent intent = new Intent("com.note.finishself");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Pressing back on the unlock screen sends the finish-self broadcast and sets needLock
		// back to true, then passes the key on to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && mOperateType == 2) {
			sendFinishSelfBroadcast();
			AutoSyncService.needLock = true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 创建手势密码
	 * 
	 * @param context
	 */
	public static void showForNew(Context context) {
		Intent intent = new Intent();
		intent.setClass(context, GestureSettingActivity.class);
		intent.putExtra("operate_type", 0);
		context.startActivity(intent);
	}

	/**
	 * 修改手势密码
	 * 
	 * @param context
	 */
	public static void showForUpdate(Context context) {
		Intent intent = new Intent();
		intent.setClass(context, GestureSettingActivity.class);
		intent.putExtra("operate_type", 1);
		context.startActivity(intent);
	}

	/**
	 * 解锁
	 * 
	 * @param context
	 */
	public static void showForDecrypt(Context context) {
		Intent intent = new Intent();
		intent.setClass(context, GestureSettingActivity.class);
		// NEW_TASK lets this launcher start the screen from a context that is not an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("operate_type", 2);
		context.startActivity(intent);
	}

	/**
	 * 关闭加密
	 * 
	 * @param context
	 */
	public static void showForClose(Context context) {
		Intent intent = new Intent();
		intent.putExtra("operate_type", 3);
		intent.setClass(context, GestureSettingActivity.class);
		context.startActivity(intent);
	}

	/**
	 * 验证手势后改用密码设置
	 * 
	 * @param context
	 */
	public static void showForChange(Context context) {
		Intent intent = new Intent();
		intent.putExtra("operate_type", 4);
		intent.setClass(context, GestureSettingActivity.class);
		context.startActivity(intent);
	}

	/**
	 * Reads the preference under "pattern_" plus the user ID and strips a leading "pattern_" if
	 * present; an absent entry gives an empty string.
	 */
	private String getPatternPwd() {
		// 获取存储的密码
		String pwd = mPreferences.getString("pattern_" + Inote.getUserID(), "");
		if (pwd.startsWith("pattern_")) {
			pwd = pwd.substring("pattern_".length());
		}
		return pwd;
	}

}
