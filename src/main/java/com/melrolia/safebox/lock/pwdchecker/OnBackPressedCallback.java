package com.melrolia.safebox.lock.pwdchecker;

/** Lets the visible lock fragment handle Back first; true means consumed. */
public interface OnBackPressedCallback {

    boolean onBackPressed();
}
