/*
 * Static checks of the running platform level against KitKat, Lollipop and Marshmallow; each
 * returns true on that release and on any later one.
 */
package com.melrolia.safebox.contacts.utils;

import android.os.Build;

public class Utils {

    private Utils() {
    }

    public static boolean hasKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean hasLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean hasMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
}
