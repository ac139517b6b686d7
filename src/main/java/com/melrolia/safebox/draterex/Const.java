package com.melrolia.safebox.draterex;

/**
 * Bundle and shared preference keys for the draterex screens. Each key string is the same as its
 * constant name, so renaming a constant does not change stored data.
 */
public class Const {
	public static final int ACTION_INDEX = 0;

	public static final String BUNDLE_KEY_ACTION = "BUNDLE_KEY_ACTION";
	public static final String BUNDLE_KEY_ACTION_INDEX = "BUNDLE_KEY_ACTION_INDEX";

	public static final String BUNDLE_KEY_SIGN_REQUIRED = "BUNDLE_KEY_SIGN_REQUIRED";
	public static final String BUNDLE_KEY_STRENGTH = "BUNDLE_KEY_STRENGTH";
	public static final String BUNDLE_KEY_DB_DIR = "BUNDLE_KEY_DB_DIR";
	public static final String BUNDLE_KEY_LICENSE = "BUNDLE_KEY_LICENSE";

	/**
	 * shared preference
	 */
	public static final String SHARED_PREFERENCE = "SHARED_PREFERENCE";
	public static final String SP_KEY_FIRST_LAUNCH = "SP_KEY_FIRST_LAUNCH";

	/**
	 * License Key for Authentication
	 */
	public static final String LICENSE_KEY = "YOUR_DRATEREX_LICENSE_KEY";

}
