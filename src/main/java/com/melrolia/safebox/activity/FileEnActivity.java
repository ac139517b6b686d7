package com.melrolia.safebox.activity;

import android.app.Fragment;
import android.os.Bundle;

import com.melrolia.safebox.fragment.FileEnFragment;

/**
 * Hosts FileEnFragment, the list of hidden files, and hands the back key to it.
 */
public class FileEnActivity extends BaseActivity {
    private FileEnFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fragment fragment = getFragmentManager().findFragmentById(android.R.id.content);
        if (fragment instanceof FileEnFragment) {
            mFragment = (FileEnFragment) fragment;
        } else {
            mFragment = new FileEnFragment();
            getFragmentManager().beginTransaction().add(android.R.id.content, mFragment).commit();
        }
        mFragment.setContext(this);
    }

    @Override
    public void onBackPressed() {
        mFragment.onBackPressed();
    }
}
