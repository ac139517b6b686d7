/*
 * Drives the share screen with ACTION_SEND_MULTIPLE intents and checks four things after a dialog
 * button is pressed: the toast text, the rows in the Safebox image and file tables, the media
 * store rows, and the files left in DCIM. MediaProvider is an in-memory SQLite table registered
 * under the media authority, so MediaStore URIs written by the test resolve to it. setUp mounts
 * the volume that holds Utils.DB_DIR as external storage. Because Utils.DB_DIR lasts for the whole
 * run, clean deletes hidden files and Safebox rows both before and after every test, so counts
 * start from zero.
 */
package com.melrolia.safebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.melrolia.safebox.provider.Safebox;
import com.melrolia.safebox.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job J12: another app shares images or files to ShareSolveActivity, which hides them. */
@RunWith(RobolectricTestRunner.class)
public class ShareIntoSafeTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set in setUp to the DCIM folder on the mounted volume; fixture images and notes are written
     * here.
     */
    private File dcim;

    /** The device's media store: one files table, images media_type 1, video 3. */
    public static class MediaProvider extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path gives an in-memory database, so each provider set up in setUp starts
            // with an empty files table.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, media_type INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            String path = uri.getPath();
            // The URI path picks the media_type filter: an images URI adds media_type 1 and a
            // video URI adds 3; any other path gets no type filter.
            String type = path.contains("/images/") ? "1" : path.contains("/video/") ? "3" : null;
            if (type != null) {
                selection = DatabaseUtils.concatenateWhere(selection, "media_type=?");
                args = DatabaseUtils.appendSelectionArgs(args, new String[] { type });
            }
            if (uri.getLastPathSegment().matches("\\d+")) {
                selection = DatabaseUtils.concatenateWhere(selection, "_id=?");
                args = DatabaseUtils.appendSelectionArgs(args, new String[] { uri.getLastPathSegment() });
            }
            return db.query("files", projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The URI does not set the row's type, so callers must put media_type in values, as
            // image() and the video test do. The returned item URI is the given URI plus the new
            // id, and it later queries back through the filters in query.
            return ContentUris.withAppendedId(uri, db.insert("files", null, values));
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // The URI is ignored and only the selection counts, so a null selection removes every
            // row of every type.
            return db.delete("files", selection, args);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Updates change nothing and always report zero rows.
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // "media" is the MediaStore authority, so MediaStore.Images and MediaStore.Video content
        // URIs are answered by this provider.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        dcim = new File(mountStorage(), "DCIM");
        dcim.mkdirs();
        // clean must run after dcim is assigned because dropHidden lists that folder. Running it
        // here also drops leftovers from an earlier test before any count is taken.
        clean();
    }

    /** The device's internal storage, mounted, is the volume that holds Utils.DB_DIR, as on a phone. */
    static File mountStorage() {
        // The parent of Utils.DB_DIR becomes both the public storage directory and a mounted
        // volume, so DCIM and the hidden store share one root.
        File root = new File(Utils.DB_DIR).getParentFile();
        ShadowEnvironment.setExternalStoragePublicDirectory(root.toPath());
        ShadowEnvironment.setExternalStorageState(root, Environment.MEDIA_MOUNTED);
        return root;
    }

    /** Utils.DB_DIR is fixed for the whole run: drop the hidden files and rows a test made. */
    @After
    public void clean() {
        dropHidden(app, dcim);
    }

    static void dropHidden(Context app, File dcim) {
        for (Uri table : new Uri[] { Safebox.Image.CONTENT_URI, Safebox.Video.CONTENT_URI, Safebox.EnFile.CONTENT_URI }) {
            // The e_path column names each hidden copy. Those files are deleted before the rows,
            // because the paths are lost once the rows are gone.
            Cursor c = app.getContentResolver().query(table, new String[] { "e_path" }, null, null, null);
            while (c.moveToNext()) {
                new File(c.getString(0)).delete();
            }
            c.close();
            // A null selection removes every row in the table.
            app.getContentResolver().delete(table, null, null);
        }
        // Only files directly inside DCIM are deleted. setUp creates the folder, so listFiles does
        // not return null here.
        for (File file : dcim.listFiles()) {
            file.delete();
        }
    }

    static File png(File file) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        // A 40x30 ARGB bitmap written as PNG gives a real decodable image, not an empty file.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    private Uri image(String name) throws IOException {
        File file = png(new File(dcim, name));
        ContentValues values = new ContentValues();
        values.put("_data", file.getPath());
        values.put("media_type", 1);
        // On a fresh table the first image gets id 1, so the URI is .../images/media/1. media_type
        // 1 is what lets an images query find the row.
        return app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * With no varargs, args is an empty array, so count(app, uri, null) counts every row the URI's
     * filters allow.
     */
    static int count(Context context, Uri uri, String selection, String... args) {
        Cursor c = context.getContentResolver().query(uri, null, selection, args, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    private Activity share(ArrayList<Uri> uris, String type) {
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType(type)
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        return AppStartTest.open(send);
    }

    private static void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idling the main looper runs whatever the button click posted before the test checks
        // results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitForFinish(Activity activity) throws InterruptedException {
        // Polls at most 200 times with 25 ms sleeps, about five seconds in all. The main looper is
        // idled each time, so posted work can finish the activity.
        for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("share screen did not finish", activity.isFinishing());
    }

    @Test
    public void sharedImagesAreHiddenAfterConfirmAndKeptOnCancel() throws Exception {
        ArrayList<Uri> uris = new ArrayList<Uri>();
        uris.add(image("a.png"));
        uris.add(image("b.png"));

        // The first share is cancelled: the activity must finish with no hidden rows, and a.png
        // must stay in DCIM.
        Activity cancelled = share(uris, "image/*");
        click(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(cancelled.isFinishing());
        assertEquals(0, count(app, Safebox.Image.CONTENT_URI, null));
        assertTrue(new File(dcim, "a.png").exists());

        // The same two URIs are shared again, and this time the positive button is pressed.
        Activity activity = share(uris, "image/*");
        click(AlertDialog.BUTTON_POSITIVE);
        waitForFinish(activity);
        // The toast text is the count of hidden items followed by the success string, here "2"
        // plus share_success.
        assertEquals("2" + app.getString(R.string.share_success), ShadowToast.getTextOfLatestToast());
        // Both images must be in album 1, with their hidden copies stored under Utils.DB_DIR.
        assertEquals(2, count(app, Safebox.Image.CONTENT_URI,
                "e_album_id=1 AND e_path LIKE ?", Utils.DB_DIR + "/%"));
        // Hiding removes the media store rows as well as the DCIM files.
        assertEquals(0, count(app, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null));
        assertFalse(new File(dcim, "a.png").exists());
        assertFalse(new File(dcim, "b.png").exists());
    }

    @Test
    public void missingItemsFailOnceAndAHiddenItemEndsTheShare() throws Exception {
        // note.txt exists. gone.png has a media row but its file is deleted. gone.txt never
        // existed. Only the note can be hidden.
        File note = new File(dcim, "note.txt");
        FileOutputStream out = new FileOutputStream(note);
        out.write("a note".getBytes());
        out.close();
        Uri gone = image("gone.png");
        new File(dcim, "gone.png").delete();
        ArrayList<Uri> uris = new ArrayList<Uri>();
        uris.add(Uri.fromFile(note));
        uris.add(Uri.fromFile(new File(dcim, "gone.txt")));
        uris.add(gone);

        Activity activity = share(uris, "*/*");
        click(AlertDialog.BUTTON_POSITIVE);
        waitForFinish(activity);
        // Two of the three items fail, so the toast is "2" followed by share_fail_prompt.
        assertEquals("2" + app.getString(R.string.share_fail_prompt), ShadowToast.getTextOfLatestToast());
        // The note is recorded in the file table with its old path as o_path and is_dir=1.
        assertEquals(1, count(app, Safebox.EnFile.CONTENT_URI, "o_path=? AND is_dir=1", note.getPath()));
        assertFalse(note.exists());

        uris.clear();
        // The list starts with a file URI inside Utils.DB_DIR and is followed by an ordinary
        // image.
        uris.add(Uri.fromFile(new File(Utils.DB_DIR, "aGlkZGVu")));
        uris.add(image("c.png"));
        // The reset clears the dialog from the first share, so the later null check only sees
        // dialogs from the new share.
        ShadowDialog.reset();
        activity = share(uris, "*/*");
        // The share ends at once, with no button press, even though c.png alone could be hidden.
        assertTrue(activity.isFinishing());
        assertEquals(app.getString(R.string.share_fail_encrypted), ShadowToast.getTextOfLatestToast());
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void sharedVideoWhoseRecordHasNoPathFails() throws Exception {
        // A video row with media_type 3 but no _data, so the shared URI resolves to a record
        // without a file path.
        ContentValues values = new ContentValues();
        values.put("media_type", 3);
        ArrayList<Uri> uris = new ArrayList<Uri>();
        uris.add(app.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values));

        Activity activity = share(uris, "video/*");
        click(AlertDialog.BUTTON_POSITIVE);
        waitForFinish(activity);
        // The single item fails, so the toast is "1" followed by share_fail_prompt.
        assertEquals("1" + app.getString(R.string.share_fail_prompt), ShadowToast.getTextOfLatestToast());
    }
}
