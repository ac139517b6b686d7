/*
 * Keeps a single horizontal progress dialog whose settings live in static fields, so callers can
 * update it through static methods without holding the fragment. showCustPrgDlg dismisses any
 * previous dialog, stores the title, max, starting progress and cancel handler, then shows a new
 * fragment; onCreateDialog reads those statics. setProgress and setMessage record the value and
 * push it to the live dialog when one exists. Values set before the dialog is built are therefore
 * still applied when it is.
 */
package com.melrolia.safebox.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;

/**
 * One horizontal progress dialog at a time, driven through static calls from the UI thread.
 * Its Cancel button sends an empty message to the handler given to showCustPrgDlg.
 */
public class ProgressDlgFragment extends DialogFragment {
    private static final String TAG = "ProgressDlgFragment";

    /**
     * Also reassigned in onCreate, so after the fragment is recreated the static calls reach the
     * new instance.
     */
    private static ProgressDlgFragment sInstance;
    private static Handler sCancelHandler;
    private static int sTitleRes;
    private static int sMax = 100;
    private static int sProgress;
    private static String sMessage;

    private ProgressDialog mDialog;

    /**
     * max 0 or less means percent (100); progress is the starting value.
     */
    public static void showCustPrgDlg(Activity activity, int titleRes, long max,
            Handler cancelHandler, int progress) {
        dismissDlgFragment();
        sTitleRes = titleRes;
        // Values of zero or less fall back to 100, so progress then works as a percentage.
        sMax = max > 0 ? (int) max : 100;
        sProgress = progress;
        sMessage = null;
        sCancelHandler = cancelHandler;
        ProgressDlgFragment fragment = new ProgressDlgFragment();
        // Not cancelable, so the back key cannot dismiss the dialog; dismissDlgFragment or the
        // Cancel button ends it.
        fragment.setCancelable(false);
        sInstance = fragment;
        fragment.show(activity.getFragmentManager(), TAG);
    }

    public static void setProgress(int progress) {
        sProgress = progress;
        if (sInstance != null && sInstance.mDialog != null) {
            sInstance.mDialog.setProgress(progress);
        }
    }

    public static void setMessage(String message) {
        sMessage = message;
        if (sInstance != null && sInstance.mDialog != null) {
            sInstance.mDialog.setMessage(message);
        }
    }

    public static void dismissDlgFragment() {
        if (sInstance != null) {
            // Allowing state loss lets this run even after the host has saved its state, for
            // example when a background task finishes while the activity is stopped.
            sInstance.dismissAllowingStateLoss();
            sInstance = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sInstance = this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mDialog = new ProgressDialog(getActivity());
        mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mDialog.setTitle(sTitleRes);
        mDialog.setMax(sMax);
        mDialog.setProgress(sProgress);
        mDialog.setMessage(sMessage == null ? "" : sMessage);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (sCancelHandler != null) {
                            sCancelHandler.sendEmptyMessage(0);
                        }
                    }
                });
        return mDialog;
    }

    @Override
    public void onDestroyView() {
        // With the dialog dropped, setProgress and setMessage only record their values until a new
        // dialog is created.
        mDialog = null;
        super.onDestroyView();
    }
}
