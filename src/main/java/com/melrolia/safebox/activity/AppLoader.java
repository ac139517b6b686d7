/*
 * Entry activity that decides what the user sees at launch and then hands off to the lock screen
 * or the main screens. onCreate shows at most one permission notification. It then either forwards
 * to a permission-tips, privacy-statement or tutorial activity and finishes itself, or, when not
 * restored from saved state, kicks off the keyguard. Afterwards it starts or stops the app-lock
 * services depending on whether any apps are recorded as locked. Unlock callbacks from the base
 * activity send a fake password to the fake main screen and the real password to the main screen
 * or a storage-permission dialog.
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

import com.melrolia.safebox.R;
import com.melrolia.safebox.analysis.AnalysisUtil;
import com.melrolia.safebox.analysis.CDAUtils;
import com.melrolia.safebox.applock.AppLockUtil;
import com.melrolia.safebox.contacts.utils.Utils;
import com.melrolia.safebox.service.SafeboxKeyGuard;

import java.lang.reflect.Method;

public class AppLoader extends BaseActivity {
    public static final String KEY_START_LOCKSCREEN = "KEY_START_LOCKSCREEN";
    /**
     * True on a fresh launch. onSaveInstanceState always stores false, so a recreated activity
     * never kicks off the lock screen a second time.
     */
    private boolean mStartLockScreen = true;
    private SharedPreferences mPermissionTipsSharedPreferences;
    private SharedPreferences mPrivacyStatementSharedPreferences;
    private SharedPreferences mTutorialPreferences;
    private boolean mTutorialFirst = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent() != null) {
            getIntent().putExtra("start_mode", "apploader");
        }
        if (savedInstanceState != null) {
            mStartLockScreen = savedInstanceState.getBoolean(KEY_START_LOCKSCREEN);
        } else {
            mStartLockScreen = true;
        }

        mPermissionTipsSharedPreferences = getSharedPreferences("permission_tips_data", Context.MODE_PRIVATE);
        // Both preference fields open the same permission_tips_data file, so the tips flag and the
        // privacy-statement flag are stored side by side.
        mPrivacyStatementSharedPreferences = getSharedPreferences("permission_tips_data", Context.MODE_PRIVATE);
        mTutorialPreferences = getSharedPreferences("first_tutorial", Context.MODE_PRIVATE);

        AnalysisUtil.initAnalytics(getApplicationContext());
        // Only one of these three branches runs. A brand not in the resource list that lacks
        // READ_PHONE_STATE gets the phone notification; otherwise a missing location grant gets
        // the location notification. The second analytics set-up runs only when neither applies,
        // for example a listed brand with location granted.
        if(!isFIHPhone() && ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED){
            showNotification();
        } else if (ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
            showLocationNotification();
        } else {
            AnalysisUtil.initAnalyticsBaidu(getApplicationContext());
        }

        mTutorialFirst = mTutorialPreferences.getBoolean("first_tutorial", false);
        // The first matching branch wins. The tips screen needs a listed brand, the network check,
        // no never-show flag and a showAlertDialog extra, which defaults to true when absent. Each
        // of the first three branches finishes this activity and starts another, and the keyguard
        // is kicked off only when none of them applies.
        if(isFIHPhone() && CDAUtils.isNeedCheckNetwork() && !mPermissionTipsSharedPreferences.getBoolean("permission_tips_never_show", false)
                && getIntent().getBooleanExtra("showAlertDialog", true)){
            finish();
            Intent intent = new Intent(this, PermissionTipsActivity.class);
            startActivity2(intent);
        } else if(!isFIHPhone() && !mPrivacyStatementSharedPreferences.getBoolean("never_show_privacy_statement", false)){
            finish();
            Intent intent = new Intent(this, PrivacyStatementTipsActivity.class);
            startActivity2(intent);
        } else if (Utils.hasLollipop() && !mTutorialFirst) {
            finish();
            Intent intent = new Intent(this, TutorialActivity.class);
            intent.putExtra("first_show_tutorial", true);
            startActivity2(intent);
        } else if (mStartLockScreen) {
            SafeboxKeyGuard.getInstance(getApplicationContext()).kickoff(true);
            SafeboxKeyGuard.getInstance(getApplicationContext()).setCanMoveToBack(false);
        }

        // This runs whichever branch was taken above, including after finish(), so the app-lock
        // services follow whether the locked-apps list is empty.
        if (!AppLockUtil.getLockAppsDbInfo(this).isEmpty()) {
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
    }

    /**
     * A fake password opens MainFakeActivity marked as external and then lets the keyguard move to
     * the back.
     */
    @Override
    protected void onUnlockFakePass() {
        finish();
        Intent intent = new Intent(this, MainFakeActivity.class);
        intent.putExtra("external", true);
        startActivity2(intent);
        SafeboxKeyGuard.getInstance(getApplicationContext()).setCanMoveToBack(true);
    }

    /**
     * When storage access is missing, the permission dialog opens instead of MainActivity, and
     * setCanMoveToBack(true) is not called on that path.
     */
    @Override
    protected void onUnlockPass() {
        finish();
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.
                WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(this, PermissionDialogActivity.class);
            startActivity2(intent);
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity2(intent);
            SafeboxKeyGuard.getInstance(getApplicationContext()).setCanMoveToBack(true);
        }
    }

    @Override
    protected void onUnlockCancel() {
        super.onUnlockCancel();
        finish();
    }

    @Override
    protected boolean onPrepareKickoff() {
        return false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        mStartLockScreen = false;
        outState.putBoolean(KEY_START_LOCKSCREEN, mStartLockScreen);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected Intent getStartKeyGuardIntent() {
        // onCreate already put a start_mode extra on the launching intent, so getExtras() has
        // content here whenever getIntent() was non-null at creation. All of those extras are
        // copied onto the keyguard intent.
        Intent intentKeyGuard = super.getStartKeyGuardIntent();
        intentKeyGuard.putExtra("start_mode", "apploader");
        intentKeyGuard.putExtras(getIntent().getExtras());
        return intentKeyGuard;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // An external-loader result is passed back to this activity's caller before finishing, and
        // a third-party lock screen result just finishes. Both still reach the base handler.
        if (requestCode == REQUEST_CODE_EXTERNAL_LOADER) {
            setResult(resultCode);
            finish();
        } else if (requestCode == REQUEST_CODE_3RD_LOCK_SCREEN) {
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reads the ro.product.manufacturer system property through the hidden static
     * SystemProperties.get(String), so the receiver argument is ignored. Any failure leaves the
     * initial value to be returned.
     */
    public String getProductBrand() {
        String product_brand = "";
        try {
            @SuppressWarnings("rawtypes")
            Class SystemPropertiesClass = Class.forName("android.os.SystemProperties");

            @SuppressWarnings("unchecked")
            Method method = SystemPropertiesClass.getDeclaredMethod("get", String.class);
            product_brand = (String) method.invoke(SystemPropertiesClass,
                    "ro.product.manufacturer");
        } catch (Exception ignored) {
        }
        return product_brand;

    }

    private boolean isFIHPhone(){
        boolean isFihPhone = false;
        String[] fihPhoneName = getResources().
                getStringArray(R.array.mobile_phone_type);
        // Compares case-insensitively against each entry of the mobile_phone_type array and stops
        // at the first match; getProductBrand is re-run on every iteration.
        for (int i = 0; i< fihPhoneName.length; i++){
            if(fihPhoneName[i].equalsIgnoreCase(this.getProductBrand())){
                isFihPhone = true;
                break;
            }
        }
        return isFihPhone;
    }

    private void showNotification(){
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, ReadPhonePermissionActivity.class), 0);
        Notification notification = new Notification.Builder(this)
                .setSmallIcon(R.drawable.ic_music_remind)
                .setWhen(System.currentTimeMillis()).setContentTitle(getText(R.string.app_name) + " "+
                        this.getResources().getString(R.string.permission_need))
                .setContentText(getText(R.string.permission_click_ok)).setContentIntent(pendingIntent)
                .setAutoCancel(true).build();
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The layout resource ID serves only as the notification ID. The location notification
        // uses a different one, so neither replaces the other, and auto-cancel removes this one
        // once it is tapped to open ReadPhonePermissionActivity.
        notificationManager.notify(R.layout.permission_m_dialog, notification);
    }

    private void showLocationNotification(){
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, LocationPermissionActivity.class), 0);
        Notification notification = new Notification.Builder(this)
                .setSmallIcon(R.drawable.ic_music_remind)
                .setWhen(System.currentTimeMillis()).setContentTitle(getText(R.string.app_name) + " "+
                        this.getResources().getString(R.string.permission_need))
                .setContentText(getText(R.string.permission_click_ok)).setContentIntent(pendingIntent)
                .setAutoCancel(true).build();
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Same as the phone notification, but it opens LocationPermissionActivity and posts under
        // the permission_tips_view ID.
        notificationManager.notify(R.layout.permission_tips_view, notification);
    }

}
