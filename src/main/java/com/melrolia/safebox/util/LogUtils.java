/*
 * Static wrappers that pass a tag and message straight to android.util.Log at the verbose, debug,
 * info, warn or error level, with no filtering or formatting added.
 */
package com.melrolia.safebox.util;

import android.util.Log;

public class LogUtils {

    private LogUtils() {
    }

    public static void logV(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void logD(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void logI(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void logW(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void logE(String tag, String msg) {
        Log.e(tag, msg);
    }
}
