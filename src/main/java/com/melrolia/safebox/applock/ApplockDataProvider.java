/*
 * Content provider over the single applock table kept by ApplockProviderHelper. Every call first
 * passes check, so only the bare table URI is served, and projection, selection and values then go
 * straight to the helper's readable or writable database. Query cursors watch URI_APPLOCK. Insert,
 * update and delete call notifyChange only when a row actually changed, so open cursors and
 * loaders reload after real writes.
 */
package com.melrolia.safebox.applock;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

/**
 * The locked-app list. Values are passed to SQLiteDatabase as given; every write notifies
 * URI_APPLOCK.
 */
public class ApplockDataProvider extends ContentProvider {

    public static final String AUTHORITY = "com.melrolia.safebox.applock.provider";
    public static final Uri URI_APPLOCK = Uri.parse("content://" + AUTHORITY + "/"
            + ApplockProviderHelper.TABLE_NAME);

    private static final int MATCH_ALL = 1;
    /**
     * Holds the one pattern; no "#" row-id pattern is added, so item URIs are rejected.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sUriMatcher.addURI(AUTHORITY, ApplockProviderHelper.TABLE_NAME, MATCH_ALL);
    }

    private ApplockProviderHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new ApplockProviderHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        check(uri);
        // An empty sort order becomes null, so SQLite applies no ORDER BY rather than an empty
        // clause.
        Cursor c = mHelper.getReadableDatabase().query(ApplockProviderHelper.TABLE_NAME,
                projection, selection, selectionArgs, null, null,
                TextUtils.isEmpty(sortOrder) ? null : sortOrder);
        // Ties the cursor to the same URI that notifyChange fires, so later writes mark it for
        // reload.
        c.setNotificationUri(getContext().getContentResolver(), URI_APPLOCK);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        check(uri);
        long rowId = mHelper.getWritableDatabase().insert(ApplockProviderHelper.TABLE_NAME, null,
                values);
        // SQLiteDatabase.insert returns -1 when the row is not written; then nobody is notified
        // and the -1 is appended to the returned URI as it is.
        if (rowId != -1) {
            notifyChange();
        }
        return ContentUris.withAppendedId(URI_APPLOCK, rowId);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        check(uri);
        int count = mHelper.getWritableDatabase().update(ApplockProviderHelper.TABLE_NAME, values,
                selection, selectionArgs);
        // An update or delete that matches no rows sends no notification.
        if (count > 0) {
            notifyChange();
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        check(uri);
        int count = mHelper.getWritableDatabase().delete(ApplockProviderHelper.TABLE_NAME,
                selection, selectionArgs);
        if (count > 0) {
            notifyChange();
        }
        return count;
    }

    private static void check(Uri uri) {
        // Any URI other than the exact table URI ends here with IllegalArgumentException, before
        // the database is opened.
        if (sUriMatcher.match(uri) != MATCH_ALL) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private void notifyChange() {
        // A null observer means every registered observer hears the change.
        getContext().getContentResolver().notifyChange(URI_APPLOCK, null);
    }
}
