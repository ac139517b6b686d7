/*
 * Asks for the READ_PHONE_STATE permission and ends itself once the request is settled. If the
 * permission is already held, it opens TutorialActivity with the first_show_tutorial flag.
 * Otherwise it requests the permission at once, or first shows a rationale dialog whose confirm
 * button asks again under a second request code. On a grant, onRequestPermissionsResult sets
 * AnalysisUtil's connect flag from the network country code or the device locale; on a permanent
 * denial, it offers to open the app's system settings page. Declining or cancelling any dialog
 * finishes the activity.
 */
package com.melrolia.safebox.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.melrolia.safebox.R;
import com.melrolia.safebox.analysis.AnalysisUtil;
import com.melrolia.safebox.contacts.utils.Utils;

import java.util.Locale;

public class ReadPhonePermissionActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.permission_m_dialog);
        // Cancels any notification whose id is this layout's resource id.
        NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(R.layout.permission_m_dialog);
        permissionCheck();
    }

    private void permissionCheck() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            // The system reports true here when the user has declined before without blocking
            // future prompts, so an explanation is shown first.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_PHONE_STATE)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // On Lollipop and later the builder is replaced by one using the custom dialog
                // theme.
                if(Utils.hasLollipop()) {
                    builder = new AlertDialog.Builder(this, R.style.CustomDialogTheme);
                }
                builder.setTitle(getString(R.string.app_name));
                builder.setMessage(R.string.permission_request).setCancelable(false);
                builder.setPositiveButton(R.string.understand,
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(ReadPhonePermissionActivity.this,
                                new String[]{Manifest.permission.READ_PHONE_STATE},
                                MY_PERMISSION_REQUEST_READ_PHONE_STATE_AGAIN);
                    }
                }).setNegativeButton(R.string.permission_click_cance,
                        new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                    }
                );
                AlertDialog dialog = builder.create();
                // Outside touches do not dismiss the dialog, and a cancel finishes the activity
                // just as the negative button does.
                dialog.setCanceledOnTouchOutside(false);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {finish();}
                });
                dialog.show();
            } else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.READ_PHONE_STATE},MY_PERMISSION_REQUEST_READ_PHONE_STATE);
            }
        }else {
            // The permission is already held. finish only marks the activity to end, so the
            // tutorial still starts after it.
            finish();
            Intent intent = new Intent(this, TutorialActivity.class);
            intent.putExtra("first_show_tutorial", true);
            startActivity(intent);
        }
    }
    /**
     * Separate codes keep the first request apart from the one repeated after the rationale; only
     * the first can lead to the settings dialog.
     */
    private final static int MY_PERMISSION_REQUEST_READ_PHONE_STATE = 0;
    private final static int MY_PERMISSION_REQUEST_READ_PHONE_STATE_AGAIN = 1;
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSION_REQUEST_READ_PHONE_STATE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The flag is set true when AnalysisUtil's MCC is non-empty and equals "460".
                    // Otherwise the default locale decides, true only for language zh with a
                    // lowercased country of cn: zh_CN gives true, zh_TW gives false.
                    if(AnalysisUtil.getMCC(getBaseContext()) != null && !"".equals(AnalysisUtil.getMCC(getBaseContext())) && android.text.TextUtils.equals("460",AnalysisUtil.getMCC(getBaseContext()))){
                        AnalysisUtil.isConnectBaidu = true;
                    }else{
                        Locale locale=Locale.getDefault();
                        String language=locale.getLanguage();
                        String countryCode = locale.getCountry().toLowerCase();
                        if(language != null && countryCode != null && TextUtils.equals("zh",language) && TextUtils.equals("cn",countryCode)){
                            AnalysisUtil.isConnectBaidu = true;
                        }else{
                            AnalysisUtil.isConnectBaidu = false;
                        }
                    }
                    finish();
                    break;
                }
                // Denied but rationale still allowed means the user can be asked again later, so
                // the activity just closes.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.READ_PHONE_STATE)) {
                    finish();
                    break;
                }
                // Permission denied permanently: offer to open the app's settings page
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                if(Utils.hasLollipop()) {
                    builder = new AlertDialog.Builder(this, R.style.CustomDialogTheme);
                }
                builder.setTitle(getString(R.string.app_name));
                // The permission_setting text is filled in with the app name.
                String str = String.format(getResources().getString(R.string.permission_setting),
                        getString(R.string.app_name));
                builder.setMessage(str).setPositiveButton(R.string.setting,
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        // The application-details settings action with a package: URI for this app
                        // opens its settings page, where the permission can be granted by hand.
                        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                        finish();
                    }
                }).setNegativeButton(R.string.permission_click_cance,
                        new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                    }
                );
                AlertDialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {finish();}
                });
                dialog.show();
            }
            break;
            case MY_PERMISSION_REQUEST_READ_PHONE_STATE_AGAIN: {
                    // The repeated request sets the same flag on a grant, but ends the activity
                    // whatever the outcome and never shows the settings dialog.
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        if(AnalysisUtil.getMCC(getBaseContext()) != null && !"".equals(AnalysisUtil.getMCC(getBaseContext())) && android.text.TextUtils.equals("460",AnalysisUtil.getMCC(getBaseContext()))){
                            AnalysisUtil.isConnectBaidu = true;
                        }else{
                            Locale locale=Locale.getDefault();
                            String language=locale.getLanguage();
                            String countryCode = locale.getCountry().toLowerCase();
                            if(language != null && countryCode != null && TextUtils.equals("zh",language) && TextUtils.equals("cn",countryCode)){
                                AnalysisUtil.isConnectBaidu = true;
                            }else{
                                AnalysisUtil.isConnectBaidu = false;
                            }
                        }
                    }
                    finish();
                }
                break;
        }
    }
 }
