/*
 * Entry screen that routes the user into the app. After the base setup it tags its intent with
 * start_mode, records the hide state, sets up analytics and permission notifications, then opens a
 * permission-tips or privacy-statement screen or starts the lock. onPrepareKickoff returns false,
 * so BaseActivity.onResume never re-locks here. The lock is kicked off only in onCreate, on a
 * start where mStartLockScreen is true, and onSaveInstanceState forces that flag false. The unlock
 * hooks finish this activity and open MainActivity, MainFakeActivity or the permission screen. It
 * also starts or stops the app-lock services depending on whether any locked apps are stored.
 */
package com.melrolia.safebox.activity;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

import com.melrolia.safebox.AppInfoCollection.AppInfoConst;
import com.melrolia.safebox.R;
import com.melrolia.safebox.analysis.AnalysisUtil;
import com.melrolia.safebox.analysis.CDAUtils;
import com.melrolia.safebox.applock.AppLockUtil;
import com.melrolia.safebox.service.SafeboxKeyGuard;
import com.melrolia.safebox.util.Utils;

import java.lang.reflect.Method;

public class BrowserStartActivity extends BaseActivity {
    private Context mContext = null;
    private SharedPreferences mPermissionTipsSharedPreferences;
    private SharedPreferences mPrivacyStatementSharedPreferences;
    private SharedPreferences mHideStateSharedPreferences;
    public static final String KEY_START_LOCKSCREEN = "KEY_START_LOCKSCREEN";
    /**
     * True on a fresh start; after a save and restore it is false, so recreation does not start
     * the lock again.
     */
    private boolean mStartLockScreen = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent() != null) {
            // Written into this activity's own intent so startActivity2 copies it into every
            // intent it launches.
            getIntent().putExtra("start_mode", "BrowserStartActivity");
        }
        if (null != savedInstanceState) {
            mStartLockScreen = savedInstanceState.getBoolean(KEY_START_LOCKSCREEN);
        } else {
            mStartLockScreen = true;
        }
        mPermissionTipsSharedPreferences = this
                .getSharedPreferences("permission_tips_data",
                        Context.MODE_PRIVATE);
        mPrivacyStatementSharedPreferences = this
                .getSharedPreferences("permission_tips_data",
                        Context.MODE_PRIVATE);
        mContext = this;
        mHideStateSharedPreferences = getSharedPreferences("hide_start_data", Context.MODE_PRIVATE);
        // When checkActivityHide is true and nothing is recorded yet, isChecked true and
        // view_state 0 are written once; commit writes synchronously.
        if (Utils.checkActivityHide(mContext)) {
            if (!mHideStateSharedPreferences.getBoolean("isChecked", false)){
                SharedPreferences.Editor editor = mHideStateSharedPreferences.edit();
                editor.putBoolean("isChecked", true);
                editor.putInt("view_state", 0);
                editor.commit();
            }
        }
        AnalysisUtil.initAnalytics(getApplicationContext());
        // At most one notification per start: phone state is checked first, and that check is
        // skipped on isFIHPhone devices, then location. initAnalyticsBaidu runs only when neither
        // branch applies.
        if (!isFIHPhone() && ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            showNotification();
        } else if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            showLocationNotification();
        } else {
            AnalysisUtil.initAnalyticsBaidu(getApplicationContext());
        }

        // Three routes: on an isFIHPhone device that needs the network check, has not suppressed
        // tips and lacks show_dialog=false, the permission tips open. On other devices without an
        // accepted privacy statement, that statement opens. Otherwise the lock starts.
        if (isFIHPhone() && CDAUtils.isNeedCheckNetwork()
                && !mPermissionTipsSharedPreferences.getBoolean("permission_tips_never_show", false) && getIntent().getBooleanExtra("show_dialog", true)) {
            // Finishes first; NEW_TASK with CLEAR_TASK clears the existing task so the new screen
            // becomes its root.
            finish();
            Intent intent = new Intent(this, PermissionTipsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity2(intent);
        } else if (!isFIHPhone() && !mPrivacyStatementSharedPreferences.getBoolean("never_show_privacy_statement", false)) {
            finish();
            Intent intent = new Intent(this, PrivacyStatementTipsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity2(intent);
        } else {
            if (mStartLockScreen) {
                // setCanMoveToBack is false here and set back to true in the pass hooks;
                // BaseActivity.onActivityResult moves the task back on a cancel only when
                // canMoveToBack allows it.
                SafeboxKeyGuard.getInstance(getApplicationContext()).kickoff(true);
				
                SafeboxKeyGuard.getInstance(getApplicationContext()).setCanMoveToBack(false);
				
            }
        }
        //应用锁
        if (!AppLockUtil.getLockAppsDbInfo(this).isEmpty()) {
            // With at least one locked app stored, both the service and its alarm are started;
            // with none, both are stopped.
            AppLockUtil.startAppLockService(this);
            AppLockUtil.startAlarmManageApplockService(this);
        } else {
            AppLockUtil.stopAppLockService(this);
            AppLockUtil.stopAlarmManageApplockService(this);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalysisUtil.onStart(this);
    }

    @Override
    protected void onUnlockFakePass() {
        finish();
        Intent intent = new Intent(BrowserStartActivity.this, MainFakeActivity.class);
        intent.putExtra("external", true);
        startActivity2(intent);
        SafeboxKeyGuard.getInstance(getApplicationContext()).setCanMoveToBack(true);
    }

    @Override
    protected void onUnlockPass() {
        // Finishes first; without storage permission it opens the permission screen and returns
        // before setCanMoveToBack(true) is reached.
        finish();
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED){
    		Intent intent = new Intent(this,PermissionDialogActivity.class);
            startActivity2(intent);
    		return;
        }
        Intent intent = new Intent(BrowserStartActivity.this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity2(intent);
        SafeboxKeyGuard.getInstance(getApplicationContext()).setCanMoveToBack(true);
    }

    @Override
    protected void onUnlockCancel() {
        super.onUnlockCancel();
        finish();
    }

    @Override
    protected boolean onPrepareKickoff() {
        // Keeps BaseActivity.onResume from kicking off the lock, since onCreate already did.
        return false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Forced false so a restored instance does not call kickoff again.
        mStartLockScreen = false;
        outState.putBoolean(KEY_START_LOCKSCREEN, mStartLockScreen);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected Intent getStartKeyGuardIntent() {
        // Adds start_mode and copies every extra of the launching intent into the lock intent.
        // onCreate already put start_mode into this intent, so its extras bundle is present.
        Intent intent = super.getStartKeyGuardIntent();
        intent.putExtra("start_mode", "BrowserStartActivity");
        intent.putExtras(getIntent().getExtras());
        return intent;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// An external-loader result is passed back to the caller unchanged. A lock-screen result
		// finishes this activity before the base class runs the unlock hooks, which may start the
		// next screen.
		if(requestCode == REQUEST_CODE_EXTERNAL_LOADER) {
            setResult(resultCode);
			finish();
		} else if(requestCode == REQUEST_CODE_3RD_LOCK_SCREEN){
            finish();
        }
    	super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Reads the ro.product.manufacturer system property by reflection on
     * android.os.SystemProperties; any failure returns an empty string.
     */
    public String getProductBrand() {
        String product_brand = "";
        try {
            Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method method = systemPropertiesClass.getDeclaredMethod("get", new Class[]{String.class});
            product_brand = (String) method.invoke(systemPropertiesClass, new Object[]{"ro.product.manufacturer"});
        } catch (Exception e) {
        }
        return product_brand;
    }

    /**
     * Case-insensitive match of the manufacturer against the mobile_phone_type array;
     * getProductBrand is called again for each entry, and an empty brand matches only an empty
     * entry.
     */
    private boolean isFIHPhone() {
        String[] fihPhoneName = getResources().getStringArray(R.array.mobile_phone_type);
        for (int i = 0; i < fihPhoneName.length; i++) {
            if (fihPhoneName[i].equalsIgnoreCase(getProductBrand())) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The pause is reported twice, once under a literal page name and once under the
        // AppInfoConst constant.
        AnalysisUtil.onPause(this, "restart_safebox_view");
        AnalysisUtil.onPause(this, AppInfoConst.PAGE_RESTART_SAFEBOX_VIEW);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalysisUtil.onResume(this, "restart_safebox_view");
        AnalysisUtil.onResume(this, AppInfoConst.PAGE_RESTART_SAFEBOX_VIEW);

    }

    @Override
    public void onStop() {
        super.onStop();
        AnalysisUtil.onStop(this);
    }

    /**
     * Tapping the notification opens ReadPhonePermissionActivity and then dismisses it. The notify
     * id is a layout resource id, so posting again replaces the earlier notification.
     */
    private void showNotification() {
        Intent intent = new Intent(this, ReadPhonePermissionActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

        Notification notification = new Notification.Builder(this)
                .setSmallIcon(R.drawable.ic_music_remind)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(getText(R.string.app_name) + " " + getResources()
                        .getString(R.string.permission_need))
                .setContentText(getText(R.string.permission_click_ok))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();

        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(R.layout.permission_m_dialog, notification);
    }

    /**
     * Same notification for the location permission, but with a different id, so it does not
     * replace the phone-state one.
     */
    private void showLocationNotification() {
        Intent intent = new Intent(this, LocationPermissionActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

        Notification notification = new Notification.Builder(this)
                .setSmallIcon(R.drawable.ic_music_remind)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(getText(R.string.app_name) + " " + getResources()
                        .getString(R.string.permission_need))
                .setContentText(getText(R.string.permission_click_ok))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();

        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(R.layout.permission_tips_view, notification);
    }

}
