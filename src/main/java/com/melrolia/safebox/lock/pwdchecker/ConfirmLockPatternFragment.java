/*
 * Shows a pattern grid and checks the drawn pattern, turned into a string by LockPatternUtils,
 * against the stored password from PwdChecker, then reports the outcome through FlowControl. A
 * Stage value drives the header and footer texts and whether the grid takes input. Wrong patterns
 * of at least four cells are counted, and the fifth starts a 30-second lockout with a countdown,
 * while shorter ones only show the wrong stage. A wrong pattern is cleared after a two-second
 * delay unless a new drawing starts first. The attempt count and the lockout deadline survive
 * recreation through the instance state and are applied again in onResume.
 */
package com.melrolia.safebox.lock.pwdchecker;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melrolia.safebox.R;
import com.melrolia.safebox.SettingPreference;
import com.melrolia.safebox.activity.SettingActivity;
import com.melrolia.safebox.analysis.AnalysisUtil;
import com.melrolia.safebox.lock.widget.LinearLayoutWithDefaultTouchRecepient;
import com.melrolia.safebox.lock.widget.LockPatternUtils;
import com.melrolia.safebox.lock.widget.LockPatternView;
import com.melrolia.safebox.lock.widget.LockPatternView.Cell;
import com.melrolia.safebox.lock.widget.LockPatternView.DisplayMode;
import com.melrolia.safebox.lock.widget.LockPatternView.OnPatternListener;

import java.util.List;

public class ConfirmLockPatternFragment extends Fragment implements OnBackPressedCallback, OnPatternListener {
	// how long we wait to clear a wrong pattern
	private static final int WRONG_PATTERN_CLEAR_TIMEOUT_MS = 2000;

	/**
	 * Argument keys for custom header and footer texts; when a text is absent, updateStage uses a
	 * string resource or hides the footer.
	 */
	public final static String HEADER_TEXT = "com.melrolia.pwdchecker.ConfirmLockPattern.header";
	public final static String HEADER_WRONG_TEXT = "com.melrolia.pwdchecker.ConfirmLockPattern.header_wrong";
	public final static String FOOTER_TEXT = "com.melrolia.pwdchecker.ConfirmLockPattern.footer";
	public final static String FOOTER_WRONG_TEXT = "com.melrolia.pwdchecker.ConfirmLockPattern.footer_wrong";
	public final static String PACKAGE = "com.melrolia.pwdchecker";

	protected TextView mHeaderTextView;
	private LockPatternView mLockPatternView;
	private TextView mFooterTextView;
	private TextView mForgetPwdText;
	private FlowControl mFlowControl;

	/**
	 * An empty header argument is replaced with the default unlock string in onCreateView; the
	 * other three texts may stay null.
	 */
	protected CharSequence mHeaderText;
	protected CharSequence mHeaderWrongText;
	protected CharSequence mFooterText;
	protected CharSequence mFooterWrongText;

	/**
	 * NeedToUnlock and NeedToUnlockWrong both accept input; LockedOut clears and disables the
	 * grid.
	 */
	private enum Stage {
		NeedToUnlock, NeedToUnlockWrong, LockedOut
	};

	private CountDownTimer mCountdownTimer;
	private int mNumWrongConfirmAttempts;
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
		PwdChecker.setActivityTitle(getActivity(), R.string.lockpassword_confirm_your_pattern_header);

