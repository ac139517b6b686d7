/*
 * Shows a list of lock types (pattern, PIN, password and, on phones with a gyroscope, DrateRex).
 * When one is tapped, it builds an argument Bundle for that setup screen and hands it to the host
 * activity through FlowControl. onAttach must run first, because every navigation call goes
 * through the FlowControl it stores. onCreate copies the fragment arguments into fields that each
 * goto method forwards, and with "fake_pwd" set it jumps straight to the setup matching the
 * current lock. Fingerprint prompt results return to onActivityResult, which either reopens this
 * chooser with backup-password arguments or ends the flow.
 */
package com.melrolia.safebox.lock.pwdchecker;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.melrolia.safebox.R;
import com.melrolia.safebox.analysis.AnalysisUtil;
import com.melrolia.safebox.util.Utils;

import java.io.File;

public class ChooseLockGenericFragment extends PreferenceFragment
		implements
			OnBackPressedCallback {

	public static final String TAG = "ChooseLockGenericFragment";
	/**
	 * File name looked up under Utils.DB_DIR. Whether it exists decides if a DrateRex tap opens
	 * training or the instruction screen.
	 */
	public static final String DRATEREX_DATABASE_NAME = "draterex.db";

	/**
	 * Keys of preferences in R.xml.security_settings_picker. onCreate removes entries by these
	 * keys, and onPreferenceTreeClick matches the tapped key against them.
	 */
	private static final String KEY_UNLOCK_SET_PATTERN = "unlock_set_pattern";
	private static final String KEY_UNLOCK_SET_PIN = "unlock_set_pin";
	private static final String KEY_UNLOCK_SET_PASSWORD = "unlock_set_password";
	private static final String KEY_UNLOCK_SET_FINGERPRINT = "unlock_set_fingerprint";
	private static final String KEY_UNLOCK_SET_DRATEREX = "unlock_set_draterex";
	/**
	 * Passed as the last argument of every numeric analytics event sent from the click handler.
	 */
	private static final String PASSWORD_SETTING_VIEW = "password_setting_view";

	private static final String CONFIRM_CREDENTIALS = "confirm_credentials";

	/**
	 * Shortest password or PIN length that may be requested.
	 */
	private static final int MIN_PASSWORD_LENGTH = 4;

	/**
	 * Request code for the fingerprint prompt. Only results carrying this code get the
	 * backup-password handling in onActivityResult.
	 */
	private static final int FINGERPRINT_CHOOSE = 102;

	private FlowControl mFlowControl;
	/**
	 * -1 means the argument was not supplied. Each goto method forwards user id and finger only
	 * when both differ from -1.
	 */
	private int mUserId = -1;
	private int mFinger = -1;
	private boolean mFakePwd = false;
	private boolean mNeedSetProtection = false;
	private DevicePolicyManager mDPM;

	private SharedPreferences mPref;
	private boolean mFirstLaunch = false;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException if the host activity does not implement FlowControl.
		mFlowControl = (FlowControl) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mDPM = (DevicePolicyManager) getActivity().getSystemService(
				Context.DEVICE_POLICY_SERVICE);

		// Arguments are read without a null check, so the fragment must be created with an
		// arguments Bundle.
		mFakePwd = getArguments().getBoolean("fake_pwd", false);
		mNeedSetProtection = getArguments().getBoolean("need_set_protection",
				false);
		mUserId = getArguments().getInt("user_id", -1);
		mFinger = getArguments().getInt("finger", -1);
		Log.d(TAG,"-- User ID: " + mUserId + " | Finger: " + mFinger);

		// This runs before the preference list is loaded, so the matching setup screen is
		// requested while the picker is still being built.
		if (mFakePwd) {
			setFakePwd();
		}

		addPreferencesFromResource(R.xml.security_settings_picker);

		Log.d(TAG, "-- support_fingerprint: "
				+ getArguments().getBoolean("support_fingerprint", true));
		// Always hide the fingerprint setting
		getPreferenceScreen().removePreference(
				findPreference(KEY_UNLOCK_SET_FINGERPRINT));

		// Hide DrateRex on tablets and on devices without a gyroscope
		if (AnalysisUtil.isTablet(getActivity())
				|| !getActivity().getPackageManager().hasSystemFeature(
						PackageManager.FEATURE_SENSOR_GYROSCOPE)) {
			// Removal happens in onCreate, so the user never sees the option on tablets or devices
			// without a gyroscope.
			getPreferenceScreen().removePreference(
					findPreference(KEY_UNLOCK_SET_DRATEREX));
		}

	}

	/**
	 * A set fingerprint takes priority over the stored quality. Otherwise SOMETHING maps to
	 * pattern, NUMERIC to PIN, and ALPHABETIC, ALPHANUMERIC or COMPLEX to password. Any other
	 * quality falls to default and navigates nowhere, leaving the picker on screen.
	 */
	public void setFakePwd() {
		if (PwdChecker.isFingerprintSet(getActivity())) {
			gotoFingerprintSetting();
		} else {
			switch (PwdChecker.getQuality(getActivity())) {
				case DevicePolicyManager.PASSWORD_QUALITY_SOMETHING :
					gotoPatternSetting(true);
					break;
				case DevicePolicyManager.PASSWORD_QUALITY_NUMERIC :
					gotoPinSetting(true);
					break;
				case DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC :
				case DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC :
				case DevicePolicyManager.PASSWORD_QUALITY_COMPLEX :
					gotoPasswordSetting(true);
					break;
				default :
					break;
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The title text comes from the "choose_lock_title" argument, with the generic chooser
		// header resource passed alongside it.
		PwdChecker.setActivityTitle(
				getActivity(),
				PwdChecker.getCharSequence(getResources(),
						getArguments(), "choose_lock_title"),
				R.string.lockpassword_choose_lock_generic_header);

		View v = super.onCreateView(inflater, container, savedInstanceState);

		// header and footer
		CharSequence str = PwdChecker.getCharSequence(getResources(),
				getArguments(), "choose_lock_header");
		// A header is added only when the argument resolves to non-empty text. Passing false as
		// isSelectable keeps it from acting as a clickable list row.
		if (!TextUtils.isEmpty(str)) {
			View header = View.inflate(getActivity(),
					R.layout.lock_list_header, null);
			TextView txtView = (TextView) header;
			txtView.setText(str);
			ListView listView = (ListView) v.findViewById(android.R.id.list);
			listView.addHeaderView(header, null, false);
		}
		str = PwdChecker.getCharSequence(getResources(), getArguments(),
				"choose_lock_footer");
		// The footer follows the same rule as the header: it is skipped when the
		// "choose_lock_footer" text is empty.
		if (!TextUtils.isEmpty(str)) {
			View footer = View.inflate(getActivity(),
					R.layout.lock_list_footer, null);
			TextView txtView = (TextView) footer;
			txtView.setText(str);
			ListView listView = (ListView) v.findViewById(android.R.id.list);
			listView.addFooterView(footer, null, false);
		}
		return v;
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		final String key = preference.getKey();
		// Each branch navigates first and then logs two analytics events for the same choice.
		if (KEY_UNLOCK_SET_PATTERN.equals(key)) {
			gotoPatternSetting(true);
			AnalysisUtil.onEvent(getActivity(), "password_pattern_button",
					"password_pattern_button", 1);
			AnalysisUtil.onEvent(getActivity(),
					2322, Short.valueOf((short) 2022),
					PASSWORD_SETTING_VIEW);
		} else if (KEY_UNLOCK_SET_PIN.equals(key)) {
			gotoPinSetting(true);
			AnalysisUtil.onEvent(getActivity(), "password_PIN_button",
					"password_PIN_button", 1);
			AnalysisUtil.onEvent(getActivity(),
					2322, Short.valueOf((short) 2024),
					PASSWORD_SETTING_VIEW);
		} else if (KEY_UNLOCK_SET_PASSWORD.equals(key)) {
			gotoPasswordSetting(true);
			AnalysisUtil.onEvent(getActivity(), "password_password_button",
					"password_password_button", 1);
			AnalysisUtil.onEvent(getActivity(),
					2322, Short.valueOf((short) 2023),
					PASSWORD_SETTING_VIEW);
		} else if (KEY_UNLOCK_SET_FINGERPRINT.equals(key)) {
			gotoFingerprintSetting();
			AnalysisUtil.onEvent(getActivity(), "password_fingerprint_button",
					"password_fingerprint_button", 1);
			AnalysisUtil.onEvent(getActivity(),
					2322, Short.valueOf((short) 2025),
					PASSWORD_SETTING_VIEW);

		} else if (KEY_UNLOCK_SET_DRATEREX.equals(key)) {
			// On the first tap the instruction screen always opens, even when draterex.db already
			// exists, and the flag is then cleared. commit() writes it synchronously, so the next
			// tap sees false.
			mPref = getActivity().getSharedPreferences("SHARED_PREFERENCE",
					Context.MODE_PRIVATE);
			// The default is true, so a device that has never stored the key treats its first
			// DrateRex tap as the first launch.
			mFirstLaunch = mPref.getBoolean("SP_KEY_FIRST_LAUNCH", true);
			File airsigdbFile = new File(Utils.DB_DIR + "/"
					+ DRATEREX_DATABASE_NAME);
			if (mFirstLaunch) {
				// Go to introduction
				mFlowControl.gotoDraterexInstruction(null);

				SharedPreferences.Editor editor = mPref.edit();
				editor.putBoolean("SP_KEY_FIRST_LAUNCH", false);
				editor.commit();
				mFirstLaunch = false;
			} else {
				// Check if db exist.
				// If yes, go to training.
				// Else go to introduction
				if (!airsigdbFile.exists()) {
					mFlowControl.gotoDraterexInstruction(null);
				} else {
					gotoDrateRexSetting(true);
				}
			}
			AnalysisUtil.onEvent(getActivity(), "password_Draterex_button",
					"password_Draterex_button", 1);
			AnalysisUtil.onEvent(getActivity(), 2322,
					Short.valueOf((short) 2032), PASSWORD_SETTING_VIEW);
		} else {
			// Returning false for any other key leaves the click to the default PreferenceFragment
			// handling.
			return false;
		}

		return true;
	}

	private void gotoFingerprintSetting() {
		// The prompt is started by action string with Type 5. Its result comes back through
		// onActivityResult under FINGERPRINT_CHOOSE.
		Intent intent = new Intent(
				"com.melrolia.fingerprintmanager.LOCKSCREAM_PROMPT_ACTIVITY");
		intent.putExtra("Type", 5);
		startActivityForResult(intent, FINGERPRINT_CHOOSE);
	}

	/**
	 * Asks for an alphabetic password. The policy minimum is raised to at least
	 * MIN_PASSWORD_LENGTH: a policy minimum of 0 becomes 4, while 6 stays 6. The maximum comes
	 * from the device policy for the same quality.
	 */
	private void gotoPasswordSetting(boolean canChooseForeign) {
		int quality = DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC;
		int minLength = mDPM.getPasswordMinimumLength(null);
		if (minLength < MIN_PASSWORD_LENGTH) {
			minLength = MIN_PASSWORD_LENGTH;
		}
		int maxLength = mDPM.getPasswordMaximumLength(quality);
		Bundle bundle = new Bundle();
		bundle.putInt("lockscreen.password_type", quality);
		bundle.putInt("lockscreen.password_min", minLength);
		bundle.putInt("lockscreen.password_max", maxLength);
		bundle.putBoolean(CONFIRM_CREDENTIALS, false);
		bundle.putBoolean("fake_pwd", mFakePwd);
		bundle.putBoolean("need_set_protection", mNeedSetProtection);

		if (mUserId != -1 && mFinger != -1) {
			bundle.putInt("user_id", mUserId);
			bundle.putInt("finger", mFinger);
		}
		// The flag is forwarded only when present, so the receiver can tell "absent" apart from an
		// explicit false.
		if (getArguments().containsKey("clear_fake_pwd")) {
			bundle.putBoolean("clear_fake_pwd",
					getArguments().getBoolean("clear_fake_pwd"));
		}
		mFlowControl.gotoPasswordSetting(bundle);
	}

	/**
	 * Builds the same argument set as gotoPasswordSetting, but with NUMERIC quality, and routes to
	 * the PIN screen.
	 */
	private void gotoPinSetting(boolean canChooseForeign) {
		int quality = DevicePolicyManager.PASSWORD_QUALITY_NUMERIC;
		int minLength = mDPM.getPasswordMinimumLength(null);
		if (minLength < MIN_PASSWORD_LENGTH) {
			minLength = MIN_PASSWORD_LENGTH;
		}
		int maxLength = mDPM.getPasswordMaximumLength(quality);
		Bundle bundle = new Bundle();
		bundle.putInt("lockscreen.password_type", quality);
		bundle.putInt("lockscreen.password_min", minLength);
		bundle.putInt("lockscreen.password_max", maxLength);
		bundle.putBoolean(CONFIRM_CREDENTIALS, false);
		bundle.putBoolean("fake_pwd", mFakePwd);
		bundle.putBoolean("need_set_protection", mNeedSetProtection);
		if (mUserId != -1 && mFinger != -1) {
			bundle.putInt("user_id", mUserId);
			bundle.putInt("finger", mFinger);
		}
		if (getArguments().containsKey("clear_fake_pwd")) {
			bundle.putBoolean("clear_fake_pwd",
					getArguments().getBoolean("clear_fake_pwd"));
		}
		mFlowControl.gotoPinSetting(bundle);
	}

	/**
	 * Pattern setup carries no length limits. canChooseForeign is sent as the biometric weak
	 * fallback flag, and every caller here passes true.
	 */
	private void gotoPatternSetting(boolean canChooseForeign) {
		Bundle bundle = new Bundle();
		bundle.putString("key_lock_method", "pattern");
		bundle.putBoolean(CONFIRM_CREDENTIALS, false);
		bundle.putBoolean("lockscreen.biometric_weak_fallback", canChooseForeign);
		bundle.putBoolean("fake_pwd", mFakePwd);
		bundle.putBoolean("need_set_protection", mNeedSetProtection);
		if (mUserId != -1 && mFinger != -1) {
			bundle.putInt("user_id", mUserId);
			bundle.putInt("finger", mFinger);
		}
		if (getArguments().containsKey("clear_fake_pwd")) {
			bundle.putBoolean("clear_fake_pwd",
					getArguments().getBoolean("clear_fake_pwd"));
		}
		mFlowControl.gotoPatternSetting(bundle);
	}

	/**
	 * Reached only when draterex.db exists and the first-launch flag is already cleared. It adds
	 * no length limits and no fallback flag.
	 */
	private void gotoDrateRexSetting(boolean canChooseForeign) {
		Bundle bundle = new Bundle();
		bundle.putString("key_lock_method", "draterex");
		bundle.putBoolean(CONFIRM_CREDENTIALS, false);
		bundle.putBoolean("fake_pwd", mFakePwd);
		bundle.putBoolean("need_set_protection", mNeedSetProtection);
		if (mUserId != -1 && mFinger != -1) {
			bundle.putInt("user_id", mUserId);
			bundle.putInt("finger", mFinger);
		}
		if (getArguments().containsKey("clear_fake_pwd")) {
			bundle.putBoolean("clear_fake_pwd",
					getArguments().getBoolean("clear_fake_pwd"));
		}
		mFlowControl.gotoDrateRexSetting(bundle);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a fingerprint result that is OK or CANCELED returns early. A cancel leaves this
		// chooser open. Any other request or result code falls through and finishes the flow with
		// that result code.
		if (requestCode == FINGERPRINT_CHOOSE) {
			if (resultCode == Activity.RESULT_OK) {
				// update backup password
				int userId = data.getIntExtra("user_id", -1);
				int finger = data.getIntExtra("finger", -1);
				if (userId != -1 && finger != -1) {
					Bundle bundle = new Bundle();
					// When the returned user and finger equal those PwdChecker already holds,
					// dialog 4 is shown and the reopened chooser is told to clear the fake
					// password.
					if (userId == PwdChecker.getUserId(getActivity(), true)
							&& finger == PwdChecker.getFinger(getActivity(),
									true)) {
						PwdCheckerDialog.showDialog(getFragmentManager(), 4);
						bundle.putBoolean("clear_fake_pwd", true);
					}

					// Reopens this chooser with the fingerprint-backup header and
					// "support_fingerprint" set to false. The new user and finger are carried
					// along, so the next setup screen receives them.
					bundle.putInt("choose_lock_title",
							R.string.lockpassword_choose_lock_generic_header);
					bundle.putInt("choose_lock_header",
							R.string.fingerprint_confirm_backup_info);
					bundle.putInt("choose_lock_footer", 0);
					bundle.putBoolean("support_fingerprint", false);

					bundle.putInt("user_id", userId);
					bundle.putInt("finger", finger);

					mFlowControl.gotoChooseLock(bundle);
				} else {
					// If user or finger is missing from the result, the flow ends with RESULT_CANCELED.
					mFlowControl.finish(Activity.RESULT_CANCELED);
				}
				return;
			} else if (resultCode == Activity.RESULT_CANCELED) {
				return;
			}
		}
		mFlowControl.finish(resultCode);
	}

	@Override
	public boolean onBackPressed() {
		// Back presses are never consumed here; returning false leaves them to the host.
		return false;
	}
}
