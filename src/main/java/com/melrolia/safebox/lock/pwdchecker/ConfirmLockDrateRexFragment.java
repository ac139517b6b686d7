/*
 * Verifies the user with a recorded air signature through ASEngine and reports the outcome to the
 * host activity through FlowControl. Creating the view starts the engine and asks it for all
 * stored actions. onGetAllActionsResult then places the touch point where the first trained action
 * was recorded. Pressing that point starts sensor recording, and releasing it asks the engine to
 * identify the motion; the answer arrives in onCompleteRecordSensorToIdentifyActionResult. Both
 * engine callbacks post their UI work to mHandler, and they share the wrong-attempt count, lockout
 * deadline and countdown timer with the touch listener and the lifecycle methods.
 */
package com.melrolia.safebox.lock.pwdchecker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draterex.airsigengmulti.ASEngine;
import com.draterex.airsigengmulti.ASEngine.ASAction;
import com.draterex.airsigengmulti.ASEngine.ASStrength;
import com.draterex.airsigengmulti.ASEngine.Error;
import com.melrolia.safebox.R;
import com.melrolia.safebox.util.Utils;

import java.util.ArrayList;

/**
 * Confirms the user by a motion signature: touch the marked point, sign in the air, release.
 * Five failures lock the screen for 30 seconds.
 */
