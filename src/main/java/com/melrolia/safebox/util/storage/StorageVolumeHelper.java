package com.melrolia.safebox.util.storage;

import android.content.Context;
import android.os.Build;
import android.os.storage.StorageVolume;

import java.io.File;

/**
 * One storage volume: its root path plus the flags reported for it. On API 24+ the description
 * comes from the platform StorageVolume; below that it is the root folder's name.
 */
public class StorageVolumeHelper {

    private final String mPath;
    private final boolean mRemovable;
    private final boolean mEmulated;
    private final Object mVolume;

    StorageVolumeHelper(String path, boolean removable, boolean emulated, Object volume) {
        mPath = path;
        mRemovable = removable;
        mEmulated = emulated;
        mVolume = volume;
    }

    public String getPath() {
        return mPath;
    }

    public String getDescription(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && mVolume != null) {
            return ((StorageVolume) mVolume).getDescription(context);
        }
        return new File(mPath).getName();
    }

    public boolean isRemovable() {
        return mRemovable;
    }

    public boolean isEmulated() {
        return mEmulated;
    }
}
