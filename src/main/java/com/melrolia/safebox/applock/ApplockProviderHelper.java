package com.melrolia.safebox.applock;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Table of locked apps: package name and the launch intent (Intent.toString()) in app_type.
 */
public class ApplockProviderHelper extends SQLiteOpenHelper {

    static final String DB_NAME = "applock.db";
    static final String TABLE_NAME = "applock";
    private static final int DB_VERSION = 1;

    public static final String[] Projection = { "_id", "app_packagename", "app_type" };

    private static final String TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
            + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, app_packagename TEXT, app_type TEXT);";

    public ApplockProviderHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(TABLE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // version 1 is the only schema so far
    }
}
