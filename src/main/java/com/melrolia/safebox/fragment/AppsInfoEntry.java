/*
 * Plain holder for one app in a list, with its label, icon, launch intent and package name set by
 * whoever builds the list, plus a public state flag.
 */
package com.melrolia.safebox.fragment;

import android.content.Intent;
import android.graphics.drawable.Drawable;

/**
 * One launchable app in the app-lock lists. flagState 0 marks an advised app, 1 a normal one.
 */
public class AppsInfoEntry {
    /**
     * Public and mutable, so list code can change it directly; every new entry starts as 1 until
     * it is marked otherwise.
     */
    public int flagState = 1;
    private String mAppLabel;
    private Drawable mAppIcon;
    private Intent mIntent;
    private String mPkgName;

    public AppsInfoEntry() {
    }

    public String getAppLabel() {
        return mAppLabel;
    }

    public void setAppLabel(String appLabel) {
        mAppLabel = appLabel;
    }

    public Drawable getAppIcon() {
        return mAppIcon;
    }

    public void setAppIcon(Drawable appIcon) {
        mAppIcon = appIcon;
    }

    public Intent getIntent() {
        return mIntent;
    }

    public void setIntent(Intent intent) {
        mIntent = intent;
    }

    public String getPkgName() {
        return mPkgName;
    }

    public void setPkgName(String pkgName) {
        mPkgName = pkgName;
    }
}
