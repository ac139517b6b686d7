/*
 * Keeps one detail fragment in the content view across recreation and relays activity
 * notifications to it. The type dialog's OK sets its account type, and command 501 either returns
 * to the password book list or saves the entry.
 */
package com.melrolia.safebox.activity;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import com.melrolia.safebox.R;
import com.melrolia.safebox.fragment.PwdBkDetailFragment;
import com.melrolia.safebox.fragment.PwdBkTypeListFragment;
import com.melrolia.safebox.view.CustActionBar;

/**
 * Hosts PwdBkDetailFragment for a new password book entry. The "type" extra (account type) is
 * handed to the fragment as its arguments; there is no row id, so the fragment inserts a row.
 */
public class PwdBkAddActivity extends BaseActivity {
    private static final String FRAGMENT_TAG = "PwdBkDetailFragment";
    private PwdBkDetailFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fragment fragment = getFragmentManager().findFragmentById(android.R.id.content);
        // After recreation, the fragment manager has already restored the fragment, so it is
        // reused rather than adding a second one; any other fragment in that container leaves
        // mFragment null.
        if (fragment instanceof PwdBkDetailFragment) {
            mFragment = (PwdBkDetailFragment) fragment;
        } else if (fragment == null) {
            mFragment = new PwdBkDetailFragment();
            mFragment.setArguments(getIntent().getExtras());
            getFragmentManager().beginTransaction()
                    .add(android.R.id.content, mFragment, FRAGMENT_TAG).commit();
        }
    }

    @Override
    public void initCustActionBar(CustActionBar actionbar) {
        if (actionbar != null) {
            actionbar.setTitle(R.string.passwordbook);
        }
    }

    @Override
    public void onActivityNotify(int cmd, Object obj) {
        if (cmd == PwdBkTypeListFragment.CODE_ACTIVITY_NOTIFY_DIALOG_OK && mFragment != null) {
            // The dialog passes the chosen type as an Integer; any other object would fail the
            // cast.
            mFragment.setAccountType((Integer) obj);
        } else if (cmd == 501 && obj instanceof Integer) {
            int type = (Integer) obj;
            // Choice 1 goes back to PwdBkMainActivity, clearing the activities above it; choices 2
            // and 3 save the entry.
            if (type == 1) {
                Intent intent = new Intent(this, PwdBkMainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity2(intent);
            } else if ((type == 2 || type == 3) && mFragment != null) {
                mFragment.savePassword();
            }
        }
        super.onActivityNotify(cmd, obj);
    }

    @Override
    public void onBackPressed() {
        // The fragment returns true when it has handled back itself.
        if (mFragment == null || !mFragment.onUserBack()) {
            finish();
        }
    }
}
