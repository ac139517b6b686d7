/*
 * Builds the database at Utils.DB_DIR + "/Safebox.db" instead of in the app's default database
 * folder. The absolute path goes to SQLiteOpenHelper as the name, and AbsolutePathContext makes
 * the path lookup and the open calls use it as it is, creating the parent folder first. onCreate
 * lays down the whole version 1 schema in one pass when the file is new; onUpgrade does nothing.
 */
package com.melrolia.safebox.provider;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melrolia.safebox.util.Utils;

import java.io.File;

/**
 * Opens Utils.DB_DIR + "/Safebox.db" by absolute path; works with a null Context.
 */
public class MainDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Joined to Utils.DB_DIR to form the full path given as the database name.
     */
    private static final String DB_NAME = "Safebox.db";
    /**
     * Raising this calls onUpgrade, which changes nothing, so a new schema would need code there.
     */
    private static final int DB_VERSION = 1;

    public MainDatabaseHelper(Context context) {
        // The wrapper hands the name back as a path, so the database lives under DB_DIR and not in
        // the app's database folder.
        super(new AbsolutePathContext(context), Utils.DB_DIR + "/" + DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Tables come first, then the view, the triggers and the statements that depend on them;
        // the default Security row can be inserted only once its table exists.
        db.execSQL(Safebox.EnFile.TABLE_CREATE.toString());
        db.execSQL(Safebox.Video.TABLE_CREATE.toString());
        db.execSQL(Safebox.Image.TABLE_CREATE.toString());
        db.execSQL(Safebox.Album.TABLE_CREATE.toString());
        db.execSQL(Safebox.Pwd_bk.TABLE_CREATE.toString());
        db.execSQL(Safebox.Security.TABLE_CREATE.toString());
        db.execSQL(Safebox.VIEW_ALBUM_IMAGE_CREATE);
        db.execSQL(Safebox.TRIGGER_IMAGE_INSERTED);
        db.execSQL(Safebox.TRIGGER_IMAGE_DELETED);
        db.execSQL(Safebox.INSERT_VIEW_ALBUM_IMAGE_CREATE);
        db.execSQL(Safebox.Security.INSERT_DEFALUT.toString());
    }

    /**
     * With one version, this runs only if DB_VERSION is raised.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // version 1 is the only schema so far
    }

    /**
     * Resolves database names as absolute paths, creating the parent folder; needs no base
     * Context.
     */
    private static class AbsolutePathContext extends ContextWrapper {

        /**
         * Every call not overridden goes to the base Context.
         */
        AbsolutePathContext(Context base) {
            super(base);
        }

        @Override
        public File getDatabasePath(String name) {
            // The name is already an absolute path, so it is used as is.
            File file = new File(name);
            File dir = file.getParentFile();
            // The result of mkdirs is not checked; if the folder cannot be made, the open call
            // reports the error.
            if (dir != null && !dir.isDirectory()) {
                dir.mkdirs();
            }
            return file;
        }

        @Override
        public SQLiteDatabase openOrCreateDatabase(String name, int mode,
                SQLiteDatabase.CursorFactory factory) {
            // The mode argument is not used; the file is opened by path with only the factory.
            return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), factory);
        }

        @Override
        public SQLiteDatabase openOrCreateDatabase(String name, int mode,
                SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {
            // Same as the overload above, but passes the error handler on.
            return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name).getPath(), factory,
                    errorHandler);
        }
    }
}
