/*
 * Shows the settings screen by placing a SettingFragment in the content view. Each notification
 * from a fragment ends in an OK-only alert whose title and message say whether a scan was
 * cancelled, finished or failed. onActivityResult handles unlock results and, depending on
 * is3rdLockScreen, either opens a password-setting screen, sends the task to the back or calls
 * onUnlockFakePass. Lifecycle callbacks report the page to AnalysisUtil.
 */
package com.melrolia.safebox.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.melrolia.safebox.AppInfoCollection.AppInfoConst;
import com.melrolia.safebox.R;
import com.melrolia.safebox.analysis.AnalysisUtil;
import com.melrolia.safebox.fragment.SettingFragment;
import com.melrolia.safebox.util.Constants;
import com.melrolia.safebox.util.Utils;
import com.melrolia.safebox.view.CustActionBar;

public class SettingActivity extends BaseActivity {
    /**
     * Request and result codes used to match unlock results in onActivityResult.
     */
    public static final int REQUEST_AUTHENTICATION = 100;
    public static final int RESULT_CODE_PWD_FAKE = 2;
    public static final int RESULT_CODE_PWD_RESUME_FINISH = 30;
    public static final int REQUEST_DISGUISE_PWD = 102;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is added only when the content view holds none, so a rebuilt activity keeps
        // the restored fragment instead of gaining a second.
        if (getFragmentManager().findFragmentById(android.R.id.content) == null) {
            final SettingFragment fragmentList = new SettingFragment();
            getFragmentManager().beginTransaction().add(android.R.id.content,
                    fragmentList, "list").commit();
        }
        getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.background));
    }

    @Override
    public void initCustActionBar(CustActionBar actionbar) {
        // A null action bar is ignored entirely, base-class setup included.
        if (actionbar != null) {
            actionbar.setOnActionBarNotifyListener(mOnActionBarNotifyListener);
            actionbar.setActionBarMode(CustActionBar.ACTION_CUST_NORMAL);
            actionbar.setTitle(R.string.setting);
            super.initCustActionBar(actionbar);
        }
    }

    @Override
    public void onActivityNotify(int cmd, Object obj) {
        super.onActivityNotify(cmd, obj);
        // Every call shows an alert. Commands other than the three dialog codes keep these default
        // scan-confirm title and message.
        int resIdTitle = R.string.setting_scan;
        int resIdMsg = R.string.setting_scan_msg_confirm;
        String message = getString(resIdMsg);
        String title = getString(resIdTitle);
        switch (cmd) {
            case Constants.MSG_DIALOG_CANCEL:
                resIdTitle = R.string.setting_scan;
                resIdMsg = R.string.setting_scan_cancel;
                message = getString(resIdMsg);
                title = getString(resIdTitle);
                break;
            case Constants.MSG_DIALOG_OK:
                resIdTitle = R.string.setting_scan;
                resIdMsg = R.string.setting_scan_finish;
                // The finish message is filled in with the scan restore directory.
                message = getString(resIdMsg, Utils.SCAN_RESTORE_DB_DIR);
                title = getString(resIdTitle);
                break;
            case Constants.MSG_DIALOG_FAIL:
                resIdTitle = R.string.setting_scan;
                resIdMsg = R.string.setting_scan_fail;
                message = getString(resIdMsg);
                title = getString(resIdTitle);
                break;
            default:
                break;
        }
        // Because the alert is not cancelable, only the OK button closes it.
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton
                (android.R.string.ok, new
                DialogInterface.OnClickListener() {
                    @Override
                    public void onClick
                            (android.content.DialogInterface
                                     dialog, int
                                     whichButton) {
                        dialog.dismiss();
                    }
                }).setCancelable(false)
                .create().show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The page is reported under two names, the literal and the AppInfoConst constant, and
        // onPause mirrors both.
        AnalysisUtil.onResume(this,"setting_view");
		AnalysisUtil.onResume(this,AppInfoConst.PAGE_SETTING_VIEW);
    }

    @Override
    protected void onPause() {
        super.onPause();
		AnalysisUtil.onPause(this,"setting_view");
        AnalysisUtil.onPause(this,AppInfoConst.PAGE_SETTING_VIEW);
    }

    @Override
    public void onStart() {
        super.onStart();
        AnalysisUtil.onStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        AnalysisUtil.onStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 返回业务
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * 解锁返回
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For the disguise-password request, result code 10 opens a password-setting screen again
        // under the same request code. It uses the system action when is3rdLockScreen is true, and
        // otherwise an in-app action pinned to this package.
        if (requestCode == REQUEST_DISGUISE_PWD) {
            if (is3rdLockScreen()) {
                if (resultCode == 10) {
                    setResumedBySelf(false);
                    Intent intent = new Intent("android.app.action.SET_NEW_PASSWORD");
                    startActivityForResult2(intent, REQUEST_DISGUISE_PWD);
                }
            } else {
                if (resultCode == 10) {
                    Intent intent = new Intent("android.app.safebox.action.SET_NEW_PASSWORD");
                    intent.setPackage(this.getPackageName());
                    startActivityForResult2(intent, REQUEST_DISGUISE_PWD);
                } else if (resultCode == RESULT_CODE_PWD_RESUME_FINISH) {
                    // Resume-finish sends the whole task to the back instead of finishing this
                    // activity.
                    moveTaskToBack(true);
                } else if (resultCode == RESULT_CODE_PWD_FAKE) {
                    onUnlockFakePass();
                }
            }
        } else if (requestCode == REQUEST_AUTHENTICATION) {
            // When is3rdLockScreen is true, any authentication result only leads to
            // setResumedBySelf(false).
            if (is3rdLockScreen()) {
                setResumedBySelf(false);
            } else {
                if (resultCode == RESULT_CODE_PWD_RESUME_FINISH) {
                    moveTaskToBack(true);
                } else if (resultCode == RESULT_CODE_PWD_FAKE) {
                    onUnlockFakePass();
                }
            }
        }
    }

    private CustActionBar.OnActionBarNotifyListener mOnActionBarNotifyListener = new CustActionBar.OnActionBarNotifyListener() {
        @Override
        public void onActionBarModeChange(int mode, int user) {
        }

        @Override
        public void onActionBarClick(int id) {
            switch (id) {
                // Only the back item is handled, and it goes through onBackPressed just like the
                // hardware key.
                case CustActionBar.ACTION_CUST_ITEM_ID_BACK:
                    SettingActivity.this.onBackPressed();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * True when Utils.isApkInstalled finds the named package installed on the device.
     */
    private boolean is3rdLockScreen() {
        return Utils.isApkInstalled(this, "com.melrolia.identitycheck");
    }
}
