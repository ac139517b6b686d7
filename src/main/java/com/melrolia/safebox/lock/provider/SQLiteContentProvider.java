/*
 * Keeps one SQLiteOpenHelper, made by the subclass in onCreate, and wraps each write in a
 * transaction on its writable database. The transaction commits only when the subclass method
 * returns without throwing. Queries and types are left to the subclass.
 */
package com.melrolia.safebox.lock.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * ContentProvider on one SQLiteOpenHelper whose insert, update and delete run the subclass's
 * *InTransaction methods inside a database transaction.
 */
public abstract class SQLiteContentProvider extends ContentProvider {

    private SQLiteOpenHelper mOpenHelper;

    @Override
    public boolean onCreate() {
        // The subclass factory runs once here; later calls get this same helper from the
        // no-argument getter.
        mOpenHelper = getDatabaseHelper(getContext());
        return true;
    }

    /**
     * Returns null until onCreate has run.
     */
    public SQLiteOpenHelper getDatabaseHelper() {
        return mOpenHelper;
    }

    public abstract SQLiteOpenHelper getDatabaseHelper(Context context);

    public abstract Uri insertInTransaction(Uri uri, ContentValues values, boolean callerIsSyncAdapter);

    public abstract int updateInTransaction(Uri uri, ContentValues values, String selection,
            String[] selectionArgs, boolean callerIsSyncAdapter);

    public abstract int deleteInTransaction(Uri uri, String selection, String[] selectionArgs,
            boolean callerIsSyncAdapter);

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            // The sync-adapter flag is always false here.
            Uri result = insertInTransaction(uri, values, false);
            // Reached only when the subclass returned; an exception skips it, so endTransaction
            // rolls the work back.
            db.setTransactionSuccessful();
            return result;
        } finally {
            // In finally, so the transaction ends on return and on throw alike.
            db.endTransaction();
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            int count = updateInTransaction(uri, values, selection, selectionArgs, false);
            db.setTransactionSuccessful();
            return count;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            int count = deleteInTransaction(uri, selection, selectionArgs, false);
            db.setTransactionSuccessful();
            return count;
        } finally {
            db.endTransaction();
        }
    }
}