public class ConfirmLockDrateRexFragment extends Fragment implements ASEngine.OnResultListener,
        OnBackPressedCallback {

    /**
     * The fifth failed identification in a row starts the lockout; the count carries across
     * retries and is reset only when a lockout ends.
     */
    private static final int MAX_WRONG_ATTEMPTS = 5;
    /**
     * Lockout length in milliseconds, measured on the elapsedRealtime clock so a stored deadline
     * stays valid while the fragment is paused.
     */
    private static final long LOCKOUT_MS = 30000L;
    private static final long RESULT_SHOW_MS = 1000L;

    private FlowControl mFlowControl;
    private ASEngine mASEngine;
    /**
     * Created with the fragment, so posted runnables run on the looper of the thread that
     * constructed it; both engine callbacks rely on this to touch views.
     */
    private final Handler mHandler = new Handler();

    private ImageView mImageViewTouch;
    private ImageView mImageViewResult;
    private ImageView mImageViewBg;
    private TextView mTextViewResult;
    private ProgressBar mProgressBar;

    /**
     * Touch point in view pixels taken from the trained action; -1 means not known yet, and
     * showTouchArea keeps the touch image hidden until both coordinates are set.
     */
    private float mFingerX = -1;
    private float mFingerY = -1;
    /**
     * True while the spinner is shown for an engine request; while it is set the touch listener
     * ignores input and onResume leaves the screen alone.
     */
    private boolean mWaiting;
    private int mNumWrongAttempts;
    /**
     * elapsedRealtime value at which a running lockout ends, or 0 when there is none; it is kept
     * across pause so onResume can restart the countdown for the time left.
     */
    private long mLockoutDeadline;
    private CountDownTimer mCountdownTimer;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement FlowControl; otherwise this cast throws
        // ClassCastException on attach.
        mFlowControl = (FlowControl) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        PwdChecker.setActivityTitle(getActivity(), R.string.lockpassword_confirm_your_draterex_header);
        View view = inflater.inflate(R.layout.activity_verify, null);

        mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar_waiting);
        mImageViewResult = (ImageView) view.findViewById(R.id.imageView_result);
        mTextViewResult = (TextView) view.findViewById(R.id.textView_result);
        mImageViewBg = (ImageView) view.findViewById(R.id.imageView_bg_auth_circle);
        mImageViewTouch = (ImageView) view.findViewById(R.id.imageView_touch);
        mImageViewTouch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Input is refused while the engine is busy or a lockout is counting down, so a
                // second recording cannot start on top of one in progress.
                if (mWaiting || mCountdownTimer != null) {
                    return false;
                }
                // Returning true for the press is what makes the view receive the matching
                // release.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mImageViewTouch.setColorFilter(Color.argb(255, 255, 255, 255));
                    mASEngine.startRecordSensor();
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    mImageViewTouch.setColorFilter(null);
                    // The result arrives later through
                    // onCompleteRecordSensorToIdentifyActionResult, so the touch point is hidden
                    // and the spinner shown until then.
                    mASEngine.completeRecordSensorToIdentifyAction(ASEngine.VerifyMode.DownGrade_Strength);
                    showTouchArea(false);
                    showWaiting(true);
                    return true;
                }
                return false;
            }
        });

        TextView forgot = (TextView) view.findViewById(R.id.textViewForgot);
        // The argument bundle must be present; when the flag is missing, the link is shown.
        forgot.setVisibility(getArguments().getBoolean("forget_pwd_visible", true) ? View.VISIBLE : View.GONE);
        forgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a protection question stored the user can answer it instead; otherwise
                // PwdCheckerDialog id 6 shows the protection notice.
                if (PwdChecker.isProtectionSet(getActivity())) {
                    mFlowControl.gotoConfirmProtection();
                } else {
                    PwdCheckerDialog.showDialog(getFragmentManager(), 6);
                }
            }
        });

        mASEngine = new ASEngine(getActivity(), getString(R.string.draterex_license), Utils.DB_DIR);
        mASEngine.setOnResultListener(this);
        hideResult();
        showTouchArea(false);
        showWaiting(true);
        // The answer comes back in onGetAllActionsResult, which ends the waiting state set just
        // above.
        mASEngine.getAllActions();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A lockout that was running when the fragment paused resumes for its remaining time.
        // Otherwise, unless an engine request is pending, the screen returns to the touch point,
        // which also covers a result display whose delayed step onPause removed.
        if (mLockoutDeadline != 0L) {
            handleAttemptLockout(mLockoutDeadline);
        } else if (!mWaiting) {
            hideResult();
            showTouchArea(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops every pending delayed step, including the one that reports a match, and stops the
        // countdown so its ticks cannot touch views while paused; mLockoutDeadline is kept for
        // onResume.
        mHandler.removeCallbacksAndMessages(null);
        if (mCountdownTimer != null) {
            mCountdownTimer.cancel();
            mCountdownTimer = null;
        }
    }

    @Override
    public void onGetAllActionsResult(ArrayList<ASAction> actions, Error error) {
        ASAction trained = null;
        if (actions != null) {
            for (ASAction action : actions) {
                // The error argument is not consulted; a null list, or a list whose actions all
                // have no data, counts as no signature.
                if (action.strength != ASStrength.ASStrengthNoData) {
                    trained = action;
                    break;
                }
            }
        }
        final ASAction found = trained;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The fragment may have been detached before the posted work runs, and views and
                // getString would then fail.
                if (!isAdded()) {
                    return;
                }
                showWaiting(false);
                if (found != null) {
                    mFingerX = (float) found.fingerPointX;
                    // The recorded point is shifted up by the action bar height; for example,
                    // fingerPointY 600 with a 168-pixel bar gives 432.
                    mFingerY = (float) found.fingerPointY - getActionBarHeight();
                    showTouchArea(true);
                } else {
                    // Verification cannot proceed without a trained signature, so the dialog ends
                    // the step with RESULT_CANCELED.
                    showNoSignatureDialog();
                }
            }
        });
    }

    @Override
    public void onCompleteRecordSensorToIdentifyActionResult(final ASAction action, Error error) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) {
                    return;
                }
                showWaiting(false);
                // A non-null action means the motion matched a stored signature; null means it did
                // not.
                showMatch(action != null);
                if (action != null) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mFlowControl.postDrateRexConfirm(Activity.RESULT_OK);
                        }
                    }, RESULT_SHOW_MS);
                } else if (++mNumWrongAttempts >= MAX_WRONG_ATTEMPTS) {
                    handleAttemptLockout(SystemClock.elapsedRealtime() + LOCKOUT_MS);
                } else {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hideResult();
                            showTouchArea(true);
                        }
                    }, RESULT_SHOW_MS);
                }
            }
        });
    }

    private void handleAttemptLockout(long deadline) {
        mLockoutDeadline = deadline;
        showTouchArea(false);
        mCountdownTimer = new CountDownTimer(deadline - SystemClock.elapsedRealtime(), 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                mTextViewResult.setVisibility(View.VISIBLE);
                // Shows whole seconds left, truncated: 29,500 ms remaining displays 29.
                mTextViewResult.setText(getString(R.string.lockpattern_too_many_failed_confirmation_attempts_footer,
                        (int) (millisUntilFinished / 1000)));
            }

            @Override
            public void onFinish() {
                // Clearing the timer, deadline and counter gives the user a fresh set of five
                // attempts.
                mCountdownTimer = null;
                mLockoutDeadline = 0L;
                mNumWrongAttempts = 0;
                hideResult();
                showTouchArea(true);
            }
        }.start();
    }

    /**
     * The dialog is not cancelable, so OK is the only way out and always reports RESULT_CANCELED.
     */
    private void showNoSignatureDialog() {
        new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.verify_dialog_title)
                .setMessage(R.string.verify_dialog_hint)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mFlowControl.postDrateRexConfirm(Activity.RESULT_CANCELED);
                    }
                })
                .setCancelable(false)
                .show();
    }

    private int getActionBarHeight() {
        TypedValue tv = new TypedValue();
        // Reads the theme's actionBarSize and converts it to pixels; for example, 56dp at density
        // 3 gives 168. A theme without the attribute gives 0.
        if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            return TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
        return 0;
    }

    private void showWaiting(boolean waiting) {
        mWaiting = waiting;
        mProgressBar.setVisibility(waiting ? View.VISIBLE : View.INVISIBLE);
    }

    private void showTouchArea(boolean visible) {
        // Stays hidden when asked to show before a trained action has supplied the point.
        if (!visible || mFingerX < 0 || mFingerY < 0) {
            mImageViewTouch.setVisibility(View.INVISIBLE);
            return;
        }
        mImageViewTouch.setVisibility(View.VISIBLE);
        // Centers the image on the point using its layout-param size, so the layout must give it
        // an exact pixel width and height; a 100-pixel image at x 300 is placed at 250.
        mImageViewTouch.setX(mFingerX - mImageViewTouch.getLayoutParams().width / 2);
        mImageViewTouch.setY(mFingerY - mImageViewTouch.getLayoutParams().height / 2);
    }

    private void hideResult() {
        mImageViewResult.setVisibility(View.INVISIBLE);
        mTextViewResult.setVisibility(View.INVISIBLE);
        mImageViewBg.setImageResource(R.drawable.bg_authenticate_circle);
    }

    private void showMatch(boolean match) {
        mImageViewResult.setVisibility(View.VISIBLE);
        mTextViewResult.setVisibility(View.VISIBLE);
        mImageViewBg.setImageResource(match ? R.drawable.bg_authenticate_circle_success
                : R.drawable.bg_authenticate_circle_fail);
        mImageViewResult.setImageResource(match ? R.drawable.ic_done_big_white : R.drawable.ic_fail_big_white);
        mTextViewResult.setText(match ? R.string.verify_match : R.string.verify_not_match);
    }

    /**
     * Back is never consumed here, so the host handles it.
     */
    @Override
    public boolean onBackPressed() {
        return false;
    }

    /**
     * The engine's listener interface requires these callbacks; this fragment only requests
     * getAllActions and identification, so the rest have no work to do.
     */
    @Override
    public void onGetActionResult(ASAction action, Error error) {
    }

    @Override
    public void onSetActionsResult(ArrayList<ASAction> actions, Error error) {
    }

    @Override
    public void onAddSignaturesResult(ArrayList<ASAction> actions, Error error) {
    }

    @Override
    public void onCompleteRecordSensorToTrainActionResult(ASAction action, Error error) {
    }

    @Override
    public void onIdentifySignatureResult(ASAction action, Error error) {
    }

    @Override
    public void onDeleteActionResult(boolean result, Error error) {
    }

    @Override
    public void onDeleteAllActionsResult(boolean result, Error error) {
    }

    @Override
    public void onResetSignatureResult(ASAction action, Error error) {
    }
}
