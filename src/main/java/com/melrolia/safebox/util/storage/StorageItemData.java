/*
 * Plain holder for one storage entry's removable flag, path, name and type, whose setters store
 * the values as given.
 */
package com.melrolia.safebox.util.storage;

public class StorageItemData {

    private boolean mRemovable;
    private String mPath;
    private String mName;
    /**
     * Stays -1 until setType is called.
     */
    private int mType = -1;

    public void setRemovealbe(boolean removable) {
        mRemovable = removable;
    }

    public boolean getRemoveable() {
        return mRemovable;
    }

    public void setPath(String path) {
        mPath = path;
    }

    public String getPath() {
        return mPath;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public void setType(int type) {
        mType = type;
    }
}
