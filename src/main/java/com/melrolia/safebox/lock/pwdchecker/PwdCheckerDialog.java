package com.melrolia.safebox.lock.pwdchecker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;

import com.melrolia.safebox.R;

/**
 * Message dialogs of the lock flow. 4: the new fingerprint is the decoy one, so the decoy is
 * cleared. 6: no password protection question has been set.
 */
public class PwdCheckerDialog extends DialogFragment {

    private static final String KEY_ID = "dialog_id";

    public static void showDialog(FragmentManager fm, int id) {
        PwdCheckerDialog dialog = new PwdCheckerDialog();
        Bundle args = new Bundle();
        args.putInt(KEY_ID, id);
        dialog.setArguments(args);
        dialog.show(fm, "PwdCheckerDialog" + id);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int id = getArguments().getInt(KEY_ID);
        int message = (id == 4) ? R.string.fake_pwd_same_fingerprint_as_fake
                : R.string.setting_pwd_protection_notice;
        return new AlertDialog.Builder(getActivity())
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
