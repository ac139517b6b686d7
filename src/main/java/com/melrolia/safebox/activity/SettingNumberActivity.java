/*
 * Shows the current number in an edit box. On OK it stores the trimmed text under settingNumber in
 * the hide-start preferences; Cancel finishes without writing.
 */
package com.melrolia.safebox.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.melrolia.safebox.R;
import com.melrolia.safebox.view.CustActionBar;

/**
 * Edits the number that, when dialled, opens the hidden app (hide_start_data / settingNumber).
 */
public class SettingNumberActivity extends BaseActivity {
    private static final String KEY_DIAL_START_NUMBER = "settingNumber";
    private static final String VALUE_DIAL_START_NUMBER = "#1234";
    private static final String SETTING_PASSWORD_INFO_SEND = "setting_password_info_send";

    private EditText mNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settingnumber);
        // Uses the same preferences file that HideStartActivity uses for its hide-start data.
        final SharedPreferences prefs = getSharedPreferences(HideStartActivity.HIDE_START_DATA, MODE_PRIVATE);
        String current = getIntent().getStringExtra(SETTING_PASSWORD_INFO_SEND);
        // A value passed by the caller wins; otherwise the stored one is used, or #1234 when
        // nothing is stored yet.
        if (current == null) {
            current = prefs.getString(KEY_DIAL_START_NUMBER, VALUE_DIAL_START_NUMBER);
        }
        mNumber = (EditText) findViewById(R.id.setnumber);
        // After recreation, the EditText restores its own text, so the user's unsaved edit is not
        // overwritten; on a fresh start the cursor is placed at the end.
        if (savedInstanceState == null) {
            mNumber.setText(current);
            mNumber.setSelection(mNumber.length());
        }
        ((Button) findViewById(R.id.btn_dial_ok)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Surrounding spaces are dropped, so "  *99 " is saved as "*99". Blank input is
                // ignored and the screen stays open.
                String number = mNumber.getText().toString().trim();
                if (TextUtils.isEmpty(number)) {
                    return;
                }
                // commit writes synchronously, so the new number is on disk before the screen
                // closes.
                prefs.edit().putString(KEY_DIAL_START_NUMBER, number).commit();
                Toast.makeText(SettingNumberActivity.this, R.string.dial_succeed_modification,
                        Toast.LENGTH_SHORT).show();
                finish();
            }
        });
        ((Button) findViewById(R.id.btn_dial_cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void initCustActionBar(CustActionBar actionbar) {
        if (actionbar != null) {
            actionbar.setOnActionBarNotifyListener(mBackOnActionBarListener);
            actionbar.setTitle(R.string.start_items_contacts);
        }
    }
}
