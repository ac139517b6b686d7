package com.melrolia.DataCollect.Common.Util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.util.UUID;

/** DataCollect's own preferences: user id, last send time, server config flags, session key. */
public class UserData {
    private final static String PREFS = "DataCollect_UserData";
    private final static String KEY_USER_ID = "user_id";
    private final static String KEY_LAST_SEND = "last_send_time";
    private final static String KEY_ENABLE = "enable";
    private final static String KEY_EXPIRED = "expired";
    private final static String KEY_AES = "aes_key";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized UUID getUserID(Context context) {
        String szId = prefs(context).getString(KEY_USER_ID, null);
        if (szId == null) {
            szId = UUID.randomUUID().toString();
            prefs(context).edit().putString(KEY_USER_ID, szId).commit();
        }
        return UUID.fromString(szId);
    }

    public static long getLastSendTime(Context context) {
        return prefs(context).getLong(KEY_LAST_SEND, 0);
    }

    public static void setLastSendTime(Context context, long lTime) {
        prefs(context).edit().putLong(KEY_LAST_SEND, lTime).commit();
    }

    public static boolean getEnable(Context context) {
        return prefs(context).getBoolean(KEY_ENABLE, true);
    }

    public static void setEnable(Context context, int iEnable) {
        prefs(context).edit().putBoolean(KEY_ENABLE, iEnable != 0).commit();
    }

    /** True until the server's configuration has been fetched and not marked expired. */
    public static boolean getExpired(Context context) {
        return prefs(context).getBoolean(KEY_EXPIRED, true);
    }

    public static void setExpired(Context context, int iExpired) {
        prefs(context).edit().putBoolean(KEY_EXPIRED, iExpired != 0).commit();
    }

    public static byte[] getKey(Context context) {
        String szKey = prefs(context).getString(KEY_AES, null);
        return (szKey == null) ? null : Base64.decode(szKey, Base64.NO_WRAP);
    }

    public static void setKey(Context context, byte[] byKey) {
        if (byKey == null) {
            prefs(context).edit().remove(KEY_AES).commit();
        } else {
            prefs(context).edit().putString(KEY_AES, Base64.encodeToString(byKey, Base64.NO_WRAP)).commit();
        }
    }
}
