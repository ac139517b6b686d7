/*
 * Checks on start whether writing to external storage is allowed and then either starts AppLoader
 * at once or asks for the permission. When the user denied it before, a rationale dialog comes
 * first, and it asks again under a second request code. Otherwise the permission is requested
 * directly under the first code. onRequestPermissionsResult handles both codes: a grant starts
 * AppLoader, makes sure the database file exists through createFile and finishes. A denial either
 * offers the app's settings page or ends the task with finishAffinity. The "isChecked" flag in the
 * hide_start_data preferences decides whether AppLoader is enabled only for the moment it is
 * started.
 */
package com.melrolia.safebox.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.melrolia.safebox.R;
import com.melrolia.safebox.contacts.utils.Utils;
import com.melrolia.safebox.provider.MainDataProvider;

import java.io.File;

public class PermissionDialogActivity extends Activity {

    public int mType=0;
    /**
     * The two request codes tell a first, direct request apart from one made after the rationale
     * dialog, so a denial can be handled differently in each case.
     */
    private static final int MY_PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE=0;
    private static final int MY_PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_AGAIN=1;
    /**
     * Set only in createFile, and only when the database file is missing.
     */
    private MainDataProvider mMainProvider;
    private SharedPreferences mHideStateSharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mType=getIntent().getIntExtra("activity_type", 0);
        // The same preferences file and "isChecked" key are read by the tips activities to decide
        // how AppLoader is started.
        mHideStateSharedPreferences = getSharedPreferences("hide_start_data", Activity.MODE_PRIVATE);
        setContentView(R.layout.permission_m_dialog);
        // Removes any notification whose id equals this layout's resource id; the call does
        // nothing when none is showing.
        NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(R.layout.permission_m_dialog);
        permissionCheck();
    }

    private void permissionCheck(){
        if (ContextCompat.checkSelfPermission(PermissionDialogActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // True when the user has denied the permission before without choosing never to be
            // asked again, so an explanation is shown before asking once more.
            if (ActivityCompat.shouldShowRequestPermissionRationale(PermissionDialogActivity.this,android.Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                // From Lollipop on, the custom dialog theme replaces the device default light
                // theme.
                if(com.melrolia.safebox.contacts.utils.Utils.hasLollipop()){
                    builder = new AlertDialog.Builder(this, R.style.CustomDialogTheme);
                }
                builder.setTitle(getString(R.string.app_name));
                builder.setMessage(R.string.permission_request).setCancelable(false);
                builder.setPositiveButton(R.string.understand, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Uses the second code, so a denial after the explanation ends the task
                        // instead of offering the settings page.
                        ActivityCompat.requestPermissions(PermissionDialogActivity.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_AGAIN);
                    }
                });
                builder.setNegativeButton(R.string.permission_click_cance, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The negative button closes this activity and those below it in the task
                        // that share its affinity.
                        PermissionDialogActivity.this.finishAffinity();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finishAffinity();
                    }
                });
                dialog.show();
            }else {
                ActivityCompat.requestPermissions(PermissionDialogActivity.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE);
            }
        }else {
            // finish only marks the activity to close, so the start below still runs.
            finish();
            Intent intent = new Intent(PermissionDialogActivity.this, AppLoader.class);
            intent.putExtra("show_dialog", false);
            // With the hide flag set, AppLoader is enabled only around the start, as below.
            boolean hidden = mHideStateSharedPreferences.getBoolean("isChecked",false);
            if (hidden)
                com.melrolia.safebox.util.Utils.setActivityEnable(this,AppLoader.class);
            startActivity(intent);
            if (hidden)
                com.melrolia.safebox.util.Utils.setActivityDisabled(this,AppLoader.class);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE:
                // An empty grantResults array, which the system returns when the request is
                // interrupted, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (mHideStateSharedPreferences.getBoolean("isChecked",false)){
                        com.melrolia.safebox.util.Utils.setActivityEnable(this,AppLoader.class);
                        Intent intent = new Intent(PermissionDialogActivity.this, AppLoader.class);
                        intent.putExtra("show_dialog", false);
                        startActivity(intent);
                        com.melrolia.safebox.util.Utils.setActivityDisabled(this,AppLoader.class);
                    }else {
                        Intent intent = new Intent(PermissionDialogActivity.this, AppLoader.class);
                        intent.putExtra("show_dialog", false);
                        startActivity(intent);
                    }
                    // The database file is created only after AppLoader has been started.
                    createFile();
                    finish();
                }else if (!ActivityCompat.shouldShowRequestPermissionRationale(PermissionDialogActivity.this,android.Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                    AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                    if(com.melrolia.safebox.contacts.utils.Utils.hasLollipop()){
                        builder = new AlertDialog.Builder(this, R.style.CustomDialogTheme);
                    }
                    builder.setTitle(getString(R.string.app_name));
                    // The permission_setting text takes the app name as its format argument.
                    String str = String.format(getResources().getString(R.string.permission_setting), getString(R.string.app_name));
                    builder.setMessage(str).setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            // Opens this package's details page in system settings, where the
                            // permission can be switched on by hand.
                            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);
                            finish();
                        }
                    }).setNegativeButton(R.string.permission_click_cance, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    finishAffinity();
                                }
                            });
                    AlertDialog dialog = builder.create();
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            finishAffinity();
                        }
                    });
                    dialog.show();
                } else {
                    // Reached when the user denied but can still be asked; the task is closed and
                    // nothing else is shown.
                    finishAffinity();
                }
                break;
            case MY_PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_AGAIN:
                // In this retry path a denial ends the task without offering the settings page.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (mHideStateSharedPreferences.getBoolean("isChecked",false)){
                        com.melrolia.safebox.util.Utils.setActivityEnable(this,AppLoader.class);
                        Intent intent = new Intent(PermissionDialogActivity.this, AppLoader.class);
                        intent.putExtra("show_dialog", false);
                        startActivity(intent);
                        com.melrolia.safebox.util.Utils.setActivityDisabled(this,AppLoader.class);
                    }else {
                        Intent intent = new Intent(PermissionDialogActivity.this, AppLoader.class);
                        intent.putExtra("show_dialog", false);
                        startActivity(intent);
                    }
                    finish();
                    createFile();
                }else {
                    finishAffinity();
                }
                break;
            default:
                break;
        }
    }

    // Creates the database through the provider if the database file does not exist yet
    private void createFile(){
        // The directory tree is created first so the database file has a place to go; the result
        // of mkdirs is not checked.
        File dir = new File(com.melrolia.safebox.util.Utils.DB_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File f = new File(com.melrolia.safebox.util.Utils.DB_DIR + "/", "Safebox.db");
        // A missing file, or a path that exists but is not a regular file such as a directory,
        // triggers creation.
        if (!f.exists() || !f.isFile()) {
            try {
                // The provider is built and its onCreate called directly rather than through a
                // content resolver; any exception is printed and swallowed, so the activity still
                // finishes normally.
                mMainProvider = new MainDataProvider();
                mMainProvider.onCreate();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
