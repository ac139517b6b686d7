package com.melrolia.safebox.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.melrolia.safebox.R;
import com.melrolia.safebox.util.Constants;

/**
 * Opened from AppLockService's usage-access notification: removes it, tells the service the
 * setting was visited and opens the usage access screen.
 */
public class UsagePermissionActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(R.layout.setting_list_item);
        Intent broadcast = new Intent(Constants.ACTION_SAFEBOX_ISFIRSTUSAGE);
        broadcast.setPackage(getPackageName());
        sendBroadcast(broadcast);
        try {
            startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
        } catch (ActivityNotFoundException e) {
            // no usage access screen on this device
        }
        finish();
    }
}
