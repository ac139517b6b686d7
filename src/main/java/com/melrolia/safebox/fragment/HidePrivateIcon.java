package com.melrolia.safebox.fragment;

/**
 * Told when the private contacts have all been moved back, so the entry can be hidden.
 */
public interface HidePrivateIcon {
    void hidePrivate();
}
