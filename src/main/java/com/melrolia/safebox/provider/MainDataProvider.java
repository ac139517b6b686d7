/*
 * A content provider that maps each URI to one SQLite table in the database of MainDatabaseHelper,
 * plus one view that is only readable. UriMatcher codes encode both the table index (code / 2) and
 * whether the URI ends in a row id (code odd), so each operation finds its table and adds the
 * "_id=?" filter from that one number. Writes go through writableMatch, which refuses the view,
 * and each successful write notifies observers of the URI used. Queries register that URI, so
 * cursors learn of later changes.
 */
package com.melrolia.safebox.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

/**
 * Serves the tables of Safebox.java and the view v_album_image (read only) under
 * Safebox.AUTHORITY; "<path>/#" addresses the row with that _id.
 */
public class MainDataProvider extends ContentProvider {

    private static final String TAG = "MainDataProvider";
    private static final String DEFAULT_ORDER = "_id DESC";
    private static final String ALBUM_IMAGE_PATH = "album/album_image";

    /**
     * PATHS and TABLES are parallel: the entry at each index in one pairs with the entry at the
     * same index in the other, so their orders must match.
     */
    private static final String[] PATHS = {
        Safebox.EnFile.PATH, Safebox.Video.PATH, Safebox.Image.PATH, Safebox.Album.PATH,
        Safebox.Pwd_bk.PATH, Safebox.Security.PATH, ALBUM_IMAGE_PATH
    };
    private static final String[] TABLES = {
        Safebox.EnFile.TABLE_NAME, Safebox.Video.TABLE_NAME, Safebox.Image.TABLE_NAME,
        Safebox.Album.TABLE_NAME, Safebox.Pwd_bk.TABLE_NAME, Safebox.Security.TABLE_NAME,
        Safebox.VIEW_ALBUM_IMAGE_NAME
    };
    /**
     * Index of the view in both arrays; it must move with the view if either list changes.
     */
    private static final int VIEW_INDEX = 6;

    /** Match codes: 2 * index for "<path>", 2 * index + 1 for "<path>/#". */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // e.g. the entry at index 2 matches "<path>" as code 4 and "<path>/7" as code 5.
        for (int i = 0; i < PATHS.length; i++) {
            sUriMatcher.addURI(Safebox.AUTHORITY, PATHS[i], 2 * i);
            sUriMatcher.addURI(Safebox.AUTHORITY, PATHS[i] + "/#", 2 * i + 1);
        }
    }

    /**
     * Opened in onCreate and used by every query and write.
     */
    private MainDatabaseHelper mHelper;

    /**
     * Creates DB_DIR/Safebox.db if needed. Does not rely on getContext(): it may be called on an
     * instance that was never attached.
     */
    @Override
    public boolean onCreate() {
        mHelper = new MainDatabaseHelper(getContext());
        try {
            // Opening here creates the file and schema early; if that throws, the provider still
            // starts, and each later call tries to open the database again.
            mHelper.getWritableDatabase();
        } catch (Exception e) {
            Log.w(TAG, "database not available yet: " + e);
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // An unknown URI throws IllegalArgumentException before any database access.
        int code = match(uri);
        selection = withId(uri, code, selection);
        selectionArgs = withIdArg(uri, code, selectionArgs);
        // Without a sort order, rows come back newest _id first.
        Cursor c = mHelper.getReadableDatabase().query(TABLES[code / 2], projection, selection,
                selectionArgs, null, null, TextUtils.isEmpty(sortOrder) ? DEFAULT_ORDER : sortOrder);
        Context context = getContext();
        // The cursor watches the URI it was asked for, so notifyChange on that URI reaches it.
        if (context != null) {
            c.setNotificationUri(context.getContentResolver(), uri);
        }
        return c;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME types are reported for any URI.
        return null;
    }

    /**
     * Returns the table URI with the new row id appended; the id is -1 if the insert failed,
     * e.g. for a duplicate album name.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only the table index counts here; an id in the URI is not used to pick the row.
        int code = writableMatch(uri);
        long rowId = mHelper.getWritableDatabase().insert(TABLES[code / 2], null, values);
        // For a URI that already ends in an id, the result is built from the table path, so it
        // reads "<path>/<new id>" and not "<path>/<old id>/<new id>".
        Uri base = code % 2 == 0 ? uri
                : Uri.parse("content://" + Safebox.AUTHORITY + "/" + PATHS[code / 2]);
        Uri result = ContentUris.withAppendedId(base, rowId);
        // Observers are told only about a row that exists; a failed insert returns the "-1" URI
        // without notifying.
        if (rowId != -1) {
            notifyChange(result);
        }
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int code = writableMatch(uri);
        int count;
        try {
            // On an id URI only that row changes, within any selection the caller gave.
            count = mHelper.getWritableDatabase().update(TABLES[code / 2], values,
                    withId(uri, code, selection), withIdArg(uri, code, selectionArgs));
        } catch (SQLiteConstraintException e) {
            // e.g. an album name that is taken: AlbumCreateDialog shows rename_fail for -1
            return -1;
        }
        // Observers hear of an update only when a row changed.
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int code = writableMatch(uri);
        // A null selection on a table URI deletes every row of the table.
        int count = mHelper.getWritableDatabase().delete(TABLES[code / 2],
                withId(uri, code, selection), withIdArg(uri, code, selectionArgs));
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    private static int match(Uri uri) {
        int code = sUriMatcher.match(uri);
        // UriMatcher gives NO_MATCH, -1, for a URI it does not know.
        if (code < 0) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return code;
    }

    private static int writableMatch(Uri uri) {
        int code = match(uri);
        // code / 2 finds the view for both its plain and its id URI.
        if (code / 2 == VIEW_INDEX) {
            throw new UnsupportedOperationException("Read-only URI " + uri);
        }
        return code;
    }

    /**
     * For a row URI the id test is ANDed onto any caller selection, so it narrows the selection
     * and does not replace it.
     */
    private static String withId(Uri uri, int code, String selection) {
        return code % 2 == 0 ? selection
                : DatabaseUtils.concatenateWhere(selection, "_id=?");
    }

    /**
     * The id goes last among the arguments, matching the "?" that concatenateWhere placed last in
     * the selection.
     */
    private static String[] withIdArg(Uri uri, int code, String[] selectionArgs) {
        return code % 2 == 0 ? selectionArgs
                : DatabaseUtils.appendSelectionArgs(selectionArgs,
                        new String[] { uri.getLastPathSegment() });
    }

    /**
     * Skipped when the provider has no Context.
     */
    private void notifyChange(Uri uri) {
        Context context = getContext();
        if (context != null) {
            context.getContentResolver().notifyChange(uri, null);
        }
    }
}
