/*
 * Gates every screen that extends this class behind a lock screen run through SafeboxKeyGuard,
 * using three flags to decide on each resume whether to lock again. onCreate registers for screen
 * and app broadcasts and restores the flags. onResume chooses between the permission screen,
 * kickdog and kickoff, then clears the flags. onActivityResult turns a lock-screen result into the
 * onUnlockPass, onUnlockFakePass or onUnlockCancel hooks that subclasses override. startActivity2
 * and startActivityForResult2 tag each launched intent with "launchByMyself" so a started subclass
 * can skip the lock. startKeyGuard is reached through the listener installed on SafeboxKeyGuard in
 * onCreate and onResume.
 */
package com.melrolia.safebox.activity;

import android.Manifest.permission;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Toast;

import com.melrolia.safebox.R;
import com.melrolia.safebox.contacts.utils.Utils;
import com.melrolia.safebox.fragment.FragmentListener;
import com.melrolia.safebox.service.SafeboxKeyGuard;
import com.melrolia.safebox.util.LogUtils;
import com.melrolia.safebox.util.SDCardUtils;
import com.melrolia.safebox.util.SmartToast;
import com.melrolia.safebox.view.CustActionBar;

public class BaseActivity extends Activity implements FragmentListener, CustActionBar.FragmentActionbar {
    /**
     * Bundle keys under which onSaveInstanceState stores the three flags and onCreate reads them
     * back.
     */
    public static final String KEY_RESUMED_BY_MYSELF = "KEY_RESUMED_BY_MYSELF";
    public static final String KEY_LAUNCH_BY_MYSELF = "KEY_LAUNCH_BY_MYSELF";
    public static final String KEY_MOVE_TASK_TO_BACK = "KEY_MOVE_TASK_TO_BACK";
    /**
     * Request code startKeyGuard uses for the lock screen; on a cancel, onActivityResult may move
     * the task to the back.
     */
    public static final int REQUEST_CODE_3RD_LOCK_SCREEN = 101;
    /**
     * Default code that putBaseExtra substitutes for -1, so screens started by startActivity2
     * always report back to onActivityResult.
     */
    public static final int REQUEST_CODE_NORMAL = 1000;
    public static final int REQUEST_CODE_LOCK_SCREEN_LOADER = 1001;//如果result是RESULT_FAKE就进入虚拟区。
    public static final int REQUEST_CODE_EXTERNAL_LOADER = 1002;
    private static final String TAG = "BaseActivity";
    /**
     * Distinct from RESULT_OK (-1) and RESULT_CANCELED (0), so onActivityResult can tell the fake
     * unlock apart.
     */
    public static final int RESULT_FAKE = 2;
    /**
     * A child that returns this keeps mResumedByMyself false, so the next onResume can lock again.
     */
    public static final int RESULT_START_LOCK = 3;
    
    /**
     * True after any child result except RESULT_START_LOCK; tells onResume the return came from
     * navigation inside the app.
     */
    protected boolean mResumedByMyself = false;
    /**
     * True when the launching intent carried the "launchByMyself" extra that putBaseExtra adds.
     */
    protected boolean mLaunchByMyself = false;
    private final boolean mForMonkey = false;
    /**
     * Holds moveTaskToBack's result after a lock cancel or an exit broadcast; the next onResume
     * then skips the lock decision.
     */
    private boolean mMoveTaskToBack = false;

    /**
     * Stays null when isCustActionBar returns false.
     */
    private CustActionBar mActionBar;

