package com.melrolia.safebox.fragment;

/**
 * Implemented by host activities that take notify codes from their fragments and dialogs.
 */
public interface FragmentListener {
    void onActivityNotify(int cmd, Object obj);
}
