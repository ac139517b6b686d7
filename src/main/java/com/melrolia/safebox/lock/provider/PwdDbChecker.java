/*
 * Defines the contract shared by the provider and its callers: the authority, content URIs, column
 * names, and the SQL that creates and seeds the security table. DataProvider matches incoming URIs
 * against AUTHORITY and Security.PATH. Its projection map lists the same sixteen columns that
 * TABLE_CREATE declares and Projection names, so a column added in one place must be added in the
 * others. The three URI helpers build from the same scheme and authority and differ only in their
 * suffix.
 */
package com.melrolia.safebox.lock.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public class PwdDbChecker {
    /**
     * The content provider authority
     */
    public static final String  AUTHORITY = "com.melrolia.safebox.pwdchecker.provider";

    /**
     * A base URI
     */
    private static final String SCHEME = "content://";

    //DataBase column names
    public static final String COLUMN1 = "data1"; // text
    /**
     * These generic columns, with COLUMN1 above, sit outside Security but belong to its table:
     * each is created as TEXT and listed in Projection and the provider's projection map.
     */
    public static final String COLUMN2 = "data2"; // text
    public static final String COLUMN3 = "data3"; // text
    public static final String COLUMN4 = "data4"; // text

    /** Get a content URI. */
    private static Uri getContentUri(String path) {
        return Uri.parse(SCHEME + AUTHORITY + "/" + path);
    }

    /** Get a content URI. */
    private static Uri getContentUriBase(String path) {
        // The same URI with a trailing slash; appending "5" as text gives the row URI ending
        // security/5, which the provider matches by id.
        return Uri.parse(SCHEME + AUTHORITY + "/" + path + "/");
    }

    /** Get a content URI. */
    private static Uri getContentUriPattern(String path) {
        // Ends in the literal "/#", the same wildcard text DataProvider registers with UriMatcher
        // for single rows.
        return Uri.parse(SCHEME + AUTHORITY + "/" + path + "/#");
    }

    /**
     * Holds the security table's names and SQL. BaseColumns supplies _ID ("_id"), and the private
     * constructor means the class is never instantiated.
     */
    public static final class Security implements BaseColumns {
        private Security(){}

        public static final String TABLE_NAME = "security";
        /**
         * Highest _id first; DataProvider.query uses it when the caller gives no sort order.
         */
        public static final String DEFAULT_ORDER_BY = _ID + " DESC";
        /**
         * Column names as stored in SQL; each must stay unique in the table and match its key in
         * DataProvider's projection map.
         */
        public static final String QUALITY = "q";
        public static final String PASSWORD = "p";
        public static final String USER_ID = "u";
        public static final String FINGER = "f";
        public static final String FAKE_PASSWORD = "fp";
        public static final String FAKE_USER_ID = "fu";
        public static final String FAKE_FINGER = "ff";
        /**
         * The only column besides _id that is created as INTEGER; the rest are TEXT.
         */
        public static final String PWD_PROTECTION_QSTN_TYPE = "ppqt";
        public static final String PWD_PROTECTION_QSTN_CONTENT = "ppqc";
        public static final String PWD_PROTECTION_ANSWER = "ppa";
        public static final String DRATEREX = "draterex";

        /**
         * Has the same value as TABLE_NAME but is a separate constant: DataProvider matches URIs
         * on PATH and queries TABLE_NAME.
         */
        public static final String PATH = "security";
        public static final Uri    CONTENT_URI = getContentUri(PATH);
        public static final Uri    CONTENT_URI_BASE = getContentUriBase(PATH);
        public static final Uri    CONTENT_URI_PATTERN = getContentUriPattern(PATH);
        /**
         * Held as a StringBuilder, so callers need toString() before running it. AUTOINCREMENT
         * stops SQLite from reusing ids, and stored ids start at 1, in line with DataProvider
         * treating a row id above 0 as success.
         */
        public static final StringBuilder TABLE_CREATE = new StringBuilder("CREATE TABLE ")
                                                             .append(TABLE_NAME)
                                                             .append(" (")
                                                             .append(_ID).append(" INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,")
                                                             .append(QUALITY).append(" TEXT,")
                                                             .append(PASSWORD).append(" TEXT,")
                                                             .append(USER_ID).append(" TEXT,")
                                                             .append(FINGER).append(" TEXT,")
                                                             .append(FAKE_PASSWORD).append(" TEXT,")
                                                             .append(FAKE_USER_ID).append(" TEXT,")
                                                             .append(FAKE_FINGER).append(" TEXT,")
                                                             .append(PWD_PROTECTION_QSTN_TYPE).append(" INTEGER,")
                                                             .append(PWD_PROTECTION_QSTN_CONTENT).append(" TEXT,")
                                                             .append(PWD_PROTECTION_ANSWER).append(" TEXT,")
                                                             .append(COLUMN1).append(" TEXT,")
                                                             .append(COLUMN2).append(" TEXT,")
                                                             .append(COLUMN3).append(" TEXT,")
                                                             .append(COLUMN4).append(" TEXT,")
                                                             .append(DRATEREX).append(" TEXT")
                                                             .append(")")
                                                             .append(";");
        /**
         * Seeds one row by pairing eight columns with eight literal values in order (q with -1, p
         * with '', and so on). The seven unlisted columns, ppqc through draterex, are left NULL,
         * and _id is assigned automatically.
         */
        public static final StringBuilder INSERT_DEFALUT =  new StringBuilder("INSERT INTO ")
                                                                .append(TABLE_NAME)
                                                                .append(" (")
                                                                .append(QUALITY).append(" ,")
                                                                .append(PASSWORD).append(" ,")
                                                                .append(USER_ID).append(" ,")
                                                                .append(FINGER).append(" ,")
                                                                .append(FAKE_PASSWORD).append(" ,")
                                                                .append(FAKE_USER_ID).append(" ,")
                                                                .append(FAKE_FINGER).append(" ,")
                                                                .append(PWD_PROTECTION_QSTN_TYPE)
                                                                .append(") VALUES ")
                                                                .append("(-1, '', -1, -1, '', -1, -1, -1)")
                                                                .append(";");
        /**
         * Names every column in table order, the same set as DataProvider's projection map, for
         * callers that want all columns listed explicitly.
         */
        public static final String[] Projection = {
                _ID,
                QUALITY,
                PASSWORD,
                USER_ID,
                FINGER,
                FAKE_PASSWORD,
                FAKE_USER_ID,
                FAKE_FINGER,
                PWD_PROTECTION_QSTN_TYPE,
                PWD_PROTECTION_QSTN_CONTENT,
                PWD_PROTECTION_ANSWER,
                COLUMN1,
                COLUMN2,
                COLUMN3,
                COLUMN4,
                DRATEREX
        };
    }
}
