package com.melrolia.safebox.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;

/**
 * Keeps the host activity from onAttach, so it stays reachable after the dialog is dismissed and
 * the fragment detached.
 */
public abstract class BaseDialogFragment extends DialogFragment {
    private Context mBaseContext;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mBaseContext = activity;
    }

    public Context getBaseContext() {
        return mBaseContext;
    }

    protected void notifyActivity(int code, Object obj) {
        if (mBaseContext instanceof FragmentListener) {
            ((FragmentListener) mBaseContext).onActivityNotify(code, obj);
        }
    }
}