		View view = inflater.inflate(R.layout.confirm_lock_pattern, null);
		mHeaderTextView = (TextView) view.findViewById(R.id.headerText);
		mLockPatternView = (LockPatternView) view.findViewById(R.id.lockPattern);
		mFooterTextView = (TextView) view.findViewById(R.id.footerText);
		final boolean forgetPwdVisible = getArguments().getBoolean("forget_pwd_visible", true);
		mForgetPwdText = (TextView) view.findViewById(R.id.forget_pwd);
		if (forgetPwdVisible == true) {
			mForgetPwdText.setVisibility(View.VISIBLE);
		} else {
			mForgetPwdText.setVisibility(View.GONE);
		}
		mForgetPwdText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(PwdChecker.isProtectionSet(getActivity())){
					mFlowControl.gotoConfirmProtection();
				}else{
					PwdCheckerDialog.showDialog(getFragmentManager(),6);
				}
			}
		});
		// Touches on the surrounding layout are routed to the pattern view.
		LinearLayoutWithDefaultTouchRecepient topLayout = (LinearLayoutWithDefaultTouchRecepient) view
				.findViewById(R.id.topLayout);
		topLayout.setDefaultTouchRecepient(mLockPatternView);

		Bundle bundle = getArguments();
		mHeaderText = bundle.getCharSequence(HEADER_TEXT);
		mFooterText = bundle.getCharSequence(FOOTER_TEXT);
		mHeaderWrongText = bundle.getCharSequence(HEADER_WRONG_TEXT);
		mFooterWrongText = bundle.getCharSequence(FOOTER_WRONG_TEXT);
		if (TextUtils.isEmpty(mHeaderText)) {
			mHeaderText = getString(R.string.lockpattern_need_to_unlock);
		}

		mLockPatternView.setTactileFeedbackEnabled(true);
		mLockPatternView.setOnPatternListener(this);
		// The initial stage is set before the saved counter and deadline are read; onResume then
		// applies any saved lockout.
		updateStage(Stage.NeedToUnlock);

		if (savedInstanceState != null) {
			mNumWrongConfirmAttempts = savedInstanceState.getInt(KEY_NUM_WRONG_ATTEMPTS);
			mLockoutDeadline = savedInstanceState.getLong(KEY_LOCKOUT_DEADLINE);
		}

		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt(KEY_NUM_WRONG_ATTEMPTS, mNumWrongConfirmAttempts);
		outState.putLong(KEY_LOCKOUT_DEADLINE, mLockoutDeadline);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mCountdownTimer != null) {
			mCountdownTimer.cancel();
		}
		AnalysisUtil.onPause(getActivity(), "password_confirm_view");
		AnalysisUtil.onPause(getActivity(), 231);
	}

	@Override
	public void onResume() {
		super.onResume();
		// A saved deadline restarts the countdown for the remaining time; a grid left disabled
		// with no deadline is reset to zero attempts and the unlock stage.
		final long deadline = mLockoutDeadline;
		if (deadline != 0L) {
			handleAttemptLockout(deadline);
		} else if (!mLockPatternView.isEnabled()) {
			mNumWrongConfirmAttempts = 0;
			updateStage(Stage.NeedToUnlock);
		}
		
		AnalysisUtil.onResume(getActivity(), "password_confirm_view");
		AnalysisUtil.onResume(getActivity(), 231);
	}
	
	/**
	 * A null footer text makes the footer INVISIBLE here, and only the lockout path in
	 * onPatternDetected makes it visible again.
	 */
	private void updateStage(Stage stage) {
		switch (stage) {
		case NeedToUnlock:
			if (mHeaderText != null) {
				mHeaderTextView.setText(mHeaderText);
			} else {
				mHeaderTextView.setText(R.string.lockpattern_need_to_unlock);
			}

			if (mFooterText != null) {
				mFooterTextView.setText(mFooterText);
			} else {
				mFooterTextView.setVisibility(View.INVISIBLE);
			}
			mLockPatternView.setEnabled(true);
			mLockPatternView.enableInput();
			break;
		case NeedToUnlockWrong:
			if (mHeaderWrongText != null) {
				mHeaderTextView.setText(mHeaderWrongText);
			} else {
				mHeaderTextView.setText(R.string.lockpattern_need_to_unlock_wrong);
			}

			if (mFooterWrongText != null) {
				mFooterTextView.setText(mFooterWrongText);
			} else {
				mFooterTextView.setVisibility(View.INVISIBLE);
			}
			// The grid shows the drawn pattern in wrong mode but stays enabled, so the user can
			// draw again at once.
			mLockPatternView.setDisplayMode(DisplayMode.Wrong);
			mLockPatternView.setEnabled(true);
			mLockPatternView.enableInput();
			break;
		case LockedOut:
			// The header and footer are left as they are here; the countdown's onTick fills them
			// in.
			mLockPatternView.clearPattern();
			// don't capture events
			mLockPatternView.setEnabled(false);
			break;
		}
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

	@Override
	public void onPatternStart() {
		// Starting or clearing a drawing cancels any pending delayed clear, so a new pattern is
		// not wiped mid-draw.
		mLockPatternView.removeCallbacks(mClearPatternRunnable);
	}

	@Override
	public void onPatternCleared() {
		mLockPatternView.removeCallbacks(mClearPatternRunnable);
	}

	@Override
	public void onPatternCellAdded(List<Cell> pattern) {
	}

	@Override
	public void onPatternDetected(List<LockPatternView.Cell> pattern) {

		final String patternString = LockPatternUtils.patternToString(pattern);
		String action = null;

		if (getActivity() != null) {
			if (getActivity().getIntent() != null) {
				action = getActivity().getIntent().getAction();
			}
		}

		// The real pattern is checked first; the fake pattern counts only when the intent action
		// asks for the fake check.
		if (patternString.equals(PwdChecker.getPwd(getActivity(), false))) { // real patten
			
                     // When the first-load protection flag is on and no protection is set yet, a
                     // correct pattern leads to protection setup instead of an OK result.
                     if(SettingPreference.getProtection1stLoad(getActivity()) && !PwdChecker.isProtectionSet(getActivity()))
                   {
                    
                       Bundle bundle = new Bundle();
                       bundle.putBoolean("set_protection_in_setting", false);
                       mFlowControl.gotoSetProtection(bundle);
                   }
                   else
                   {
                       mFlowControl.postPatternConfrim(Activity.RESULT_OK);
                   }

		} else if ("com.melrolia.safebox.identitycheck.confirm_with_fake".equals(action)
				&& patternString.equals(PwdChecker.getPwd(getActivity(), true))) { // identitycheck fake patten
			mFlowControl.postPatternConfrim(SettingActivity.RESULT_CODE_PWD_FAKE);
		} else if (pattern.size() >= 4) {
			mNumWrongConfirmAttempts++;
			if (mNumWrongConfirmAttempts >= 5) {
				final long elapsedRealtimeDeadline = SystemClock.elapsedRealtime()
						+ 30000L;
				// The footer is made visible because the NeedToUnlock stage may have hidden it,
				// and it must show the countdown.
				mFooterTextView.setVisibility(View.VISIBLE);
				handleAttemptLockout(elapsedRealtimeDeadline);
			} else {
				updateStage(Stage.NeedToUnlockWrong);
				postClearPatternRunnable();
			}
		} else { // Wrong pattern
			updateStage(Stage.NeedToUnlockWrong);
			postClearPatternRunnable();
		}
	}

	private void postClearPatternRunnable() {
		// Removing before posting keeps one pending clear, so each wrong pattern restarts the
		// two-second delay.
		mLockPatternView.removeCallbacks(mClearPatternRunnable);
		mLockPatternView.postDelayed(mClearPatternRunnable, WRONG_PATTERN_CLEAR_TIMEOUT_MS);
	}

	private Runnable mClearPatternRunnable = new Runnable() {
		public void run() {
			mLockPatternView.clearPattern();
		}
	};

	private void handleAttemptLockout(long elapsedRealtimeDeadline) {
		mLockoutDeadline = elapsedRealtimeDeadline;
		updateStage(Stage.LockedOut);
		final long elapsedRealtime = SystemClock.elapsedRealtime();
		// The duration is the deadline minus the current time, ticking once per second; e.g. 30000
		// ms gives ticks near 29, 28, … seconds after truncation.
		mCountdownTimer = new CountDownTimer(elapsedRealtimeDeadline - elapsedRealtime, 1000L) {

			@Override
			public void onTick(long millisUntilFinished) {
				// The header is set again on every tick, replacing whatever the locked-out stage
				// left.
				mHeaderTextView.setText(R.string.lockpattern_too_many_failed_confirmation_attempts_header);
				final int secondsCountdown = (int) (millisUntilFinished / 1000);
				mFooterTextView.setText(getString(
						R.string.lockpattern_too_many_failed_confirmation_attempts_footer, secondsCountdown));
			}

			@Override
			public void onFinish() {
				mLockoutDeadline = 0L;
				mNumWrongConfirmAttempts = 0;
				// Returning to NeedToUnlock re-enables the grid and restores the normal texts.
				updateStage(Stage.NeedToUnlock);
			}
		}.start();
	}

             @Override
              public void onStart() {
                   super.onStart();
                   AnalysisUtil.onStart(getActivity()); 
              }

              @Override
              public void onStop() {
                   super.onStop();
                   AnalysisUtil.onStop(getActivity());
              }

}
