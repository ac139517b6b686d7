/*
 * Checks that PrivateContactsImageLoader returns a photo kept in the app's own contacts store, and
 * that ContactsImageLoader returns one served by the system contacts provider. Each result's
 * top-left pixel is compared with the solid color the test encoded. The private store's database
 * under Utils.DB_DIR is deleted around the test, so rows from other tests don't leak in.
 */
package com.melrolia.safebox.contacts.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.ContactsContract;

import com.melrolia.safebox.SystemContactsProvider;
import com.melrolia.safebox.contacts.provider.SafeBoxContacts;
import com.melrolia.safebox.util.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * Job J21: the contact photo loaders give the photo kept for a private or a system contact. Native
 * graphics: as on a device, a decode leaves the descriptor's offset where it was.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactPhotoLoaderTest {

    private final File privateDb = new File(Utils.DB_DIR, "SafeBoxContacts.db");

    /**
     * Both annotations make the same method run before and after the test.
     */
    @Before
    @After
    public void removePrivateStore() {
        SQLiteDatabase.deleteDatabase(privateDb);
    }

    /**
     * An 8x8 bitmap filled with one color, so any decoded pixel must equal that color.
     */
    private static byte[] png(int color) {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void loadersGivePrivateAndSystemPhotos() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ContentResolver cr = activity.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(SafeBoxContacts.Contacts.DISPLAY_NAME, "Ann");
        // The new private contact's id is read from the URI that the insert returns.
        long id = ContentUris.parseId(cr.insert(SafeBoxContacts.Contacts.CONTENT_URI, values));
        values = new ContentValues();
        values.put(SafeBoxContacts.Data.CONTACT_ID, id);
        values.put(SafeBoxContacts.Data.MIMETYPE, SafeBoxContacts.Data.MIMETYPE_PHOTO);
        // The photo row holds the raw PNG bytes in DATA1 and is marked with the photo MIME type.
        values.put(SafeBoxContacts.Data.DATA1, png(Color.RED));
        cr.insert(SafeBoxContacts.Data.CONTENT_URI, values);
        assertEquals(Color.RED, new PrivateContactsImageLoader(activity, 8).processBitmap(id).getPixel(0, 0));

        // Registering under ContactsContract.AUTHORITY routes contacts URIs to the recording
        // provider, whose photos map the test fills next.
        SystemContactsProvider system = Robolectric.setupContentProvider(SystemContactsProvider.class,
                ContactsContract.AUTHORITY);
        system.photos.put("/contacts/7/photo", png(Color.BLUE));
        ContactsImageLoader loader = new ContactsImageLoader(activity, 8);
        assertEquals(Color.BLUE, loader.processBitmap(7L).getPixel(0, 0));
        // No photo is stored for contact 8, so the provider throws FileNotFoundException, and the
        // loader must give null.
        assertNull(loader.processBitmap(8L));
    }
}
