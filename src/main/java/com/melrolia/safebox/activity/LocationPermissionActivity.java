/*
 * Clears the location notification, then either finishes at once when fine location is already
 * granted, or asks for it and finishes when the answer arrives; analytics starts only on a grant.
 */
package com.melrolia.safebox.activity;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.melrolia.safebox.R;
import com.melrolia.safebox.analysis.AnalysisUtil;

/**
 * Opened from the location notification posted by AppLoader and BrowserStartActivity: removes the
 * notification and asks for ACCESS_FINE_LOCATION.
 */
public class LocationPermissionActivity extends Activity {
    private static final int REQUEST_LOCATION = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.permission_m_dialog);
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is the R.layout.permission_tips_view value, so the code that posts
        // the notification must use the same id.
        nm.cancel(R.layout.permission_tips_view);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            finish();
        } else if (savedInstanceState == null) {
            ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result means the request was interrupted; the activity then finishes without
        // starting analytics.
        if (requestCode == REQUEST_LOCATION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            AnalysisUtil.initAnalyticsBaidu(getApplicationContext());
        }
        finish();
    }
}
