/*
 * A settings screen whose switch, once the user confirms a dialog, disables the AppLoader and
 * ShareSolveActivity components and shows the view mVictim. Turning the switch off re-enables both
 * components and hides mVictim. Each choice is saved in the "hide_start_data" preferences, and
 * onCreate restores it. Turning the switch on first needs READ_PHONE_STATE: permissionCheck shows
 * a rationale dialog or requests the permission directly, and onRequestPermissionsResult shows the
 * same confirmation dialog once the permission is granted. The field mCheckAgain is shared between
 * the denial paths and the switch-off branch, so resetting the switch after a refusal does not
 * open the "display again" dialog. Lifecycle callbacks forward page and session events to
 * AnalysisUtil.
 */
package com.melrolia.safebox.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.melrolia.safebox.AppInfoCollection.AppInfoConst;
import com.melrolia.safebox.R;
import com.melrolia.safebox.analysis.AnalysisUtil;
import com.melrolia.safebox.applock.AppLockUtil;
import com.melrolia.safebox.share.ShareSolveActivity;
import com.melrolia.safebox.util.Utils;
import com.melrolia.safebox.view.CustActionBar;

/**
 * The activity listens to its own switch, so programmatic setChecked calls made in the denial
 * paths go through onCheckedChanged just like user taps.
 */
public class HideStartActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {

    private Switch mSwitch;
    private TextView mStartView;
    private LinearLayout mLayoutdial;
    private LinearLayout mLayoutbrowser;
    private SharedPreferences mSharedPreferences;
    /**
     * Set in onCreate to the stored dial string, but the displayed texts and the intent extra
     * reread the preference each time instead of using this field.
     */
    private String mText;
    private static final String KEY_DIAL_START_NUMBER = "settingNumber";
    /**
     * Default stored under KEY_DIAL_START_NUMBER and shown in the prompts until another value is
     * saved under that key.
     */
    private static final String VALUE_DIAL_START_NUMBER = "#1234";
    private static final String SETTING_PASSWORD_INFO_SEND = "setting_password_info_send";

    /**
     * Its visibility is the second piece of saved state: VISIBLE after hiding is confirmed, GONE
     * after display is restored, and INVISIBLE when nothing has been stored yet.
     */
    private View mVictim;

