/*
 * Runs the photo and video hiding flows under Robolectric. MediaStoreTestProvider is registered as
 * the "media" authority, and the volume holding the app's external files is marked mounted. Tests
 * write random files on that volume, add matching media rows, open a screen from the main
 * activity's tile, and drive menus, dialogs and grid items through static helpers that idle the
 * main looper around each action. Hiding is checked by the originals vanishing from disk and from
 * the media table, by files appearing in the hidden folder, and by Safebox rows found by original
 * path. Restore and delete are checked by byte comparison and by emptied tables.
 */
package com.melrolia.safebox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;

import com.melrolia.safebox.activity.FileSelectActivity;
import com.melrolia.safebox.activity.MainActivity;
import com.melrolia.safebox.model.EncryptUtils;
import com.melrolia.safebox.model.MergeUtils;
import com.melrolia.safebox.provider.Safebox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

/** Jobs J9 (photos) and J10 (videos): hide from the media store, list, view or play, restore, delete. */
@RunWith(RobolectricTestRunner.class)
public class PhotosVideosTest {
    private Application app;
    private MediaStoreTestProvider media;
    /**
     * Root of the shared volume; test files go under it as a phone's DCIM or Movies folders would.
     */
    private File storage;
    /**
     * Hidden folder the app moves sealed files into; its file count tracks how many items are
     * hidden.
     */
    private File safe;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registering the test table under "media", the authority of MediaStore URIs, routes the
        // app's media queries and deletes to it.
        media = Robolectric.setupContentProvider(MediaStoreTestProvider.class, "media");
        // AsyncTask background work runs inline, so hiding, restoring and deleting are complete
        // once a click and the following idle return.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The phone's shared storage: the volume that holds the app's external files, mounted.
        String files = app.getExternalFilesDir(null).getPath();
        // Keeps the path up to "/Android/data/", e.g. "/v/Android/data/pkg/files" gives "/v"; a
        // path without that marker makes substring throw.
        storage = new File(files.substring(0, files.indexOf("/Android/data/")));
        // Marks the volume mounted so storage-state checks in the app pass.
        ShadowEnvironment.setExternalStorageState(storage, Environment.MEDIA_MOUNTED);
        safe = new File(storage, ".com.melrolia.safebox");
        app.getContentResolver().delete(Safebox.Video.CONTENT_URI, null, null); // the database outlives a test
    }

    @Test
    public void photosJob() throws IOException {
        File a = new File(storage, "DCIM/Camera/a.jpg");
        File b = new File(storage, "DCIM/Camera/b.jpg");
        byte[] aBytes = write(a, 5000);
        write(b, 3000);
        // Each file needs a media row of the right type, because the app finds files to hide
        // through the media store.
        media.add(a, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        media.add(b, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);

        ActivityController<? extends Activity> albumsScreen = tile(R.id.main_page_image);
        Activity albums = albumsScreen.get();
        AbsListView grid = (AbsListView) albums.findViewById(R.id.grid_view);
        idle();
        // A default "My Album" exists with no photos.
        assertTrue(AppStartTest.hasText(grid, "My Album (0)"));
        // A blank name is refused; a new name creates the album and goes straight to file
        // selection; reusing a name is refused.
        nameAlbum(albums, "  ");
        assertEquals("Enter a name", ShadowToast.getTextOfLatestToast());
        nameAlbum(albums, "Trip");
        assertEquals(FileSelectActivity.class.getName(),
                shadowOf(albums).getNextStartedActivity().getComponent().getClassName());
        assertTrue(AppStartTest.hasText(grid, "Trip (0)"));
        nameAlbum(albums, "Trip");
        assertEquals("An album with that name exists", ShadowToast.getTextOfLatestToast());
        // Renaming the second tile to the existing name fails; a free name succeeds.
        renameAlbum(grid, 1, "My Album");
        assertEquals("Could not rename", ShadowToast.getTextOfLatestToast());
        renameAlbum(grid, 1, "Tour");
        assertTrue(AppStartTest.hasText(grid, "Tour (0)"));

        // Hide both photos of the Camera folder into Tour.
        shadowOf(albums).clickMenuItem(R.id.menu_encrypt_photo);
        // The album chooser's third entry is taken; later checks show the photos land in the album
        // with id 2.
        click((AbsListView) dialog().findViewById(R.id.listview_album), 2);
        Activity select = open(shadowOf(albums).getNextStartedActivity()).get();
        // The first tap opens the Camera folder in the same grid, which then lists its photos for
        // selection.
        click((AbsListView) select.findViewById(R.id.grid_view), 0);
        AbsListView photos = (AbsListView) select.findViewById(R.id.grid_view);
        click(photos, 0);
        click(photos, 1);
        // The confirm action sits in the window's decor view, not in the activity's content.
        select.getWindow().getDecorView().findViewById(R.id.action1).performClick();
        ok(dialog());
        assertTrue(select.isFinishing());
        assertFalse(a.exists() || b.exists());
        // Hiding deletes the originals and their media rows, leaving two files in the hidden
        // folder.
        assertNull(query(MediaStore.Files.getContentUri("external"), "_id", null));
        assertEquals(2, safe.list().length);
        // a's image row, found by its original path, names album 2, which the album view must also
        // return first.
        assertEquals("2", query(Safebox.Image.CONTENT_URI, "e_album_id", a.getPath()));
        try (Cursor c = app.getContentResolver().query(Safebox.Album.CONTENT_URI_ALBUM_IMAGE,
                Safebox.Album.Projection_View, null, null, Safebox.VIEW_ALBUM_IMAGE_DEFAULT_ORDER)) {
            assertTrue(c.moveToFirst());
            assertEquals(2, c.getLong(c.getColumnIndexOrThrow(Safebox.Album.ALBUM_ID)));
        }
        byte[] sealed = Files.readAllBytes(new File(query(Safebox.Image.CONTENT_URI, "e_path", a.getPath())).toPath());
        // Sealing changes only the first 1024 bytes, keeps bytes 1024 to 5000 in place, and adds
        // more than 1024 bytes, so the 5000-byte a becomes over 6024 bytes.
        assertTrue(sealed.length > aBytes.length + 1024);
        assertArrayEquals(Arrays.copyOfRange(aBytes, 1024, 5000), Arrays.copyOfRange(sealed, 1024, 5000));
        assertFalse(Arrays.equals(Arrays.copyOf(aBytes, 1024), Arrays.copyOf(sealed, 1024)));
        // A stop and restart cycle makes the screen reload, so the tile's count now reads 2.
        albumsScreen.pause().stop().restart().start().resume();
        idle();
        assertTrue(AppStartTest.hasText(grid, "Tour (2)"));

        // The album: thumbnails; a tap shows the photo; restore one, delete the other.
        click(grid, 1);
        ActivityController<? extends Activity> tourScreen = open(shadowOf(albums).getNextStartedActivity());
        AbsListView thumbs = (AbsListView) tourScreen.get().findViewById(R.id.grid_view);
        idle();
        assertEquals(2, thumbs.getChildCount());
        // The thumbnail is a real image, not the no-picture placeholder.
        assertNotEquals(R.drawable.image_safebox_photo_nopicture, shadowOf(((ImageView) thumbs.getChildAt(0)
                .findViewById(R.id.image_view)).getDrawable()).getCreatedFromResId());
        click(thumbs, 0);
        Intent view = shadowOf(tourScreen.get()).getNextStartedActivity();
        assertEquals("image/*", view.getType());
        // The viewer gets a plain copy with the original bytes; pausing and resuming the album
        // deletes that copy.
        assertArrayEquals(aBytes, Files.readAllBytes(new File(view.getData().getPath()).toPath()));
        tourScreen.pause().resume();
        assertFalse(new File(view.getData().getPath()).exists());

        // First long-click menu item restores the photo to its original path; second item deletes
        // after confirmation.
        longClick(thumbs, 0);
        shadowOf(dialog()).clickOnItem(0);
        idle();
        assertArrayEquals(aBytes, Files.readAllBytes(a.toPath()));
        longClick(thumbs, 0);
        shadowOf(dialog()).clickOnItem(1);
        ok(dialog());
        assertEquals(0, safe.list().length);
        assertNull(query(Safebox.Image.CONTENT_URI, "_id", null));
        // With both photos gone the album shows its empty view.
        assertEquals(View.VISIBLE, tourScreen.get().findViewById(R.id.empty_content).getVisibility());
    }

    @Test
    public void videosJob() throws IOException {
        File v = new File(storage, "Movies/v.mp4");
        File w = new File(storage, "Movies/w.mp4");
        byte[] vBytes = write(v, 200000);
        write(w, 2000);
        media.add(v, MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
        media.add(w, MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);

        ActivityController<? extends Activity> videosScreen = tile(R.id.main_page_video);
        Activity videos = videosScreen.get();
        AbsListView grid = (AbsListView) videos.findViewById(R.id.grid_view);
        idle();
        // Before anything is hidden, the video list shows its empty view.
        assertEquals(View.VISIBLE, videos.findViewById(R.id.empty_content).getVisibility());

        // Hide the whole Movies folder.
        shadowOf(videos).clickMenuItem(R.id.menu_pick);
        Activity select = open(shadowOf(videos).getNextStartedActivity()).get();
        idle();
        ((AbsListView) select.findViewById(R.id.grid_view)).getChildAt(0).findViewById(R.id.check).performClick();
        select.getWindow().getDecorView().findViewById(R.id.action1).performClick();
        ok(dialog());
        assertTrue(select.isFinishing());
        assertFalse(v.exists());
        assertEquals(2, safe.list().length);
        videosScreen.pause().stop().restart().start().resume();
        idle();
        // After the restart cycle the grid lists both hidden videos.
        assertEquals(2, grid.getChildCount());

        // Play: the player gets the plain video; afterwards the hidden file is sealed as before.
        String hidden = query(Safebox.Video.CONTENT_URI, "e_path", v.getPath());
        byte[] sealed = Files.readAllBytes(new File(hidden).toPath());
        click(grid, 0);
        // The player is started from the application context, so its intent is read from the
        // application's shadow.
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals("video/*", play.getType());
        assertArrayEquals(vBytes, Files.readAllBytes(new File(play.getData().getPath()).toPath()));
        videosScreen.pause().resume();
        // After pause and resume the hidden file is byte-for-byte the one before playing, and no
        // extra file stays in the hidden folder.
        assertArrayEquals(sealed, Files.readAllBytes(new File(hidden).toPath()));
        assertEquals(2, safe.list().length);

        // Restore and delete go through the same long-click menu as photos.
        longClick(grid, 0);
        shadowOf(dialog()).clickOnItem(0);
        idle();
        assertArrayEquals(vBytes, Files.readAllBytes(v.toPath()));
        longClick(grid, 0);
        shadowOf(dialog()).clickOnItem(1);
        ok(dialog());
        assertEquals(0, safe.list().length);
        assertNull(query(Safebox.Video.CONTENT_URI, "_id", null));
    }

    @Test
    public void videoWithoutExtensionPlaysAndSealsAgain() throws IOException {
        File v = new File(storage, "Movies/clip");
        byte[] vBytes = write(v, 200000);
        EncryptUtils encrypt = new EncryptUtils();
        // Seals a file with no extension directly through EncryptUtils; both init and onEnd must
        // succeed, and mEsrcFullPath then names the hidden file.
        assertTrue(encrypt.init(app, v.getPath(), EncryptUtils.VIDEO) && encrypt.onEnd());
        File hidden = new File(encrypt.mEsrcFullPath);
        byte[] sealed = Files.readAllBytes(hidden.toPath());

        ActivityController<? extends Activity> videosScreen = tile(R.id.main_page_video);
        click((AbsListView) videosScreen.get().findViewById(R.id.grid_view), 0);
        Intent play = shadowOf(app).getNextStartedActivity();
        // The only hidden video is the first grid item; playing yields the plain bytes, and
        // resuming seals the file back to identical bytes.
        assertArrayEquals(vBytes, Files.readAllBytes(new File(play.getData().getPath()).toPath()));
        videosScreen.pause().resume();
        assertArrayEquals(sealed, Files.readAllBytes(hidden.toPath()));
    }

    /** Sealing a played video whose head part is gone by then fails and leaves the played file. */
    @Test
    public void sealWithMissingPartFails() throws IOException {
        File data = new File(safe, "x.mp4");
        byte[] bytes = write(data, 3000);
        // init succeeds while the _H and _T siblings exist; removing _H afterwards makes doMerge
        // return false with the data file untouched.
        write(new File(safe, "x_H"), 1024);
        write(new File(safe, "x_T"), 10);
        MergeUtils merge = new MergeUtils();
        assertTrue(merge.init(app, data.getPath()));
        assertTrue(new File(safe, "x_H").delete());
        assertFalse(merge.doMerge());
        assertArrayEquals(bytes, Files.readAllBytes(data.toPath()));
    }

    @Test
    public void chooserOffersANewAlbumWhenThereIsNone() {
        // With every album deleted, the chooser's first entry asks for a new album's name in a
        // dialog, then goes to file selection.
        app.getContentResolver().delete(Safebox.Album.CONTENT_URI, null, null);
        Activity albums = tile(R.id.main_page_image).get();
        shadowOf(albums).clickMenuItem(R.id.menu_encrypt_photo);
        click((AbsListView) dialog().findViewById(R.id.listview_album), 0);
        nameAlbum(dialog(), "Trip");
        assertEquals(FileSelectActivity.class.getName(),
                shadowOf(albums).getNextStartedActivity().getComponent().getClassName());
    }

    static ActivityController<? extends Activity> tile(int id) {
        // Each screen is reached by building the main activity and clicking its tile; the
        // resulting controller lets tests drive its lifecycle.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(id).performClick();
        return open(shadowOf(main).getNextStartedActivity());
    }

    static ActivityController<? extends Activity> open(Intent intent) {
        // Builds whatever class the intent resolves to, through setup() to the resumed state.
        return Robolectric.buildActivity(AppStartTest.activityClass(intent), intent).setup();
    }

    static void nameAlbum(Activity albums, String name) {
        // Opens the add-album dialog, then fills and confirms it through the dialog overload.
        shadowOf(albums).clickMenuItem(R.id.add);
        nameAlbum(dialog(), name);
    }

    static void nameAlbum(AlertDialog dialog, String name) {
        ((EditText) dialog.findViewById(R.id.nameEditText)).setText(name);
        ok(dialog);
    }

    static void renameAlbum(AbsListView grid, int position, String name) {
        // Long-clicking an album tile opens the same name dialog used for a new album.
        longClick(grid, position);
        AlertDialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.nameEditText)).setText(name);
        ok(dialog);
    }

    String query(Uri uri, String column, String oPath) {
        // With a null path the query reads the first row of the whole table; otherwise it matches
        // o_path with a bound argument, and it returns null when nothing matches.
        String where = oPath == null ? null : "o_path=?";
        try (Cursor c = app.getContentResolver().query(uri, new String[] {column}, where,
                oPath == null ? null : new String[] {oPath}, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    static byte[] write(File file, int size) throws IOException {
        file.getParentFile().mkdirs();
        byte[] data = new byte[size];
        // Seeding Random with the size makes the content repeatable for a given size.
        new Random(size).nextBytes(data);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return data;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(AbsListView list, int position) {
        // Idles first so pending adapter changes are laid out; getChildAt(position) relies on the
        // grid showing its first item at the top.
        idle();
        list.performItemClick(list.getChildAt(position), position, list.getAdapter().getItemId(position));
        idle();
    }

    static void longClick(AbsListView list, int position) {
        idle();
        // Calls the long-click listener directly with the child view and adapter id instead of
        // simulating a press.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position,
                list.getAdapter().getItemId(position));
        idle();
    }

    static AlertDialog dialog() {
        // Idles first so a dialog opened by the last action is showing before it is fetched.
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles after the positive button so the work it starts completes before the next check.
        idle();
    }
}
