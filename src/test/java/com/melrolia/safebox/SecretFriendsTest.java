/*
 * Robolectric test of the main screen's secret friends tile. It fills the app's private contacts
 * store with two contacts, registers a test provider under ContactsContract.AUTHORITY, taps the
 * tile and waits for the restore thread. It then checks that the tile hides, a toast shows, the
 * contacts and their names and phones reach the system contacts, and the private database file is
 * gone. A second activity then shows the tile hidden, and a tap on it adds nothing.
 */
package com.melrolia.safebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;

import com.melrolia.safebox.activity.MainActivity;
import com.melrolia.safebox.contacts.provider.SafeBoxContacts;
import com.melrolia.safebox.util.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Job J18: the secret friends tile restores the private contacts into the system contacts. */
@RunWith(RobolectricTestRunner.class)
public class SecretFriendsTest {

    /**
     * Set in setUp because Utils.DB_DIR must be read at test time.
     */
    private File privateDb;

    @Before
    public void setUp() {
        // Utils.DB_DIR is kept from the first test of the run: no private store from another test
        privateDb = new File(Utils.DB_DIR, "SafeBoxContacts.db");
        // deleteDatabase removes the file together with its journal files, so each test starts
        // without a private store.
        SQLiteDatabase.deleteDatabase(privateDb);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        SQLiteDatabase.deleteDatabase(privateDb);
    }

    @Test
    public void tileRestoresPrivateContactsThenHides() throws InterruptedException {
        // The app's writes to the system contacts land in this provider, whose rawContacts and
        // data lists are read at the end.
        SystemContactsProvider system = Robolectric.setupContentProvider(SystemContactsProvider.class,
                ContactsContract.AUTHORITY);
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        for (String[] friend : new String[][] {{"Ann", "5550101"}, {"Bob", "5550102"}}) {
            ContentValues values = new ContentValues();
            values.put(SafeBoxContacts.Contacts.DISPLAY_NAME, friend[0]);
            // The contact id from the insert URI links the phone row below to its contact.
            long id = ContentUris.parseId(cr.insert(SafeBoxContacts.Contacts.CONTENT_URI, values));
            values = new ContentValues();
            values.put(SafeBoxContacts.Data.CONTACT_ID, id);
            values.put(SafeBoxContacts.Data.MIMETYPE, SafeBoxContacts.Data.MIMETYPE_PHONE);
            values.put(SafeBoxContacts.Data.DATA1, friend[1]);
            cr.insert(SafeBoxContacts.Data.CONTENT_URI, values);
        }

        // With the private store holding contacts, the tile must start visible.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View tile = main.findViewById(R.id.main_page_friend);
        assertEquals(View.VISIBLE, tile.getVisibility());
        tile.performClick();
        // Polls up to 200 × 10 ms, about two seconds, and stops as soon as the tile leaves
        // VISIBLE; each idle runs what the restore thread posted to the main looper.
        for (int i = 0; i < 200 && tile.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(10); // the restore runs on its own thread
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(View.GONE, tile.getVisibility());
        assertEquals(main.getString(R.string.contacts_restore_kitkat_toast), ShadowToast.getTextOfLatestToast());
        assertEquals(2, system.rawContacts.size());
        List<String> rows = new ArrayList<String>();
        // Each data row is flattened to "rawContactId mimetype data1" so the whole restore is
        // compared as one string.
        for (ContentValues row : system.data) {
            rows.add(row.getAsString(ContactsContract.Data.RAW_CONTACT_ID) + " "
                    + row.getAsString(ContactsContract.Data.MIMETYPE) + " " + row.getAsString(ContactsContract.Data.DATA1));
        }
        // Raw ids 1 and 2 follow insert order, and each contact gets its name row before its phone
        // row.
        assertEquals("[1 vnd.android.cursor.item/name Ann, 1 vnd.android.cursor.item/phone_v2 5550101, "
                + "2 vnd.android.cursor.item/name Bob, 2 vnd.android.cursor.item/phone_v2 5550102]", rows.toString());
        assertFalse(privateDb.exists());

        // without the database: the tile is hidden and a tap does nothing
        ShadowToast.reset();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tile = main.findViewById(R.id.main_page_friend);
        assertEquals(View.GONE, tile.getVisibility());
        tile.performClick();
        // Gives any thread the tap might start time to post before the looper is idled.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getTextOfLatestToast());
        // Still two raw contacts: the tap restored nothing again.
        assertEquals(2, system.rawContacts.size());
    }
}
