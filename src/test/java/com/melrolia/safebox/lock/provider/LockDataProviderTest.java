/*
 * Uses the content resolver to exercise the security table of the lock provider. A fresh database
 * holds one default row with QUALITY "-1" and question type -1. An insert adds a row with a larger
 * id, and an update by _id changes exactly one row. A query on the row URI reads the value back,
 * and a delete by _id leaves only the default row.
 */
package com.melrolia.safebox.lock.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.melrolia.safebox.lock.provider.PwdDbChecker.Security;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job J20: the lock data provider answers query, insert, update and delete on its own database. */
@RunWith(RobolectricTestRunner.class)
public class LockDataProviderTest {

    @Test
    public void securityTableAnswersQueryInsertUpdateDelete() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri uri = Uri.parse("content://com.melrolia.safebox.pwdchecker.provider/security");

        Cursor c = resolver.query(uri, null, null, null, null);
        assertEquals(1, c.getCount()); // the default row
        c.moveToFirst();
        assertEquals("-1", c.getString(c.getColumnIndexOrThrow(Security.QUALITY)));
        assertEquals(-1, c.getInt(c.getColumnIndexOrThrow(Security.PWD_PROTECTION_QSTN_TYPE)));
        c.close();

        ContentValues values = new ContentValues();
        values.put(Security.QUALITY, "65536");
        Uri row = resolver.insert(uri, values);
        long id = ContentUris.parseId(row);
        // The default row already holds the first id, so the inserted row's id must be greater
        // than 1.
        assertTrue(id > 1);

        // values still holds QUALITY, so the update writes QUALITY and PASSWORD together.
        values.put(Security.PASSWORD, "secret");
        String[] byId = {String.valueOf(id)};
        assertEquals(1, resolver.update(uri, values, Security._ID + "=?", byId));
        // The row URI carries the id, so the query reads only the updated row.
        c = resolver.query(row, new String[] {Security.PASSWORD}, null, null, null);
        c.moveToFirst();
        assertEquals("secret", c.getString(0));
        c.close();

        assertEquals(1, resolver.delete(uri, Security._ID + "=?", byId));
        c = resolver.query(uri, null, null, null, null);
        // Only the default row remains after the delete.
        assertEquals(1, c.getCount());
        c.close();
    }
}
