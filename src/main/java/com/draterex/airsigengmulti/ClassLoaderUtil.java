package com.draterex.airsigengmulti;

public class ClassLoaderUtil {

    public static Class<?> loadClass(String name) throws ClassNotFoundException {
        return Class.forName(name, true, ClassLoaderUtil.class.getClassLoader());
    }
}
