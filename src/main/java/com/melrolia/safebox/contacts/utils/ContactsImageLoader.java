/*
 * Loads contact photos from the system contacts provider as an ImageLoader subclass. The item to
 * load may be a contact id, a phone number or a photo URI. An id becomes the contact's photo
 * sub-URI, and a phone number is resolved to a thumbnail URI through a phone lookup. Every path
 * ends by decoding the image from a file descriptor at the loader's image size. When the loader is
 * built from a Fragment, it skips loading once that fragment has detached.
 */
package com.melrolia.safebox.contacts.utils;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ContactsImageLoader extends ImageLoader {
    private static final String TAG = "ContactsImageLoader";
    private Fragment mFragment;
    private Activity mActivity;
    
    public ContactsImageLoader(Activity activity, int imageWidth) {
        super(activity.getResources(), imageWidth);
        this.mActivity = activity;
    }

    /**
     * Throws IllegalStateException when the fragment is not attached, because its Activity is
     * needed for the ContentResolver.
     */
    public ContactsImageLoader(Fragment fragment, int imageWidth) {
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
            Uri contactUri = ContactsContract.Contacts.CONTENT_URI;
            Uri contactAddressUri = Uri.withAppendedPath(contactUri, data.toString());
            Uri photoUri = Uri.withAppendedPath(contactAddressUri, "photo");
            bitmap = loadContactPhotoFromPhotoUri(photoUri);
        } else if (data instanceof String) {
            Uri photoUri = fetchPhotoUriFromPhoneNumber((String) data);
            bitmap = loadContactPhotoFromPhotoUri(photoUri);
        } else if (data instanceof Uri) {
            bitmap = loadContactPhotoFromPhotoUri((Uri) data);
        }
        return bitmap;
    }

    /**
     * Returns the PHOTO_THUMBNAIL_URI of the first matching contact, or null when nothing matches
     * or that contact has no photo. The number is URI-encoded so characters such as + or # stay
     * inside one path segment.
     */
    public Uri fetchPhotoUriFromPhoneNumber(String data) {
        //get lookup uri
        Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(data));
        
        Cursor c = mActivity.getContentResolver().query(lookupUri,
                new String[]{ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI}, 
                null,
                null,
                null);
        Uri photoUri = null;
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    String photoString = c.getString(c.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI));
                    if (photoString != null) {
                        photoUri = Uri.parse(photoString);
                    }                    
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return photoUri;
    }
    
    private Bitmap loadContactPhotoFromPhotoUri(Uri uri) {
        Bitmap bitmap = null;
        if (uri == null) return bitmap;
        //check the fragment state
        if (mFragment != null) {
            // Checked again at load time, since the fragment may have detached after the loader
            // was constructed.
            if (!mFragment.isAdded() || mFragment.getActivity() == null) return bitmap;
        }
        AssetFileDescriptor descriptor = null;
        
        try {
            descriptor = mActivity.getContentResolver().openAssetFileDescriptor(uri, "r");
            FileDescriptor fileDescriptor = descriptor.getFileDescriptor();
            if (fileDescriptor == null) return bitmap;
            // Width and height both use getImageSize(), so the decode is sampled toward a square
            // of that size.
            bitmap = decodeSampledBitmapFromDescriptor(fileDescriptor, getImageSize(), getImageSize());
            
        } catch (FileNotFoundException e) {
            // no photo available for this uri
        } finally {
            try {
                if (descriptor != null) {
                    descriptor.close();
                }
            } catch (IOException e) {
            }
        }
        return bitmap;
    }

}
