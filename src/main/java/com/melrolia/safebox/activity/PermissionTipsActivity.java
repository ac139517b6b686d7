/*
 * Shows a themed notice dialog with a message and a checkbox as soon as it is created. Agreeing
 * stores the checkbox state under permission_tips_never_show in the permission_tips_data
 * preferences. It then starts AppLoader with showAlertDialog set to false. Exit, or cancelling
 * with back, only finishes. The public key constants let other classes use the same preferences;
 * PrivacyStatementTipsActivity stores its own flag in this same file.
 */
package com.melrolia.safebox.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.melrolia.safebox.R;
import com.melrolia.safebox.contacts.utils.Utils;

public class PermissionTipsActivity extends Activity {
    /**
     * Public so other classes open the same preferences file and read the same keys.
     */
    public static final String PERMISSION_TIPS_DATA = "permission_tips_data";
    public static final String PERMISSION_TIPS_NEVER_SHOW = "permission_tips_never_show";
    public static final String SHOW_ALERT_DIALOG="showAlertDialog";
    private SharedPreferences mPermissionTipsSharedPreferences;
    private SharedPreferences mHideStateSharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPermissionTipsSharedPreferences = getSharedPreferences(PERMISSION_TIPS_DATA,
                Activity.MODE_PRIVATE);
        mHideStateSharedPreferences=getSharedPreferences("hide_start_data",Activity.MODE_PRIVATE);
        // The inflated view is themed through this wrapper so it matches the dialog, with the
        // custom theme from Lollipop on.
        Context contextTheme = new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Light);
        if(com.melrolia.safebox.contacts.utils.Utils.hasLollipop()){
            contextTheme = new ContextThemeWrapper(this, R.style.CustomDialogTheme);
        }
        View view = View.inflate(contextTheme, R.layout.permission_tips_view, null);
        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
        // The layout is shared with PrivacyStatementTipsActivity, which does not turn the checkbox
        // on; here it is made visible.
        checkBox.setVisibility(View.VISIBLE);
        TextView textView=(TextView) view.findViewById(R.id.message);
        textView.setText(R.string.prompt_message);
        AlertDialog.Builder builder = new AlertDialog.Builder(contextTheme);
        if(com.melrolia.safebox.contacts.utils.Utils.hasLollipop()){
            // On Lollipop and later the builder uses the same custom theme as the view.
            builder = new AlertDialog.Builder(this, R.style.CustomDialogTheme);
        }
        builder.setTitle(getString(R.string.app_name));
        builder.setView(view);
        builder.setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences.Editor editor =mPermissionTipsSharedPreferences.edit();
                // commit writes the value at once, so it is stored before the next activity
                // starts; an unchecked box stores false.
                editor.putBoolean(PERMISSION_TIPS_NEVER_SHOW,checkBox.isChecked()).commit();
                // With the hide flag set, AppLoader is enabled only for the moment it is started
                // and disabled right after.
                if (mHideStateSharedPreferences.getBoolean("isChecked",false)){
                    com.melrolia.safebox.util.Utils.setActivityEnable(PermissionTipsActivity.this,AppLoader.class);
                    Intent intent = new Intent(PermissionTipsActivity.this, AppLoader.class);
                    intent.putExtra(SHOW_ALERT_DIALOG, false);
                    startActivity(intent);
                    com.melrolia.safebox.util.Utils.setActivityDisabled(PermissionTipsActivity.this,AppLoader.class);
                }else {
                    Intent intent = new Intent(PermissionTipsActivity.this, AppLoader.class);
                    intent.putExtra(SHOW_ALERT_DIALOG, false);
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
        // Touching outside does not close the dialog; back cancels it, and the listener below then
        // finishes the activity.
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
