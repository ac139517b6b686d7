/*
 * Shows a password or PIN prompt and checks the typed text against the stored password from
 * PwdChecker, then reports the outcome to the host activity through FlowControl. The stored
 * quality decides whether the prompt and input type are alphabetic or numeric. Each wrong entry
 * raises a counter; the fifth one locks input for 30 seconds behind a countdown timer. The counter
 * and the lockout deadline are saved with the instance state, and onResume restarts the countdown
 * from the saved deadline. The host activity must implement FlowControl, and the fragment reads
 * its options from an arguments bundle, so one must be set.
 */
package com.melrolia.safebox.lock.pwdchecker;

import android.app.Activity;
import android.app.Fragment;
import android.app.admin.DevicePolicyManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.melrolia.safebox.R;
import com.melrolia.safebox.SettingPreference;
import com.melrolia.safebox.activity.SettingActivity;
import com.melrolia.safebox.analysis.AnalysisUtil;
import com.melrolia.safebox.lock.widget.PasswordEntryKeyboardHelper;

public class ConfirmLockPasswordFragment extends Fragment implements OnClickListener, OnEditorActionListener,
		TextWatcher, OnBackPressedCallback {
	private PasswordEntryKeyboardHelper mKeyboardHelper;
	private TextView mPasswordEntry;
	private TextView mHeaderText;
	private Button mContinueButton;
	/**
	 * Host activity set in onAttach; it receives every result code and navigation request from
	 * this screen.
	 */
	private FlowControl mFlowControl;
	private TextView mForgetPwdText;
	/**
	 * Taken from the "confirm_credentials" argument; it only chooses which result code a cancel
	 * sends.
	 */
	private boolean mConfirmCredentials;

	private Handler mHandler = new Handler();
	private CountDownTimer mCountdownTimer;
	/**
	 * Counts misses since the last lockout; only the lockout timer's onFinish sets it back to
	 * zero.
	 */
	private int mNumWrongConfirmAttempts;
	/**
	 * Deadline in SystemClock.elapsedRealtime milliseconds; 0 means no lockout is active.
	 */
	private long mLockoutDeadline;
	private static final String KEY_NUM_WRONG_ATTEMPTS = "num_wrong_attempts";
	private static final String KEY_LOCKOUT_DEADLINE = "lockout_deadline";

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the host activity does not implement FlowControl.
		mFlowControl = (FlowControl) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final int storedQuality = PwdChecker.getQuality(getActivity());
		final View view = inflater.inflate(R.layout.confirm_lock_password, null);
		view.findViewById(R.id.cancel_button).setOnClickListener(this);
		mContinueButton = (Button) view.findViewById(R.id.next_button);
		mContinueButton.setOnClickListener(this);
		// Stays disabled until afterTextChanged sees at least one character.
		mContinueButton.setEnabled(false);
		mPasswordEntry = (TextView) view.findViewById(R.id.password_entry);
		mPasswordEntry.setOnEditorActionListener(this);
		mPasswordEntry.addTextChangedListener(this);
		mHeaderText = (TextView) view.findViewById(R.id.headerText);
		// Only the complex, alphanumeric and alphabetic qualities count as alphabetic; any other
		// stored quality gets the PIN header and numeric input.
		final boolean isAlpha = (DevicePolicyManager.PASSWORD_QUALITY_COMPLEX == storedQuality
				|| DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC == storedQuality || DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC == storedQuality) ? true
				: false;
		mHeaderText.setText((isAlpha) ? R.string.lockpassword_confirm_your_password_header
				: R.string.lockpassword_confirm_your_pin_header);
		final Activity activity = getActivity();
		mKeyboardHelper = new PasswordEntryKeyboardHelper(activity);
		// 0: alphabetic keyboard, 1: numeric keyboard
		mKeyboardHelper.setKeyboardMode((isAlpha) ? 0 : 1);
		int inputType = mPasswordEntry.getInputType();
		// A PIN gets a numeric password input type; an alphabetic password keeps the input type
		// set by the layout.
		mPasswordEntry.setInputType((!isAlpha) ? (InputType.TYPE_NUMBER_VARIATION_PASSWORD | InputType.TYPE_CLASS_NUMBER)
				: inputType);
		// The forget-password link is shown unless the argument is explicitly false.
		final boolean forgetPwdVisible = getArguments().getBoolean("forget_pwd_visible", true);
		mForgetPwdText = (TextView) view.findViewById(R.id.forget_pwd);
		if (forgetPwdVisible == true) {
			mForgetPwdText.setVisibility(View.VISIBLE);
		} else {
			mForgetPwdText.setVisibility(View.GONE);
		}
		mConfirmCredentials = getArguments().getBoolean("confirm_credentials", false);
		mForgetPwdText.setOnClickListener(this);
		// Breadcrumbs are set only when the host is a PreferenceActivity; the activity title is
		// set in every case.
		if (activity instanceof PreferenceActivity) {
			PreferenceActivity preferenceActivity = (PreferenceActivity) activity;
			final CharSequence title = getText((isAlpha) ? R.string.lockpassword_confirm_your_password_header
					: R.string.lockpassword_confirm_your_pin_header);
			preferenceActivity.showBreadCrumbs(title, title);
		}
		PwdChecker.setActivityTitle(getActivity(), (isAlpha) ? R.string.lockpassword_confirm_your_password_header
				: R.string.lockpassword_confirm_your_pin_header);
		// Entry stays disabled if a lockout deadline was saved; the countdown itself is restarted
		// in onResume.
		if (savedInstanceState != null) {
			mNumWrongConfirmAttempts = savedInstanceState.getInt(KEY_NUM_WRONG_ATTEMPTS);
			mLockoutDeadline = savedInstanceState.getLong(KEY_LOCKOUT_DEADLINE);
			mPasswordEntry.setEnabled(mLockoutDeadline == 0L);
		}
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(KEY_NUM_WRONG_ATTEMPTS, mNumWrongConfirmAttempts);
		outState.putLong(KEY_LOCKOUT_DEADLINE, mLockoutDeadline);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The timer is cancelled so it does not tick while paused; onResume builds a new one from
		// mLockoutDeadline.
		if (mCountdownTimer != null) {
			mCountdownTimer.cancel();
		}
		AnalysisUtil.onPause(getActivity(), "password_confirm_view");
		AnalysisUtil.onPause(getActivity(), 231);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Restarts the countdown for the remaining time, e.g. 12 s left at pause and a 5 s pause
		// give a 7000 ms timer; a deadline already past makes the timer finish at once.
		if (mLockoutDeadline != 0L) {
			handleAttemptLockout(mLockoutDeadline);
		}
		PwdChecker.showKeyboard(getActivity(), mPasswordEntry);
		AnalysisUtil.onResume(getActivity(), "password_confirm_view");
		AnalysisUtil.onResume(getActivity(), 231);
	}

	private void handleNext() {
		final String pin = mPasswordEntry.getText().toString();
		String action = null;
		if (getActivity() != null) {
			if (getActivity().getIntent() != null) {
				action = getActivity().getIntent().getAction();
			}
		}
		// The real password is checked first, so the fake password is accepted only when it
		// differs from the real one and the intent action asks for the fake check.
		if (pin.equals(PwdChecker.getPwd(getActivity(), false))) { // real password
			PwdChecker.hideKeyboard(getActivity(), mPasswordEntry);

                   // When the first-load protection flag is on and no protection is set yet, a
                   // correct password leads to protection setup instead of an OK result.
                   if(SettingPreference.getProtection1stLoad(getActivity()) && !PwdChecker.isProtectionSet(getActivity()))
                   {
                       Bundle bundle = new Bundle();
                       bundle.putBoolean("set_protection_in_setting", false);
                       mFlowControl.gotoSetProtection(bundle);
                   }
                   else
                   {
                       mFlowControl.postPasswordConfrim(Activity.RESULT_OK);
                   }

		} else if ("com.melrolia.safebox.identitycheck.confirm_with_fake".equals(action)
				&& pin.equals(PwdChecker.getPwd(getActivity(), true))) { // identity check fake password
			mFlowControl.postPasswordConfrim(SettingActivity.RESULT_CODE_PWD_FAKE);
		} else {
			// Misses one to four only show an error; the fifth clears and disables the entry and
			// button and locks for 30 s, e.g. a miss at elapsedRealtime 100000 sets the deadline
			// to 130000.
			mNumWrongConfirmAttempts++;
			if (mNumWrongConfirmAttempts >= 5) {
				mPasswordEntry.setText(null);
				mPasswordEntry.setEnabled(false);
				mContinueButton.setEnabled(false);
				final long elapsedRealtimeDeadline = SystemClock.elapsedRealtime()
						+ 30000L;
				handleAttemptLockout(elapsedRealtimeDeadline);
			} else {
				showError(R.string.lockpattern_need_to_unlock_wrong);
			}
		}
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

	private void handleAttemptLockout(long elapsedRealtimeDeadline) {
		mLockoutDeadline = elapsedRealtimeDeadline;
		final long elapsedRealtime = SystemClock.elapsedRealtime();
		// The duration is the deadline minus the current time, ticking once per second.
		mCountdownTimer = new CountDownTimer(elapsedRealtimeDeadline - elapsedRealtime, 1000L) {

			@Override
			public void onTick(long millisUntilFinished) {
				// Integer division truncates, so 29999 ms left shows as 29 seconds.
				final int secondsCountdown = (int) (millisUntilFinished / 1000);
				mHeaderText.setText(getString(R.string.lockpattern_too_many_failed_confirmation_attempts_footer,
						secondsCountdown));
			}

			@Override
			public void onFinish() {
				// Re-enables the entry and clears the counter; the continue button stays disabled
				// until text is typed again.
				mLockoutDeadline = 0L;
				mNumWrongConfirmAttempts = 0;
				mPasswordEntry.setEnabled(true);
				boolean isAlpha = false;
				// Falls back to the alphabetic header when the fragment is no longer attached to
				// an activity.
				int storedQuality = DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC;
				if (getActivity() != null) {
					storedQuality = PwdChecker.getQuality(getActivity());
				}
				isAlpha = (DevicePolicyManager.PASSWORD_QUALITY_COMPLEX == storedQuality
						|| DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC == storedQuality || DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC == storedQuality) ? true
						: false;
				if (isAlpha) {
					mHeaderText.setText(R.string.lockpassword_confirm_your_password_header);
				} else {
					mHeaderText.setText(R.string.lockpassword_confirm_your_pin_header);
				}
			}
		}.start();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.next_button) {
			handleNext();
		} else if (v.getId() == R.id.cancel_button) {
			// Cancel sends RESULT_CANCELED only when credentials are being confirmed; otherwise it
			// sends the resume-finish code.
			if (mConfirmCredentials) {
				mFlowControl.postPasswordConfrim(Activity.RESULT_CANCELED);
			} else {
				mFlowControl.postPasswordConfrim(SettingActivity.RESULT_CODE_PWD_RESUME_FINISH);
			}
		} else if (v.getId() == R.id.forget_pwd) {
			// With protection configured the link opens protection confirmation; otherwise it
			// shows a dialog instead.
			if(PwdChecker.isProtectionSet(getActivity())){
				mFlowControl.gotoConfirmProtection();
			}else{
				PwdCheckerDialog.showDialog(getFragmentManager(),6);
			}
			
		}
	}

	/**
	 * How long the error header stays before the normal prompt comes back.
	 */
	private static final long ERROR_MESSAGE_TIMEOUT = 3000;

	private void showError(int msg) {
		mHeaderText.setText(msg);
		// Clearing the text also disables the continue button through afterTextChanged.
		mPasswordEntry.setText(null);
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Skips restoring the prompt if a lockout began within the 3 s, so the countdown
				// text is not overwritten.
				if (mNumWrongConfirmAttempts < 5) {

					boolean isAlpha = false;
					int storedQuality = DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC;
					if (getActivity() != null) {
						storedQuality = PwdChecker.getQuality(getActivity());
					}
					isAlpha = (DevicePolicyManager.PASSWORD_QUALITY_COMPLEX == storedQuality
							|| DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC == storedQuality || DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC == storedQuality) ? true
							: false;
					mHeaderText.setText((isAlpha) ? R.string.lockpassword_confirm_your_password_header
							: R.string.lockpassword_confirm_your_pin_header);
				}
			}
		}, ERROR_MESSAGE_TIMEOUT);
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// IME_NULL covers a hardware Enter key; Done and Next also submit, and the event is
		// consumed.
		if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE
				|| actionId == EditorInfo.IME_ACTION_NEXT) {
			handleNext();
			return true;
		}
		return false;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Keeps the continue button in step with whether the entry holds any text.
		mContinueButton.setEnabled(mPasswordEntry.getText().length() > 0);
	}

             @Override
         public void onStart() {
              super.onStart();
              // Analytics start and stop are paired with the fragment's onStart and onStop.
              AnalysisUtil.onStart(getActivity());
         }

         @Override
         public void onStop() {
              super.onStop();
              AnalysisUtil.onStop(getActivity());
         }

}
