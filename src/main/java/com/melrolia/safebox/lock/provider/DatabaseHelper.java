/*
 * Creates the database at version 1 and, only when the file is first made, runs the table-create
 * statement and then the default-row insert from Security, in that order so the insert has a
 * table.
 */
package com.melrolia.safebox.lock.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melrolia.safebox.lock.provider.PwdDbChecker.Security;

/** The database of DataProvider: the security table with its default row. */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "pwdchecker.db";
    private static final int DATABASE_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(Security.TABLE_CREATE.toString());
        db.execSQL(Security.INSERT_DEFALUT.toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
