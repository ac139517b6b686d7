/*
 * Loads photos of private contacts from the app's own SafeBoxContacts data table rather than from
 * the system contacts provider. A contact id is used directly, while a phone number is first
 * mapped to a contact id through the phone rows. Either way, that contact's photo blob is decoded
 * at the loader's image size. Other input types, null, or a number with no matching contact give a
 * null bitmap.
 */
package com.melrolia.safebox.contacts.utils;

import android.app.Activity;
import android.app.Fragment;
import android.database.Cursor;
import android.graphics.Bitmap;

import com.melrolia.safebox.contacts.provider.SafeBoxContacts;

public class PrivateContactsImageLoader extends ImageLoader {
    private static final String TAG = "PrivateContactsImageLoader";
    private Fragment mFragment;
    private Activity mActivity;
    
    public PrivateContactsImageLoader(Activity activity, int imageWidth) {
        super(activity.getResources(), imageWidth);
        this.mActivity = activity;
    }

    /**
     * Requires an attached fragment, because its Activity supplies the ContentResolver for every
     * query.
     */
    public PrivateContactsImageLoader(Fragment fragment, int imageWidth) {
        super(fragment.getResources(), imageWidth);
        if (fragment.isAdded() && fragment.getActivity() != null) {
            this.mFragment = fragment;
            this.mActivity = fragment.getActivity();
        } else {
            throw new IllegalStateException("The fragment for ContactsImageLoader is not attached to activity!");
        }
    } 


    @Override
    protected Bitmap processBitmap(Object data) {
        Bitmap bitmap = null;
        if (data == null) return bitmap;
        if (data instanceof Long) {
            bitmap = loadContactPhotoFromContactId((Long) data);
        } else if (data instanceof String) {
            Long contactId = fetchContactIdFromPhoneNumber((String) data);            
            bitmap = loadContactPhotoFromContactId(contactId);
        } 

        return bitmap;
    }

    /**
     * Takes the contact_id of the first phone-type row whose data1 matches the number under
     * PHONE_NUMBERS_EQUAL, Android's SQLite phone-number comparison, rather than plain string
     * equality. Returns null when no row matches.
     */
    private Long fetchContactIdFromPhoneNumber(String data)  {
        Long contactId = null;
        Cursor c = mActivity.getContentResolver().query(
                SafeBoxContacts.Data.CONTENT_URI,            
                new String[]{"contact_id"},
                "mimetype = ? and PHONE_NUMBERS_EQUAL(data1, ?, 1) ",
                new String[]{"vnd.melrolia.cursor.item/phone", data},                
                null);
        if (c != null) {
            
            try {
                if (c.moveToFirst()) {
                    contactId = c.getLong(c.getColumnIndex("contact_id"));
                    return contactId;
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return contactId;
    }

    private Bitmap loadContactPhotoFromContactId(Long contactId) {
        Bitmap bitmap = null;
        if (contactId == null) return bitmap;
        // Skips loading once the fragment has detached after construction.
        if (mFragment != null) {
            if (!mFragment.isAdded()
                    || mFragment.getActivity() == null) return bitmap;
        }
        //private contact id photo
        
        Cursor c = mActivity.getContentResolver().query(
                SafeBoxContacts.Data.CONTENT_URI, new String[] {"data1"}, 
                "mimetype = ? and contact_id = ?",
                new String[] {"vnd.melrolia.cursor.item/photo", contactId.toString()},
                null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    // Only the first photo row is used. Its blob is decoded with a single size
                    // argument from getImageSize().
                    byte[] _bytePhoto = c.getBlob(c.getColumnIndex("data1"));
                    bitmap = decodeSampledBitmapFromBytes(_bytePhoto, getImageSize());
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return bitmap;
    }

}
