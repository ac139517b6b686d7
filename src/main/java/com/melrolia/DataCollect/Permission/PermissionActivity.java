package com.melrolia.DataCollect.Permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/** Opened from DBLoader's notification: asks for DataCollect's runtime permissions, then closes. */
public class PermissionActivity extends Activity {
    private final static int REQUEST_CODE = 6666;
    private final static String[] PERMISSIONS = {
            Manifest.permission.READ_PHONE_STATE
    };

    public static boolean isGetAllPermissions(Context context) {
        return missingPermissions(context).length == 0;
    }

    private static String[] missingPermissions(Context context) {
        List<String> missing = new ArrayList<String>();
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing.toArray(new String[missing.size()]);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] missing = missingPermissions(this);
        if (missing.length == 0) {
            finish();
        } else if (savedInstanceState == null) {
            ActivityCompat.requestPermissions(this, missing, REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        finish();
    }
}
