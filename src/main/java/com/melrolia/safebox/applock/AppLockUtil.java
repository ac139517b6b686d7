/*
 * Static helpers for the app-lock feature: copying the bundled safebox.html asset into
 * Utils.DB_DIR, reading locked package names from the app-lock content provider, checking whether
 * the lock process runs, and starting or stopping the lock service. startAlarmManageApplockService
 * sets a repeating alarm that fires AlarmReceiver every five seconds. That receiver reads the
 * locked list through getLockAppsDbInfo and calls startAppLockService when the list is not empty.
 * stopAlarmManageApplockService cancels the alarm by rebuilding a matching PendingIntent.
 */
package com.melrolia.safebox.applock;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;

import com.melrolia.safebox.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class AppLockUtil {

    private static final String appLockServiceName = "com.melrolia.safebox.applock.AppLockService";
    private static final String appLockProcessName = "com.melrolia.safebox:aplock";

    private static List<String> mLockPackageNames;

    /**
     * Streams the asset into Utils.DB_DIR in 8 KB chunks, overwriting any existing file of that
     * name. Every exception is swallowed, so the caller gets no sign that the copy failed.
     */
    public static void copyFileToSdcard(Context context) {
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            is = context.getResources().getAssets().open("safebox.html");

            String desSDPath = Utils.DB_DIR;
            String desSDFileName = desSDPath + "/" + "safebox.html";
            fos = new FileOutputStream(desSDFileName);

            byte[] data = new byte[8192];
            int count = 0;

            if (is != null && fos != null) {
                while ((count = is.read(data)) > 0) {
                    fos.write(data, 0, count);
                }
            }

        } catch (Exception e) {

        } finally {
            try {
                if (is != null)
                    is.close();
                if (fos != null)
                    fos.close();
            } catch (Exception e) {

            }
        }

    }

    /**
     * True only when no file exists at the path copyFileToSdcard writes to; the file's contents
     * are not checked.
     */
    public static boolean isBrowserFileMissing() {
        String sdFilePathName = Utils.DB_DIR + "/" + "safebox.html";
        File file = new File(sdFilePathName);
        if (!file.exists()) {
            return true;
        }
        return false;
    }

    public static List<String> getLockAppsDbInfo(Context context) {
        return getLockAppsNameList(context);
    }

    /**
     * Collects the string in column index 1 of each provider row, in cursor order. The list is
     * empty when the query returns null or no rows.
     */
    private static List<String> getLockAppsNameList(Context context) {
        List<String> appStringList = new ArrayList<String>();

        Uri uri = ApplockDataProvider.URI_APPLOCK;

        Cursor cursor = context.getContentResolver().query(uri, ApplockProviderHelper.Projection, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);
                    String packagename = cursor.getString(1);
                    appStringList.add(packagename);
                }

            }
            cursor.close();
        }
        return appStringList;
    }

    /**
     * Checks the process name rather than the service class. It is true while any process named
     * com.melrolia.safebox:aplock appears in the running list.
     */
    public static boolean isAppLockServiceRunning(Context context) {
        return isAppLockProcessWorked(context, appLockProcessName);
    }

    private static boolean isAppLockServiceWorked(Context myContext, String appServiceName) {

        List<ActivityManager.RunningServiceInfo> serviceStack = ((ActivityManager) myContext
                .getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(100);

        if (!serviceStack.isEmpty()) {
            for (int i = 0; i < serviceStack.size(); i++) {
                if (serviceStack.get(i).service.getClassName().toString().equals(appServiceName)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Scans the running app processes for an exact name match. On recent Android versions this
     * list holds only the caller's own processes, which still covers the app's own ":aplock"
     * process.
     */
    private static boolean isAppLockProcessWorked(Context myContext, String appProcessName) {
        ActivityManager mActivityManager;
        mActivityManager = (ActivityManager) myContext.getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningAppProcessInfo> processStack = mActivityManager
                .getRunningAppProcesses();

        if (!processStack.isEmpty()) {
            for (int i = 0; i < processStack.size(); i++) {
                if (processStack.get(i).processName.equals(appProcessName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Uses an explicit intent to AppLockService. A call while the service already runs delivers
     * another start command to the same instance.
     */
    public static void startAppLockService(Context context) {
        Intent sevice = new Intent(context, AppLockService.class);
        context.startService(sevice);
    }

    /**
     * Stops the service only indirectly, by sending an ordered broadcast with the stopservice
     * action, so the effect depends on whatever receiver handles that action.
     */
    public static void stopAppLockService(Context context) {
        Intent intent = new Intent();
        intent.setAction("com.melrolia.safebox.applock.stopservice");
        context.sendOrderedBroadcast(intent, null);
    }

    /**
     * Schedules AlarmReceiver to fire 5 s from now and then every 5000 ms of elapsed realtime.
     * ELAPSED_REALTIME does not wake the device, so while it sleeps a delivery waits until it
     * wakes.
     */
    public static void startAlarmManageApplockService(Context context) {

        Intent intentAction = new Intent(context, AlarmReceiver.class);
        intentAction.setAction("com.melrolia.safebox.applock.alarmmanage");
        intentAction.putExtra("flag", "true");
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras. A repeated call therefore replaces the earlier alarm instead of adding a second
        // one.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intentAction, PendingIntent.FLAG_UPDATE_CURRENT);
        long firstime = SystemClock.elapsedRealtime();
        firstime += 5000;
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        am.setRepeating(AlarmManager.ELAPSED_REALTIME, firstime, 5000, sender);
    }

    public static void stopAlarmManageApplockService(Context context) {

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // For cancel to find the alarm, this intent must match the scheduling one in component,
        // action and request code. Extras are not part of the match, so the "false" flag only
        // overwrites the stored extras.
        Intent intentAction = new Intent(context, AlarmReceiver.class);
        intentAction.setAction("com.melrolia.safebox.applock.alarmmanage");
        intentAction.putExtra("flag", "false");
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intentAction, PendingIntent.FLAG_UPDATE_CURRENT);

        am.cancel(sender);
    }

}
