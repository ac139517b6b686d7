/*
 * Builds the alert from the type and ids kept in its arguments, and the fragment framework
 * restores those arguments on recreation, so the alert comes back with the same rows. For the
 * delete types, Cancel just closes the alert. For the overwrite type, both buttons report to the
 * host.
 */
package com.melrolia.safebox.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.os.Bundle;

import com.melrolia.safebox.R;
import com.melrolia.safebox.provider.Safebox;

/**
 * Password-book alerts. Type 1 (list) and 2 (detail) confirm deleting the given rows; after the
 * delete, type 1 notifies 204 and type 2 notifies 501 with 1 (back to the list). Type 3 asks
 * whether to save changed data: OK notifies 501 with 2 (save), Cancel 501 with 1 (discard).
 */
public class PwdBkAlertDialogFragment extends BaseDialogFragment {
    public static final int TYPE_LIST_DELETE = 1;
    public static final int TYPE_DETAIL_DELETE = 2;
    public static final int TYPE_DETAIL_OVERWRITE = 3;

    public static PwdBkAlertDialogFragment newInstance(int type, long[] ids) {
        PwdBkAlertDialogFragment fragment = new PwdBkAlertDialogFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        // ids may be null, as for the overwrite alert; deleteRows then does nothing.
        args.putLongArray("ids", ids);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final int type = getArguments().getInt("type");
        final long[] ids = getArguments().getLongArray("ids");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Only type 3 gets its own text and a reporting Cancel. Every other type, including values
        // outside 1 to 3, uses the delete text.
        if (type == TYPE_DETAIL_OVERWRITE) {
            builder.setTitle(R.string.pwb_dialog_title_overwrite)
                    .setMessage(R.string.pwb_dialog_msg_overwrite)
                    .setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    notifyActivity(501, 1);
                                }
                            });
        } else {
            builder.setTitle(R.string.pwb_dialog_title_delete)
                    .setMessage(R.string.pwb_dialog_msg_detail_delete)
                    .setNegativeButton(android.R.string.cancel, null);
        }
        return builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Overwrite returns before deleteRows, so that alert never removes rows, even when
                // ids are given.
                if (type == TYPE_DETAIL_OVERWRITE) {
                    notifyActivity(501, 2);
                    return;
                }
                deleteRows(ids);
                // Any type other than 1 takes the detail path and reports 501 with 1.
                if (type == TYPE_LIST_DELETE) {
                    notifyActivity(204, null);
                } else {
                    notifyActivity(501, 1);
                }
            }
        }).create();
    }

    private void deleteRows(long[] ids) {
        if (ids == null) {
            return;
        }
        ContentResolver resolver = getBaseContext().getContentResolver();
        // Issues one delete per id, each matched by _ID through a bound argument; the results are
        // not checked.
        for (long id : ids) {
            resolver.delete(Safebox.Pwd_bk.CONTENT_URI, Safebox.Pwd_bk._ID + "=?",
                    new String[] { String.valueOf(id) });
        }
    }
}
