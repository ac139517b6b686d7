/*
 * Records a new pattern in two drawings, with mFirstPattern marking whether the first one has been
 * accepted. The first drawing must have enough cells and differ from the other stored password. A
 * matching second drawing is saved through ChooseLockPasswordFragment.saveAndFinish with quality
 * SOMETHING. Rejected drawings are shown as wrong and cleared after a delay by a posted Runnable.
 * That Runnable is removed whenever drawing starts, clears or the fragment pauses.
 */
package com.melrolia.safebox.lock.pwdchecker;

import android.app.Activity;
import android.app.Fragment;
import android.app.admin.DevicePolicyManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melrolia.safebox.R;
import com.melrolia.safebox.lock.widget.LockPatternUtils;
import com.melrolia.safebox.lock.widget.LockPatternView;
import com.melrolia.safebox.lock.widget.LockPatternView.Cell;
import com.melrolia.safebox.lock.widget.LockPatternView.DisplayMode;
import com.melrolia.safebox.lock.widget.LockPatternView.OnPatternListener;

import java.util.List;

/**
 * Chooses a pattern: drawn twice, then saved with quality SOMETHING as the real or the fake
 * password.
 */
public class ChooseLockPatternFragment extends Fragment implements OnBackPressedCallback, OnPatternListener {

    /**
     * Checked only on the first drawing; a second drawing is only compared with the first.
     */
    private static final int MIN_CELLS = 4;
    private static final int WRONG_PATTERN_CLEAR_TIMEOUT_MS = 2000;

    private FlowControl mFlowControl;
    private TextView mHeaderText;
    private LockPatternView mLockPatternView;
    private boolean mFakePwd;
    private String mFirstPattern;

    /**
     * Posted by showWrong to wipe a rejected drawing after the timeout.
     */
    private final Runnable mClearPatternRunnable = new Runnable() {
        public void run() {
            mLockPatternView.clearPattern();
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mFlowControl = (FlowControl) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mFakePwd = getArguments().getBoolean("fake_pwd", false);
        PwdChecker.setActivityTitle(getActivity(), R.string.lockpassword_choose_your_pattern_header);

        View view = inflater.inflate(R.layout.choose_lock_pattern, null);
        mHeaderText = (TextView) view.findViewById(R.id.headerText);
        mHeaderText.setText(R.string.lockpattern_recording_intro_header);
        mLockPatternView = (LockPatternView) view.findViewById(R.id.lockPattern);
        mLockPatternView.setTactileFeedbackEnabled(true);
        mLockPatternView.setOnPatternListener(this);
        mLockPatternView.enableInput();
        return view;
    }

    @Override
    public void onPatternStart() {
        // Drops a pending clear so it cannot wipe the pattern now being drawn.
        mLockPatternView.removeCallbacks(mClearPatternRunnable);
        mHeaderText.setText(R.string.lockpattern_recording_inprogress);
    }

    @Override
    public void onPatternCleared() {
        mLockPatternView.removeCallbacks(mClearPatternRunnable);
    }

    @Override
    public void onPatternCellAdded(List<Cell> pattern) {
    }

    @Override
    public void onPatternDetected(List<Cell> pattern) {
        // The string form is what is compared with the stored passwords and what gets saved.
        String patternString = LockPatternUtils.patternToString(pattern);
        if (mFirstPattern == null) {
            if (pattern.size() < MIN_CELLS) {
                showWrong(R.string.lockpattern_recording_incorrect_too_short);
            } else if (mFakePwd && patternString.equals(PwdChecker.getPwd(getActivity(), false))) {
                showWrong(R.string.fake_pwd_same_password_as_true);
            } else if (!mFakePwd && patternString.equals(PwdChecker.getPwd(getActivity(), true))) {
                showWrong(R.string.fake_pwd_same_password_as_fake);
            } else {
                // Accepted first drawing: cleared at once, with no wrong display, to wait for the
                // confirmation.
                mFirstPattern = patternString;
                mHeaderText.setText(R.string.lockpattern_need_to_confirm);
                mLockPatternView.clearPattern();
            }
        } else if (patternString.equals(mFirstPattern)) {
            save(patternString);
        } else {
            // A mismatch drops the first pattern, so both drawings must be made again.
            mFirstPattern = null;
            showWrong(R.string.lockpattern_need_to_unlock_wrong);
        }
    }

    private void showWrong(int header) {
        mHeaderText.setText(header);
        mLockPatternView.setDisplayMode(DisplayMode.Wrong);
        // Removing before posting keeps one pending clear, so each error gets the full 2000 ms
        // from the latest rejection.
        mLockPatternView.removeCallbacks(mClearPatternRunnable);
        mLockPatternView.postDelayed(mClearPatternRunnable, WRONG_PATTERN_CLEAR_TIMEOUT_MS);
    }

    private void save(String pattern) {
        ChooseLockPasswordFragment.saveAndFinish(mFlowControl, getActivity(), getArguments(), pattern,
                DevicePolicyManager.PASSWORD_QUALITY_SOMETHING);
    }

    @Override
    public void onPause() {
        super.onPause();
        // A pending clear is dropped when the fragment pauses.
        mLockPatternView.removeCallbacks(mClearPatternRunnable);
    }

    @Override
    public boolean onBackPressed() {
        // In the fake-pattern flow, returning false leaves Back to the default handling; otherwise
        // it returns to the lock-type choice with the same arguments.
        if (mFakePwd) {
            return false;
        }
        mFlowControl.gotoChooseLock(getArguments());
        return true;
    }
}
