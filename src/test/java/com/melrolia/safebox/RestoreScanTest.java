/*
 * Robolectric tests of the Settings restore scan: each test hides files through the app's encrypt
 * helpers, deletes the provider rows that point at them, runs the scan through the settings list
 * and its confirm dialog, and then checks the progress text, the result message and the rows the
 * scan adds back. setUp grants storage write permission, makes AsyncTask work run inline, and
 * creates a DCIM folder on the storage that ShareIntoSafeTest mounts. clean runs before and after
 * each test, so one test's hidden files and leftover file do not reach the next. One test checks
 * the SDCardUtils backup listing instead of the scan.
 */
package com.melrolia.safebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.widget.ListView;

import com.melrolia.safebox.activity.SettingActivity;
import com.melrolia.safebox.model.EncryptUtils;
import com.melrolia.safebox.model.FileEncryptUtils;
import com.melrolia.safebox.model.HeadInfo;
import com.melrolia.safebox.provider.Safebox;
import com.melrolia.safebox.util.SDCardUtils;
import com.melrolia.safebox.util.Utils;
import com.melrolia.safebox.util.storage.StorageManagerHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Job J13: Settings → restore scan re-adds the rows of hidden files whose rows were lost. */
@RunWith(RobolectricTestRunner.class)
public class RestoreScanTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * A file in Utils.DB_DIR that the tests fill with 10 zero bytes; when it is the only thing
     * there the scan is expected to fail, and next to a real hidden file it is expected to finish.
     */
    private final File junk = new File(Utils.DB_DIR, "leftover");
    /**
     * Set in setUp rather than here, because mountStorage must run first.
     */
    private File dcim;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Runs AsyncTask work on the thread that calls execute, so the scan completes during the
        // looper idles in scan() without a worker thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        dcim = new File(ShareIntoSafeTest.mountStorage(), "DCIM");
        dcim.mkdirs();
        // Also clearing at start removes anything an earlier test class left in the same folders.
        clean();
    }

    @After
    public void clean() {
        // Runs from setUp as well as after each test, so it must cope with nothing to remove.
        ShareIntoSafeTest.dropHidden(app, dcim);
        // delete simply returns false when the file was never written.
        junk.delete();
    }

    /**
     * Writes size zero bytes into dcim; the tests only need files that the hide calls accept,
     * which they assert.
     */
    private File write(String name, int size) throws IOException {
        File file = new File(dcim, name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[size]);
        out.close();
        return file;
    }

    /** Settings → scan → OK; returns the scan's progress dialog. */
    private Dialog scan() {
        // setup() creates, starts and resumes the activity, and the idle below lets its preference
        // list fill.
        Activity settings = Robolectric.buildActivity(SettingActivity.class,
                new Intent(app, SettingActivity.class).putExtra("launchByMyself", true)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) settings.findViewById(android.R.id.list);
        // The row is found by its key rather than by position, so reordering the settings list
        // does not break the helper.
        for (int i = 0; i < list.getCount(); i++) {
            if ("setting_scan".equals(((Preference) list.getItemAtPosition(i)).getKey())) {
                list.performItemClick(null, i, i);
            }
        }
        // Idling shows the confirm dialog, which must be the latest dialog when its OK button is
        // clicked.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Advances the main looper clock by 10 ms so tasks posted with short delays after the OK
        // tap also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        // All shown dialogs are searched because after the scan the latest one is the result
        // alert, not the progress dialog; the helper returns null when no progress dialog
        // appeared.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog) {
                return dialog;
            }
        }
        return null;
    }

    private static String result() {
        // After scan() the latest dialog is the result alert; String.valueOf turns a null message
        // into "null", so a missing message fails the assertEquals instead of throwing.
        return String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
    }

    @Test
    public void scanReaddsRowsOfHiddenFilesUnderTheRestoreFolder() throws Exception {
        // The 1L given here comes back as e_album_id=1 on the re-added image row, checked at the
        // end.
        EncryptUtils image = new EncryptUtils(1L);
        // A non-ASCII file name checks that the scan keeps the name intact when it rebuilds the
        // path.
        assertTrue(image.init(app, ShareIntoSafeTest.png(new File(dcim, "图片.png")).getPath(), EncryptUtils.IMAGE));
        // Each helper is used as init followed by onEnd before the next hide starts.
        image.onEnd();
        EncryptUtils video = new EncryptUtils(1L);
        assertTrue(video.init(app, write("clip.mp4", 3000).getPath(), EncryptUtils.VIDEO));
        video.onEnd();
        FileEncryptUtils file = new FileEncryptUtils();
        assertTrue(file.init(app, write("note.txt", 100).getPath(), FileEncryptUtils.TYPE_FILE, null));
        file.onEnd();
        // Each table must hold exactly one row, proving every hide made one row; afterwards the
        // scan's rows are the only ones.
        for (Uri table : new Uri[] { Safebox.Image.CONTENT_URI, Safebox.Video.CONTENT_URI, Safebox.EnFile.CONTENT_URI }) {
            assertEquals(1, app.getContentResolver().delete(table, null, null));
        }

        // "3/3" in the progress dialog means three hidden files were found and all three handled.
        Dialog progress = scan();
        assertTrue(AppStartTest.hasText(progress.getWindow().getDecorView(),
                app.getString(R.string.setting_scan_summary, "3/3")));
        assertEquals(app.getString(R.string.setting_scan_finish, Utils.SCAN_RESTORE_DB_DIR), result());
        // The re-added rows record the original path under Utils.SCAN_RESTORE_DB_DIR, not under
        // dcim.
        String restored = Utils.SCAN_RESTORE_DB_DIR + "/";
        assertEquals(1, ShareIntoSafeTest.count(app, Safebox.Image.CONTENT_URI, "o_path=? AND e_album_id=1", restored + "图片.png"));
        assertEquals(1, ShareIntoSafeTest.count(app, Safebox.Video.CONTENT_URI, "o_path=?", restored + "clip.mp4"));
        assertEquals(1, ShareIntoSafeTest.count(app, Safebox.EnFile.CONTENT_URI, "o_path=? AND is_dir=1", restored + "note.txt"));
    }

    @Test
    public void scanThatBreaksOffReportsFailure() throws Exception {
        // Only the leftover file is present, so the scan has nothing valid to read and must report
        // failure.
        FileOutputStream out = new FileOutputStream(junk);
        out.write(new byte[10]);
        out.close();
        // The progress dialog is not needed here; only the result message is checked.
        scan();
        assertEquals(app.getString(R.string.setting_scan_fail), result());
    }

    @Test
    public void backupListOfAContentFolderWhoseFirstEntryIsAFile() throws Exception {
        File dir = app.getExternalFilesDir(null);
        // a phone whose one storage volume is a removable card
        ShadowEnvironment.setExternalStorageRemovable(dir, true);
        // Marks as mounted the folder three levels above the app's external files dir, so
        // SDCardUtils sees the removable volume.
        ShadowEnvironment.setExternalStorageState(dir.getParentFile().getParentFile().getParentFile(), Environment.MEDIA_MOUNTED);
        File content = new File(SDCardUtils.getBackupDir(app), "2024");
        content.mkdirs();
        // The content folder's first and only entry is a regular file.
        assertTrue(new File(content, "readme.txt").createNewFile());
        // A content folder holding just a file yields an empty backup list.
        assertEquals(0, SDCardUtils.getBackupContentList(app).size());
    }

    @Test
    public void scanGoesPastAnUnreadableLeftoverAndKeepsSizesOver2GB() throws Exception {
        FileOutputStream out = new FileOutputStream(junk);
        out.write(new byte[10]);
        out.close();
        FileEncryptUtils file = new FileEncryptUtils();
        assertTrue(file.init(app, write("big.txt", 100).getPath(), FileEncryptUtils.TYPE_FILE, null));
        file.onEnd();
        // The only EnFile row gives the hidden file's path; it is opened before the row is
        // deleted.
        Cursor c = app.getContentResolver().query(Safebox.EnFile.CONTENT_URI, new String[] { "e_path" }, null, null, null);
        assertTrue(c.moveToFirst());
        RandomAccessFile hidden = new RandomAccessFile(c.getString(0), "rw");
        c.close();
        // Removing the row leaves the scan as the only way the file can get a row again.
        assertEquals(1, app.getContentResolver().delete(Safebox.EnFile.CONTENT_URI, null, null));
        // The tail's size field, as the app writes it, now records a 3,000,000,000-byte original.
        hidden.seek(hidden.length() - 1024 + 30);
        // 3,000,000,000 exceeds Integer.MAX_VALUE (2,147,483,647); read into an int it would wrap
        // to 3,000,000,000 − 4,294,967,296 = −1,294,967,296, so the o_size check below only passes
        // if the scan keeps a long.
        hidden.write(new HeadInfo("", 2).getFileLen(3000000000L));
        hidden.close();

        scan();
        // Finishing here shows that the unreadable leftover file did not stop the scan.
        assertEquals(app.getString(R.string.setting_scan_finish, Utils.SCAN_RESTORE_DB_DIR), result());
        assertEquals(1, ShareIntoSafeTest.count(app, Safebox.EnFile.CONTENT_URI, "o_path=? AND o_size=3000000000",
                Utils.SCAN_RESTORE_DB_DIR + "/big.txt"));
    }

    @Test
    public void scanOfHiddenFilesOnTheSdCardLeavesThemClosed() throws Exception {
        // A removable card mounted beside the internal storage, listed by the app's storage helper.
        File sd = ShadowEnvironment.addExternalDir("sdcard1");
        // The app-specific folder on the card, Android/data/<package>, is what the wrapper below
        // reports as the second files dir.
        final File sdFiles = new File(sd, "Android/data/" + app.getPackageName());
        ShadowEnvironment.setExternalStorageRemovable(sdFiles, true);
        ShadowEnvironment.setExternalStorageState(sd, Environment.MEDIA_MOUNTED);
        // StorageManagerHelper is built by reflection with a wrapped context and stored in its
        // static sInstance, so app code asking the helper sees both volumes.
        Constructor<StorageManagerHelper> helper = StorageManagerHelper.class.getDeclaredConstructor(Context.class);
        helper.setAccessible(true);
        Field instance = StorageManagerHelper.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, helper.newInstance(new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                // Returning itself means a call through getApplicationContext still reaches the
                // overridden getExternalFilesDirs rather than the plain application.
                return this;
            }

            @Override
            public File[] getExternalFilesDirs(String type) {
                // First entry internal storage, second the removable card.
                return new File[] { app.getExternalFilesDir(type), sdFiles };
            }
        }));
        EncryptUtils image = new EncryptUtils(1L);
        assertTrue(image.init(app, ShareIntoSafeTest.png(new File(dcim, "a.png")).getPath(), EncryptUtils.IMAGE));
        image.onEnd();
        Cursor c = app.getContentResolver().query(Safebox.Image.CONTENT_URI, new String[] { "e_path" }, null, null, null);
        assertTrue(c.moveToFirst());
        File internal = new File(c.getString(0));
        c.close();
        // The hidden file is moved onto the card under a dot-named folder, keeping its file name.
        File hidden = new File(sd, ".com.melrolia.safebox/" + internal.getName());
        hidden.getParentFile().mkdirs();
        assertTrue(internal.renameTo(hidden));
        assertEquals(1, app.getContentResolver().delete(Safebox.Image.CONTENT_URI, null, null));

        scan();
        // Clearing sInstance straight after the scan lets later tests build their own helper from
        // the real application.
        instance.set(null, null);
        assertEquals(1, ShareIntoSafeTest.count(app, Safebox.Image.CONTENT_URI, "e_path=?", hidden.getPath()));
        // The scan read the file's tail and then its head; no descriptor stays open on it.
        int open = 0;
        // On Linux, /proc/self/fd holds one symbolic link per open descriptor of this JVM,
        // pointing at the opened file.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                // The canonical path is compared because the link target is fully resolved.
                open += Files.readSymbolicLink(fd.toPath()).equals(hidden.getCanonicalFile().toPath()) ? 1 : 0;
            } catch (IOException e) {
                // the descriptor closed while being listed
            }
        }
        assertEquals(0, open);
    }
}
