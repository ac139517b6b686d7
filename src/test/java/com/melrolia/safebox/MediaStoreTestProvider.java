package com.melrolia.safebox;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.io.File;

/** The host's media store for tests: one "files" table answering external file queries. */
public class MediaStoreTestProvider extends ContentProvider {
    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, parent INTEGER, _data TEXT,"
                + " media_type INTEGER, date_modified INTEGER, _size INTEGER)");
        return true;
    }

    /** Adds a row for a file the test wrote; its folder's id is the parent. */
    public long add(File file, int mediaType) {
        ContentValues v = new ContentValues();
        v.put("parent", file.getParent().hashCode() & 0xffff);
        v.put("_data", file.getAbsolutePath());
        v.put("media_type", mediaType);
        v.put("_size", file.length());
        return mDb.insert("files", null, v);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // As the platform's provider did, the selection is put in parentheses.
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("files");
        return qb.query(mDb, projection, selection, args, null, null, sort);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return mDb.delete("files", selection, args);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, mDb.insert("files", null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return mDb.update("files", values, selection, args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
