package com.melrolia.safebox.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.melrolia.safebox.R;
import com.melrolia.safebox.view.CustActionBar;

/**
 * About page: the app name and the installed version.
 */
public class AboutActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_page);
        ((TextView) findViewById(R.id.textview_name)).setText(R.string.app_name);
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        ((TextView) findViewById(R.id.textView_version)).setText(
                getString(R.string.about_version) + " " + version);
    }

    @Override
    public void initCustActionBar(CustActionBar actionbar) {
        if (actionbar != null) {
            actionbar.setOnActionBarNotifyListener(mBackOnActionBarListener);
            actionbar.setTitle(R.string.setting_about);
        }
    }
}
