/*
 * Copies contacts out of the private store into the system contacts provider and removes them from
 * the store. deleteOrRestorePrivateContacts reads its options from the bundle, runs the
 * per-contact work through RequestHandler on a worker thread and reports back with a toast on the
 * main thread. restorePrivateContact builds one ContactsContract batch per contact from its
 * Contacts row and Data rows. deletePrivateContact removes the contact through the provider's item
 * URI, which also clears its data rows.
 */
package com.melrolia.safebox.contacts.utils;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.widget.Toast;

import com.melrolia.safebox.R;
import com.melrolia.safebox.contacts.async.RequestHandler;
import com.melrolia.safebox.contacts.provider.SafeBoxContacts;

import java.util.ArrayList;

/**
 * Moves private contacts back to the system contacts.
 */
public class ContactsUtil {

    /**
     * Bundle keys: contact_ids (long[]), restore (copy each contact into ContactsContract), delete
     * (remove it from the private store; with restore only after a successful copy),
     * contact_restore_kitkat (string resource shown on success). The private store holds no
     * messages or calls, so withSmsAndCalls changes nothing. finishActivity closes the activity
     * when the request is done.
     */
    public static void deleteOrRestorePrivateContacts(final Activity activity, RequestHandler handler,
            Bundle args, final boolean finishActivity) {
        final long[] ids = args.getLongArray("contact_ids");
        final boolean restore = args.getBoolean("restore");
        final boolean delete = args.getBoolean("delete");
        // A missing contact_restore_kitkat key gives 0, which means no success toast.
        final int doneMessage = args.getInt("contact_restore_kitkat", 0);
        handler.post(new RequestHandler.Request() {
            @Override
            public boolean execute(Context context) {
                boolean success = true;
                // A missing contact_ids array makes the request a no-op that reports success.
                if (ids == null) {
                    return true;
                }
                for (long id : ids) {
                    // Because of the else-if, a contact whose copy fails is never deleted, so it
                    // stays private, and success turns false; with restore off, delete runs alone.
                    // One failure does not stop the remaining ids.
                    if (restore && !restorePrivateContact(context, id)) {
                        success = false;
                    } else if (delete) {
                        deletePrivateContact(context, id);
                    }
                }
                return success;
            }

            @Override
            public void onResult(Context context, boolean success) {
                // A single failed copy shows restore_fail even if other contacts were moved; the
                // success toast appears only when a message id was supplied.
                if (!success) {
                    Toast.makeText(context, R.string.restore_fail, Toast.LENGTH_LONG).show();
                } else if (doneMessage != 0) {
                    Toast.makeText(context, doneMessage, Toast.LENGTH_LONG).show();
                }
                // The null check lets callers pass no activity at all.
                if (finishActivity && activity != null) {
                    activity.finish();
                }
            }
        });
    }

    /**
     * Inserts the private contact (name, phone numbers, photo) as a new local raw contact. Returns
     * false when the contact is missing or the contacts provider refuses the insert.
     */
    public static boolean restorePrivateContact(Context context, long id) {
        ContentResolver cr = context.getContentResolver();
        String name;
        Cursor c = cr.query(ContentUris.withAppendedId(SafeBoxContacts.Contacts.CONTENT_URI, id),
                new String[] {SafeBoxContacts.Contacts.DISPLAY_NAME}, null, null, null);
        // A null cursor or no row for the id means the contact cannot be read, so nothing is
        // written and false is returned.
        if (c == null) {
            return false;
        }
        try {
            if (!c.moveToFirst()) {
                return false;
            }
            name = c.getString(0);
        } finally {
            c.close();
        }
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // Null account type and name create a raw contact not tied to any account, kept on the
        // device.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());
        // Back reference 0 fills RAW_CONTACT_ID with the id produced by the first operation, so
        // every data row in the batch attaches to the new raw contact.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name).build());
        Cursor data = cr.query(SafeBoxContacts.Data.CONTENT_URI,
                new String[] {SafeBoxContacts.Data.MIMETYPE, SafeBoxContacts.Data.DATA1},
                SafeBoxContacts.Data.CONTACT_ID + "=?", new String[] {String.valueOf(id)}, null);
        if (data != null) {
            try {
                while (data.moveToNext()) {
                    // Each private phone row becomes a mobile phone entry and each photo row
                    // passes its blob as the photo; rows of any other mime type are skipped.
                    if (SafeBoxContacts.Data.MIMETYPE_PHONE.equals(data.getString(0))) {
                        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                                .withValue(ContactsContract.Data.MIMETYPE,
                                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, data.getString(1))
                                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                                        ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE).build());
                    } else if (SafeBoxContacts.Data.MIMETYPE_PHOTO.equals(data.getString(0))) {
                        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                                .withValue(ContactsContract.Data.MIMETYPE,
                                        ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, data.getBlob(1)).build());
                    }
                }
            } finally {
                data.close();
            }
        }
        try {
            // Any exception from the batch becomes false, so the caller keeps the private copy.
            cr.applyBatch(ContactsContract.AUTHORITY, ops);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static void deletePrivateContact(Context context, long id) {
        // Deleting by item URI lets SafeBoxContactsProvider drop the contact's data rows and, for
        // the last contact, the database file.
        context.getContentResolver().delete(
                ContentUris.withAppendedId(SafeBoxContacts.Contacts.CONTENT_URI, id), null, null);
    }
}