    @Override
    public void onAttachedToWindow() {
        LogUtils.logD("Safebox_Lock",getClass().getSimpleName()+ " onAttachedToWindow() ");
        super.onAttachedToWindow();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Installed here as well as in onResume, so startKeyGuard can be reached from creation on;
        // onPause removes it again.
        SafeboxKeyGuard.getInstance(getApplicationContext()).setKeyGuardListener(mKeyGuardListener);
        // Read from the intent first; a saved state below overrides it.
        mLaunchByMyself = getIntent().getBooleanExtra("launchByMyself", false);

        LogUtils.logW(TAG,"onCreate():" + getClass().getName()+" safemode:"+getIntent().getBooleanExtra("safemode", true)+" mResumedByMyself: "+ mResumedByMyself+" mLaunchByMyself: "+mLaunchByMyself);
        IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenFilter.addAction("com.melrolia.safebox.action.unlock");
        screenFilter.addAction("com.melrolia.safebox.action.exit");
        // Must stay paired with the unregisterReceiver in onDestroy; unregistering a receiver that
        // was never registered throws IllegalArgumentException.
        registerReceiver(mScreenReceiver, screenFilter);

        // Restored flags win over the intent extra, so a recreated activity behaves as it did
        // before it was saved.
        if (null != savedInstanceState) {
            mResumedByMyself = savedInstanceState.getBoolean(KEY_RESUMED_BY_MYSELF);
            mLaunchByMyself = savedInstanceState.getBoolean(KEY_LAUNCH_BY_MYSELF);
            mMoveTaskToBack = savedInstanceState.getBoolean(KEY_MOVE_TASK_TO_BACK);
            LogUtils.logW(TAG,"savedInstanceState  mResumedByMyself: "+ mResumedByMyself+" mLaunchByMyself: "+mLaunchByMyself);
        }
        // add CustActionBar for Activitiy
        if (isCustActionBar()) {
            mActionBar = new CustActionBar(this);
            initCustActionBar(mActionBar);
        }

        // On Marshmallow and later without storage permission, every activity of the affinity is
        // finished and the permission screen is started through startActivity2; super.onCreate
        // still runs afterwards.
        if(Utils.hasMarshmallow()){
        	if( ContextCompat.checkSelfPermission(this, permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED){
        		finishAffinity();
        		Intent intent = new Intent(this,PermissionDialogActivity.class);
                startActivity2(intent);
        	}
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPause() {
        LogUtils.logD("Safebox_Lock",getClass().getSimpleName()+ " onPause() ");
        // Removes the listener that onCreate and onResume install; the next onResume installs it
        // again.
        SafeboxKeyGuard.getInstance(getApplicationContext()).setKeyGuardListener(null);

        super.onPause();
    }
    private void clearData(){
        mResumedByMyself = false;
        mLaunchByMyself = false;
        mMoveTaskToBack = false;
    }
    @Override
    protected void onResume() {
        SafeboxKeyGuard.getInstance(getApplicationContext()).setKeyGuardListener(mKeyGuardListener);
        LogUtils.logD("Safebox_Lock",getClass().getSimpleName()+"onResume():" + getClass().getName()+" safemode:"+getIntent().getBooleanExtra("safemode", true)+" mResumedByMyself: "+ mResumedByMyself+" mLaunchByMyself: "+mLaunchByMyself);
        super.onResume();
        // Subclasses can skip this whole decision by returning false from onPrepareKickoff.
        // mMoveTaskToBack set means the last lock was cancelled and the task was sent back.
        if (onPrepareKickoff() && !mMoveTaskToBack) {
        	// The permission redirect applies only in safe mode (extra absent or true) and when
        	// this resume is not from navigation inside the app.
        	if(Utils.hasMarshmallow() && getIntent().getBooleanExtra("safemode", true) && !mResumedByMyself && !mLaunchByMyself && ContextCompat.checkSelfPermission(this, permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED){
        		finishAffinity();
        		Intent intent = new Intent(this,PermissionDialogActivity.class);
                startActivity2(intent);
            } else if (!getIntent().getBooleanExtra("safemode", true) || (mResumedByMyself || mLaunchByMyself) && !SafeboxKeyGuard.getInstance(getApplicationContext()).needStartKeyGuard()) {
                SafeboxKeyGuard.getInstance(getApplicationContext()).kickdog();
                
            } else {
                // Reached for every other resume, such as returning from another app with no
                // internal flag set.
                SafeboxKeyGuard.getInstance(getApplicationContext()).kickoff(true);
                
            }
        } else {
            // the task was moved to the back: show the home screen
            if(mMoveTaskToBack && getIntent().getBooleanExtra("safemode", true)&&!mResumedByMyself && !mLaunchByMyself && Utils.hasLollipop()){
            	if(this != null && this.getApplicationContext()!= null){
            		// Started from the application context, which needs FLAG_ACTIVITY_NEW_TASK
            		// because it is not an activity.
            		Intent intent = new Intent(Intent.ACTION_MAIN);
                	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                	intent.addCategory(Intent.CATEGORY_HOME);
                	this.getApplicationContext().startActivity(intent);

                }
            }
        }     
        // The flags hold for one resume only; a later resume without fresh flags goes through the
        // lock decision again.
        clearData();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // When SDCardUtils gives no path for index 0, a dialog is shown; both its cancel button
        // and a back cancel finish this activity.
        if (SDCardUtils.getStoragePath(BaseActivity.this, 0) == null) {
            DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    BaseActivity.this.finish();
                }
            };
            DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    BaseActivity.this.finish();
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this)
                    .setTitle(R.string.no_external_storage_title)
                    .setMessage(R.string.no_external_storage)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setNegativeButton(android.R.string.cancel, onClick)
                    .setOnCancelListener(onCancel);
            builder.show();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clearing here too means an activity that is stopped and restarted resumes with no
        // internal flags.
        clearData();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mScreenReceiver);
        super.onDestroy();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Each dispatch override calls onUserWakeup before normal dispatch, so any input counts as
        // user activity; super's return value is passed on unchanged.
        onUserWakeup();
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        onUserWakeup();
        return super.dispatchKeyShortcutEvent(event);
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent ev) {
        onUserWakeup();
        return super.dispatchTrackballEvent(ev);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent ev) {
        onUserWakeup();
        return super.dispatchGenericMotionEvent(ev);
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        onUserWakeup();
        return super.dispatchPopulateAccessibilityEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        onUserWakeup();
        return super.dispatchTouchEvent(ev);
    }
    /**
     * Always launches for a result with REQUEST_CODE_NORMAL, so the return sets mResumedByMyself.
     * "start_mode" is copied from this activity's intent and is null when that extra is absent.
     */
    public void startActivity2(Intent intent) {
        int requestCode = putBaseExtra(intent, -1);
        if (getIntent() != null) {
            intent.putExtra("start_mode", getIntent().getStringExtra("start_mode"));
        }
        startActivityForResult(intent, requestCode);
    }

    /**
     * Adds the launchByMyself extra and starts with the caller's request code exactly as given.
     */
    public void startActivityForResult2(Intent intent, int requestCode) {
        putBaseExtra(intent, requestCode);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Returns the code to use, for example -1 becomes 1000 and 1002 stays 1002.
     */
    private int putBaseExtra(Intent intent, int requestCode) {
        LogUtils.logW(TAG,getClass().getName()+":putBaseExtra()");
        intent.putExtra("launchByMyself", true);
        requestCode = requestCode == -1 ? REQUEST_CODE_NORMAL : requestCode;
        return requestCode;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result other than RESULT_START_LOCK, RESULT_CANCELED included, marks the next
        // resume as internal.
        if (resultCode == BaseActivity.RESULT_START_LOCK) {
            mResumedByMyself = false;
        } else {
            mResumedByMyself = true;
        }
        if (requestCode == REQUEST_CODE_LOCK_SCREEN_LOADER) {
            // For the loader request, killdog and then kickdog are called before the result hooks
            // run.
            SafeboxKeyGuard.getInstance(getApplicationContext()).killdog();
            SafeboxKeyGuard.getInstance(getApplicationContext()).kickdog();
                if (resultCode == RESULT_OK) {
                    onUnlockPass();
                } else if (resultCode == RESULT_FAKE) {
                    onUnlockFakePass();
                } else {
                    onUnlockCancel();
                }
        } else if (requestCode == REQUEST_CODE_3RD_LOCK_SCREEN) {
            // For the lock screen started by startKeyGuard, a cancel moves the task back only when
            // SafeboxKeyGuard allows it; that result is kept in mMoveTaskToBack for the next
            // onResume.
            if (resultCode == RESULT_OK) {
                onUnlockPass();
            } else if (resultCode == RESULT_FAKE) {
                onUnlockFakePass();
            } else if (SafeboxKeyGuard.getInstance(getApplicationContext()).canMoveToBack()) {
                LogUtils.logD("Safebox_Lock",getClass().getSimpleName()+ " onUnlockCancel() ");
                onUnlockCancel();
                mMoveTaskToBack = moveTaskToBack(true);
            } else {
                onUnlockCancel();
            }
        }
    }


    /**
     * Lets callers mark the next resume as internal navigation so it does not lock.
     */
    public void setResumedBySelf(boolean resumedByMyself) {
        mResumedByMyself = resumedByMyself;
    }

    /**
     * Empty by default; onConfigurationChanged calls it with a null bundle.
     */
    protected void initViews(Bundle savedInstanceState, Configuration newConfig) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        initViews(null, newConfig);
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Defaults to true; subclasses return false to skip the lock decision in onResume.
     */
    protected boolean onPrepareKickoff() {
        return true;
    }

    /**
     * Default reaction to any user input; override to change what input does to the key guard.
     */
    protected void onUserWakeup() {
        SafeboxKeyGuard.getInstance(getApplicationContext()).kickdog();
    }

    /**
     * Opens MainFakeActivity through startActivity2, so that screen is flagged as launched
     * internally.
     */
    protected void onUnlockFakePass() {
        Intent intent = new Intent(this, MainFakeActivity.class);
        startActivity2(intent);
    }
    protected void onUnlockPass() {
    }

    /**
     * Clears the flags so the next resume locks again.
     */
    protected void onUnlockCancel() {
        clearData();
    }

    @Override
    public CustActionBar getCustActionBar() {
        return mActionBar;
    }

    @Override
    public void onActivityNotify(int cmd, Object obj) {
    }

    @Override
    public void initCustActionBar(CustActionBar actionBar) {
    }

    /** For screens whose bar has only the back item: it acts as the Back key. */
    protected final CustActionBar.OnActionBarNotifyListener mBackOnActionBarListener =
            new CustActionBar.OnActionBarNotifyListener() {
        @Override
        public void onActionBarModeChange(int mode, int userMode) {
        }

        @Override
        public void onActionBarClick(int id) {
            // Only the back item reacts; other ids are ignored.
            if (id == CustActionBar.ACTION_CUST_ITEM_ID_BACK) {
                onBackPressed();
            }
        }
    };
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
          // Saved so that onCreate restores the flags when the activity is recreated.
          outState.putBoolean(KEY_RESUMED_BY_MYSELF, mResumedByMyself);
          outState.putBoolean(KEY_LAUNCH_BY_MYSELF, mLaunchByMyself);
          outState.putBoolean(KEY_MOVE_TASK_TO_BACK, mMoveTaskToBack);
          super.onSaveInstanceState(outState);
    } 
    
    private final BroadcastReceiver mScreenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {

                // The screen turning off asks the key guard to lock through the no-argument
                // kickoff.
                SafeboxKeyGuard.getInstance(getApplicationContext()).kickoff();

            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            } else if (intent.getAction().equals("com.melrolia.safebox.action.unlock")) {
                intent.getIntExtra("resultCode", 0);
            } else if (intent.getAction().equals("com.melrolia.identitycheck.confirm.result")) {
                SafeboxKeyGuard.getInstance(getApplicationContext()).kickdog();
                int resultCode = intent.getIntExtra("resultCode", 0);
                if (resultCode == RESULT_OK) {
                	
					onUnlockPass();
                } else if (resultCode == RESULT_FAKE) {
                    onUnlockFakePass();
                }else{
                	onUnlockCancel();
                }
            }else if (intent.getAction().equals("com.melrolia.safebox.action.exit")) {
                // Each activity of this class registered at that moment moves its task back and
                // remembers the result, so its next onResume skips the lock decision.
                mMoveTaskToBack = moveTaskToBack(true);
            }
        }
    };
    /**
     * Delegates to the overridable startKeyGuard, so subclasses can change how the lock is
     * started.
     */
    protected final SafeboxKeyGuard.KeyGuardListener mKeyGuardListener = new SafeboxKeyGuard.KeyGuardListener() {
        @Override
		  public boolean  startKeyGuard() {
            return BaseActivity.this.startKeyGuard();
        }   
    };

    private boolean is3rdLockScreen() {
        // True when the "com.melrolia.identitycheck" package is installed.
        return com.melrolia.safebox.util.Utils.isApkInstalled(this, "com.melrolia.identitycheck");
    }

    /**
     * Picks one of three actions: installed with a supported version gives confirm_with_fake,
     * installed otherwise gives confirm, not installed gives the app's own action. Each carries
     * set_password_if_none true.
     */
    protected Intent getStartKeyGuardIntent() {
        Intent intent = null;
        if (is3rdLockScreen()) {
            if (com.melrolia.safebox.util.Utils.isApkVersionSupport(this, 4003001, "com.melrolia.identitycheck")) {
                intent = new Intent("com.melrolia.identitycheck.confirm_with_fake");
                intent.putExtra("set_password_if_none", true);
            } else {
                intent = new Intent("com.melrolia.identitycheck.confirm");
                intent.putExtra("set_password_if_none", true);
            }
        } else {
            intent = new Intent("com.melrolia.safebox.identitycheck.confirm_with_fake");
            intent.putExtra("set_password_if_none", true);
        }
        return intent;
    }

    /**
     * In safe mode (extra absent or true) the lock screen is started for
     * REQUEST_CODE_3RD_LOCK_SCREEN. Otherwise this finishes with RESULT_OK and no lock is shown. A
     * launch exception, such as no activity handling the action, shows a toast. Always returns
     * true.
     */
    protected boolean startKeyGuard() {
        Intent intent = getStartKeyGuardIntent();
        try {
            if (getIntent().getBooleanExtra("safemode", true)) {
                startActivityForResult(intent, REQUEST_CODE_3RD_LOCK_SCREEN);
            } else {
                setResult(RESULT_OK);
                finish();
            }
        } catch (Exception e) {
            SmartToast.makeText(BaseActivity.this, R.string.toast_load_error, Toast.LENGTH_SHORT).show();
        }

        return true;
    }

    /**
     * Defaults to true; a subclass returning false leaves mActionBar, and so getCustActionBar,
     * null.
     */
    protected boolean isCustActionBar() {
        return true;
    }
}
