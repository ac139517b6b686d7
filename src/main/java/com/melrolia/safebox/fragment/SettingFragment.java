/*
 * Builds the settings screen from the settings_preference XML and keeps its entries in step with
 * the lock state. onCreate binds the timeout list and the authentication, disguise-password,
 * password-protection and scan entries, and routes their changes and clicks back to this fragment.
 * onResume decides again whether the disguise entry is shown and what its summary says, because
 * the lock state can change while another screen is open. Clicks open a dialog or start an
 * activity through BaseActivity.startActivityForResult2, choosing the target by whether a separate
 * lock-screen package is installed. Timeout changes are saved to SettingPreference before kickdog
 * is called on SafeboxKeyGuard, and analytics calls follow the start, resume, pause and stop
 * callbacks.
 */
package com.melrolia.safebox.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.melrolia.safebox.R;
import com.melrolia.safebox.SettingPreference;
import com.melrolia.safebox.activity.BaseActivity;
import com.melrolia.safebox.activity.SettingActivity;
import com.melrolia.safebox.analysis.AnalysisUtil;
import com.melrolia.safebox.lock.pwdchecker.PwdChecker;
import com.melrolia.safebox.service.SafeboxKeyGuard;
import com.melrolia.safebox.util.Constants;
import com.melrolia.safebox.util.SDCardUtils;
import com.melrolia.safebox.util.SmartToast;
import com.melrolia.safebox.util.Utils;

/**
 * Several entries depend on whether the com.melrolia.identitycheck package is installed: the
 * authentication title, which activity each click opens, and whether password protection is shown.
 */
