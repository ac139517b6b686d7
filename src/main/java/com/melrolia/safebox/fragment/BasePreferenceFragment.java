/*
 * Empty PreferenceFragment base that adds nothing to the platform class.
 */
package com.melrolia.safebox.fragment;

import android.preference.PreferenceFragment;

public class BasePreferenceFragment extends PreferenceFragment {
}
