package com.melrolia.DataCollect.Common;

public class Const {
    /** When set, an expired configuration is fetched again after each connect. */
    public static boolean EXIT_MECH = true;
}
