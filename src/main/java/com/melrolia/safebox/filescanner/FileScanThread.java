/*
 * Worker loop that sleeps until startFileScan sets a request flag, then drains every queued item
 * of FileDataBase, expands folders into the paths beneath them and passes the whole batch to
 * MediaScannerConnection.scanFile in one call. Deleted folders are expanded from MediaStore's own
 * records, while added folders are expanded by walking the file tree on disk. The flag and its
 * lock are the only state shared with callers; the queue does its own locking inside FileDataBase.
 */
package com.melrolia.safebox.filescanner;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.provider.MediaStore;

import com.melrolia.safebox.SafeboxManagerApp;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Waits for startFileScan, then hands every queued path of FileDataBase to the media scanner, so
 * MediaStore drops deleted originals and picks up added files.
 */
public class FileScanThread extends Thread {

    private final SafeboxManagerApp mApp;
    private final Object mLock = new Object();
    /**
     * Guarded by mLock; several requests made before the thread wakes collapse into a single pass.
     */
    private boolean mScanRequested;

    public FileScanThread(String name, SafeboxManagerApp app) {
        super(name);
        mApp = app;
    }

    public void startFileScan() {
        synchronized (mLock) {
            mScanRequested = true;
            mLock.notifyAll();
        }
    }

    @Override
    public void run() {
        while (!isInterrupted()) {
            synchronized (mLock) {
                // Waiting in a loop on the flag, rather than waiting once, ignores spurious
                // wakeups and skips the wait when a request came in before the thread got here; an
                // interrupt during the wait ends the thread.
                while (!mScanRequested) {
                    try {
                        mLock.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                // Cleared before the queue is drained, so a request made during the drain causes
                // one more pass that picks up items queued late.
                mScanRequested = false;
            }
            List<String> paths = new ArrayList<String>();
            FileDataBase.Item item;
            while ((item = FileDataBase.poll()) != null) {
                collect(item, paths);
            }
            if (!paths.isEmpty()) {
                MediaScannerConnection.scanFile(mApp, paths.toArray(new String[paths.size()]),
                        null, null);
            }
        }
    }

    /**
     * The item's own path is always scanned; only folders add further paths, and files stop there.
     */
    private void collect(FileDataBase.Item item, List<String> paths) {
        paths.add(item.path);
        if (!item.isFolder) {
            return;
        }
        if (item.deleted) {
            addMediaPathsUnder(mApp, item.path, paths);
        } else {
            addFilesUnder(new File(item.path), paths);
        }
    }

    private static void addMediaPathsUnder(Context context, String folder, List<String> paths) {
        Cursor c = null;
        try {
            c = context.getContentResolver().query(MediaStore.Files.getContentUri("external"),
                    new String[] { MediaStore.MediaColumns.DATA },
                    MediaStore.MediaColumns.DATA + " LIKE ?", new String[] { folder + "/%" }, null);
            while (c != null && c.moveToNext()) {
                paths.add(c.getString(0));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    private static void addFilesUnder(File dir, List<String> paths) {
        // listFiles returns null for a missing or unreadable directory, which ends this branch of
        // the walk quietly.
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            paths.add(child.getAbsolutePath());
            if (child.isDirectory()) {
                addFilesUnder(child, paths);
            }
        }
    }
}
