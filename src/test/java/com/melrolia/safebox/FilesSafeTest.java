/*
 * Drives the file safe end to end under Robolectric. Each test writes plain files onto the mounted
 * storage volume and hides them, either through the browser screen or directly with
 * FileEncryptUtils. It then opens the safe from the main screen and checks files on disk, provider
 * rows and list views. Setup before each test grants storage access, mounts and sizes the volume,
 * runs async tasks inline and empties the provider table, so no test sees another's hidden rows.
 * The click, tap and openSafe helpers idle the main looper after acting, so posted results are in
 * place before the next assertion.
 */
package com.melrolia.safebox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.util.Base64;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melrolia.safebox.activity.FileEnActivity;
import com.melrolia.safebox.activity.FileSelectActivity;
import com.melrolia.safebox.activity.MainActivity;
import com.melrolia.safebox.model.FileEncryptUtils;
import com.melrolia.safebox.provider.Safebox;
import com.melrolia.safebox.util.FileAES;
import com.melrolia.safebox.util.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** Job J11: the files safe hides, opens, restores, deletes and describes files. */
@RunWith(RobolectricTestRunner.class)
public class FilesSafeTest {
    /**
     * Root of the volume that stands in for external storage; it is set before every test and is
     * the base path for every file the tests write.
     */
    private File storage;

