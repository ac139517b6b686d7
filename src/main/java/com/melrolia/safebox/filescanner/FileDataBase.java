package com.melrolia.safebox.filescanner;

import com.melrolia.safebox.SafeboxManagerApp;

import java.util.LinkedList;

/**
 * Queue of paths whose media records are out of date, worked off by FileScanThread.
 */
public class FileDataBase {

    static class Item {
        final String path;
        final boolean deleted;
        final boolean isFolder;

        Item(String path, boolean deleted, boolean isFolder) {
            this.path = path;
            this.deleted = deleted;
            this.isFolder = isFolder;
        }
    }

    private static final LinkedList<Item> sQueue = new LinkedList<Item>();

    private FileDataBase() {
    }

    /**
     * @param deleted true if the file or folder at path was removed, false if it was added
     */
    public static void addItem2Queue(String path, boolean deleted, boolean isFolder) {
        if (path == null) {
            return;
        }
        synchronized (sQueue) {
            sQueue.add(new Item(path, deleted, isFolder));
        }
    }

    /**
     * Wakes the scan thread; nothing happens before the application is created.
     */
    public static void startFileScan() {
        SafeboxManagerApp app = SafeboxManagerApp.getApp();
        if (app != null) {
            app.doFileScan();
        }
    }

    static Item poll() {
        synchronized (sQueue) {
            return sQueue.poll();
        }
    }
}