public class SettingFragment extends BasePreferenceFragment implements Preference.OnPreferenceChangeListener,
        Preference.OnPreferenceClickListener {

    /**
     * These keys must match the settings XML, because the found preferences are cast and used
     * without null checks except for the disguise entry.
     */
    private static final String KEY_TIMEOUT = "timeout_preference";
    private static final String KEY_AUTHENTICATION = "authentication_preference";
    private static final String KEY_DISGUISE_PWD = "disguise_pwd_preference";
    private static final String KEY_PWD_PROTECTION = "password_questions";
    private static final String KEY_SCAN = "setting_scan";
    private static final String KEY_ABOUT = "setting_about";
    /**
     * mDisguisePwd is kept after it is removed from the screen, so onResume can add the same
     * object back.
     */
    private ListPreference mTimeoutPreference;
    private PreferenceScreen mAuthentication;
    private PreferenceScreen mDisguisePwd;
    private PreferenceScreen mRestore;
    private PreferenceScreen mAbout;
    private PreferenceScreen mPwdProtection;
    /**
     * Screen name passed to every analytics call in this fragment.
     */
    private static final String SETTING_VIEW = "setting_view";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_preference);
        mTimeoutPreference = (ListPreference) findPreference(KEY_TIMEOUT);
        mTimeoutPreference.setOnPreferenceChangeListener(this);
        // The stored timeout becomes the list's current value; its string must match one of the
        // entry values for the summary to name it.
        int timeout = SettingPreference.getTimeout(getActivity());
        mTimeoutPreference.setValue(String.valueOf(timeout));
        updateTimeoutSummary(timeout);

        mAuthentication = (PreferenceScreen) findPreference(KEY_AUTHENTICATION);
        mAuthentication.setOnPreferenceClickListener(this);
        // The title depends only on whether the separate lock-screen package is installed at
        // creation time.
        if (is3rdLockScreen()) {
            mAuthentication.setTitle(R.string.setting_identity_authentication);
        } else {
            mAuthentication.setTitle(R.string.setting_password_set);
        }

        mDisguisePwd = (PreferenceScreen) findPreference(KEY_DISGUISE_PWD);
        mDisguisePwd.setOnPreferenceClickListener(this);

        mPwdProtection = (PreferenceScreen) findPreference(KEY_PWD_PROTECTION);
        mPwdProtection.setOnPreferenceClickListener(this);

        mRestore = (PreferenceScreen) findPreference(KEY_SCAN);
        mRestore.setOnPreferenceClickListener(this);

        //if airsigner is enabled,hide disguise pwd
        if (isDrateRexLocked() && mDisguisePwd != null) {
            // Removed once at creation; onResume repeats the check each time the screen returns.
            getPreferenceScreen().removePreference(mDisguisePwd);
        }
    }

    /**
     * Returns the PwdChecker.isDrateRexSet result unchanged.
     */
    private boolean isDrateRexLocked() {
        boolean isDrateRexLocked;
        if (PwdChecker.isDrateRexSet(getActivity())) {
            isDrateRexLocked = true;
        } else {
            isDrateRexLocked = false;
        }
        return isDrateRexLocked;
    }

    @Override
    public void onResume() {
        super.onResume();
        //if airsigner is enabled,hide disguise pwd
        if (isDrateRexLocked() && mDisguisePwd != null) {
            getPreferenceScreen().removePreference(mDisguisePwd);
        } else if (!isDrateRexLocked()) {
            // Re-adds the disguise entry only when it is absent from the screen, so it is never
            // added twice when the DrateRex state flips back between resumes.
            PreferenceScreen disguisePwd = (PreferenceScreen) findPreference(KEY_DISGUISE_PWD);
            if (disguisePwd == null && mDisguisePwd != null) {
                getPreferenceScreen().addPreference(mDisguisePwd);
            }
        }
        // True means a disguise password exists; it is inverted when passed to
        // updateDisguiseSummary, which takes an isOff flag.
        boolean isSetDisguisePwd;
        // This block runs after the DrateRex block, so an unsupported identitycheck version removes
        // the disguise entry even if it was just re-added.
        if (is3rdLockScreen()) {
            if (!is3rdLockScreenVersionSupport()) {
                getPreferenceScreen().removePreference(mDisguisePwd);
            }
            // Mode 0 means no disguise password is set; any other mode counts as set.
            int lockScreenMode = PwdChecker.isFakeSet(getActivity());
            if (lockScreenMode == 0) {
                isSetDisguisePwd = false;
            } else {
                isSetDisguisePwd = true;
            }
            // The protection entry is removed whenever the lock-screen package is present, and
            // nothing in this fragment adds it back.
            getPreferenceScreen().removePreference(mPwdProtection);
        } else {
            isSetDisguisePwd = PwdChecker.isFakePwdSet(getActivity());
        }
        if (mDisguisePwd != null) {
            updateDisguiseSummary(!isSetDisguisePwd);
        }
        // Page tracking is reported twice, once by screen name and once by numeric id, and is
        // paired with the calls in onPause.
        AnalysisUtil.onResume(getActivity(), SETTING_VIEW);
        AnalysisUtil.onResume(getActivity(), 2321);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // All branches run inside the try, so any exception while opening a dialog or activity
        // shows a load-error toast instead of escaping.
        String key = preference.getKey();
        try {
            if (KEY_AUTHENTICATION.equals(key)) {
                if (is3rdLockScreen()) {
                    // With the lock-screen package installed, authentication is changed through a
                    // TaskDialog in MODE_ID_AUTH_MODIFY rather than through an activity.
                    TaskDialog dialog = new TaskDialog(getFragmentManager(), null,
                            TaskDialog.MODE_ID_AUTH_MODIFY, 0);
                    dialog.show(getFragmentManager(), "SETTING_ID_AUTH_MODIFY");
                } else {
                    // This action is started without a package restriction and returns under
                    // REQUEST_AUTHENTICATION.
                    Intent intent = new Intent("com.melrolia.safebox.identitycheck.instruction");
                    ((BaseActivity) getActivity()).startActivityForResult2(intent, SettingActivity.REQUEST_AUTHENTICATION);
                }
            } else if (KEY_DISGUISE_PWD.equals(key)) {
                if (is3rdLockScreen()) {
                    // The fake_pwd extra asks for the disguise password; both branches return
                    // under REQUEST_DISGUISE_PWD.
                    Intent intent = new Intent("com.melrolia.identitycheck.set_password");
                    intent.putExtra("fake_pwd", true);
                    ((BaseActivity) getActivity()).startActivityForResult2(intent, SettingActivity.REQUEST_DISGUISE_PWD);
                } else {
                    Intent intent =
                            new Intent("com.melrolia.safebox.identitycheck.set_password");
                    // setPackage limits resolution of the action to this app's own package.
                    intent.setPackage(getActivity().getPackageName());
                    intent.putExtra("fake_pwd", true);
                    ((BaseActivity) getActivity()).startActivityForResult2(intent, SettingActivity.REQUEST_DISGUISE_PWD);
                }
                AnalysisUtil.onEvent(getActivity(), "fake_space_pwd_setting_button", "fake_space_pwd_setting_button", 1);
                AnalysisUtil.onEvent(getActivity(), 2321,
                        (short) 2026, SETTING_VIEW);
            } else if (KEY_PWD_PROTECTION.equals(key)) {
                // Password protection reuses REQUEST_AUTHENTICATION as its request code.
                Intent intent = new Intent("com.melrolia.safebox.identitycheck.set_protection");
                ((BaseActivity) getActivity()).startActivityForResult2(intent, SettingActivity.REQUEST_AUTHENTICATION);
            } else if (KEY_SCAN.equals(key)) {
                if (Utils.isNeedSdCardTipDialog(getActivity(), SDCardUtils.TYPE_SDCARD)) {
                    // When a tip is needed, the SD card dialog receives this fragment, which
                    // handles REQ_PICK_SDCARD_PATH in onActivityResult; otherwise the scan dialog
                    // opens directly.
                    Utils.getSdCardUriDialog(getActivity(),SettingFragment.this);
                } else {
                    TaskScanFileDialog dialogRestore = new TaskScanFileDialog();
                    dialogRestore.show(getFragmentManager(), "SCAN");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            SmartToast.makeText(getActivity(), R.string.toast_load_error, Toast.LENGTH_SHORT).show();
        }

        // Returns false in every case, including after an exception.
        return false;
    }

    private boolean is3rdLockScreen() {
        return Utils.isApkInstalled(getActivity(), "com.melrolia.identitycheck");
    }

    private boolean is3rdLockScreenVersionSupport() {
        // Passes a minimum version number for the lock-screen package; below it, onResume removes
        // the disguise entry.
        return Utils.isApkVersionSupport(getActivity(), 4003001, "com.melrolia.identitycheck");
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String key = preference.getKey();
        if (KEY_TIMEOUT.equals(key)) {
            // newValue is one of the list's entry-value strings, so it parses as an int.
            int value = Integer.parseInt((String) newValue);
            SettingPreference.setTimeout(getActivity(), value);
            updateTimeoutSummary(value);
            // kickdog is called only after the new timeout is saved.
            SafeboxKeyGuard.getInstance(getActivity().getApplicationContext()).kickdog();

            // Integer.MAX_VALUE is the never-time-out value; the other values are compared as
            // given, for example 60000 logs time_out_1_minute with id 2019, and any unlisted value
            // is saved but logs nothing.
            if (value == Integer.MAX_VALUE) {
                AnalysisUtil.onEvent(getActivity(), "time_out_never", "time_out_never", 1);
                AnalysisUtil.onEvent(getActivity(), 2321,
                        (short) 2017, SETTING_VIEW);
            } else if (value == 30000) {
                AnalysisUtil.onEvent(getActivity(), "time_out_30_seconds", "time_out_30_seconds", 1);
                AnalysisUtil.onEvent(getActivity(), 2321,
                        (short) 2018, SETTING_VIEW);
            } else if (value == 60000) {
                AnalysisUtil.onEvent(getActivity(), "time_out_1_minute", "time_out_1_minute", 1);
                AnalysisUtil.onEvent(getActivity(), 2321,
                        (short) 2019, SETTING_VIEW);
            } else if (value == 120000) {
                AnalysisUtil.onEvent(getActivity(), "time_out_2_minutes", "time_out_2_minutes", 1);
                AnalysisUtil.onEvent(getActivity(), 2321,
                        (short) 2020, SETTING_VIEW);
            } else if (value == 300000) {
                AnalysisUtil.onEvent(getActivity(), "time_out_5_minutes", "time_out_5_minutes", 1);
                AnalysisUtil.onEvent(getActivity(), 2321,
                        (short) 2021, SETTING_VIEW);
            }
        } else if (KEY_AUTHENTICATION.equals(key)) {

        } else if (KEY_DISGUISE_PWD.equals(key)) {
        }
        // Returning true lets the ListPreference keep the new value.
        return true;
    }

    /**
     * Finds the entry whose value equals curValue; with no match the first entry is used. For
     * values {30000, 60000} and curValue 60000, best becomes 1 and entries[1] becomes the summary.
     */
    private void updateTimeoutSummary(int curValue) {
        ListPreference lp = mTimeoutPreference;
        CharSequence[] entries = lp.getEntries();
        CharSequence[] values = lp.getEntryValues();
        int best = 0;
        for (int i = 0; i < values.length; i++) {
            // Parsed as a long and compared with the int widened, so the Integer.MAX_VALUE entry
            // still matches.
            long timeout = Long.parseLong(values[i].toString());
            if (curValue == timeout) {
                best = i;
            }
        }
        String summaryStr = entries[best].toString();
        lp.setSummary(summaryStr);
    }

    /**
     * isOff true shows setting_off, false shows setting_on.
     */
    public void updateDisguiseSummary(boolean isOff) {
        mDisguisePwd.setSummary(isOff ? getString(R.string.setting_off)
                : getString(R.string.setting_on));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case Constants.REQ_PICK_SDCARD_PATH:
                // A cancelled pick leaves the stored URI unchanged.
                if (resultCode == Activity.RESULT_OK) {
                    // Persist the granted SD card tree URI for later use
                    Uri uri = data.getData();
                    // The URI is stored only when its path ends in ':' and does not contain
                    // primary; for example /tree/1A2B-3C4D: is stored, while /tree/primary: opens
                    // the SD card dialog again.
                    if (":".equals(uri.getPath().substring(uri.getPath().length()-1))
                            && !uri.getPath().contains("primary")) {
                        Utils.setSDCardURIPreference(getActivity(), uri.toString());
                    } else {
                        Utils.getSdCardUriDialog(getActivity(),SettingFragment.this);
                    }
                }
                break;

            default:
                break;
        }
        // super is called for every request code, handled here or not.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        // Ends the page tracking that onResume started, by name and by id.
        super.onPause();
        AnalysisUtil.onPause(getActivity(), SETTING_VIEW);
        AnalysisUtil.onPause(getActivity(), 2321);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with AnalysisUtil.onStop in onStop.
        AnalysisUtil.onStart(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        AnalysisUtil.onStop(getActivity());
    }
}
