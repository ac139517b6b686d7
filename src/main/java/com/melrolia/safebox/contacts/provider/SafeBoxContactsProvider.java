/*
 * Content provider for the contacts and data tables, kept in a database file at an absolute path
 * under Utils.DB_DIR. Each call resolves the URI to one of four codes; table picks the table, and
 * where and whereArgs add an _id filter for item URIs. Writes notify the whole authority. Deleting
 * contacts also drops their orphaned data rows, and when no contact remains the helper is closed
 * and the file deleted; the next call through db() makes the directory again and the helper
 * creates a fresh, empty file.
 */
package com.melrolia.safebox.contacts.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import com.melrolia.safebox.util.Utils;

import java.io.File;

/**
 * Serves SafeBoxContacts from Utils.DB_DIR/SafeBoxContacts.db. The file is opened on first use,
 * and is removed once the last contact is deleted: MainActivity shows the private contacts entry
 * only while that file exists.
 */
public class SafeBoxContactsProvider extends ContentProvider {
    private static final String DB_NAME = "SafeBoxContacts.db";
    private static final int CONTACTS = 1;
    private static final int CONTACTS_ID = 2;
    private static final int DATA = 3;
    private static final int DATA_ID = 4;
    /**
     * The "#" patterns accept only numeric ids, so contacts/abc does not match and match throws.
     */
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(SafeBoxContacts.AUTHORITY, SafeBoxContacts.Contacts.TABLE_NAME, CONTACTS);
        MATCHER.addURI(SafeBoxContacts.AUTHORITY, SafeBoxContacts.Contacts.TABLE_NAME + "/#", CONTACTS_ID);
        MATCHER.addURI(SafeBoxContacts.AUTHORITY, SafeBoxContacts.Data.TABLE_NAME, DATA);
        MATCHER.addURI(SafeBoxContacts.AUTHORITY, SafeBoxContacts.Data.TABLE_NAME + "/#", DATA_ID);
    }

    private DatabaseHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        int match = match(uri);
        SQLiteDatabase db = db();
        Cursor c = db.query(table(match), projection, where(uri, match, selection),
                whereArgs(uri, match, selectionArgs), null, null, sortOrder);
        // The cursor watches the requested URI, while writes notify the authority root above it.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = match(uri);
        // Rows are only inserted on collection URIs; an item URI such as contacts/3 is rejected
        // because it would already name an id.
        if (match != CONTACTS && match != DATA) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        long id = db().insert(table(match), null, values);
        notifyChange();
        // The new row id, or -1 if SQLite did not write the row, is appended to the request URI:
        // data with id 12 gives data/12.
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = match(uri);
        int count = db().update(table(match), values,
                where(uri, match, selection), whereArgs(uri, match, selectionArgs));
        notifyChange();
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = match(uri);
        SQLiteDatabase db = db();
        int count = db.delete(table(match), where(uri, match, selection), whereArgs(uri, match, selectionArgs));
        // Removing contacts, by selection or by id, must also remove their Data rows; the subquery
        // drops every data row whose contact_id no longer exists, including ones orphaned earlier.
        if (match == CONTACTS || match == CONTACTS_ID) {
            db.delete(SafeBoxContacts.Data.TABLE_NAME, SafeBoxContacts.Data.CONTACT_ID
                    + " NOT IN (SELECT " + SafeBoxContacts.Contacts._ID + " FROM "
                    + SafeBoxContacts.Contacts.TABLE_NAME + ")", null);
            // When the contacts table is empty the file is removed; closing the helper first
            // releases its open connection to that file.
            if (DatabaseUtils.queryNumEntries(db, SafeBoxContacts.Contacts.TABLE_NAME) == 0) {
                mHelper.close();
                SQLiteDatabase.deleteDatabase(new File(Utils.DB_DIR, DB_NAME));
            }
        }
        // The notification is sent even when count is zero.
        notifyChange();
        return count;
    }

    private SQLiteDatabase db() {
        // mkdirs runs before the helper opens the file because SQLite does not create missing
        // parent directories.
        new File(Utils.DB_DIR).mkdirs();
        return mHelper.getWritableDatabase();
    }

    private void notifyChange() {
        getContext().getContentResolver().notifyChange(SafeBoxContacts.AUTHORITY_URI, null);
    }

    private static int match(Uri uri) {
        int match = MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return match;
    }

    private static String table(int match) {
        // CONTACTS and CONTACTS_ID map to contacts; DATA and DATA_ID map to data.
        return match == CONTACTS || match == CONTACTS_ID ? SafeBoxContacts.Contacts.TABLE_NAME
                : SafeBoxContacts.Data.TABLE_NAME;
    }

    private static String where(Uri uri, int match, String selection) {
        if (match != CONTACTS_ID && match != DATA_ID) {
            return selection;
        }
        // For item URIs the id is forced into the filter: contacts/7 with selection "display_name
        // IS NULL" becomes "_id=? AND (display_name IS NULL)"; the parentheses keep an OR inside
        // the caller's selection from escaping the id check.
        return TextUtils.isEmpty(selection) ? "_id=?" : "_id=? AND (" + selection + ")";
    }

    private static String[] whereArgs(Uri uri, int match, String[] selectionArgs) {
        if (match != CONTACTS_ID && match != DATA_ID) {
            return selectionArgs;
        }
        // The id goes first in the arguments because "_id=?" is the first placeholder: args ["x"]
        // for contacts/7 become ["7", "x"].
        String id = uri.getLastPathSegment();
        if (selectionArgs == null) {
            return new String[] {id};
        }
        String[] args = new String[selectionArgs.length + 1];
        args[0] = id;
        System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
        return args;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            // An absolute path as the name makes SQLiteOpenHelper open the file there instead of
            // in the app's own databases folder.
            super(context, new File(Utils.DB_DIR, DB_NAME).getAbsolutePath(), null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + SafeBoxContacts.Contacts.TABLE_NAME + " ("
                    + SafeBoxContacts.Contacts._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + SafeBoxContacts.Contacts.DISPLAY_NAME + " TEXT, "
                    + SafeBoxContacts.Contacts.SORT_KEY + " TEXT)");
            // data1 has no declared type, so it can hold a phone number as text or a photo as a
            // blob.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + SafeBoxContacts.Data.TABLE_NAME + " ("
                    + SafeBoxContacts.Data._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + SafeBoxContacts.Data.CONTACT_ID + " INTEGER NOT NULL, "
                    + SafeBoxContacts.Data.MIMETYPE + " TEXT, "
                    + SafeBoxContacts.Data.DATA1 + ")");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
