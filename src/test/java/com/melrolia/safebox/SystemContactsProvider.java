/*
 * Keeps every insert in public in-memory lists and serves photo bytes from the photos map through
 * openFile. Tests register it under ContactsContract.AUTHORITY and fill photos before the loader
 * reads them. query returns null, getType returns null, and delete and update report zero rows.
 */
package com.melrolia.safebox;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The host's contacts provider (com.android.contacts): records inserts, serves the photos it is given. */
public class SystemContactsProvider extends ContentProvider {
    public final List<ContentValues> rawContacts = new ArrayList<ContentValues>();
    public final List<ContentValues> data = new ArrayList<ContentValues>();
    public final Map<String, byte[]> photos = new HashMap<String, byte[]>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only the RawContacts content URI goes to rawContacts; every other URI, Data included, is
        // added to data.
        List<ContentValues> rows = uri.equals(ContactsContract.RawContacts.CONTENT_URI) ? rawContacts : data;
        rows.add(values);
        // The id is the list size after the add, so the first raw contact gets 1 and the second 2.
        // Each list counts its own ids.
        return ContentUris.withAppendedId(uri, rows.size());
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        byte[] photo = photos.get(uri.getPath());
        if (photo == null) {
            throw new FileNotFoundException(uri.toString());
        }
        try {
            // The bytes go into a temp file because openFile must return a descriptor. The file is
            // always opened read-only, whatever mode asks for.
            File file = File.createTempFile("photo", ".png");
            FileOutputStream out = new FileOutputStream(file);
            out.write(photo);
            out.close();
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException e) {
            // Write failures surface as FileNotFoundException, the only checked exception openFile
            // declares.
            throw new FileNotFoundException(e.toString());
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
