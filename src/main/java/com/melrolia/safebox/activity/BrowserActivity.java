package com.melrolia.safebox.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.melrolia.safebox.R;
import com.melrolia.safebox.applock.AppLockUtil;
import com.melrolia.safebox.util.Utils;
import com.melrolia.safebox.view.CustActionBar;

/**
 * Explains how to start the hidden app by opening Utils.DB_DIR/safebox.html in a browser, and
 * makes sure that page is on the storage.
 */
public class BrowserActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);
        if (AppLockUtil.isBrowserFileMissing()) {
            AppLockUtil.copyFileToSdcard(this);
        }
        ((TextView) findViewById(R.id.broswer_start_way_text)).setText(R.string.browser_way_text);
        ((TextView) findViewById(R.id.broswer_start_way_one)).setText(R.string.browser_way_one);
        ((TextView) findViewById(R.id.broswer_start_way_two)).setText(R.string.browser_way_two);
        ((TextView) findViewById(R.id.text_file_path)).setText("file://" + Utils.DB_DIR + "/safebox.html");
    }

    @Override
    public void initCustActionBar(CustActionBar actionbar) {
        if (actionbar != null) {
            actionbar.setOnActionBarNotifyListener(mBackOnActionBarListener);
            actionbar.setTitle(R.string.start_items_browser);
        }
    }
}
