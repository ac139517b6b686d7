/*
 * Runs the move-back of private contacts as one request on a RequestHandler. The request reads
 * every private contact id, restores each one to the system contacts, and deletes it from the
 * private store only when the restore worked. It reports success when the private database file no
 * longer exists, and onResult then sets the done flag and notifies the callback, or shows a
 * failure toast.
 */
package com.melrolia.safebox.fragment;

import android.content.Context;
import android.database.Cursor;
import android.widget.Toast;

import com.melrolia.safebox.R;
import com.melrolia.safebox.contacts.async.RequestHandler;
import com.melrolia.safebox.contacts.provider.SafeBoxContacts;
import com.melrolia.safebox.contacts.utils.ContactsUtil;
import com.melrolia.safebox.util.Utils;

import java.io.File;

/**
 * From KitKat on the private contacts are no longer kept: queryAndRestore moves every one back to
 * the system contacts and removes it from the private store. Once the store is gone the callback
 * is told (at once if setCallBack comes after the work has finished).
 */
public class DeleteOrRestorePrivateContacts {
    private final Context mContext;
    private HidePrivateIcon mCallBack;
    private boolean mDone;

    public DeleteOrRestorePrivateContacts(Context context) {
        // Holds the application context, so the queued request keeps no activity alive.
        mContext = context.getApplicationContext();
    }

    public void queryAndRestore() {
        new RequestHandler(mContext, "com.melrolia.safebox.contacts.deleteOrRestore").post(
                new RequestHandler.Request() {
                    @Override
                    public boolean execute(Context context) {
                        Cursor c = context.getContentResolver().query(SafeBoxContacts.Contacts.CONTENT_URI,
                                new String[] {SafeBoxContacts.Contacts._ID}, null, null, null);
                        // A failed query is reported as failure, which leads to the restore-failed
                        // toast.
                        if (c == null) {
                            return false;
                        }
                        try {
                            while (c.moveToNext()) {
                                long id = c.getLong(0);
                                // A contact whose restore fails stays in the private store, so a
                                // later run can try it again.
                                if (ContactsUtil.restorePrivateContact(context, id)) {
                                    ContactsUtil.deletePrivateContact(context, id);
                                }
                            }
                        } finally {
                            c.close();
                        }
                        // Success is judged only by whether the database file is absent after the
                        // loop, not by how many rows were restored.
                        return !new File(Utils.DB_DIR, "SafeBoxContacts.db").exists();
                    }

                    @Override
                    public void onResult(Context context, boolean success) {
                        if (success) {
                            mDone = true;
                            if (mCallBack != null) {
                                mCallBack.hidePrivate();
                            }
                        } else {
                            Toast.makeText(context, R.string.restore_fail, Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    public void setCallBack(HidePrivateIcon callBack) {
        mCallBack = callBack;
        // Covers a callback registered after onResult has already run; a callback registered
        // earlier is called from onResult itself.
        if (mDone && callBack != null) {
            callBack.hidePrivate();
        }
    }
}