    @Before
    public void mountInternalStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // the volume that holds the app's external files folder, mounted
        storage = RuntimeEnvironment.getApplication().getExternalFilesDir(null).getParentFile().getParentFile().getParentFile();
        // Marks that volume mounted, so storage-state checks made by the code under test treat it
        // as usable.
        ShadowEnvironment.setExternalStorageState(storage, Environment.MEDIA_MOUNTED);
        // Registers block counts for the volume, so StatFs queries on it report nonzero total and
        // free space.
        ShadowStatFs.registerStats(storage, 100000, 100000, 100000);
        // Runs every AsyncTask on the calling thread, so a task started by a click finishes inside
        // that click; cancelMidway swaps in a real worker and then puts this back.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        // Empties the hidden-file table, so counts such as the three rows in
        // hidesTwoFilesAndAFolder cover only this test's files.
        RuntimeEnvironment.getApplication().getContentResolver().delete(Safebox.EnFile.CONTENT_URI, null, null);
    }

    /**
     * Makes parent folders first, then fills the file with a pattern that depends on both index
     * and size, so a decrypted copy can be compared byte for byte; for example, size 10 gives the
     * bytes 10, 41, 72 and so on.
     */
    static File write(File file, int size) throws Exception {
        file.getParentFile().mkdirs();
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            data[i] = (byte) (i * 31 + size);
        }
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
        return file;
    }

    /**
     * Advances the main looper by 20 ms, which runs messages posted with delays up to that long as
     * well as those already due.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // the open task posts its result 10 ms late
    }

    /**
     * Idles after the click, so handlers and short delayed posts triggered by it have run before
     * the caller checks anything.
     */
    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Taps the row showing name, or its check mark. */
    static void tap(ListView list, String name, boolean check) {
        // Each row is built fresh from the adapter rather than read from visible children, so rows
        // off screen are found too; the first row whose text matches is used.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (AppStartTest.hasText(row, name)) {
                if (check) {
                    row.findViewById(R.id.check).performClick();
                } else {
                    // A plain item click goes through the list's item-click listener, while the
                    // check-mark branch clicks the row's own check view instead.
                    list.performItemClick(row, i, list.getAdapter().getItemId(i));
                }
                idle();
                return;
            }
        }
        // Reached only when no row contains the name.
        throw new AssertionError("no row " + name);
    }

    /** The main screen's Files tile. */
    static Activity openSafe() {
        Activity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("launchByMyself", true)).setup().get();
        click(main, R.id.main_page_folder);
        // The Files tile starts the safe for a result; that intent is opened as a real activity so
        // the safe screen can be driven directly.
        Activity safe = AppStartTest.open(shadowOf(main).getNextStartedActivityForResult().intent);
        assertEquals(FileEnActivity.class, safe.getClass());
        // Drops starts made while the safe opened, so later getNextStartedActivity calls return
        // only what the test triggers.
        shadowOf(safe).clearNextStartedActivities();
        idle();
        return safe;
    }

    /** Hides a file or folder the way the file browser does. */
    static String hide(File file) {
        // Calls FileEncryptUtils directly with a null last argument, bypassing the browser screen;
        // onEnd must report success, and mEsrcFullPath is the hidden file's path, used later for
        // existence and length checks.
        FileEncryptUtils encrypt = new FileEncryptUtils();
        encrypt.init(RuntimeEnvironment.getApplication(), file.getPath(),
                file.isDirectory() ? FileEncryptUtils.TYPE_DIR : FileEncryptUtils.TYPE_FILE, null);
        assertTrue(encrypt.onEnd());
        return encrypt.mEsrcFullPath;
    }

    @Test
    public void hidesTwoFilesAndAFolder() throws Exception {
        write(new File(storage, "notes.txt"), 3000);
        write(new File(storage, "movie.bin"), 250000);
        write(new File(storage, "trip/day1.txt"), 10);
        Activity safe = openSafe();
        // Setup empties the table, so the safe starts on its empty view and image.
        assertEquals(View.VISIBLE, safe.findViewById(R.id.empty_content).getVisibility());
        assertEquals(View.VISIBLE, safe.findViewById(R.id.empty_image).getVisibility());
        assertTrue(AppStartTest.hasText(safe.findViewById(R.id.empty_content), safe.getString(R.string.no_encrypt_files)));

        // Tapping the empty image starts the file browser for a result.
        click(safe, R.id.empty_image);
        Activity browser = AppStartTest.open(shadowOf(safe).getNextStartedActivityForResult().intent);
        assertEquals(FileSelectActivity.class, browser.getClass());
        ListView list = (ListView) browser.findViewById(R.id.list);
        // The folder trip is picked by its check mark, while the two files are picked by tapping
        // their rows.
        tap(list, "trip", true);
        tap(list, "notes.txt", false);
        tap(list, "movie.bin", false);
        // action1 hides the picked entries and closes the browser.
        click(browser, R.id.action1);
        assertTrue(browser.isFinishing());

        assertFalse(new File(storage, "notes.txt").exists());
        assertFalse(new File(storage, "trip").exists());
        // Sorted by o_path, the rows come out as movie.bin, notes.txt, trip, so position 1 is
        // notes.txt.
        Cursor c = safe.getContentResolver().query(Safebox.EnFile.CONTENT_URI, null, null, null, "o_path");
        assertEquals(3, c.getCount());
        c.moveToPosition(1);
        assertEquals(new File(storage, "notes.txt").getPath(), c.getString(c.getColumnIndex("o_path")));
        assertEquals(3000, c.getLong(c.getColumnIndex("o_size")));
        assertTrue(c.getLong(c.getColumnIndex("o_time")) > 0);
        File hidden = new File(c.getString(c.getColumnIndex("e_path")));
        c.close();
        // Hidden files go into a dot folder at the volume root.
        assertEquals(new File(storage, ".com.melrolia.safebox"), hidden.getParentFile());
        // The hidden name is URL-safe Base64 of the original name followed by $$ and more.
        assertTrue(new String(Base64.decode(hidden.getName(), Base64.URL_SAFE)).startsWith("notes.txt$$"));
        // 3000 is a multiple of 8, so 3000 / 8 * 8 stays 3000; adding one more 8-byte block gives
        // 3008, and adding 1024 gives 4032.
        assertEquals(3000 / 8 * 8 + 8 + 1024, hidden.length()); // DES blocks, then the trailer

        ListView shown = (ListView) safe.findViewById(R.id.list);
        // The safe's own list refreshes to three rows, with trip in row 0.
        assertEquals(3, shown.getAdapter().getCount());
        assertTrue(AppStartTest.hasText(shown.getAdapter().getView(0, null, shown), "trip"));
        assertEquals(View.GONE, safe.findViewById(R.id.empty_content).getVisibility());
    }

    @Test
    public void tapOpensDecryptedCopyInViewer() throws Exception {
        // A 300000-byte file with an upper-case extension, whose viewer intent must still carry
        // the type text/plain.
        byte[] data = Files.readAllBytes(write(new File(storage, "Notes.TXT"), 300000).toPath());
        hide(new File(storage, "Notes.TXT"));
        Activity safe = openSafe();
        tap((ListView) safe.findViewById(R.id.list), "Notes.TXT", false);

        // The tap decrypts the file to a copy and starts ACTION_VIEW on it; the copy's bytes must
        // equal the original's.
        Intent view = shadowOf(safe).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        assertArrayEquals(data, Files.readAllBytes(new File(view.getData().getPath()).toPath()));
    }

    @Test
    public void selectModeRestoresAndDeletes() throws Exception {
        byte[] data = Files.readAllBytes(write(new File(storage, "a.txt"), 5000).toPath());
        write(new File(storage, "album/b.txt"), 20);
        String aHidden = hide(new File(storage, "a.txt"));
        String albumHidden = hide(new File(storage, "album"));
        // c.txt is hidden after the others and remains the one row left after the restore.
        write(new File(storage, "c.txt"), 30);
        String cHidden = hide(new File(storage, "c.txt"));
        Activity safe = openSafe();
        ListView list = (ListView) safe.findViewById(R.id.list);

        // In select mode, row taps pick rows; action2 restores the picked rows and action1 deletes
        // them, each after a confirm dialog.
        shadowOf(safe).clickMenuItem(R.id.menu_select);
        idle();
        tap(list, "a.txt", false);
        tap(list, "album", false);
        click(safe, R.id.action2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertArrayEquals(data, Files.readAllBytes(new File(storage, "a.txt").toPath()));
        assertEquals(20, new File(storage, "album/b.txt").length());
        // Restored entries lose their hidden copies.
        assertFalse(new File(aHidden).exists());
        assertFalse(new File(albumHidden).exists());
        assertEquals(1, list.getAdapter().getCount());

        shadowOf(safe).clickMenuItem(R.id.menu_select);
        idle();
        tap(list, "c.txt", false);
        click(safe, R.id.action1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(new File(cHidden).exists());
        // Delete removes the hidden copy without bringing the file back.
        assertFalse(new File(storage, "c.txt").exists());
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void detailsShowOriginalPathSizeAndDate() throws Exception {
        File file = write(new File(storage, "d.txt"), 2048);
        // A fixed modified time, so the shown date can be checked against the locale's date
        // format.
        file.setLastModified(1500000000000L);
        hide(file);
        Activity safe = openSafe();
        // In detail mode, a row tap opens a details dialog instead of the viewer.
        shadowOf(safe).clickMenuItem(R.id.menu_detail);
        idle();
        tap((ListView) safe.findViewById(R.id.list), "d.txt", false);

        AlertDialog details = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(file.getPath(), ((TextView) details.findViewById(R.id.path_result)).getText().toString());
        assertEquals(FileUtils.formatSize(2048, safe), ((TextView) details.findViewById(R.id.size_result)).getText().toString());
        // Only the start is compared, since the field may go on past the date.
        assertTrue(((TextView) details.findViewById(R.id.lastmodify_result)).getText().toString()
                .startsWith(DateFormat.getDateFormat(safe).format(new Date(1500000000000L))));
    }

    @Test
    public void restoreOntoTakenNameAddsNumber() throws Exception {
        byte[] data = Files.readAllBytes(write(new File(storage, "e.txt"), 700).toPath());
        hide(new File(storage, "e.txt"));
        // A new e.txt now holds the original name, so the restore must keep this 9-byte file and
        // write the old contents elsewhere.
        write(new File(storage, "e.txt"), 9);
        byte[] notes = Files.readAllBytes(write(new File(storage, "Scans/lease-notes.txt"), 400).toPath());
        hide(new File(storage, "Scans"));
        write(new File(storage, "Scans/lease-notes.txt"), 12); // newer, in a new folder of the same name
        Activity safe = openSafe();
        shadowOf(safe).clickMenuItem(R.id.menu_select);
        idle();
        tap((ListView) safe.findViewById(R.id.list), "e.txt", false);
        tap((ListView) safe.findViewById(R.id.list), "Scans", false);
        click(safe, R.id.action2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The file already at the name is left as is; the restored copy gets a space and 1 before
        // the extension.
        assertEquals(9, new File(storage, "e.txt").length());
        assertArrayEquals(data, Files.readAllBytes(new File(storage, "e 1.txt").toPath()));
        assertEquals(12, new File(storage, "Scans/lease-notes.txt").length());
        // Inside a restored folder, numbering applies to each clashing file, and the folder merges
        // into the existing one of the same name.
        assertArrayEquals(notes, Files.readAllBytes(new File(storage, "Scans/lease-notes 1.txt").toPath()));
    }

    @Test
    public void sdCardDecryptWithoutGrantedFolderFails() throws Exception {
        File plain = write(new File(storage, "f.txt"), 100);
        // Encrypting with a null handler must succeed, while doDecryptFile with a context and a
        // mime type must return false for a target on this volume.
        FileAES aes = new FileAES((Handler) null);
        assertTrue(aes.doEncryptFile(plain.getPath(), plain.getPath() + ".aes"));
        assertFalse(aes.doDecryptFile(RuntimeEnvironment.getApplication(), plain.getPath() + ".aes",
                new File(storage, "g.txt").getPath(), "text/plain"));
    }

    @Test
    public void cancelledTasksLeaveNoPartialOutput() throws Exception {
        // Inputs large enough that cancelMidway can see the output partly written before it
        // cancels.
        File big = write(new File(storage, "big.bin"), 2000000);
        File pics = write(new File(storage, "pics/1.bin"), 300000).getParentFile();
        write(new File(storage, "pics/2.bin"), 300000);
        String bigHidden = hide(big);
        // Hidden file lengths before any cancel; they must be unchanged once all cancels are done.
        long bigLength = new File(bigHidden).length();
        String picsHidden = hide(pics);
        long picsLength = new File(picsHidden).length();
        final Activity safe = openSafe();
        final ListView list = (ListView) safe.findViewById(R.id.list);

        // Opening big.bin writes tmpfile in the hidden folder; after the cancel that file must be
        // gone and no viewer started.
        cancelMidway(() -> tap(list, "big.bin", false), new File(bigHidden).getParentFile(), "tmpfile");
        assertEquals(null, shadowOf(safe).getNextStartedActivity());
        shadowOf(safe).clickMenuItem(R.id.menu_select);
        // Restores each entry in turn and cancels once its output appears at the volume root; each
        // pass idles first so the mode set from the menu, or the previous pass, has settled.
        for (String name : new String[] {"big.bin", "pics"}) {
            idle();
            tap(list, name, false);
            click(safe, R.id.action2);
            cancelMidway(() -> ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE)
                    .performClick(), storage, name);
        }
        assertEquals(bigLength, new File(bigHidden).length());
        assertEquals(picsLength, new File(picsHidden).length());
        Cursor c = safe.getContentResolver().query(Safebox.EnFile.CONTENT_URI, null, null, null, null);
        assertEquals(2, c.getCount()); // both rows stay
        c.close();
    }

    /**
     * Runs the task that start starts on a worker, cancels it from its progress dialog once dir/name
     * is partly written, and checks that dir/name is gone when the task ends.
     */
    static void cancelMidway(Runnable start, File dir, String name) throws Exception {
        File output = new File(dir, name);
        // A real thread, so the task runs while this thread holds the main queue.
        ExecutorService worker = Executors.newSingleThreadExecutor();
        ShadowPausedAsyncTask.overrideExecutor(worker);
        // Holding the main queue stops the worker at its first progress message, mid-task.
        synchronized (Looper.getMainLooper().getQueue()) {
            start.run();
            // This thread already owns the queue's monitor, so idling here re-enters it, while the
            // worker blocks when it tries to post.
            idle();
            // Polls up to 1000 times at 10 ms each, about 10 seconds, until the output is a file
            // or a non-empty folder.
            for (int i = 0; i < 1000 && !(output.isFile() || output.isDirectory() && output.list().length > 0); i++) {
                Thread.sleep(10);
            }
            assertTrue(output.exists());
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            // Handles the negative button's cancel while the worker is still held mid-task.
            idle();
        }
        // Once the monitor is released, the worker resumes; shutdown and the 10-second wait make
        // sure the task has ended before its output is checked.
        worker.shutdown();
        assertTrue(worker.awaitTermination(10, TimeUnit.SECONDS));
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        // Runs whatever the finished task posted to the main looper before the final check.
        idle();
        assertFalse(output.exists());
    }
}
