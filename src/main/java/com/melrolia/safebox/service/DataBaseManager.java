/*
 * Reads counts through the content resolver, so it goes through MainDataProvider rather than
 * opening the database itself.
 */
package com.melrolia.safebox.service;

import android.content.Context;
import android.database.Cursor;

import com.melrolia.safebox.provider.Safebox;

public class DataBaseManager {

    private DataBaseManager() {
    }

    /**
     * Number of password book rows; 0 when the query fails.
     */
    public static int pwdBkGetCount(Context context) {
        // Declared outside the try so the finally block can close it on every path.
        Cursor c = null;
        try {
            c = context.getContentResolver().query(Safebox.Pwd_bk.CONTENT_URI,
                    new String[] { Safebox.Pwd_bk._ID }, null, null, null);
            // A null cursor counts as 0 rows; fetching only _ID keeps the query small.
            return c == null ? 0 : c.getCount();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        } finally {
            // Runs after the return value is computed, on success and on error alike.
            if (c != null) {
                c.close();
            }
        }
    }
}
