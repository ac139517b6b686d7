/*
 * Runs without a layout and finishes in onCreate after three steps: it cancels the notification,
 * announces the visit, and opens the overlay settings.
 */
package com.melrolia.safebox.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import com.melrolia.safebox.R;
import com.melrolia.safebox.util.Constants;

/**
 * Opened from AppLockService's draw-over notification: removes it, tells the service the setting
 * was visited and opens the overlay permission screen.
 */
public class SettingsPermissionActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The id is the R.layout.spinner_item value the notification was posted with.
        nm.cancel(R.layout.spinner_item);
        Intent broadcast = new Intent(Constants.ACTION_SAFEBOX_ISFIRSTDRAWOVER);
        // setPackage limits delivery to receivers in this app.
        broadcast.setPackage(getPackageName());
        sendBroadcast(broadcast);
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getPackageName()));
        // Tries the settings screen for this package first; if the package URI is not accepted, it
        // falls back to the general overlay list.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION));
        }
        finish();
    }
}
