/*
 * Static entry points that forward lifecycle calls and event reports unchanged to DataCollectImpl.
 * They also offer a size check and the SDK version.
 */
package com.melrolia.DataCollect;

import android.content.Context;

import com.melrolia.DataCollect.Common.Logger;

public class DataCollect {
    public final static String TAG = DataCollect.class.getSimpleName();

    public static void onResume(final Context context, final int iContext) {
        DataCollectImpl.onResume(context, iContext);
    }

    public static void onPause(final Context context, final int iContext) {
        DataCollectImpl.onPause(context, iContext);
    }

    public static void onDestroy(final Context context) {
        DataCollectImpl.onDestroy(context);
    }

    public static void sendEvent(final Context context, final int iContext, final int iEventID, final String szEventValue) {
        DataCollectImpl.sendEvent(context, iContext, iEventID, szEventValue);
    }

    public static void sendEventBegin(final Context context, final int iContext, final int iEventID, final String szEventValue) {
        DataCollectImpl.sendEventBegin(context, iContext, iEventID, szEventValue);
    }

    public static void sendEventEnd(final Context context, final int iContext, final int iEventID, final String szEventValue) {
        DataCollectImpl.sendEventEnd(context, iContext, iEventID, szEventValue);
    }

    public static void sendEventDuration(final Context context, final int iContext, final int iEventID, final String szEventValue, long lDuration) {
        DataCollectImpl.sendEventDuration(context, iContext, iEventID, szEventValue, lDuration);
    }

    /**
     * Returns true, and logs a warning, when the buffer is at or over the limit. For example,
     * 10239 bytes gives false and 10240 gives true.
     */
    public static boolean Assert(byte buf[]) {
        boolean b = (buf.length >= 10240) ? true : false;
        if (b) {
            Logger.w(TAG, "Event or value can't over than 10240 bytes");
        }
        return b;
    }

    /**
     * Matches the protocol version 201 that DBLoader writes into each packet header.
     */
    public static int getVersion() {
        return 201;
    }
}
