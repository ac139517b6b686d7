/*
 * Serves the single security table through a content provider. URIs under the checker authority
 * are matched either to the whole table or to one row by numeric id, and each of query, insert,
 * update and delete opens the writable database from the helper before acting. Queries are built
 * with SQLiteQueryBuilder, limited by a projection map. The write methods call SQLiteDatabase
 * directly and notify observers of the URI only when at least one row was written. Row-id URIs
 * narrow a request by adding an _id condition to the caller's selection.
 */
package com.melrolia.safebox.lock.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.melrolia.safebox.lock.provider.PwdDbChecker.Security;

import java.util.HashMap;

public class DataProvider extends SQLiteContentProvider {

    /**
     * Codes returned by sUriMatcher: 1000 for the table path, 1001 for the table path followed by
     * a numeric id.
     */
    private static final int MATCHED_SECURITY = 1000;

    private static final int MATCHED_SECURITY_ID = 1001;

    /**
     * Built once in the static block, where "#" matches only a numeric segment: "security/5" gives
     * MATCHED_SECURITY_ID, while "security/abc" gives no match.
     */
    private static UriMatcher sUriMatcher;

    /**
     * Maps each allowed column to itself. With this map set, SQLiteQueryBuilder rejects a
     * requested column that is not a key, and a null projection selects all mapped columns.
     */
    static final HashMap<String, String> SECURITY_PROJECTION_MAP = new HashMap<String,String>();

    /**
     * Reassigned from the helper at the start of each query, insert, update and delete, so it
     * holds whichever database the latest call opened.
     */
    private SQLiteDatabase mDb;

    static {
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI(PwdDbChecker.AUTHORITY, Security.PATH, MATCHED_SECURITY);
        sUriMatcher.addURI(PwdDbChecker.AUTHORITY, Security.PATH + "/#", MATCHED_SECURITY_ID);
        SECURITY_PROJECTION_MAP.put(Security._ID, Security._ID);
        SECURITY_PROJECTION_MAP.put(Security.QUALITY, Security.QUALITY);
        SECURITY_PROJECTION_MAP.put(Security.PASSWORD, Security.PASSWORD);
        SECURITY_PROJECTION_MAP.put(Security.USER_ID, Security.USER_ID);
        SECURITY_PROJECTION_MAP.put(Security.FINGER, Security.FINGER);
        SECURITY_PROJECTION_MAP.put(Security.FAKE_PASSWORD, Security.FAKE_PASSWORD);
        SECURITY_PROJECTION_MAP.put(Security.FAKE_USER_ID, Security.FAKE_USER_ID);
        SECURITY_PROJECTION_MAP.put(Security.FAKE_FINGER, Security.FAKE_FINGER);
        SECURITY_PROJECTION_MAP.put(Security.PWD_PROTECTION_QSTN_TYPE, Security.PWD_PROTECTION_QSTN_TYPE);
        SECURITY_PROJECTION_MAP.put(Security.PWD_PROTECTION_QSTN_CONTENT, Security.PWD_PROTECTION_QSTN_CONTENT);
        SECURITY_PROJECTION_MAP.put(Security.PWD_PROTECTION_ANSWER, Security.PWD_PROTECTION_ANSWER);
        SECURITY_PROJECTION_MAP.put(PwdDbChecker.COLUMN1, PwdDbChecker.COLUMN1);
        SECURITY_PROJECTION_MAP.put(PwdDbChecker.COLUMN2, PwdDbChecker.COLUMN2);
        SECURITY_PROJECTION_MAP.put(PwdDbChecker.COLUMN3, PwdDbChecker.COLUMN3);
        SECURITY_PROJECTION_MAP.put(PwdDbChecker.COLUMN4, PwdDbChecker.COLUMN4);
        SECURITY_PROJECTION_MAP.put(Security.DRATEREX, Security.DRATEREX);

    }

    public DataProvider(){
        super();
    }


    @Override
    public boolean onCreate(){
        return super.onCreate();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Cursor c = null;
        String where = null;
        String orderBy = null;
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // Opened before the URI is checked; the null check further down turns a missing database
        // into an IllegalStateException naming the URI.
        mDb = getDatabaseHelper().getWritableDatabase();

        switch (sUriMatcher.match(uri)) {
            // No break: the id case sets its where clause, then falls through to share the table,
            // projection and order setup. For a URI ending in security/5 the where becomes
            // "_id=5", taken from the last path segment, which the matcher has already limited to
            // digits.
            case MATCHED_SECURITY_ID:
                where = Security._ID + "=" + uri.getLastPathSegment();
            case MATCHED_SECURITY:
                qb.setTables(Security.TABLE_NAME);
                qb.setProjectionMap(SECURITY_PROJECTION_MAP);

                // A null or empty sortOrder falls back to "_id DESC", highest id first.
                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = Security.DEFAULT_ORDER_BY;
                } else {
                    orderBy = sortOrder;
                }
                break;
            default:
                break;
        }

