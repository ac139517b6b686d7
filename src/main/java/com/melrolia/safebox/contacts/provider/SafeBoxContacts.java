package com.melrolia.safebox.contacts.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract of the private contacts store (SafeBoxContactsProvider). A contact is one Contacts row;
 * its phone numbers and photo are Data rows (data1 holds the number or the image bytes).
 */
public final class SafeBoxContacts {
    public static final String AUTHORITY = "com.melrolia.safebox.contacts";
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

    private SafeBoxContacts() {
    }

    public static final class Contacts implements BaseColumns {
        public static final String TABLE_NAME = "contacts";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, TABLE_NAME);
        public static final String DISPLAY_NAME = "display_name";
        public static final String SORT_KEY = "sort_key";

        private Contacts() {
        }
    }

    public static final class Data implements BaseColumns {
        public static final String TABLE_NAME = "data";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, TABLE_NAME);
        public static final String CONTACT_ID = "contact_id";
        public static final String MIMETYPE = "mimetype";
        public static final String DATA1 = "data1";
        public static final String MIMETYPE_PHONE = "vnd.melrolia.cursor.item/phone";
        public static final String MIMETYPE_PHOTO = "vnd.melrolia.cursor.item/photo";

        private Data() {
        }
    }
}
