/*
 * Shows a privacy statement notice in a themed dialog as soon as it is created. An underlined
 * label opens NoDisplayPatternPrivacyStatementActivity on top while the dialog stays behind.
 * Agreeing stores never_show_privacy_statement as true in the permission_tips_data preferences and
 * starts AppLoader with no extras. When the hide flag is set, AppLoader is enabled only for the
 * moment it is started. Exit, or cancelling with back, only finishes, and nothing is stored.
 */
package com.melrolia.safebox.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

import com.melrolia.safebox.R;
import com.melrolia.safebox.contacts.utils.Utils;

public class PrivacyStatementTipsActivity extends Activity {
    public static final String NEVER_SHOW_PRIVACY_STATEMENT = "never_show_privacy_statement";
    public static final int REQUEST_CODE_NORMAL = 1000;
    private SharedPreferences mPrivacyStatementSharedPreferences;
    private SharedPreferences mHideStateSharedPreferences;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the same preferences file as PermissionTipsActivity, so both tips flags are kept in
        // one place.
        mPrivacyStatementSharedPreferences = getSharedPreferences(PermissionTipsActivity.PERMISSION_TIPS_DATA,
                Activity.MODE_PRIVATE);
        mHideStateSharedPreferences=getSharedPreferences("hide_start_data",Activity.MODE_PRIVATE);
        Context contextTheme = new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Light);
        if(com.melrolia.safebox.contacts.utils.Utils.hasLollipop()){
            contextTheme = new ContextThemeWrapper(this, R.style.CustomDialogTheme);
        }
        // This is the layout PermissionTipsActivity uses; here the privacy statement label is made
        // visible instead of the checkbox.
        View view = View.inflate(contextTheme, R.layout.permission_tips_view, null);
        TextView textView=(TextView) view.findViewById(R.id.message);
        textView.setText(R.string.privacy_statement_prompt_message);
        TextView privacy_statement=(TextView) view.findViewById(R.id.privacy_statement);
        privacy_statement.setVisibility(View.VISIBLE);
        // The label is underlined so that it reads as a link.
        privacy_statement.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        privacy_statement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The statement opens on top of this activity, and the dialog is still showing
                // when the user comes back.
                Intent intent = new Intent(PrivacyStatementTipsActivity.this, NoDisplayPatternPrivacyStatementActivity.class);
                startActivity(intent);
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(contextTheme);
        if(com.melrolia.safebox.contacts.utils.Utils.hasLollipop()){
            builder = new AlertDialog.Builder(this, R.style.CustomDialogTheme);
        }
        builder.setTitle(R.string.prompt_title);
        builder.setView(view);
        builder.setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Agreeing always stores true; there is no checkbox here to choose otherwise.
                mPrivacyStatementSharedPreferences.edit().putBoolean(NEVER_SHOW_PRIVACY_STATEMENT, true).commit();
                // With the hide flag set, AppLoader is enabled only for the moment it is started
                // and disabled right after.
                if (mHideStateSharedPreferences.getBoolean("isChecked",false)){
                    com.melrolia.safebox.util.Utils.setActivityEnable(PrivacyStatementTipsActivity.this,AppLoader.class);
                    Intent intent = new Intent(PrivacyStatementTipsActivity.this, AppLoader.class);
                    // Unlike the other tips activities, no extra is put on this intent.
                    startActivity(intent);
                    com.melrolia.safebox.util.Utils.setActivityDisabled(PrivacyStatementTipsActivity.this,AppLoader.class);
                }else {
                    Intent intent = new Intent(PrivacyStatementTipsActivity.this, AppLoader.class);
                    startActivity(intent);
                }
                finish();
            }
        });
        builder.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        dialog.show();
    }
}
