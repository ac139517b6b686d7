package com.melrolia.safebox.contacts.async;

import android.util.Log;

import java.lang.reflect.Method;

public class ReflectUtils {

    private static final String TAG = "ReflectUtils";

    private ReflectUtils() {
    }

    /**
     * Calls the public method name(types) on target. Any failure is logged and gives null.
     */
    public static Object invokeMethod(Object target, String name, Class<?>[] types, Object[] args) {
        try {
            Method method = target.getClass().getMethod(name, types);
            return method.invoke(target, args);
        } catch (Throwable e) {
            Log.w(TAG, "invokeMethod " + name + " failed: " + e);
            return null;
        }
    }
}
