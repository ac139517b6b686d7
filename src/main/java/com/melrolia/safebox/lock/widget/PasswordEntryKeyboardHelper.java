package com.melrolia.safebox.lock.widget;

import android.content.Context;

/**
 * Remembers which keyboard a password entry wants (0 alphabetic, 1 numeric); the caller sets the
 * matching input type on its text field, so the system IME shows that keyboard.
 */
public class PasswordEntryKeyboardHelper {

    private int mKeyboardMode = 0;

    public PasswordEntryKeyboardHelper(Context context) {
    }

    public void setKeyboardMode(int mode) {
        mKeyboardMode = mode;
    }
}
