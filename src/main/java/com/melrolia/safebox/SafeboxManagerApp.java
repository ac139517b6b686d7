/*
 * Application subclass that acts as a process-wide singleton, owning a bitmap cache and a
 * background file-scan thread. onCreate publishes the instance, builds the cache from the
 * ActivityManager, records whether some activity can view a particular MIME type, starts the scan
 * thread and, on Android 4.4 only, sets two app-op modes through reflection. The bitmap getters
 * and the add method delegate straight to the cache, so they need onCreate to have run. The clear
 * and flush methods check for a missing cache first.
 */
package com.melrolia.safebox;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Build;

import com.melrolia.safebox.contacts.async.ReflectUtils;
import com.melrolia.safebox.filescanner.FileScanThread;
import com.melrolia.safebox.model.BitmapUtils;
import com.melrolia.safebox.util.cache.MyCache;

import java.util.ArrayList;
import java.util.List;

public class SafeboxManagerApp extends Application {

    /**
     * Null until onCreate runs, so getApp returns null if it is called earlier.
     */
    private static SafeboxManagerApp sApp = null;
    private MyCache mMyCache;
    /**
     * Set in initPrefs: true only when at least one activity answers ACTION_VIEW for the
     * application/com.melrolia.filemanager type.
     */
    private boolean m_bUsePlayFunction = false;

    public static boolean m_bCodeForMK5 = false;
    private FileScanThread mFileScanThread = null;

    /**
     * The scan thread is created here so the field is never null, but it is started only from
     * onCreate. doFileScan calls into this same thread object.
     */
    public SafeboxManagerApp() {
        super();
        mFileScanThread = new FileScanThread("FileScanThread", this);
    }

    public static SafeboxManagerApp getApp() {
        return sApp;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the cache, prefs and thread steps so that code reached from them can
        // already use getApp.
        sApp = this;
        final ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        mMyCache = new MyCache(am);
        initPrefs();
        startFileScanThread();
        setAppOps();
    }

    private void setAppOps(){
        int sdkVersion = Build.VERSION.SDK_INT;
        // Runs only on API level 19 exactly; every other version skips the app-op change.
        if(sdkVersion == Build.VERSION_CODES.KITKAT){
            AppOpsManager appOpsManager = (AppOpsManager)getApplicationContext().getSystemService(Context.APP_OPS_SERVICE);
            ApplicationInfo appInfo = getApplicationInfo();
            // Parameter types match a setMode(int op, int uid, String packageName, int mode)
            // overload, which is looked up by reflection.
            Class<?>[] cls = {int.class, int.class, String.class, int.class};
            Object[] args = new Object[4];
            // Allow the SMS-related app ops 15 and 20 through the hidden setMode
            args[0] = 15;
            args[1] = appInfo.uid;
            args[2] = "com.melrolia.safebox";
            args[3] = AppOpsManager.MODE_ALLOWED;

            ReflectUtils.invokeMethod(appOpsManager, "setMode", cls, args);
            // The same argument array is reused with only the op code replaced, so the second call
            // targets the same uid, package and mode.
            args[0] = 20;
            ReflectUtils.invokeMethod(appOpsManager, "setMode", cls, args);
        }
    }

    public Bitmap getBitmapFromCache(String fileID, long size) {
        return mMyCache.getFromCache(fileID, size);
    }

    public Bitmap getBitmapFromMemCache(String fileID, long size) {
        return mMyCache.getFromMemCache(fileID, size);
    }

    public Bitmap getBitmapFromDiskCache(String fileID, long size) {
        return mMyCache.getFromDiskCache(fileID, size);
    }

    public void AddBitmap2Cache(String fileID, Bitmap bmp, long size) {
        mMyCache.setBitmap2Cache(fileID, bmp, size);
    }

    public void clearDiskCache() {
        if (mMyCache != null) {
            mMyCache.deleteMyCache();
        }
    }

    public void flushDiskCache() {
        if (mMyCache != null) {
            mMyCache.flushBitmap2Disk();
        }
    }

    public boolean getCanUsePlayFunction() {
        return m_bUsePlayFunction;
    }

    private void initPrefs() {
        BitmapUtils.initThumnailSize(this);

        PackageManager pm = this.getPackageManager();
        List<ResolveInfo> apps = new ArrayList<ResolveInfo>();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setType("application/com.melrolia.filemanager");
        apps = pm.queryIntentActivities(intent, 0);
        if (apps.size() > 0) {
            m_bUsePlayFunction = true;
        } else {
            m_bUsePlayFunction = false;
        }

    }

    private void startFileScanThread() {
        mFileScanThread.start();
    }

    public void doFileScan() {
        mFileScanThread.startFileScan();
    }
}
