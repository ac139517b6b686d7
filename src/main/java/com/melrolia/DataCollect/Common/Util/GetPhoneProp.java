package com.melrolia.DataCollect.Common.Util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.melrolia.DataCollect.Cmd.DCPhoneEvent;

import java.util.Locale;

public class GetPhoneProp {

    /** The active network's ConnectivityManager type (TYPE_MOBILE, TYPE_WIFI, ...), -1 when offline. */
    public static int getMobileType(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = (cm == null) ? null : cm.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                return -1;
            }
            return info.getType();
        } catch (SecurityException e) {
            return -1;
        }
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static void updatePhoneEvent(Context context, DCPhoneEvent phoneEvent, int iNetType) {
        phoneEvent.Manufacturer = nonNull(Build.MANUFACTURER);
        phoneEvent.Model = nonNull(Build.MODEL);
        phoneEvent.OSVersion = nonNull(Build.VERSION.RELEASE);
        phoneEvent.SDKInt = Build.VERSION.SDK_INT;
        phoneEvent.NetType = iNetType;
        phoneEvent.Locale = Locale.getDefault().toString();
    }

    private static String nonNull(String sz) {
        return (sz == null) ? "" : sz;
    }
}
