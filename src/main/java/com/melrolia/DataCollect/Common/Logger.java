package com.melrolia.DataCollect.Common;

import android.util.Log;

import java.util.Arrays;

public class Logger {
    private final static String TAG = "DataCollect";

    public static void w(String tag, String msg) {
        Log.w(TAG, tag + ": " + msg);
    }

    public static void d(String tag, String msg) {
        Log.d(TAG, tag + ": " + msg);
    }

    public static void e(String tag, String msg) {
        Log.e(TAG, tag + ": " + msg);
    }

    public static void debug(String szWhat, long lSeqNo, int iPartNo, int iTotalNo, int iSize, Long[] lRows, String szStatus) {
        Log.d(TAG, szWhat + " seq=" + lSeqNo + " part=" + iPartNo + "/" + iTotalNo + " size=" + iSize
                + " rows=" + (lRows == null ? "-" : Arrays.toString(lRows)) + " status=" + szStatus);
    }

    public static void debug(String szWhat) {
        Log.d(TAG, szWhat);
    }
}
