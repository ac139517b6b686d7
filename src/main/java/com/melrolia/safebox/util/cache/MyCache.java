/*
 * Caches decoded thumbnails under a key built from id and size, first in a memory LRU limited by
 * bytes and then as PNG files in a private folder. Reads try memory, then disk, and copy a disk
 * hit into memory. Writes go to memory at once and to a pending map, which flushBitmap2Disk later
 * drains to disk. The pending map is shared between writers and the flush and is always touched
 * under its own lock.
 */
package com.melrolia.safebox.util.cache;

import android.app.ActivityManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;

import com.melrolia.safebox.SafeboxManagerApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Thumbnail cache keyed by id and size: a memory LruCache (1/8 of the app's memory class) and a
 * disk copy in the app's private cache folder. New bitmaps reach the disk on flushBitmap2Disk.
 */
public class MyCache {

    private static final String DIR_NAME = "thumbs";

    private final LruCache<String, Bitmap> mMemCache;
    private final Map<String, Bitmap> mPending = new HashMap<String, Bitmap>();
    private final File mDiskDir;

    public MyCache(ActivityManager am) {
        // The limit is in bytes; for example, a 64 MB memory class gives 64*1024*1024/8 =
        // 8,388,608 bytes.
        int maxBytes = am.getMemoryClass() * 1024 * 1024 / 8;
        mMemCache = new LruCache<String, Bitmap>(maxBytes) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Counts each bitmap by its pixel bytes so that the sizes match the byte limit
                // above.
                return value.getRowBytes() * value.getHeight();
            }
        };
        SafeboxManagerApp app = SafeboxManagerApp.getApp();
        // Without an application instance there is no disk folder, and every disk path then
        // returns null or does nothing.
        mDiskDir = app != null ? new File(app.getCacheDir(), DIR_NAME) : null;
    }

    public Bitmap getFromCache(String id, long size) {
        Bitmap bmp = getFromMemCache(id, size);
        if (bmp == null) {
            bmp = getFromDiskCache(id, size);
            if (bmp != null) {
                // Copies the disk hit into memory so the next lookup for this id and size skips
                // decoding.
                mMemCache.put(key(id, size), bmp);
            }
        }
        return bmp;
    }

    public Bitmap getFromMemCache(String id, long size) {
        Bitmap bmp = mMemCache.get(key(id, size));
        // A recycled bitmap can still sit in the LRU, so it is reported as a miss.
        return bmp != null && !bmp.isRecycled() ? bmp : null;
    }

    public Bitmap getFromDiskCache(String id, long size) {
        File file = diskFile(key(id, size));
        if (file == null || !file.isFile()) {
            return null;
        }
        // BitmapFactory returns null when the file cannot be decoded.
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    public void setBitmap2Cache(String id, Bitmap bmp, long size) {
        if (id == null || bmp == null) {
            return;
        }
        String key = key(id, size);
        mMemCache.put(key, bmp);
        // Locked because flushBitmap2Disk copies and clears this map under the same lock.
        synchronized (mPending) {
            mPending.put(key, bmp);
        }
    }

    public void deleteMyCache() {
        // Clears memory, pending writes and the files directly in the folder, without writing
        // anything back first.
        mMemCache.evictAll();
        synchronized (mPending) {
            mPending.clear();
        }
        File[] files = mDiskDir != null ? mDiskDir.listFiles() : null;
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }

    public void flushBitmap2Disk() {
        Map<String, Bitmap> pending;
        synchronized (mPending) {
            // Copies and clears the map under the lock, then compresses outside it, so
            // setBitmap2Cache is not blocked while files are written.
            pending = new HashMap<String, Bitmap>(mPending);
            mPending.clear();
        }
        // The folder is created on the first flush; if it is missing and cannot be created, the
        // copied entries are not written.
        if (mDiskDir == null || pending.isEmpty() || !(mDiskDir.isDirectory() || mDiskDir.mkdirs())) {
            return;
        }
        for (Map.Entry<String, Bitmap> e : pending.entrySet()) {
            Bitmap bmp = e.getValue();
            // Skips bitmaps recycled since they were queued, because compressing a recycled bitmap
            // throws.
            if (bmp.isRecycled()) {
                continue;
            }
            File file = diskFile(e.getKey());
            FileOutputStream os = null;
            try {
                os = new FileOutputStream(file);
                // PNG is lossless, so the quality value has no effect and the thumbnail reads back
                // exactly as stored.
                bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
            } catch (IOException ex) {
                // Removes the partial file so that getFromDiskCache does not later decode a broken
                // thumbnail.
                file.delete();
            } finally {
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException ex) {
                        file.delete();
                    }
                }
            }
        }
    }

    private static String key(String id, long size) {
        // For example, id "a" and size 96 give "a_96"; the same id at another size is a separate
        // entry.
        return id + "_" + size;
    }

    private File diskFile(String key) {
        if (mDiskDir == null) {
            return null;
        }
        try {
            // URL encoding replaces path characters, for example "x/y_96" becomes "x%2Fy_96", so
            // every key is one file directly inside the folder.
            return new File(mDiskDir, URLEncoder.encode(key, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }
}
