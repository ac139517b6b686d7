/*
 * Runs as a background service that watches which app is in the foreground and covers the screen
 * with a full-screen overlay window whenever that app's package is in the stored lock list. The
 * overlay asks for a pattern, a password or PIN, or an action recorded by ASEngine. chooseLockView
 * decrypts the lock settings from a content provider and sets at most one of the three lock-type
 * flags, and that flag picks the view builder. AppLockServiceThread polls the foreground package
 * every few hundred milliseconds and leaves all window work to mHandler on the main thread,
 * through the LOADING, GO_ON and CANCEL messages and mRemoveLockViewRunnable. A correct unlock
 * removes the overlay and exempts that one package until another app comes to the front, the
 * screen turns off, or Home or Recents is pressed. Five wrong attempts start a 30-second
 * CountDownTimer that disables input, and the static untilFinishedTime carries the remaining
 * seconds into any overlay rebuilt meanwhile.
 */
package com.melrolia.safebox.applock;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draterex.airsigengmulti.ASEngine;
import com.draterex.airsigengmulti.ASEngine.ASAction;
import com.draterex.airsigengmulti.ASEngine.ASStrength;
import com.draterex.airsigengmulti.ASEngine.Error;
import com.melrolia.safebox.R;
import com.melrolia.safebox.activity.SettingsPermissionActivity;
import com.melrolia.safebox.activity.UsagePermissionActivity;
import com.melrolia.safebox.lock.provider.DatabaseHelper;
import com.melrolia.safebox.lock.pwdchecker.PwdChecker;
import com.melrolia.safebox.lock.pwdchecker.SimpleCrypto;
import com.melrolia.safebox.lock.widget.LinearLayoutWithDefaultTouchRecepient;
import com.melrolia.safebox.lock.widget.LockPatternUtils;
import com.melrolia.safebox.lock.widget.LockPatternView;
import com.melrolia.safebox.lock.widget.LockPatternView.Cell;
import com.melrolia.safebox.lock.widget.LockPatternView.DisplayMode;
import com.melrolia.safebox.lock.widget.LockPatternView.OnPatternListener;
import com.melrolia.safebox.lock.widget.PasswordEntryKeyboardHelper;
import com.melrolia.safebox.util.Utils;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Is at once the service, the pattern listener, the editor-action listener and the text watcher
 * for the overlays it builds, so every widget callback lands in this one object and shares its
 * fields.
 */
