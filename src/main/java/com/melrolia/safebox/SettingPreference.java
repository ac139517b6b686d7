package com.melrolia.safebox;

import android.content.Context;
import android.content.SharedPreferences;

import com.melrolia.safebox.util.Constants;

public class SettingPreference {

    private static final String KEY_TIMEOUT = "timeout";
    private static final String KEY_PROTECTION_1ST_LOAD = "protection_1st_load";
    private static final int DEFAULT_TIMEOUT = 60000;

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(Constants.SETTING_XML, Context.MODE_PRIVATE);
    }

    /** Inactivity timeout in ms; Integer.MAX_VALUE means never. */
    public static int getTimeout(Context context) {
        return getPrefs(context).getInt(KEY_TIMEOUT, DEFAULT_TIMEOUT);
    }

    public static void setTimeout(Context context, int timeout) {
        getPrefs(context).edit().putInt(KEY_TIMEOUT, timeout).apply();
    }

    public static boolean getProtection1stLoad(Context context) {
        return getPrefs(context).getBoolean(KEY_PROTECTION_1ST_LOAD, true);
    }

    public static void setProtection1stLoad(Context context, boolean firstLoad) {
        getPrefs(context).edit().putBoolean(KEY_PROTECTION_1ST_LOAD, firstLoad).apply();
    }
}