        if (c != null) {
            c.setNotificationUri(getContext().getContentResolver(), uri);
        }

        if (where != null) {
            // The builder ANDs this clause with the caller's selection, so a row URI can only
            // narrow the caller's filter.
            qb.appendWhere(where);
        }

        if (mDb == null) {
            throw new IllegalStateException("Couldn't open database for " + uri);
        }
        c = qb.query(mDb, projection, selection, selectionArgs, null, null, orderBy);
        // Lets the cursor hear changes that sendNotify reports for this URI or one below it, e.g.
        // an update to security/7 reaches a cursor watching security.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    private void sendNotify(Uri uri) {
        // A null observer means no observer is skipped; every one registered for the URI is told,
        // including cursors set up in query.
        getContext().getContentResolver().notifyChange(uri, null);
    }

    @Override
    public SQLiteOpenHelper getDatabaseHelper(Context context) {
        // Supplies the base class with a new DatabaseHelper for the given context; the other
        // methods reach it through getDatabaseHelper().
        return new DatabaseHelper((context));
    }

    @Override
    public Uri insertInTransaction(Uri uri, ContentValues values, boolean callerIsSyncAdapter) {
        Uri inserted_uri;
        // Stays 0 when the URI is not the table URI or a constraint fails, and then no
        // notification is sent.
        long rowId = 0;
        mDb = getDatabaseHelper().getWritableDatabase();
        try {
            switch (sUriMatcher.match(uri)) {
                case MATCHED_SECURITY:
                    // Only the table URI inserts; SQLiteDatabase.insert returns the new row id, or
                    // -1 on a failure it handles itself.
                    rowId = mDb.insert(Security.TABLE_NAME, null, values);
                    break;

                default:
                    break;
            }
        } catch (SQLiteConstraintException e) {
            // constraint violation: the row is not inserted
        }
        // The id is appended whatever the outcome: a successful insert with id 7 gives a URI
        // ending security/7, and a skipped one ends in 0.
        inserted_uri = ContentUris.withAppendedId(uri, rowId);
        if (rowId > 0) {
            assert inserted_uri != null;
            sendNotify(inserted_uri);
        }
        return inserted_uri;
    }

    @Override
    public int updateInTransaction(Uri uri, ContentValues values, String selection,
            String[] selectionArgs, boolean callerIsSyncAdapter) {
        // Returned unchanged when the URI matches neither pattern; 0 instead means a match with no
        // rows changed.
        int r = -1;
        mDb = getDatabaseHelper().getWritableDatabase();

        switch (sUriMatcher.match(uri)) {

            case MATCHED_SECURITY:
                r = mDb.update(Security.TABLE_NAME, values, selection, selectionArgs);
                break;
            case MATCHED_SECURITY_ID:
                // The id is bound as an argument, not spliced into SQL. With selection "q=?", args
                // {"1"} and a URI ending security/3, this runs "(q=?) AND (_id=?)" with {"1","3"};
                // a null selection leaves just "_id=?".
                r = mDb.update(Security.TABLE_NAME, values, DatabaseUtils.concatenateWhere(selection, Security._ID + "=?"),
                        DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {uri.getLastPathSegment()}));
                break;
            default:
                break;
        }
        if (r > 0) {
            sendNotify(uri);
        }

        return r;
    }

    @Override
    public int deleteInTransaction(Uri uri, String selection, String[] selectionArgs,
            boolean callerIsSyncAdapter) {
        int rowCount;
        mDb = getDatabaseHelper().getWritableDatabase();
        // Starts as the caller's filter and is narrowed below for row URIs, in the same way as
        // updateInTransaction.
        String finalWhere = selection;
        String tableName = null;
        if (mDb == null) {
            throw new IllegalStateException("Couldn't open database for " + uri);
        }

        switch (sUriMatcher.match(uri)) {

            case MATCHED_SECURITY:
                tableName = Security.TABLE_NAME;
                break;
            case MATCHED_SECURITY_ID:
                tableName = Security.TABLE_NAME;
                finalWhere = DatabaseUtils.concatenateWhere(selection, Security._ID + "=?");
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {uri.getLastPathSegment()});
                break;

            default:
                break;
        }

        // For the table URI a null selection deletes every row; for a row URI only that id can be
        // removed.
        rowCount = mDb.delete(tableName, finalWhere, selectionArgs);

        if (rowCount > 0) {
            sendNotify(uri);
        }

        return rowCount;
    }

}
