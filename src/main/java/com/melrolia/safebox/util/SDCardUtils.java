/*
 * Finds the device's mounted storage volumes and builds the app's storage paths from them.
 * getRemovableVolumePath builds a list through the storage manager helper, and getStorageFromType
 * picks the first entry whose removable flag fits the requested type. getStoragePath, the app
 * directory getters and the backup helpers build paths on top of that. Nothing is cached: every
 * path query enumerates the volumes again, so results follow the current mount state.
 */
package com.melrolia.safebox.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.melrolia.safebox.contacts.utils.Utils;
import com.melrolia.safebox.util.storage.StorageItemData;
import com.melrolia.safebox.util.storage.StorageManagerHelper;
import com.melrolia.safebox.util.storage.StorageVolumeHelper;

import java.io.File;
import java.util.ArrayList;

public class SDCardUtils {

    private static final String TAG = "SDCardUtils";
    public static final int MINIMUM_SIZE = 1024;

    public final static int TYPE_INTERNAL = 0;
    public final static int TYPE_SDCARD = 1;

    private SDCardUtils() {
    }

    /**
     * Free bytes are available blocks times block size, multiplied as long; for example, 1,000,000
     * blocks of 4096 bytes gives 4,096,000,000, which is above the int maximum. Any exception,
     * such as one raised for an invalid path, leaves the result at 0.
     */
    public static long getAvailableSize(String path) {
        StatFs stat;
        long sdCardInfo = 0;
        try {
            stat = new StatFs(path);
            int count = stat.getAvailableBlocks();
            int size = stat.getBlockSize();
            sdCardInfo = (long) count * size;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sdCardInfo;
    }

    public static ArrayList<StorageItemData> getRemovableVolumePath(Context context) {
        ArrayList<StorageItemData> mStorageList = new ArrayList<StorageItemData>();
        StorageVolumeHelper[] list = null;

        // When the helper has no volume list, this method returns null rather than an empty list.
        list = StorageManagerHelper.getInstance(context).getVolumeList();
        if (list == null)
            return null;
        try {
            // Each array slot adds exactly one entry, in volume order; a slot that is null or not
            // mounted still adds an entry as first constructed, with no path, name or removable
            // flag set.
            for (int i = 0; i < list.length; i++) {
                StorageItemData temp = new StorageItemData();
                StorageVolumeHelper storageVolume = list[i];
                if (storageVolume != null) {
                    String state = StorageManagerHelper.getInstance(context).getVolumeState(storageVolume.getPath());
                    if (Environment.MEDIA_MOUNTED.equals(state)) /*
                                                                 * only valid
                                                                 * state
                                                                 */{
                        String storagePath = storageVolume.getPath();
                        String storageName = storageVolume.getDescription(context);
                        boolean removable = storageVolume.isRemovable();
                        // On Marshmallow and later, a volume reported as both removable and
                        // emulated is marked not removable, so getStorageDetail matches it as
                        // internal storage.
                        if (Utils.hasMarshmallow()) {
                            Log.i(TAG,"isRemovable()" + storageVolume.isRemovable() + ";isEmulated()" + storageVolume.isEmulated());
                            if (storageVolume.isRemovable() && storageVolume.isEmulated())
                                removable = false;
                        }
                        temp.setRemovealbe(removable);
                        temp.setPath(storagePath);
                        temp.setName(storageName);
                    }
                }
                mStorageList.add(temp);
            }

            // An IllegalArgumentException from the volume helpers makes the whole method return
            // null instead of a partial list.
            return mStorageList;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    public static String getStoragePath(Context mContext,int type) {
        StorageItemData data = getStorageFromType(mContext, type);
        return data != null ? data.getPath() : null;

    }
    
    /**
     * Returns true only when an SD card volume exists and the path begins with its path, compared
     * as a string prefix; each getStoragePath call enumerates the volumes again.
     */
    public static boolean checkIsSDPath(Context mContext,String path){
    	if(getStoragePath(mContext, TYPE_SDCARD)!=null){
    		return path.startsWith(getStoragePath(mContext, TYPE_SDCARD));
    	}
    	return false;
    }

    /**
     * TYPE_SDCARD looks for a removable entry and TYPE_INTERNAL for a non-removable one, and any
     * other type returns null. The found item is tagged with the type through setType.
     */
    public static StorageItemData getStorageFromType(Context mContext,int type) {
        StorageItemData data = null;
        ArrayList<StorageItemData> mStorageList = getRemovableVolumePath(mContext);

        switch (type) {
        case TYPE_SDCARD:
            data = getStorageDetail(mStorageList, true);
            break;
        case TYPE_INTERNAL:
            data = getStorageDetail(mStorageList, false);
            break;
        }
        if (data != null) {
            data.setType(type);
        }
        return data;
    }

    /**
     * Returns the first entry in list order whose removable flag matches, or null if no entry
     * matches; the list passed in must not be null.
     */
    public static StorageItemData getStorageDetail(ArrayList<StorageItemData> mStorageList, boolean removable) {
        for (int i = 0; i < mStorageList.size(); i++) {
            StorageItemData item = mStorageList.get(i);
            if (removable == item.getRemoveable()) {
                return item;
            }
        }
        return null;
    }

    /**
     * mkdirs also creates missing parent directories; when anything already exists at the path,
     * nothing changes and the method returns true.
     */
    public static boolean mkDir(String path) {
        File dir = new File(path);
        boolean result = true;
        if (!dir.exists() && !dir.isDirectory()) {
            result = dir.mkdirs();
        }
        return result;
    }

    /**
     * File.delete removes only an empty directory, so a non-empty one returns false; a missing
     * path, or one that is not a directory, returns true.
     */
    public static boolean deleteDir(String path) {
        File dir = new File(path);
        boolean result = true;
        if (dir != null && dir.exists() && dir.isDirectory()) {
            result = dir.delete();
        }
        return result;
    }

    public static String getInDir(Context context) {
        // If no internal volume is found, concatenation produces "null/.com.melrolia.safebox".
        return getStoragePath(context, TYPE_INTERNAL) + "/" + ".com.melrolia.safebox";
    }

    /**
     * Same construction as getInDir, but on the removable volume, so with no SD card the path
     * begins with "null".
     */
    public static String getSdDir(Context context) {
        return getStoragePath(context, TYPE_SDCARD) + "/" + ".com.melrolia.safebox";
    }
    
    public static String getBackupDir(Context context){
    	return getSdDir(context)+ "/" +"backup";
    }
    
    /**
     * Returns the first subdirectory of the backup directory in listFiles order, which File does
     * not sort. Returns null if the backup path is not a directory or holds no subdirectory.
     */
    private static File getBackupContentFile(Context context){
    	String path=getBackupDir(context);
    	File file=new File(path);
    	if(file.isDirectory()){
    		File[] array=file.listFiles();
    		for(int i=0;i<array.length;i++){
    			File f=array[i];
    			if(f.isDirectory()){
    				return f;
    			}
    		}
    	}
    	return null;
    }
    
    /**
     * This getter and getBackupContentDirName each call getBackupContentFile, so each call
     * enumerates the volumes and the directory again.
     */
    public static String getBackupContentDir(Context context){
    	File f=getBackupContentFile(context);
    	return f!=null?f.getAbsolutePath():null;
    }
    
    public static String getBackupContentDirName(Context context){
    	File f=getBackupContentFile(context);
    	return f!=null?f.getName():null;
    }
    
    public static ArrayList<String> getBackupContentList(Context context){
    	ArrayList<String> files=new ArrayList<String>();
    	String dir=getBackupContentDir(context);
    	if(dir==null){
    		return null;
    	}
    	File file=new File(dir);
    	if(file.isDirectory()){
    		File[] array=file.listFiles();
    		// Lists the children of the backup content directory's first entry, skipping "cache".
    		// An empty directory, or a first entry that is a file, yields an empty list. A missing
    		// content directory yields null.
    		if(array.length>0){
    			array=array[0].listFiles();
    		}
    		for(int i=0;array!=null&&i<array.length;i++){
    			File f=array[i];
    			if(f.getName().equals("cache")){
    				continue;
    			}
    			files.add(f.getAbsolutePath());
    		}
    	}
    	return files;
    }

    /**
     * Makes sure both the internal and the SD app directories exist, ignoring the mkdirs results,
     * then sorts osrc into a storage type. A path containing the internal volume path plus "/" is
     * TYPE_INTERNAL and any other path is TYPE_SDCARD; with internal path "/storage/emulated/0",
     * the source "/storage/emulated/0/DCIM/a.jpg" gives TYPE_INTERNAL.
     */
    public static int initSDcardType(Context context, String osrc) {
        int mCardType;
        String mInterDir = getInDir(context);
        /* sdcard type */
        String mSdDir = getSdDir(context);
        File dirIn = new File(mInterDir);
        if (!dirIn.exists()) {
            dirIn.mkdirs();
        }
        File dirSd = new File(mSdDir);
        if (!dirSd.exists()) {
            dirSd.mkdirs();
        }
        if (osrc.contains(getStoragePath(context, TYPE_INTERNAL) + "/")) {
            mCardType = SDCardUtils.TYPE_INTERNAL;
        } else {
            mCardType = SDCardUtils.TYPE_SDCARD;
        }
        return mCardType;
    }
    
    /**
     * Synchronized on the class; returns true only if mount_point exactly equals the path of some
     * listed volume, and a null mount_point returns false.
     */
    public static synchronized boolean isMountPoint(Context mContext,String mount_point){
		 ArrayList<StorageItemData> mStorageList = SDCardUtils.getRemovableVolumePath(mContext);
		 if(mount_point!=null&&!mStorageList.isEmpty()){
			 for(int i=0;i<mStorageList.size();i++) {
					if (mStorageList.get(i).getPath()!=null && mStorageList.get(i).getPath().equals(mount_point)) {
						return true;							
					}
				}
		 }
		 return false;
	}

}
