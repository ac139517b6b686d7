/*
 * Builds one StorageVolumeHelper for each app-specific external files folder the platform reports.
 * It derives the volume root from the folder path and reads the removable and emulated flags
 * through the newest API the device offers. A single process-wide instance holds the application
 * context, and getVolumeState reports the mount state of any path.
 */
package com.melrolia.safebox.util.storage;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;
import java.util.ArrayList;

/**
 * Lists the mounted shared-storage volumes through public API: each app-specific external files
 * folder lies on one volume, and the volume root is the part before "/Android/data/".
 */
public class StorageManagerHelper {

    private static final String APP_DATA_SEGMENT = "/Android/data/";

    private static StorageManagerHelper sInstance;

    private final Context mContext;

    private StorageManagerHelper(Context context) {
        // Prefers the application context so the shared instance does not keep an Activity alive;
        // only the first caller's context is ever used.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized StorageManagerHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new StorageManagerHelper(context);
        }
        return sInstance;
    }

    /**
     * One entry per mounted volume, primary first; null if no volume is available.
     */
    public StorageVolumeHelper[] getVolumeList() {
        File[] dirs = mContext.getExternalFilesDirs(null);
        ArrayList<StorageVolumeHelper> list = new ArrayList<StorageVolumeHelper>();
        // getExternalFilesDirs returns null entries for volumes that are not available right now.
        // These are skipped, so the result can be shorter than the platform's list.
        for (int i = 0; dirs != null && i < dirs.length; i++) {
            File dir = dirs[i];
            if (dir == null) {
                continue;
            }
            String path = dir.getAbsolutePath();
            int cut = path.indexOf(APP_DATA_SEGMENT);
            // For example, "/storage/emulated/0/Android/data/pkg/files" gives
            // "/storage/emulated/0"; if the segment is absent or sits at index 0, the whole path
            // is kept.
            String root = cut > 0 ? path.substring(0, cut) : path;
            // Index 0 is the primary volume in getExternalFilesDirs, so a null first entry leaves
            // no entry marked as primary.
            list.add(createVolume(root, dir, i == 0));
        }
        return list.isEmpty() ? null : list.toArray(new StorageVolumeHelper[list.size()]);
    }

    private StorageVolumeHelper createVolume(String root, File dir, boolean primary) {
        // On API 24 and later, the platform StorageVolume supplies exact flags and is kept for its
        // description.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            StorageManager sm = (StorageManager) mContext.getSystemService(Context.STORAGE_SERVICE);
            StorageVolume volume = sm.getStorageVolume(dir);
            if (volume != null) {
                return new StorageVolumeHelper(root, volume.isRemovable(), volume.isEmulated(), volume);
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and later, Environment can answer for the volume that holds this folder.
            return new StorageVolumeHelper(root, Environment.isExternalStorageRemovable(dir),
                    Environment.isExternalStorageEmulated(dir), null);
        }
        // Older releases report flags only for the primary volume, so any other volume is assumed
        // removable and not emulated.
        if (primary) {
            return new StorageVolumeHelper(root, Environment.isExternalStorageRemovable(),
                    Environment.isExternalStorageEmulated(), null);
        }
        return new StorageVolumeHelper(root, true, false, null);
    }

    public String getVolumeState(String path) {
        if (path == null) {
            // A null path reports MEDIA_UNKNOWN instead of throwing.
            return Environment.MEDIA_UNKNOWN;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return Environment.getExternalStorageState(new File(path));
        }
        // Below API 21 the KitKat call getStorageState(File) is used.
        return Environment.getStorageState(new File(path));
    }
}
