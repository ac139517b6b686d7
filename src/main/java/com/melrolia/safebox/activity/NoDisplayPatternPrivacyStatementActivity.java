/*
 * Sets the window title to privacy_statement and fills the privacy_page text view with
 * about_privacy_text; as a plain Activity, it has none of BaseActivity's behaviour.
 */
package com.melrolia.safebox.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.melrolia.safebox.R;

/**
 * Shows the privacy statement without asking for the lock.
 */
public class NoDisplayPatternPrivacyStatementActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.privacy_statement);
        setContentView(R.layout.privacy_page);
        ((TextView) findViewById(R.id.text)).setText(R.string.about_privacy_text);
    }
}
