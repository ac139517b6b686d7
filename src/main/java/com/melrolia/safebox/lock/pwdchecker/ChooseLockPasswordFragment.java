/*
 * Takes a new PIN or password twice through one text field, with mFirstEntry marking whether the
 * first entry has been accepted. Length, character and quality rules come from the fragment
 * arguments. They are checked only on the first entry, which must also differ from the other
 * stored password. A match on the second entry goes to saveAndFinish, which
 * ChooseLockPatternFragment also uses. The host activity drives navigation through FlowControl.
 */
package com.melrolia.safebox.lock.pwdchecker;

import android.app.Activity;
import android.app.Fragment;
import android.app.admin.DevicePolicyManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import com.melrolia.safebox.R;

/**
 * Chooses a PIN (quality NUMERIC) or a password: entered twice, then saved as the real or the
 * fake password.
 */
public class ChooseLockPasswordFragment extends Fragment implements OnBackPressedCallback,
        View.OnClickListener, TextView.OnEditorActionListener, TextWatcher {

    /**
     * Floor for the minimum length: the arguments can raise it but not lower it.
     */
    private static final int MIN_LENGTH = 4;
    private static final int DEFAULT_MAX_LENGTH = 16;

    private FlowControl mFlowControl;
    private TextView mHeaderText;
    private TextView mPasswordEntry;
    private Button mNextButton;

    private int mQuality;
    private int mMinLength;
    private int mMaxLength;
    private boolean mIsAlpha;
    private boolean mFakePwd;
    private String mFirstEntry;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement FlowControl, or this cast throws.
        mFlowControl = (FlowControl) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Any quality other than NUMERIC is handled as an alphanumeric password.
        mQuality = args.getInt("lockscreen.password_type", DevicePolicyManager.PASSWORD_QUALITY_NUMERIC);
        mIsAlpha = mQuality != DevicePolicyManager.PASSWORD_QUALITY_NUMERIC;
        // E.g. a min argument of 2 becomes 4, and a min of 20 with the default max of 16 makes the
        // next check raise max to 20.
        mMinLength = Math.max(MIN_LENGTH, args.getInt("lockscreen.password_min", MIN_LENGTH));
        mMaxLength = args.getInt("lockscreen.password_max", DEFAULT_MAX_LENGTH);
        if (mMaxLength < mMinLength) {
            mMaxLength = Math.max(DEFAULT_MAX_LENGTH, mMinLength);
        }
        mFakePwd = args.getBoolean("fake_pwd", false);

        View view = inflater.inflate(R.layout.choose_lock_password, null);
        mHeaderText = (TextView) view.findViewById(R.id.headerText);
        mPasswordEntry = (TextView) view.findViewById(R.id.password_entry);
        mPasswordEntry.setOnEditorActionListener(this);
        mPasswordEntry.addTextChangedListener(this);
        // Only PIN mode switches the keyboard to digits; password mode keeps the layout's input
        // type.
        if (!mIsAlpha) {
            mPasswordEntry.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        }
        mNextButton = (Button) view.findViewById(R.id.next_button);
        mNextButton.setOnClickListener(this);
        // Stays disabled until afterTextChanged sees text.
        mNextButton.setEnabled(false);
        view.findViewById(R.id.cancel_button).setOnClickListener(this);

        int title = mIsAlpha ? R.string.lockpassword_choose_your_password_header
                : R.string.lockpassword_choose_your_pin_header;
        PwdChecker.setActivityTitle(getActivity(), title);
        mHeaderText.setText(title);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The keyboard is shown on each resume and hidden on each pause.
        PwdChecker.showKeyboard(getActivity(), mPasswordEntry);
    }

    @Override
    public void onPause() {
        PwdChecker.hideKeyboard(getActivity(), mPasswordEntry);
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.next_button) {
            handleNext();
        } else if (v.getId() == R.id.cancel_button) {
            mFlowControl.finish(Activity.RESULT_CANCELED);
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // IME_NULL also covers a hardware Enter key, so it submits like Done or Next.
        if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE
                || actionId == EditorInfo.IME_ACTION_NEXT) {
            handleNext();
            return true;
        }
        return false;
    }

    private void handleNext() {
        String entry = mPasswordEntry.getText().toString();
        // An empty field is ignored, e.g. Enter pressed with nothing typed.
        if (entry.length() == 0) {
            return;
        }
        // First entry: a rejected entry shows the error, clears the field and stays on this step.
        if (mFirstEntry == null) {
            String error = validate(entry);
            if (error != null) {
                mHeaderText.setText(error);
                mPasswordEntry.setText(null);
                return;
            }
            mFirstEntry = entry;
            mPasswordEntry.setText(null);
            mHeaderText.setText(mIsAlpha ? R.string.lockpassword_input_your_password_again_header
                    : R.string.lockpassword_input_your_pin_again_header);
        } else if (entry.equals(mFirstEntry)) {
            save(entry);
        } else {
            // A mismatch drops the first entry, so both entries must be given again.
            mFirstEntry = null;
            mPasswordEntry.setText(null);
            mHeaderText.setText(mIsAlpha ? R.string.lockpassword_confirm_passwords_dont_match
                    : R.string.lockpassword_confirm_pins_dont_match);
        }
    }

    /** Returns the error text, or null when the entry is acceptable. */
    private String validate(String entry) {
        // Checks run in order: length, each character, required letter and digit, then a clash
        // with the other stored password; e.g. a password "abcd" of length 4 passes length and
        // characters, then fails for lacking a digit.
        if (entry.length() < mMinLength) {
            return getString(mIsAlpha ? R.string.lockpassword_password_too_short
                    : R.string.lockpassword_pin_too_short, mMinLength);
        }
        if (entry.length() > mMaxLength) {
            return getString(mIsAlpha ? R.string.lockpassword_password_too_long
                    : R.string.lockpassword_pin_too_long, mMaxLength);
        }
        boolean hasLetter = false;
        boolean hasDigit = false;
        for (int i = 0; i < entry.length(); i++) {
            char c = entry.charAt(i);
            // Anything outside 32 to 127 is rejected here, so non-ASCII letters never reach
            // Character.isLetter.
            if (c < 32 || c > 127) {
                return getString(R.string.lockpassword_illegal_character);
            }
            if (c >= '0' && c <= '9') {
                hasDigit = true;
            } else if (Character.isLetter(c)) {
                hasLetter = true;
            } else if (!mIsAlpha) {
                return getString(R.string.lockpassword_pin_contains_non_digits);
            }
        }
        if (!mIsAlpha && hasLetter) {
            return getString(R.string.lockpassword_pin_contains_non_digits);
        }
        if (mIsAlpha && !hasLetter) {
            return getString(R.string.lockpassword_password_requires_alpha);
        }
        if (mIsAlpha && !hasDigit) {
            return getString(R.string.lockpassword_password_requires_digit);
        }
        // A fake password may not equal the value from getPwd with false, and a real one may not
        // equal the value from getPwd with true.
        if (mFakePwd && entry.equals(PwdChecker.getPwd(getActivity(), false))) {
            return getString(R.string.fake_pwd_same_password_as_true);
        }
        if (!mFakePwd && entry.equals(PwdChecker.getPwd(getActivity(), true))) {
            return getString(R.string.fake_pwd_same_password_as_fake);
        }
        return null;
    }

    private void save(String password) {
        // Hides the keyboard before the screen is left.
        PwdChecker.hideKeyboard(getActivity(), mPasswordEntry);
        saveAndFinish(mFlowControl, getActivity(), getArguments(), password, mQuality);
    }

    /**
     * Shared end of the choose-lock screens: saves the real or fake password (and the fingerprint
     * it backs up), then opens protection setup when asked for, else finishes with RESULT_OK.
     */
    static void saveAndFinish(FlowControl flow, Activity activity, Bundle args, String password, int quality) {
        boolean fakePwd = args.getBoolean("fake_pwd", false);
        // The password is saved first, whatever happens next.
        PwdChecker.savePassword(activity, password, quality, fakePwd);
        // The stored fake password is cleared only when a real password is saved and the arguments
        // ask for it.
        if (!fakePwd && args.getBoolean("clear_fake_pwd", false)) {
            PwdChecker.clearFakePwd(activity);
        }
        int userId = args.getInt("user_id", -1);
        int finger = args.getInt("finger", -1);
        // -1 means absent, so the fingerprint is saved only when both user_id and finger were
        // passed.
        if (userId != -1 && finger != -1) {
            PwdChecker.saveFingerprint(activity, userId, finger, false);
        }
        // Protection setup is offered only for a real password, when asked for and not yet set;
        // otherwise the flow ends with RESULT_OK.
        if (!fakePwd && args.getBoolean("need_set_protection", false)
                && !PwdChecker.isProtectionSet(activity)) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("set_protection_in_setting", false);
            flow.gotoSetProtection(bundle);
        } else {
            flow.finish(Activity.RESULT_OK);
        }
    }

    @Override
    public boolean onBackPressed() {
        // In the fake-password flow, returning false leaves Back to the default handling;
        // otherwise it returns to the lock-type choice with the same arguments.
        if (mFakePwd) {
            return false;
        }
        mFlowControl.gotoChooseLock(getArguments());
        return true;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Next is enabled for any non-empty text; the rules are checked only when it is pressed.
        mNextButton.setEnabled(s.length() > 0);
    }
}