public class AppLockService extends Service implements OnClickListener, OnPatternListener, TextView.OnEditorActionListener,
        TextWatcher {
    public static final String TAG = "appLockService";

    /**
     * Seed handed to SimpleCrypto.decrypt for every value read from the security row, in both
     * decryptIntData and decryptStringData.
     */
    private static final String SEED_PWDCHECKER = "YOUR_PWDCHECKER_SEED";

    /**
     * Orientation recorded in onCreate and on each onStartCommand; configurationListenerReceiver
     * compares the current orientation with it to decide whether the pattern overlay must be
     * rebuilt.
     */
    private int initOrientation;
    private Context mContext;

    public static int mUsageAccess = 0;

    public static int mDrawOverlays = 1;
    /**
     * One-shot flag: once the draw-over-apps notification has been posted it is cleared, so the
     * polling thread does not post it again every pass; mIsFirstReceiver sets it back to true.
     */
    public static boolean isFirstSetting = true;
    /**
     * Set back to true by mIsFirstReceiver when the isfirstusage action arrives.
     */
    public static boolean isFirstUsageSetting = true;

    /**
     * Assigned in onCreate so StopServiceReceiver can call stopSelf on the running instance.
     */
    private static AppLockService mServiceItself = null;
    // 模式View
    private LockPatternView mLockPatternView;
    private TextView mHeaderText;
    private TextView mFooterText;
    /**
     * Shared by the pattern and password paths: each counted failure raises it, reaching 5 starts
     * the 30-second lockout, and a correct entry or the lockout timer's onFinish puts it back to
     * 0.
     */
    private int mNumWrongConfirmAttempts;
    /**
     * Holds the latest lockout timer so onDestroy can cancel it before the service goes away.
     */
    private CountDownTimer mCountdownTimer;

    /**
     * Delay in milliseconds before showError puts the normal password or PIN header back.
     */
    private static final long ERROR_MESSAGE_TIMEOUT = 3000;

    /**
     * Delay in milliseconds before mClearPatternRunnable wipes a wrong pattern from the view.
     */
    private static final int WRONG_PATTERN_CLEAR_TIMEOUT_MS = 2000;

    // 密码View
    private PasswordEntryKeyboardHelper mKeyboardHelper;
    private EditText mPasswordEntry;
    private Button mContinueButton;

    /**
     * Overlay for the current lock type; it is added to mWindowManager and removed from it only
     * together with a change of hasAddView.
     */
    private View mLockView;
    private WindowManager mWindowManager;

    // 所要添加到锁屏界面的view
    private boolean hasAddView = false;
    /**
     * Lock-type flags written only by chooseLockView; each of its branches sets one true and the
     * other two false, so at most one is true and it picks the view builder.
     */
    private boolean isPatternLock = false;
    private boolean isDrateRexLock = false;
    private boolean isPasswordPinLock = false;

    private TextView mForgetPwdText;
    private final static Uri SAFEBOX_SECURITY_URI = Uri.parse("content://com.melrolia.safebox.provider/security");
    /**
     * Raised by the polling thread right after it asks the main thread to add or remove the
     * overlay; the next pass sleeps 500 ms and clears it, so the handler has time to change
     * hasAddView before the thread reads it again.
     */
    private boolean waitingThread = false;
    private AppLockServiceThread appLockServiceThread = null;
    /**
     * Foreground package from the previous poll; a different package while the overlay is shown
     * triggers removal, and this name is the one exempted after a successful unlock.
     */
    private String lastTopName;
    // / Safebox private data
    private static DatabaseHelper mDatabaseHelper;
    private ActivityManager mActivityManager;
    /**
     * Packages to protect, reloaded from the lock database in onCreate, in onDestroy and whenever
     * AppLockObserver reports a change; the polling thread tests the foreground package against
     * it.
     */
    private List<String> mLockPackageNames;
    /**
     * Loop condition of AppLockServiceThread; volatile so a false written on the main thread by
     * onDestroy or StopServiceReceiver is seen by the worker thread.
     */
    volatile boolean isLocked = true;// 开关
    /**
     * Holds just one package, so each new unlock replaces the previous exemption; the empty value
     * never matches, because the thread skips empty foreground names before comparing.
     */
    private String tempStopProtectedPackageNames = "";// 用于临时停止对某个App进行锁定，如果初始状态为空字符，则所有App受锁定保护

    private AppLockObserver applockObserver;
    private StopServiceReceiver stopServiceReceiver;
    private LockScreenReceiver lockScreenReceiver;

    // ///draterex
    private TextView mTextViewForgot;
    private ProgressBar mProgressBar;
    private ImageView mImageViewTouch;
    private ImageView mImageViewResult;
    private TextView mTextViewResult;
    private ImageView mImageViewBg;
    /**
     * Built on the first ASEngine overlay and kept across rebuilds; each rebuild installs a new
     * result listener on it.
     */
    private ASEngine mASEngine;
    /**
     * Pixel size of the touch-position bitmap, used by showTouchArea to center the target on the
     * finger point.
     */
    private int mTouchViewWidth;
    private int mTouchViewHeight;
    /**
     * Message codes handled by mHandler on the main thread.
     */
    private static final int MESSAGE_LOCK_APP_CANCEL = 0;
    private static final int MESSAGE_LOCK_APP_LOADING = 1;
    private static final int MESSAGE_LOCK_APP_GO_ON = 2;
    private static final int MESSAGE_LOCK_APP_BACK = 4;
    /**
     * Index passed to mASEngine.getAction each time the ASEngine overlay is built.
     */
    private int mItemNo = 0;
    private int indexNo = -1;
    /**
     * Subtracted from the engine's stored fingerPointY before the touch target is placed.
     */
    private int mStatusBarHeight = 0;
    /**
     * A value of -1 means no finger position is known; showTouchArea(true) returns without showing
     * the target while either coordinate is -1.
     */
    private float mFingerPositionX = -1;
    private float mFingerPositionY = -1;
    /**
     * Created lazily inside toneGeneratorRunnable (mToneGen at volume 100, mToneGen2 at volume 0)
     * and released in onDestroy.
     */
    private ToneGenerator mToneGen = null;
    private ToneGenerator mToneGen2 = null;

    /**
     * Whole seconds left in the running lockout, written by both timers' onTick and reset to 0
     * when they finish; static, so an overlay rebuilt during a lockout still starts with input
     * disabled whenever it is 1 or more.
     */
    private static int untilFinishedTime = 0;

    /**
     * Pattern-overlay states whose header, footer and input settings updateStage applies.
     */
    private enum Stage {
        NeedToUnlock, NeedToUnlockWrong, LockedOut
    }

    /**
     * 处理锁屏相关View
     */
    private final Handler mHandler = new Handler() {
        @SuppressWarnings("deprecation")
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Sends the user to the home screen; NEW_TASK is needed to start an activity from
                // a non-activity context. The overlay stays until the polling thread sees the
                // foreground package change and posts mRemoveLockViewRunnable.
                case MESSAGE_LOCK_APP_CANCEL: {
                    Log.v(TAG, "MESSAGE_LOCK_APP_CANCEL ... ");
                    if (mContext != null) {
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        mContext.startActivity(intent);
                    }
                }
                    break;

                case MESSAGE_LOCK_APP_LOADING: {
                    Log.v(TAG, "MESSAGE_LOCK_APP_LOADING ... ");
                    // Lays the window out over the whole screen including the system decor, so the
                    // locked app underneath is fully covered.
                    int flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_FULLSCREEN
                            | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                            | WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS;
                    // TYPE_SYSTEM_ALERT needs the draw-over-other-apps permission, which the
                    // polling thread checks on Android M and later before it sends this message.
                    WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams(
                            WindowManager.LayoutParams.MATCH_PARENT,
                            WindowManager.LayoutParams.MATCH_PARENT,
                            WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, flags,
                            PixelFormat.TRANSLUCENT);
                    wmParams.gravity = Gravity.CENTER;
                    wmParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    if (mWindowManager == null) {
                        mWindowManager = (WindowManager) mContext
                                .getSystemService(WINDOW_SERVICE);
                    }

                    // Acts only when no overlay is shown and a view already exists from onCreate;
                    // the lock type is then read again, so a setting changed since then chooses
                    // the builder used below.
                    if (mWindowManager != null && mLockView != null && !hasAddView) {
                        chooseLockView(mContext);

                        // A fresh view is built for every LOADING message, so nothing typed or
                        // drawn earlier is carried over.
                        if (isPatternLock) {
                            mLockView = setUpLockPatternView();
                            if (mLockPatternView != null) {
                                mLockPatternView.clearPattern();

                                // untilFinishedTime of 1 or more means a lockout is still counting
                                // down, so the new pattern view starts disabled.
                                if (untilFinishedTime < 1)
                                    mLockPatternView.setEnabled(true);
                                else
                                    mLockPatternView.setEnabled(false);
                            }
                        } else if (isPasswordPinLock) {
                            mLockView = setUpLockPasswordView();
                        } else if (isDrateRexLock) {
                            mLockView = setUpLockDrateRexView();
                        }

                        // hasAddView is set straight after addView, so the polling thread, which
                        // reads it, does not request a second window.
                        mWindowManager.addView(mLockView, wmParams);
                        hasAddView = true;
                    }
                }
                    break;

                case MESSAGE_LOCK_APP_GO_ON: {
                    Log.v(TAG, "MESSAGE_LOCK_APP_GO_ON ... ");
                    // handleNext checks input only for the password/PIN lock and returns true for
                    // the other types, whose own callbacks send GO_ON only after a successful
                    // match.
                    if (handleNext()) {
                        if (hasAddView && mWindowManager != null && mLockView != null) {
                            mWindowManager.removeView(mLockView);
                            // Exempts the package just unlocked so the next poll does not cover it
                            // again at once.
                            tempStopProtectedApp(lastTopName);
                            hasAddView = false;
                        }
                    } else {
                        // Shows the wrong-entry header, clears the typed text and schedules the
                        // normal header to come back after ERROR_MESSAGE_TIMEOUT.
                        showError(R.string.lockpattern_need_to_unlock_wrong);
                    }
                }
                    break;
            }
        }
    };

    @Override
    public void onCreate() {
        // Views, the window manager and the main receivers use the application context; those
        // receivers are unregistered on the same context in onDestroy.
        mContext = getApplicationContext();
        mServiceItself = this;

        // 创建database目录
        File dir = new File(Utils.DB_DIR);
        // Creates the database directory if absent; ASEngine is also given this directory when the
        // ASEngine overlay is built.
        if (!dir.exists()) {
            dir.mkdirs();
        }

        initOrientation = mContext.getResources().getConfiguration().orientation;

        // Sets the lock-type flags before the first overlay is built further down.
        chooseLockView(mContext);

        // 创建数据库观察者
        Uri uri = ApplockDataProvider.URI_APPLOCK;
        // The Handler is created here on the main thread, so onChange runs there; passing true
        // also reports changes to URIs below URI_APPLOCK.
        applockObserver = new AppLockObserver(new Handler());
        getContentResolver().registerContentObserver(uri, true, applockObserver);

        // 接收停止service广播
        IntentFilter stopItselfFilter = new IntentFilter();
        // Priority 1000 with the STOP_APPLOCK permission: only senders holding that permission
        // reach this receiver, and since it aborts the broadcast, lower-priority receivers of an
        // ordered send do not get it.
        stopItselfFilter.setPriority(1000);
        stopItselfFilter.addAction("com.melrolia.safebox.applock.stopservice");
        stopServiceReceiver = new StopServiceReceiver();
        registerReceiver(stopServiceReceiver, stopItselfFilter,
                "com.melrolia.safebox.permission.STOP_APPLOCK", null);

        // 接收锁屏广播
        IntentFilter filter = new IntentFilter();
        filter.setPriority(1000);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        lockScreenReceiver = new LockScreenReceiver();
        // Screen off clears the temporary exemption, so the last unlocked app is locked again when
        // it is next seen.
        registerReceiver(lockScreenReceiver, filter);

        // 注册屏幕Home键广播监听
        IntentFilter homeFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        // ACTION_CLOSE_SYSTEM_DIALOGS carries a reason extra; homeListenerReceiver acts only on
        // the home-key and recent-apps reasons.
        mContext.registerReceiver(homeListenerReceiver, homeFilter);

        IntentFilter configurationFilter = new IntentFilter(
                "android.intent.action.CONFIGURATION_CHANGED");
        mContext.registerReceiver(configurationListenerReceiver, configurationFilter);

        // Screen on and off start and stop the AppLockUtil alarm for this service.
        IntentFilter screenOnOff = new IntentFilter();
        screenOnOff.addAction("android.intent.action.SCREEN_ON");
        screenOnOff.addAction("android.intent.action.SCREEN_OFF");
        mContext.registerReceiver(screenOnOffReceiver, screenOnOff);

        super.onCreate();

        // 获取数据库信息
        mLockPackageNames = AppLockUtil.getLockAppsDbInfo(mContext);
        // If chooseLockView chose no type, mLockView stays null here and LOADING messages then add
        // no window.
        if (isPatternLock) {
            mLockView = setUpLockPatternView();
        } else if (isPasswordPinLock) {
            mLockView = setUpLockPasswordView();
        } else if (isDrateRexLock) {
            mLockView = setUpLockDrateRexView();
        }
        // Only one polling thread is started; onStartCommand makes the same check.
        if (appLockServiceThread == null) {
            appLockServiceThread = new AppLockServiceThread();
            appLockServiceThread.start();
        }

        // 注册监听是否第一次弹出授权窗口
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.melrolia.safebox.action.isfirstusage");
        intentFilter.addAction("com.melrolia.safebox.action.isfirstdrawover");
        mContext.registerReceiver(mIsFirstReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        // Clearing isLocked ends the polling loop, and interrupt cuts short any sleep in progress,
        // after which the loop test sees false and exits.
        isLocked = false;
        appLockServiceThread.interrupt();
        // Takes down a window that is still showing so it does not outlive the service.
        if (hasAddView) {
            mWindowManager.removeView(mLockView);
            hasAddView = false;
        }

        if (mCountdownTimer != null) {
            mCountdownTimer.cancel();
        }

        if (applockObserver != null) {
            getContentResolver().unregisterContentObserver(applockObserver);
            applockObserver = null;
        }
        if (stopServiceReceiver != null)
            unregisterReceiver(stopServiceReceiver);
        if (lockScreenReceiver != null) {
            unregisterReceiver(lockScreenReceiver);
        }
        if (homeListenerReceiver != null) {
            mContext.unregisterReceiver(homeListenerReceiver);
        }

        if (configurationListenerReceiver != null) {
            mContext.unregisterReceiver(configurationListenerReceiver);
        }

        if (screenOnOffReceiver != null) {
            mContext.unregisterReceiver(screenOnOffReceiver);
        }

        if (mToneGen != null) {
            mToneGen.release();
            mToneGen = null;
        }

        if (mToneGen2 != null) {
            mToneGen2.release();
            mToneGen2 = null;
        }

        //寻找数据库里面锁定的包名
        mLockPackageNames = AppLockUtil.getLockAppsDbInfo(mContext);

        if (!mLockPackageNames.isEmpty()) {
            AppLockUtil.startAppLockService(mContext);
        }

        if (mIsFirstReceiver != null) {
            mContext.unregisterReceiver(mIsFirstReceiver);
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Refreshes the recorded orientation and starts a polling thread only if none exists yet.
        initOrientation = mContext.getResources().getConfiguration().orientation;

        if (appLockServiceThread == null) {
            appLockServiceThread = new AppLockServiceThread();
            appLockServiceThread.start();
        }

        return super.onStartCommand(intent, START_STICKY, startId);
    }

    @Override
    public void onClick(View v) {
        // Only the password/PIN overlay registers this listener; next leaves the check to the
        // handler's GO_ON case, and cancel sends the user home.
        if (isPasswordPinLock) {
            if (v.getId() == R.id.next_button) {
                // Check the password
                mHandler.sendEmptyMessage(MESSAGE_LOCK_APP_GO_ON);
            } else if (v.getId() == R.id.cancel_button) {
                mHandler.sendEmptyMessage(MESSAGE_LOCK_APP_CANCEL);
            }
        }
    }

    /**
     * Returns true if the entered text equals PwdChecker.getPwd, or if the lock is not a
     * password/PIN lock. A missing entry view or a null stored password counts as failure without
     * raising the wrong-attempt counter.
     */
    private boolean handleNext() {
        boolean ret = true;
        if (this.isPasswordPinLock) {
            if (mPasswordEntry == null || mPasswordEntry.getText() == null) {
                ret = false;
                return ret;
            }

            String pin = mPasswordEntry.getText().toString();

            if (mContext == null) {
                mContext = this.getApplicationContext();
            }

            String dataPin = PwdChecker.getPwd(mContext, false);

            if (dataPin == null) {
                Log.e(TAG, " getPwd is null. ");
                ret = false;
                return ret;
            }

            // On the fifth wrong entry in a row (counter going from 4 to 5), the field is cleared
            // and disabled, next is disabled, and a deadline 30 000 ms from now starts the
            // lockout.
            if (pin != null && dataPin != null && dataPin.equals(pin)) {
                // Password entered was correct.
                mNumWrongConfirmAttempts = 0;
                PwdChecker.hideKeyboard(mContext, mPasswordEntry);
            } else {
                ret = false;
                if (++mNumWrongConfirmAttempts >= 5) {
                    mPasswordEntry.setText("");
                    mPasswordEntry.setEnabled(false);
                    mPasswordEntry.setFocusableInTouchMode(false);
                    mPasswordEntry.setClickable(false);
                    mPasswordEntry.setFocusable(false);
                    mContinueButton.setEnabled(false);
                    // elapsedRealtime keeps counting through wall-clock changes, so changing the
                    // clock does not shorten the deadline.
                    final long deadline = SystemClock.elapsedRealtime()
                            + 30000L;
                    handleAttemptLockoutForPwdPin(deadline);
                }
            }
        }
        return ret;
    }

    // 临时保存一次，直到退出时清零保存的App的PackageName
    public void tempStopProtectedApp(String packageNames) {
        this.tempStopProtectedPackageNames = packageNames;
    }

    @Override
    public IBinder onBind(Intent bindIntent) {
        // The service is only started, never bound, so there is no binder.
        return null;
    }

    private void showError(int msg) {
        mHeaderText.setText(msg);
        if (mPasswordEntry != null) {
            mPasswordEntry.setText("");
        }
        mHandler.postDelayed(new Runnable() {

            public void run() {
                // The header is restored only when no lockout began; during a lockout the
                // countdown timer owns the header text.
                if (mNumWrongConfirmAttempts < 5) {
                    // With no context the header falls back to the password wording.
                    int storedQuality = DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC;
                    if (mContext != null)
                        storedQuality = PwdChecker.getQuality(mContext);
                    boolean isAlpha = DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC == storedQuality
                            || DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC == storedQuality
                            || DevicePolicyManager.PASSWORD_QUALITY_COMPLEX == storedQuality;
                    mHeaderText
                            .setText(isAlpha ? R.string.lockpassword_confirm_your_password_header
                                    : R.string.lockpassword_confirm_your_pin_header);
                }
            }
        }, ERROR_MESSAGE_TIMEOUT);
    }

    /**
     * Looks up the platform status_bar_height dimension by name and returns its pixel size;
     * getIdentifier gives 0 when the resource is not found, and the result is then 0.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height",
                "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Builds the password/PIN overlay and keeps its widgets in fields that handleNext, showError,
     * afterTextChanged and the lockout timer later use.
     */
    private View setUpLockPasswordView() {
        int storedQuality = PwdChecker.getQuality(mContext);
        View contentView = LayoutInflater.from(mContext).inflate(R.layout.confirm_lock_password, null);
        int statusBarHeight = getStatusBarHeight();
        // The window is laid out over the whole screen, so top padding of the status-bar height
        // keeps the content below the status bar.
        contentView.setPadding(0, statusBarHeight, 0, 0);

        contentView.findViewById(R.id.cancel_button).setOnClickListener(this);
        contentView.setBackgroundColor(Color.WHITE);

        mContinueButton = (Button) contentView.findViewById(R.id.next_button);
        mContinueButton.setOnClickListener(this);
        // Stays disabled until afterTextChanged sees at least one character.
        mContinueButton.setEnabled(false);

        mPasswordEntry = (EditText) contentView.findViewById(R.id.password_entry);
        mPasswordEntry.setOnEditorActionListener(this);
        mPasswordEntry.addTextChangedListener(this);
        mPasswordEntry.setBackgroundColor(Color.LTGRAY);

        mHeaderText = (TextView) contentView.findViewById(R.id.headerText);
        // Alphabetic, alphanumeric and complex qualities get the password header and keyboard mode
        // 0; any other stored quality, for example numeric or -1, gets the PIN header, keyboard
        // mode 1 and a numeric password input type.
        boolean isAlpha = DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC == storedQuality
                || DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC == storedQuality
                || DevicePolicyManager.PASSWORD_QUALITY_COMPLEX == storedQuality;
        mHeaderText.setText(isAlpha ? R.string.lockpassword_confirm_your_password_header
                : R.string.lockpassword_confirm_your_pin_header);

        mKeyboardHelper = new PasswordEntryKeyboardHelper(mContext);
        mKeyboardHelper.setKeyboardMode(isAlpha ? 0 : 1);

        // Set input type for password entry.
        int inputType = mPasswordEntry.getInputType();
        if (!isAlpha) {
            // Set input method mode for PIN entry.
            inputType = (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        }
        mPasswordEntry.setInputType(inputType);

        // Keeps the entry disabled when the overlay is rebuilt during a running lockout.
        if (untilFinishedTime < 1) {
            mPasswordEntry.setFocusableInTouchMode(true);
            mPasswordEntry.setClickable(true);
            mPasswordEntry.setFocusable(true);
            mPasswordEntry.setEnabled(true);
        } else {
            mPasswordEntry.setFocusableInTouchMode(false);
            mPasswordEntry.setClickable(false);
            mPasswordEntry.setFocusable(false);
            mPasswordEntry.setEnabled(false);
        }

        // forget password
        mForgetPwdText = (TextView) contentView.findViewById(R.id.forget_pwd);
        mForgetPwdText.setVisibility(View.GONE);

        // consume back key
        contentView.setFocusableInTouchMode(true);
        // Consumes BACK so it never reaches the locked app beneath, and sends the user home
        // instead.
        contentView.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                Log.v(TAG, "MESSAGE_LOCK_APP_BACK ... ");
                boolean ret = false;
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        mHandler.sendEmptyMessage(MESSAGE_LOCK_APP_CANCEL);
                        ret = true;
                        break;
                }
                return ret;
            }
        });
        return contentView;
    }

    /**
     * Builds the pattern overlay; the service is its OnPatternListener, so each finished drawing
     * is checked in onPatternDetected.
     */
    private View setUpLockPatternView() {
        View contentView = LayoutInflater.from(mContext).inflate(R.layout.applock_pattern, null);
        // 加载View元素
        mHeaderText = (TextView) contentView.findViewById(R.id.headerText);
        mFooterText = (TextView) contentView.findViewById(R.id.footerText);
        mHeaderText.setText(R.string.lockpattern_need_to_unlock);
        mFooterText.setText(R.string.lockpattern_need_to_unlock_footer);
        mLockPatternView = (LockPatternView) contentView.findViewById(R.id.lockPattern);
        LinearLayoutWithDefaultTouchRecepient topLayout = (LinearLayoutWithDefaultTouchRecepient) contentView
                .findViewById(R.id.topLayout);
        topLayout.setDefaultTouchRecepient(mLockPatternView);

        mLockPatternView.setEnabled(true);
        mLockPatternView.enableInput();
        mLockPatternView.setTactileFeedbackEnabled(true);
        mLockPatternView.setOnPatternListener(this);

        mForgetPwdText = (TextView) contentView.findViewById(R.id.forget_pwd);
        mForgetPwdText.setVisibility(View.GONE);

        // consume back key
        contentView.setFocusableInTouchMode(true);
        contentView.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean ret = false;
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        mHandler.sendEmptyMessage(MESSAGE_LOCK_APP_CANCEL);
                        ret = true;
                        break;
                }
                return ret;
            }
        });
        return contentView;
    }

    /**
     * Builds the ASEngine overlay. The engine is asked for all stored actions;
     * onGetAllActionsResult places the touch target at the first action with data, or shows a
     * dialog that sends the user home. Pressing the target records sensor data, releasing it asks
     * the engine to identify the action, and a match leads to GO_ON one second later through
     * startResultTimer.
     */
    private View setUpLockDrateRexView() {
        View contentView = LayoutInflater.from(mContext).inflate(R.layout.activity_verify, null);

        if (mASEngine == null) {
            // Given the license string and the database directory; created only once and reused on
            // later rebuilds.
            mASEngine = new ASEngine(this, getString(R.string.draterex_license), Utils.DB_DIR);
        }

        if (mASEngine != null) {
            mASEngine.getAction(mItemNo);
            mASEngine.getAllActions();
        }

        TypedValue tv = new TypedValue();
        int actionBarHeight = 0;
        // Resolves the theme's action bar size to pixels, or leaves 0 when the attribute is not
        // defined.
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
        mFingerPositionY += actionBarHeight;
        // Uses the reflection-based lookup, which gives 0 on any failure.
        mStatusBarHeight = getStatusBarHeight(mContext);

        mTextViewForgot = (TextView) contentView.findViewById(R.id.textViewForgot);
        mTextViewForgot.setVisibility(View.INVISIBLE);

        mProgressBar = (ProgressBar) contentView.findViewById(R.id.progressBar_waiting);
        mImageViewTouch = (ImageView) contentView.findViewById(R.id.imageView_touch);

        mImageViewResult = (ImageView) contentView.findViewById(R.id.imageView_result);
        mTextViewResult = (TextView) contentView.findViewById(R.id.textView_result);
        mImageViewBg = (ImageView) contentView.findViewById(R.id.imageView_bg_auth_circle);

        // The bitmap's size is used to center the target on the finger point; the cast needs the
        // drawable to be a BitmapDrawable.
        Drawable drawable = getResources().getDrawable(R.drawable.img_touchposition);
        BitmapDrawable bd = (BitmapDrawable) drawable;
        mTouchViewWidth = bd.getBitmap().getWidth();
        mTouchViewHeight = bd.getBitmap().getHeight();

        mImageViewTouch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean ret = false;
                // DOWN tints the target white and starts recording; UP removes the tint, completes
                // the recording for identification with argument 100, hides the target and shows
                // the spinner until the engine answers.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mImageViewTouch.setColorFilter(Color.argb(255, 255, 255, 255));
                    mASEngine.startRecordSensor();
                    ret = true;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    mImageViewTouch.setColorFilter(null);
                    mASEngine.completeRecordSensorToIdentifyAction(100);
                    showTouchArea(false);
                    showWaiting(true);
                    ret = true;
                }
                return ret;
            }
        });

        mASEngine.setOnResultListener(new ASEngine.OnResultListener() {
            @Override
            public void onSetActionsResult(ArrayList<ASAction> actions, Error error) {

            }

            @Override
            public void onGetAllActionsResult(ArrayList<ASAction> actions, Error error) {
                // Every UI change in these callbacks goes through a ...Runnable helper, which
                // posts it to mHandler so it runs on the main thread.
                showWaitingRunnable(false);
                ASAction action = null;
                if (actions != null) {
                    // Keeps the first action whose strength is not ASStrengthNoData. Example:
                    // strengths NoData, Strong, Weak give the action at index 1; if every entry is
                    // NoData, action ends as null.
                    for (int i = 0; i < actions.size(); i++) {
                        action = actions.get(i);
                        if (action.strength == ASStrength.ASStrengthNoData) {
                            action = null;
                        } else {
                            break;
                        }
                    }

                    if (action != null) {
                        mFingerPositionX = (float) action.fingerPointX;
                        // The engine's Y is shifted up by mStatusBarHeight before showTouchArea
                        // centers the target on it.
                        mFingerPositionY = (float) action.fingerPointY - mStatusBarHeight;
                        showTouchAreaRunnable(true);
                    } else {
                        showDialogRunnable();
                    }
                } else {
                    // A null list with a null error only hides the spinner: no target and no
                    // dialog are shown.
                    if (error != null) {
                        showDialogRunnable();
                    }
                }
            }

            @Override
            public void onGetActionResult(ASAction action, Error error) {

            }

            @Override
            public void onAddSignaturesResult(ArrayList<ASAction> actions, Error error) {

            }

            @Override
            public void onDeleteAllActionsResult(boolean success, Error error) {

            }

            @Override
            public void onDeleteActionResult(boolean success, Error error) {

            }

            @Override
            public void onResetSignatureResult(ASAction action, Error error) {

            }

            @Override
            public void onCompleteRecordSensorToTrainActionResult(ASAction action, Error error) {

            }

            @Override
            public void onCompleteRecordSensorToIdentifyActionResult(ASAction action, Error error) {
                Log.i(TAG, "\nonCompleteRecordSensorToTrainActionResult");
                boolean pass = false;
                // A non-null action is a match. A null action with an error shows the fail state;
                // a null action without an error shows no result but still plays the fail tones
                // and brings the target back after a second.
                if (action != null) {
                    showMatchRunnable(true);
                    pass = true;
                } else {
                    if (error != null) {
                        showMatchRunnable(false);
                    }
                }
                toneGeneratorRunnable(pass);
                showWaitingRunnable(false);
                startResultTimer(pass);
            }

            @Override
            public void onIdentifySignatureResult(ASAction action, Error error) {

            }
        });

        // Starts in the waiting state with the target hidden until onGetAllActionsResult supplies
        // a finger position.
        hideResult();
        showWaiting(true);
        showTouchArea(false);
        // This request is sent after the listener is installed, so its answer reaches
        // onGetAllActionsResult above.
        mASEngine.getAllActions();

        // consume back key
        contentView.setFocusableInTouchMode(true);
        contentView.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean ret = false;
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        mHandler.sendEmptyMessage(MESSAGE_LOCK_APP_CANCEL);
                        ret = true;
                        break;
                }
                return ret;
            }
        });
        return contentView;
    }

    /**
     * Reads the internal status_bar_height id by reflection and converts it to pixels; any
     * failure, such as a missing class or field, is printed and gives 0.
     */
    private static int getStatusBarHeight(Context ctx) {
        int statusBarHeight = 0;
        try {
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object obj = c.newInstance();
            Field field = c.getField("status_bar_height");
            int x = Integer.parseInt(field.get(obj).toString());
            statusBarHeight = ctx.getResources().getDimensionPixelSize(x);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return statusBarHeight;
    }

    private class LockScreenReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Clears the exemption so the app unlocked last is locked again after the screen turns
            // off.
            AppLockService.this.tempStopProtectedPackageNames = "";
        }
    }

    private class StopServiceReceiver extends BroadcastReceiver {

        /**
         * Stops the polling loop, aborts the ordered broadcast and stops the service, whose
         * onDestroy then removes the window and unregisters everything.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            AppLockService.this.isLocked = false;
            appLockServiceThread.interrupt();
            abortBroadcast();
            AppLockService.mServiceItself.stopSelf();
        }
    }

    /**
     * Worker loop that on each pass finds the foreground package and decides whether to ask the
     * main thread to show or remove the overlay; it never touches views itself.
     */
    private class AppLockServiceThread extends Thread {

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void run() {
            while (isLocked) {
                // Gives the main thread half a second to act on the last request before hasAddView
                // is read again.
                if (waitingThread) {
                    waitingThread = false;
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }

                String packageName = "";
                // From API 21 the foreground app is taken from usage stats of the last 10 seconds,
                // which needs usage access and gives an empty name when nothing comes back; older
                // releases read the top task from getRunningTasks.
                if (Build.VERSION.SDK_INT >= 21) {
                    UsageStatsManager mUsageStatsManager = (UsageStatsManager)AppLockService.this.
                            getSystemService(Context.USAGE_STATS_SERVICE);
                    long time = System.currentTimeMillis();
                    List<UsageStats> stats = mUsageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY,
                            time - 1000 * 10, time);
                    if (stats != null && stats.size() > 0) {
                        // Keyed by lastTimeUsed, so lastKey is the most recent. Example: A at 1000
                        // and B at 2500 give B; two stats with the same timestamp keep only the
                        // one put last.
                        SortedMap<Long, UsageStats> mySortedMap = new TreeMap<>();
                        for (UsageStats usageStats : stats) {
                            mySortedMap.put(usageStats.getLastTimeUsed(), usageStats);
                        }
                        if (mySortedMap != null && !mySortedMap.isEmpty()) {
                            packageName = mySortedMap.get(mySortedMap.lastKey()).getPackageName();
                        }
                    }
                } else {
                    mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                    ComponentName cn = mActivityManager.getRunningTasks(1).get(0).topActivity;
                    packageName = cn.getPackageName();
                }

                if (!isInterrupted()) {
                    // No package known: wait 300 ms and poll again.
                    if (packageName.equals("")) {
                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        continue;
                    }

                    // The exempt app stays unlocked while it is in front; any other package clears
                    // the exemption, so leaving it and coming back locks it again.
                    if (tempStopProtectedPackageNames.equals(packageName)) {
                        try {
                            Thread.sleep(400);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        continue;
                    } else {
                        tempStopProtectedPackageNames = "";
                    }

                    // The foreground changed while the overlay is shown: ask the main thread to
                    // remove it. lastTopName is not updated, so after the wait the next pass
                    // treats the new package as fresh and locks it if it is on the list.
                    if (!packageName.equals(lastTopName) && hasAddView) {
                        if (mWindowManager != null) {
                            if (mLockView != null) {
                                mHandler.post(mRemoveLockViewRunnable);
                                waitingThread = true;
                            }
                        }
                        continue;
                    }

                    // A listed package with no overlay: on Android M and later without overlay
                    // permission a notification is posted once, otherwise LOADING is sent;
                    // waitingThread is set in both cases.
                    if (mLockPackageNames.contains(packageName) && !hasAddView) {
                        // The lock window (and its password entry) is built anew on the main
                        // thread for each MESSAGE_LOCK_APP_LOADING; no view is touched here.

                        //Checks if app has permission to draw over other apps
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(mContext)) {
                            if (isFirstSetting) {
                                isFirstSetting = false;
                                showDrawOverlaysNotification(mContext);
                            }
                        } else {
                            mHandler.sendEmptyMessage(MESSAGE_LOCK_APP_LOADING);
                        }
                        waitingThread = true;
                    }
                    // Recorded on every pass that gets this far, whether or not a lock was
                    // requested.
                    lastTopName = packageName;

                    try {
                        Thread.sleep(400);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    // On interrupt the overlay is removed on the main thread before the loop
                    // exits.
                    if (hasAddView) {
                        if (mWindowManager != null) {
                            if (mLockView != null) {
                                mHandler.post(mRemoveLockViewRunnable);
                            }
                        }
                    }
                    break;
                }

            }
            if (isInterrupted()) {

            }
        }
    }

    @Override
    public void onPatternStart() {
        // Cancels a pending clear so a new drawing is not wiped partway through.
        mLockPatternView.removeCallbacks(mClearPatternRunnable);
    }

    @Override
    public void onPatternCleared() {
        mLockPatternView.removeCallbacks(mClearPatternRunnable);
    }

    @Override
    public void onPatternCellAdded(List<Cell> pattern) {

    }

    /**
     * Compares the drawing, turned into a string by LockPatternUtils, with PwdChecker.getPwd. A
     * wrong drawing of fewer than 4 cells is shown as wrong but not counted; for example a fifth
     * wrong 3-cell drawing leaves the counter at 4.
     */
    @Override
    public void onPatternDetected(List<Cell> pattern) {
        final String patternString = LockPatternUtils.patternToString(pattern);
        if (patternString.equals(PwdChecker.getPwd(mContext, false))) {
            mNumWrongConfirmAttempts = 0;
            mHandler.sendEmptyMessage(MESSAGE_LOCK_APP_GO_ON);
        } else {
            if (pattern.size() >= 4) {
                if (++mNumWrongConfirmAttempts >= 5) {
                    final long deadline = SystemClock.elapsedRealtime()
                            + 30000L;
                    // Makes the footer visible again so the countdown text set by the timer shows.
                    mFooterText.setVisibility(View.VISIBLE);
                    handleAttemptLockout(deadline);
                    return;
                }
            }
            updateStage(Stage.NeedToUnlockWrong);
            postClearPatternRunnable();
        }
    }

    /**
     * Disables pattern input until the deadline and shows a countdown.
     */
    private void handleAttemptLockout(long elapsedRealtimeDeadline) {
        updateStage(Stage.LockedOut);
        long elapsedRealtime = SystemClock.elapsedRealtime();
        // Counts down from deadline minus now and ticks every second. Example: with just under 30
        // 000 ms left, the first tick shows 29 because the division truncates, and the display
        // then falls toward 0.
        mCountdownTimer = new CountDownTimer(elapsedRealtimeDeadline - elapsedRealtime, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                mHeaderText
                        .setText(R.string.lockpattern_too_many_failed_confirmation_attempts_header);

                final int secondsCountdown = (int) (millisUntilFinished / 1000);
                untilFinishedTime = secondsCountdown;
                mFooterText
                        .setText(getString(R.string.lockpattern_too_many_failed_confirmation_attempts_footer,
                                secondsCountdown));
            }

            @Override
            public void onFinish() {
                // Resets the counter and re-enables the pattern view; untilFinishedTime goes back
                // to 0 in updateStage.
                mNumWrongConfirmAttempts = 0;
                updateStage(Stage.NeedToUnlock);
            }

        }.start();
    }

    private void updateStage(Stage stage) {
        switch (stage) {
            case NeedToUnlock:
                mHeaderText.setText(R.string.lockpattern_need_to_unlock);
                mFooterText.setVisibility(View.INVISIBLE);
                mLockPatternView.setEnabled(true);
                mLockPatternView.enableInput();
                // Clearing the remaining seconds lets a rebuilt overlay start enabled.
                untilFinishedTime = 0;
                break;

            case NeedToUnlockWrong:
                mHeaderText.setText(R.string.lockpattern_need_to_unlock_wrong);
                mFooterText.setText(R.string.lockpattern_need_to_unlock_wrong_footer);
                // Wrong mode shows the failed drawing until postClearPatternRunnable clears it.
                mLockPatternView.setDisplayMode(DisplayMode.Wrong);
                mLockPatternView.setEnabled(true);
                mLockPatternView.enableInput();
                break;

            case LockedOut:
                // Only clears and disables the view; the header and footer are written by the
                // lockout timer's onTick.
                mLockPatternView.clearPattern();
                // enabled = false means: disable input, and have the
                // appearance of being disabled.
                mLockPatternView.setEnabled(false);
                break;
        }
    }

    private void postClearPatternRunnable() {
        // Removes any pending clear first, so only one is queued and the 2-second delay restarts
        // from the latest failure.
        mLockPatternView.removeCallbacks(mClearPatternRunnable);
        mLockPatternView.postDelayed(mClearPatternRunnable, WRONG_PATTERN_CLEAR_TIMEOUT_MS);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Next is enabled only while the entry holds at least one character, so clearing the field
        // also disables it.
        mContinueButton.setEnabled(mPasswordEntry.getText().length() > 0);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean ret = false;
        // IME_NULL covers the enter key; done and next also submit, through the same GO_ON path as
        // the next button.
        if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE
                || actionId == EditorInfo.IME_ACTION_NEXT) {
            mHandler.sendEmptyMessage(MESSAGE_LOCK_APP_GO_ON);
            ret = true;
        }
        return ret;
    }

    /**
     * Password/PIN counterpart of handleAttemptLockout: shows the countdown in the header, and
     * onFinish re-enables the entry and restores the header. Next comes back only when text is
     * typed, through afterTextChanged.
     */
    private void handleAttemptLockoutForPwdPin(long elapsedRealtimeDeadline) {

        long elapsedRealtime = SystemClock.elapsedRealtime();
        mCountdownTimer = new CountDownTimer(elapsedRealtimeDeadline - elapsedRealtime, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                final int secondsCountdown = (int) (millisUntilFinished / 1000);
                // Stored so that an overlay rebuilt during the lockout starts with the entry
                // disabled.
                untilFinishedTime = (int) (millisUntilFinished / 1000);
                mHeaderText
                        .setText(getString(R.string.lockpattern_too_many_failed_confirmation_attempts_footer,
                                secondsCountdown));
            }

            @Override
            public void onFinish() {
                mNumWrongConfirmAttempts = 0;
                mPasswordEntry.setEnabled(true);
                mPasswordEntry.setFocusableInTouchMode(true);
                mPasswordEntry.setClickable(true);
                mPasswordEntry.setFocusable(true);

                int storedQuality = DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC;
                if (mContext != null)
                    storedQuality = PwdChecker.getQuality(mContext);
                boolean isAlpha = DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC == storedQuality
                        || DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC == storedQuality
                        || DevicePolicyManager.PASSWORD_QUALITY_COMPLEX == storedQuality;
                mHeaderText
                        .setText(isAlpha ? R.string.lockpassword_confirm_your_password_header
                                : R.string.lockpassword_confirm_your_pin_header);

                untilFinishedTime = 0;
            }

        }.start();
    }

    private final Runnable mClearPatternRunnable = new Runnable() {
        public void run() {
            mLockPatternView.clearPattern();
        }
    };

    // The watch thread leaves the window to the main thread, which owns it.
    private final Runnable mRemoveLockViewRunnable = new Runnable() {
        // Checks hasAddView again on the main thread, because GO_ON or an earlier runnable may
        // already have removed the window.
        public void run() {
            if (hasAddView) {
                mWindowManager.removeView(mLockView);
                hasAddView = false;
            }
        }
    };

    /**
     * A decrypted DRATEREX value equal to the literal tested here selects the ASEngine lock ahead
     * of any quality. Otherwise SOMETHING selects the pattern lock; numeric, alphabetic,
     * alphanumeric and complex select the password/PIN lock; biometric-weak and any other value,
     * including the -1 default, leave the flags as they were.
     */
    private void chooseLockView(Context context) {
        Security security = readData(context);

        final String airsigflag = security.DRATEREX;
        if (airsigflag != null && !"".equals(airsigflag)) {
            if ("draterex".equals(airsigflag)) {
                this.isDrateRexLock = true;
                this.isPasswordPinLock = false;
                this.isPatternLock = false;
                return;
            }
        }

        switch (security.QUALITY) {
            case DevicePolicyManager.PASSWORD_QUALITY_SOMETHING:
                isPatternLock = true;
                isDrateRexLock = false;
                isPasswordPinLock = false;
                break;

            case DevicePolicyManager.PASSWORD_QUALITY_NUMERIC:
            case DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC:
            case DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC:
            case DevicePolicyManager.PASSWORD_QUALITY_COMPLEX:
                isPasswordPinLock = true;
                isDrateRexLock = false;
                isPatternLock = false;
                break;
            case DevicePolicyManager.PASSWORD_QUALITY_BIOMETRIC_WEAK:
                break;
        }
    }

    /**
     * Returns a Security with its defaults when the resolver is null, the query throws, or no row
     * exists. With no row it inserts a row of "-1" and empty values, so later reads find one;
     * decryptIntData treats that "-1" as unset. The cursor is always closed in finally.
     */
    private static Security readData(Context context) {
        Cursor c = null;
        Security security = new Security();
        try {
            if (getContentResolver(context) != null) {
                c = getContentResolver(context).query(SAFEBOX_SECURITY_URI, null, null, null, null);

                if (c != null && c.moveToFirst()) {
                    readCursor(security, c);
                } else {
                    // 读取不到数据时插入一行默认数据，保证数据库中至少有一行数据
                    ContentValues values = new ContentValues();
                    values.put("q", "-1");
                    values.put("p", "");
                    values.put("u", "-1");
                    values.put("f", "-1");
                    values.put("fp", "-1");
                    values.put("fu", "");
                    values.put("ff", "-1");
                    values.put("ppqt", "-1");

                    getContentResolver(context).insert(SAFEBOX_SECURITY_URI, values);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null)
                c.close();
        }
        return security;
    }

    private static void readCursor(Security security, Cursor c) {
        // getColumnIndexOrThrow throws when the q column is absent; readData catches it and
        // returns defaults.
        security.QUALITY = decryptIntData(c.getString(c.getColumnIndexOrThrow("q")));
        security.DRATEREX = decryptStringData(c.getString(c.getColumnIndex("draterex")));
    }

    /**
     * Decrypted lock settings; QUALITY -1 means none, and DRATEREX may become null when the stored
     * text is empty or fails to decrypt.
     */
    static class Security {
        public int QUALITY = -1;
        public String DRATEREX = "";
    }

    /**
     * Null, empty or "-1" text, and any decrypt or parse failure, all give -1.
     */
    private static int decryptIntData(String encryptedNum) {
        try {
            if (!TextUtils.isEmpty(encryptedNum) && !encryptedNum.equals("-1"))
                return Integer.parseInt(SimpleCrypto.decrypt(SEED_PWDCHECKER, encryptedNum));
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return -1;
    }

    /**
     * Empty text or a failed decrypt gives null, which chooseLockView checks before comparing.
     */
    private static String decryptStringData(String encryptedText) {
        try {
            if (!TextUtils.isEmpty(encryptedText))
                return SimpleCrypto.decrypt(SEED_PWDCHECKER, encryptedText);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return null;
    }

    /**
     * Creates one shared helper on first use; the second null check inside the lock stops two
     * threads from both building it.
     */
    private static DatabaseHelper getDatabaseHelper(final Context context) {
        if (mDatabaseHelper == null) {
            synchronized (PwdChecker.class) {
                if (mDatabaseHelper == null) {
                    mDatabaseHelper = new DatabaseHelper(context);
                }
            }
        }
        return mDatabaseHelper;
    }

    /**
     * Returns null for a null context, which readData checks before querying.
     */
    private static ContentResolver getContentResolver(final Context context) {
        if (context == null)
            return null;
        return context.getContentResolver();
    }

    private class AppLockObserver extends ContentObserver {

        public AppLockObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            // 数据库改变时重新获取锁定的包名
            mLockPackageNames = AppLockUtil.getLockAppsDbInfo(mContext);
        }
    }

    /**
     * Shows on the main thread a dialog built on the application context; however it is closed,
     * onDismiss sends CANCEL and the user goes home.
     */
    private void showDialogRunnable() {
        Runnable updateThread = new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

                builder.setIcon(android.R.drawable.ic_dialog_info);
                builder.setTitle(R.string.verify_dialog_title);
                builder.setMessage(R.string.verify_dialog_hint);

                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                });
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        mHandler.sendEmptyMessage(MESSAGE_LOCK_APP_CANCEL);
                    }

                });
                builder.show();
            }
        };
        mHandler.post(updateThread);
    }

    /**
     * Pass plays a beep on mToneGen2 (volume 0) and 200 ms later one on mToneGen (volume 100);
     * fail adds a second mToneGen beep 200 ms after that. The sleeps run inside the posted
     * runnable, on the main thread.
     */
    private void toneGeneratorRunnable(final boolean pass) {
        Runnable updateThread = new Runnable() {
            public void run() {
                if (mToneGen == null) {
                    mToneGen = new ToneGenerator(AudioManager.STREAM_SYSTEM, 100);
                }
                if (mToneGen2 == null) {
                    mToneGen2 = new ToneGenerator(AudioManager.STREAM_SYSTEM, 0);
                }
                if (pass) {
                    if (mToneGen2 != null)
                        mToneGen2.startTone(ToneGenerator.TONE_PROP_BEEP);
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (mToneGen != null)
                        mToneGen.startTone(ToneGenerator.TONE_PROP_BEEP);
                } else {
                    if (mToneGen2 != null)
                        mToneGen2.startTone(ToneGenerator.TONE_PROP_BEEP);
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (mToneGen != null)
                        mToneGen.startTone(ToneGenerator.TONE_PROP_BEEP);
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (mToneGen != null)
                        mToneGen.startTone(ToneGenerator.TONE_PROP_BEEP);
                }
            }
        };
        mHandler.post(updateThread);
    }

    /**
     * Waits one second on a background thread so the match or fail result stays visible, then in
     * finally, even after an interrupt, posts the reset; a pass also sends GO_ON, which removes
     * the overlay because handleNext returns true for this lock type.
     */
    private void startResultTimer(final boolean pass) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    hideResultRunnable();
                    showTouchAreaRunnable(true);
                    if (pass) {
                        mHandler.sendEmptyMessage(MESSAGE_LOCK_APP_GO_ON);
                    }
                }
            }
        };
        thread.start();
    }

    private void hideResult() {
        mImageViewResult.setVisibility(View.INVISIBLE);
        mTextViewResult.setVisibility(View.INVISIBLE);
        // Restores the neutral circle that showMatch swaps for the success or fail image.
        mImageViewBg.setImageDrawable(getResources().getDrawable(R.drawable.bg_authenticate_circle));
    }

    private void hideResultRunnable() {
        Runnable updateThread = new Runnable() {
            public void run() {
                hideResult();
            }
        };
        mHandler.post(updateThread);
    }

    private void showTouchArea(boolean visible) {
        if (visible) {
            if (-1 == mFingerPositionX || -1 == mFingerPositionY)
                return;
            mImageViewTouch.setVisibility(View.VISIBLE);
            // Centers the target on the finger point. Example: finger at (540, 900) with a 120 by
            // 120 bitmap puts the view at (480, 840).
            mImageViewTouch.setX((int) mFingerPositionX - mTouchViewWidth / 2);
            mImageViewTouch.setY((int) mFingerPositionY - mTouchViewHeight / 2);
        } else {
            mImageViewTouch.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Posting wrappers like this one let engine callbacks and the result timer thread change views
     * on the main thread.
     */
    private void showTouchAreaRunnable(final boolean visible) {
        Runnable updateThread = new Runnable() {
            public void run() {
                showTouchArea(visible);
            }
        };
        mHandler.post(updateThread);
    }

    /**
     * Shows the result icon and text, with the success images and text for a match and the fail
     * ones otherwise.
     */
    private void showMatch(boolean match) {
        mImageViewResult.setVisibility(View.VISIBLE);
        mTextViewResult.setVisibility(View.VISIBLE);
        if (match) {
            mImageViewBg.setImageDrawable(getResources().getDrawable(R.drawable.bg_authenticate_circle_success));
            mImageViewResult.setImageDrawable(getResources().getDrawable(R.drawable.ic_done_big_white));
            mTextViewResult.setText(R.string.verify_match);
        } else {
            mImageViewBg.setImageDrawable(getResources().getDrawable(R.drawable.bg_authenticate_circle_fail));
            mImageViewResult.setImageDrawable(getResources().getDrawable(R.drawable.ic_fail_big_white));
            mTextViewResult.setText(R.string.verify_not_match);
        }
    }

    private void showMatchRunnable(final boolean match) {
        Runnable updateThread = new Runnable() {
            public void run() {
                showMatch(match);
            }
        };
        mHandler.post(updateThread);
    }

    private void showWaiting(boolean visible) {
        if (visible) {
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    private void showWaitingRunnable(final boolean visible) {
        Runnable updateThread = new Runnable() {
            public void run() {
                showWaiting(visible);
            }
        };
        mHandler.post(updateThread);
    }

    private final BroadcastReceiver mIsFirstReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.melrolia.safebox.action.isfirstusage")) {
                isFirstUsageSetting = true;
            } else if (intent.getAction().equals("com.melrolia.safebox.action.isfirstdrawover")){
                isFirstSetting = true;
            }
        }
    };

    /**
     * Reason values of the close-system-dialogs broadcast, read under the reason key.
     */
    final String SYSTEM_DIALOG_REASON_KEY = "reason";
    final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
    final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";
    private final BroadcastReceiver homeListenerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                if (reason != null) {
                    // Home or Recents clears the typed password and the exemption, so going back
                    // to the last unlocked app locks it again.
                    if (SYSTEM_DIALOG_REASON_HOME_KEY.equals(reason)
                            || SYSTEM_DIALOG_REASON_RECENT_APPS.equals(reason)) {
                        if (mPasswordEntry != null) {
                            mPasswordEntry.setText("");
                        }
                        if (tempStopProtectedPackageNames != null) {
                            tempStopProtectedPackageNames = "";
                        }
                    }
                }
            }
        }
    };

    private final BroadcastReceiver configurationListenerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_CONFIGURATION_CHANGED.equals(action)) {
                // Only the pattern lock is rebuilt on rotation, and only it updates
                // initOrientation. The shown overlay is removed; when usage stats come back,
                // LOADING rebuilds it (with the overlay-permission check on Android M and later),
                // otherwise a usage-access notification is posted.
                if (initOrientation != getResources().getConfiguration().orientation) {
                    if (isPatternLock) {
                        initOrientation = getResources().getConfiguration().orientation;
                        //Loading the view again when the device orientation is changed
                        if (hasAddView) {
                            mWindowManager.removeView(mLockView);
                            hasAddView = false;
                            if (!isShowUsageAccessAlterDialog()) {
                                //Checks if app has permission to draw over other apps
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(mContext)) {
                                    if (isFirstSetting) {
                                        isFirstSetting = false;
                                        showDrawOverlaysNotification(mContext);
                                    }
                                } else {
                                    mHandler.sendEmptyMessage(MESSAGE_LOCK_APP_LOADING);
                                }
                            } else {
                                showUsageNotification(mContext);
                            }
                        }
                    }
                }
            }
        }
    };

    private final BroadcastReceiver screenOnOffReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("android.intent.action.SCREEN_ON".equals(action)) {
                // Screen on starts the AppLockUtil alarm for this service and screen off stops it.
                AppLockUtil.startAlarmManageApplockService(context);
            } else if ("android.intent.action.SCREEN_OFF".equals(action)) {
                AppLockUtil.stopAlarmManageApplockService(context);
            }
        }

    };

    /**
     * Returns true when a usage-stats query over the last 10 seconds comes back null or empty,
     * which the configuration receiver treats as missing usage access.
     */
    public Boolean isShowUsageAccessAlterDialog() {

        UsageStatsManager mUsageStatsManager = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
        long time = System.currentTimeMillis();
        List<UsageStats> stats = mUsageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY,
                time - 1000 * 10, time);

        if (stats == null || stats.size() <= 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Posts an auto-cancelling notification that opens UsagePermissionActivity; the layout id
     * serves only as the notification id, so posting again replaces the earlier one.
     */
    private void showUsageNotification(Context context) {
        Intent intent = new Intent(this, UsagePermissionActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(R.drawable.ic_music_remind)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(getText(R.string.app_name) + " " + this.getResources().getString(R.string.permission_need))
                .setContentText(getText(R.string.permission_click_ok))
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build();
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(R.layout.setting_list_item, notification);
    }

    /**
     * Same as showUsageNotification but opens SettingsPermissionActivity under a separate id, so
     * both notifications can be shown at once.
     */
    private void showDrawOverlaysNotification(Context context) {
        Intent intent = new Intent(this, SettingsPermissionActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(R.drawable.ic_music_remind)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(getText(R.string.app_name) + " " + this.getResources().getString(R.string.permission_need))
                .setContentText(getText(R.string.permission_click_ok))
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build();
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(R.layout.spinner_item, notification);
    }

}