    public final static String HIDE_START_DATA = "hide_start_data";
    public final static String SWITCH_STATE = "isChecked";
    public final static String VIEW_STATE = "view_state";
    private final static int MY_PERMISSION_REQUEST_READ_PHONE_STATE = 0;
    private final static int MY_PERMISSION_REQUEST_READ_PHONE_STATE_AGAIN = 1;
    /**
     * Cleared by every denial path just before the switch is forced off, so the resulting
     * onCheckedChanged(false) skips the confirmation dialog. It is set back to true whenever the
     * permission is found granted in that branch.
     */
    private boolean mCheckAgain = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hide_start_layout);
        mVictim = findViewById(R.id.invisible);
        mStartView = (TextView) findViewById(R.id.start_items_text);

        mLayoutdial = (LinearLayout) findViewById(R.id.contacts);
        mLayoutbrowser = (LinearLayout) findViewById(R.id.browser);
        // Mode 0 is Context.MODE_PRIVATE. The same preferences file holds the switch state, the
        // view state and the dial string.
        mSharedPreferences = getSharedPreferences(HIDE_START_DATA, 0);
        Boolean checked = mSharedPreferences.getBoolean(SWITCH_STATE, false);
        mText = mSharedPreferences.getString(KEY_DIAL_START_NUMBER, VALUE_DIAL_START_NUMBER);
        // When the key is absent, getString returns the default, so this also covers a first
        // launch. The default is then written out explicitly, which means later reads find a
        // stored value.
        if (mSharedPreferences.getString(KEY_DIAL_START_NUMBER, VALUE_DIAL_START_NUMBER).equals(VALUE_DIAL_START_NUMBER)) {
            setSettingNumber();
        }

        // INVISIBLE is used when nothing has been saved yet, which is distinct from the GONE
        // written when the user restores display.
        int state = mSharedPreferences.getInt(VIEW_STATE, View.INVISIBLE);
        mSwitch = (Switch) findViewById(R.id.switchBtn);
        // Restored before the listener is attached at the next step, so setting the saved state
        // does not trigger onCheckedChanged and no dialog appears on launch.
        mSwitch.setChecked(checked);
        mVictim.setVisibility(state);
        if (mSwitch != null) {
            mSwitch.setOnCheckedChangeListener(this);
        }
        // The prompt string is a format pattern. The current dial string is substituted into it,
        // for example the default "#1234" on a fresh install.
        mStartView.setText(String.format(getResources().getString(R.string.start_items_contacts_prompt), mSharedPreferences
                .getString(KEY_DIAL_START_NUMBER, VALUE_DIAL_START_NUMBER)));

        mLayoutdial.setClickable(true);
        mLayoutdial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intentnumber = new Intent(HideStartActivity.this, SettingNumberActivity.class);
                // Hands the currently stored dial string to SettingNumberActivity so it can show
                // the existing value.
                intentnumber.putExtra(SETTING_PASSWORD_INFO_SEND,
                        mSharedPreferences.getString(KEY_DIAL_START_NUMBER, VALUE_DIAL_START_NUMBER));
                startActivity2(intentnumber);
            }
        });

        mLayoutbrowser.setClickable(true);
        mLayoutbrowser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intentbrowser = new Intent(HideStartActivity.this, BrowserActivity.class);
                startActivity2(intentbrowser);
            }
        });
    }

    /**
     * Returning from another activity in this stack (for example SettingNumberActivity) goes
     * through onRestart, so the prompt is rebuilt here to pick up a dial string that may have been
     * changed there.
     */
    protected void onRestart() {
        mStartView.setText(String.format(getResources().getString(R.string.start_items_contacts_prompt), mSharedPreferences
                .getString(KEY_DIAL_START_NUMBER, VALUE_DIAL_START_NUMBER)));

        super.onRestart();
    }

    /**
     * Writes synchronously with commit, so the default is on disk before onCreate continues.
     */
    private void setSettingNumber() {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(KEY_DIAL_START_NUMBER, VALUE_DIAL_START_NUMBER);
        editor.commit();

    }

    /**
     * Checked means the user wants to hide. Without READ_PHONE_STATE the switch stays checked
     * while permissionCheck runs, and nothing is persisted until the confirmation dialog's OK
     * button is pressed.
     */
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {

            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                permissionCheck();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.start_items_dialog_title);
                // Runtime permissions exist from API 23 on, so only those devices get the extra
                // sentence about the phone permission appended to the message.
                if (android.os.Build.VERSION.SDK_INT >= 23) {
                    builder.setMessage(String.format(getResources().getString(R.string.start_items_dialog_message),
                            mSharedPreferences.getString(KEY_DIAL_START_NUMBER, VALUE_DIAL_START_NUMBER))
                            + getResources().getString(R.string.dial_need_phone_permission));
                } else {
                    builder.setMessage(String.format(getResources().getString(R.string.start_items_dialog_message),
                            mSharedPreferences.getString(KEY_DIAL_START_NUMBER, VALUE_DIAL_START_NUMBER)));
                }
                builder.setPositiveButton(R.string.start_items_dialog_ok, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface arg0, int arg1) {
                        // Before hiding, AppLockUtil is asked whether its browser file is missing,
                        // and the file is copied out only in that case.
                        if (AppLockUtil.isBrowserFileMissing()) {
                            AppLockUtil.copyFileToSdcard(getApplicationContext());
                        }
                        // Hide the launcher entry and share target
                        mVictim.setVisibility(View.VISIBLE);
                        Utils.setActivityDisabled(getApplicationContext(), AppLoader.class);
                        Utils.setActivityDisabled2(getApplicationContext(), ShareSolveActivity.class);

                        AnalysisUtil.onEvent(HideStartActivity.this, "hide_safebox_switch_button", "hide_safebox_switch_button", 1);
                        AnalysisUtil.onEvent(HideStartActivity.this, AppInfoConst.PAGE_HIDE_SAFEBOX_VIEW, Short.valueOf((short) AppInfoConst.FUNC_HIDE_SAFEBOX_SWITCH_BUTTON),
                                "hide_safebox_view");
                        // The visibility is read back from the view rather than hard-coded, so the
                        // stored VIEW_STATE matches what onCreate will restore (VISIBLE here).
                        int state = mVictim.getVisibility();
                        SharedPreferences.Editor editor = mSharedPreferences.edit();
                        editor.putBoolean(SWITCH_STATE, true);
                        editor.putInt(VIEW_STATE, state);
                        editor.commit();
                    }
                });

                AlertDialog dialog = builder.create();
                // The dialog has only a positive button and cannot be dismissed by back or outside
                // touches, so once it is shown the hiding steps run only through OK.
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
                dialog.show();
            }

        } else {

            // If the permission is now granted, any earlier denial no longer counts, so a real
            // uncheck by the user shows the dialog again.
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE)
                    == PackageManager.PERMISSION_GRANTED) {
                mCheckAgain = true;
            }
            // When false, this uncheck came from a denial path, so it returns without any dialog
            // and without changing the stored preferences.
            if (mCheckAgain) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // String.format is called with no arguments here, so the message is the resource
                // text run through the formatter with nothing substituted.
                builder.setTitle(R.string.switch_to_display_dialog)
                        .setMessage(String.format(getResources().getString(R.string.switch_to_display_dialog_message)))
                        .setPositiveButton(R.string.switch_to_display_dialog_ok, new android.content.DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(android.content.DialogInterface arg0, int arg1) {
                                // GONE is then saved as VIEW_STATE, so the next onCreate restores
                                // GONE rather than the INVISIBLE default.
                                mVictim.setVisibility(View.GONE);
                                Utils.setActivityEnable(getApplicationContext(), AppLoader.class);
                                Utils.setActivityEnable2(getApplicationContext(), ShareSolveActivity.class);
                                int state = mVictim.getVisibility();
                                SharedPreferences.Editor editor = mSharedPreferences.edit();
                                editor.putBoolean(SWITCH_STATE, false);
                                editor.putInt(VIEW_STATE, state);
                                editor.commit();
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
                dialog.show();
            }
        }
    }

    @Override
    public void initCustActionBar(CustActionBar actionbar) {
        // A null action bar is ignored entirely, including the call to the superclass.
        if (null != actionbar) {
            // Routes action-bar clicks to mOnActionBarNotifyListener, which only handles the back
            // item.
            actionbar.setOnActionBarNotifyListener(mOnActionBarNotifyListener);
            actionbar.setActionBarMode(CustActionBar.ACTION_CUST_NORMAL);
            actionbar.setTitle(R.string.hide_start);
            super.initCustActionBar(actionbar);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The page is reported twice, once under a literal name and once under the AppInfoConst
        // page constant, to two AnalysisUtil overloads. onResume mirrors these calls.
        AnalysisUtil.onPause(this, "hide_safebox_view");
        AnalysisUtil.onPause(this, AppInfoConst.PAGE_HIDE_SAFEBOX_VIEW);

    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalysisUtil.onResume(this, "hide_safebox_view");
        AnalysisUtil.onResume(this, AppInfoConst.PAGE_HIDE_SAFEBOX_VIEW);

    }

    @Override
    public void onStart() {
        super.onStart();
        // The session start is paired with AnalysisUtil.onStop in onStop.
        AnalysisUtil.onStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        AnalysisUtil.onStop(this);
    }

    /**
     * Called only from onCheckedChanged, when the switch is turned on without READ_PHONE_STATE.
     * The two branches use different request codes, so onRequestPermissionsResult knows whether a
     * rationale was shown first.
     */
    private void permissionCheck() {

        // The platform returns true when the user has denied the permission before without
        // choosing to stop being asked, so an explanation comes before asking again.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
            // Show an expanation to the user *asynchronously* -- don't block
            // this thread waiting for the user's response! After the user
            // sees the explanation, try again to request the permission.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // On Lollipop and later, the plain builder is replaced with one using
            // CustomDialogTheme before any content is set.
            if (com.melrolia.safebox.contacts.utils.Utils.hasLollipop()) {
                builder = new AlertDialog.Builder(this, R.style.CustomDialogTheme);
            }
            builder.setTitle(getString(R.string.app_name));
            builder.setMessage(R.string.permission_request).setCancelable(false);
            builder.setPositiveButton(R.string.understand, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // The _AGAIN request code sends the answer to the second case of
                    // onRequestPermissionsResult, which resets the switch on denial without
                    // offering the settings page.
                    ActivityCompat.requestPermissions(HideStartActivity.this, new String[] { Manifest.permission.READ_PHONE_STATE },
                            MY_PERMISSION_REQUEST_READ_PHONE_STATE_AGAIN);
                }
            });
            builder.setNegativeButton(R.string.permission_click_cance, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // The flag is cleared before unchecking, so the onCheckedChanged(false) that
                    // setChecked triggers skips the display dialog.
                    mCheckAgain = false;
                    mSwitch.setChecked(false);
                }
            });
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            // A cancel is handled the same way as the negative button, so the switch does not stay
            // checked while no request is pending.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    mCheckAgain = false;
                    mSwitch.setChecked(false);
                }
            });
            dialog.show();

        } else {

            // No rationale is needed, for example on a first request or when the user has chosen
            // not to be asked again. The platform then decides whether to show its prompt.
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.READ_PHONE_STATE },
                    MY_PERMISSION_REQUEST_READ_PHONE_STATE);

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Both request codes come from permissionCheck. On a grant, each case shows the same
        // confirmation dialog as onCheckedChanged, and only its OK button persists the change.
        switch (requestCode) {
        case MY_PERMISSION_REQUEST_READ_PHONE_STATE:
            // An empty result array, which Android delivers when the request is interrupted, falls
            // into the denial branch.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.start_items_dialog_title);
                if (android.os.Build.VERSION.SDK_INT >= 23) {
                    builder.setMessage(String.format(getResources().getString(R.string.start_items_dialog_message),
                            mSharedPreferences.getString(KEY_DIAL_START_NUMBER, VALUE_DIAL_START_NUMBER))
                            + getResources().getString(R.string.dial_need_phone_permission));
                } else {
                    builder.setMessage(String.format(getResources().getString(R.string.start_items_dialog_message),
                            mSharedPreferences.getString(KEY_DIAL_START_NUMBER, VALUE_DIAL_START_NUMBER)));
                }
                builder.setPositiveButton(R.string.start_items_dialog_ok, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface arg0, int arg1) {
                        if (AppLockUtil.isBrowserFileMissing()) {
                            AppLockUtil.copyFileToSdcard(getApplicationContext());
                        }
                        mVictim.setVisibility(View.VISIBLE);
                        Utils.setActivityDisabled(getApplicationContext(), AppLoader.class);
                        Utils.setActivityDisabled2(getApplicationContext(), ShareSolveActivity.class);

                        AnalysisUtil.onEvent(HideStartActivity.this, "hide_safebox_switch_button", "hide_safebox_switch_button", 1);
                        AnalysisUtil.onEvent(HideStartActivity.this, AppInfoConst.PAGE_HIDE_SAFEBOX_VIEW, Short.valueOf((short) AppInfoConst.FUNC_HIDE_SAFEBOX_SWITCH_BUTTON),
                                "hide_safebox_view");
                        int state = mVictim.getVisibility();
                        SharedPreferences.Editor editor = mSharedPreferences.edit();
                        editor.putBoolean(SWITCH_STATE, true);
                        editor.putInt(VIEW_STATE, state);
                        editor.commit();
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
                dialog.show();

            } else {
                // A rationale still being available means a plain denial, so the switch is
                // silently reset using the mCheckAgain guard.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
                    mCheckAgain = false;
                    mSwitch.setChecked(false);
                } else {
                    // Permission permanently denied: offer to open the app's settings page
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    // Same themed-builder swap as in permissionCheck.
                    if (com.melrolia.safebox.contacts.utils.Utils.hasLollipop()) {
                        builder = new AlertDialog.Builder(this, R.style.CustomDialogTheme);
                    }
                    builder.setTitle(getString(R.string.app_name));
                    // The permission_setting text is a format pattern into which the app name is
                    // substituted.
                    String str = String.format(this.getResources().getString(R.string.permission_setting), getString(R.string.app_name));
                    builder.setMessage(str)
                            .setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    // A "package:" URI with this app's own package name opens the
                                    // system details page for this app, where permissions can be
                                    // granted by hand.
                                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                                    intent.setData(uri);
                                    // On this path the switch stays checked and no preference is
                                    // written, so the stored SWITCH_STATE is unchanged.
                                    startActivity(intent);

                                }
                            }).setNegativeButton(R.string.permission_click_cance, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0, int arg1) {
                                    mCheckAgain = false;
                                    mSwitch.setChecked(false);
                                }
                            });
                    AlertDialog dialog = builder.create();
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setCancelable(false);
                    dialog.show();
                }

            }
            break;
        // After a rationale was shown, any denial simply resets the switch. There is no second
        // check for permanent denial here.
        case MY_PERMISSION_REQUEST_READ_PHONE_STATE_AGAIN:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.start_items_dialog_title);
                if (android.os.Build.VERSION.SDK_INT >= 23) {
                    builder.setMessage(String.format(getResources().getString(R.string.start_items_dialog_message),
                            mSharedPreferences.getString(KEY_DIAL_START_NUMBER, VALUE_DIAL_START_NUMBER))
                            + getResources().getString(R.string.dial_need_phone_permission));
                } else {
                    builder.setMessage(String.format(getResources().getString(R.string.start_items_dialog_message),
                            mSharedPreferences.getString(KEY_DIAL_START_NUMBER, VALUE_DIAL_START_NUMBER)));
                }
                builder.setPositiveButton(R.string.start_items_dialog_ok, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface arg0, int arg1) {
                        if (AppLockUtil.isBrowserFileMissing()) {
                            AppLockUtil.copyFileToSdcard(getApplicationContext());
                        }
                        mVictim.setVisibility(View.VISIBLE);
                        Utils.setActivityDisabled(getApplicationContext(), AppLoader.class);
                        Utils.setActivityDisabled2(getApplicationContext(), ShareSolveActivity.class);

                        AnalysisUtil.onEvent(HideStartActivity.this, "hide_safebox_switch_button", "hide_safebox_switch_button", 1);
                        AnalysisUtil.onEvent(HideStartActivity.this, AppInfoConst.PAGE_HIDE_SAFEBOX_VIEW, Short.valueOf((short) AppInfoConst.FUNC_HIDE_SAFEBOX_SWITCH_BUTTON),
                                "hide_safebox_view");
                        int state = mVictim.getVisibility();
                        SharedPreferences.Editor editor = mSharedPreferences.edit();
                        editor.putBoolean(SWITCH_STATE, true);
                        editor.putInt(VIEW_STATE, state);
                        editor.commit();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
                dialog.show();
            } else {
                // Same order as the other denial paths: the flag is cleared first so the triggered
                // uncheck stays silent.
                mCheckAgain = false;
                mSwitch.setChecked(false);
            }
            break;
        }
    }

    /**
     * Mode changes are ignored. Only the back item is acted on, and it behaves like the hardware
     * back key.
     */
    private CustActionBar.OnActionBarNotifyListener mOnActionBarNotifyListener = new CustActionBar.OnActionBarNotifyListener() {
        @Override
        public void onActionBarModeChange(int mode, int userMode) {
        }

        @Override
        public void onActionBarClick(int id) {
            switch (id) {
            case CustActionBar.ACTION_CUST_ITEM_ID_BACK:
                onBackPressed();
                break;
            }
        }
    };
}
