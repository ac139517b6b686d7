/*
 * Hosts a single PwdBkDetailFragment in the content area and passes commands and back presses to
 * it. initFragments reuses a detail fragment that is already attached. If none is there, it finds
 * one by tag on restore or makes a new one, then adds it with the intent extras as its arguments.
 * onActivityNotify applies a chosen account type and handles command 501: sub-type 1 returns to
 * PwdBkMainActivity, while 2 and 3 both save the password. Every command is also passed to the
 * base handler.
 */
package com.melrolia.safebox.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;

import com.melrolia.safebox.R;
import com.melrolia.safebox.fragment.PwdBkDetailFragment;
import com.melrolia.safebox.fragment.PwdBkTypeListFragment;
import com.melrolia.safebox.view.CustActionBar;

public class PwdBkDetailActivity extends BaseActivity {
    /**
     * This tag lets a restored fragment be found again after the activity is recreated.
     */
    private String mFragmentTag = "PwdBkDetailFragment";
    private Fragment mPwdBkDetailFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initFragments(savedInstanceState);
    }

    private void initFragments(Bundle state) {
        Fragment detailfragment = getFragmentManager().findFragmentById(android.R.id.content);
        // Only a fragment of the detail type is kept as the reference.
        if (detailfragment instanceof PwdBkDetailFragment) {
            mPwdBkDetailFragment = detailfragment;
        }
        // A new transaction is made only when the content area is empty. If it holds a fragment of
        // another type, the field stays null, and the null checks below skip any use of it.
        if (detailfragment == null) {
            FragmentManager fm = getFragmentManager();
            if (state != null) {
                // The lookup by tag is tried only when restoring from saved state.
                mPwdBkDetailFragment = fm.findFragmentByTag(mFragmentTag);
            }
            if (mPwdBkDetailFragment == null) {
                mPwdBkDetailFragment = new PwdBkDetailFragment();
            }
            FragmentTransaction fragmentTrans = getFragmentManager().beginTransaction();
            fragmentTrans.add(android.R.id.content, mPwdBkDetailFragment, mFragmentTag);
            fragmentTrans.commit();
            // commit only schedules the transaction, so the intent extras are set before the
            // fragment is created.
            mPwdBkDetailFragment.setArguments(getIntent().getExtras());
        }
    }

    @Override
    public void initCustActionBar(CustActionBar actionbar) {
        actionbar.setTitle(R.string.passwordbook);
    }

    @Override
    public void onActivityNotify(int cmd, Object obj) {
        switch (cmd) {
            // Code 403 expects an Integer account type in obj. Any other type throws
            // ClassCastException.
            case PwdBkTypeListFragment.CODE_ACTIVITY_NOTIFY_DIALOG_OK:
                if (mPwdBkDetailFragment != null) {
                    PwdBkDetailFragment pwdBkDetailFragment = (PwdBkDetailFragment) mPwdBkDetailFragment;
                    pwdBkDetailFragment.setAccountType((Integer) obj);
                }
                break;
            case 501:
                // obj must be a non-null Integer. A null throws NullPointerException when the switch
                // unboxes it.
                Integer type = (Integer) obj;
                // Sub-types 1 to 3 each call the base handler and return; any other value goes to
                // the base handler alone.
                switch (type) {
                    case 1:
                        Intent intent = new Intent(this, PwdBkMainActivity.class);
                        // CLEAR_TOP closes the activities above an existing PwdBkMainActivity in
                        // the task, including this one, and brings it to the front.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity2(intent);
                        super.onActivityNotify(cmd, obj);
                        return;
                    // Sub-types 2 and 3 both save through the fragment and then notify the base
                    // handler.
                    case 2:
                        if (mPwdBkDetailFragment != null) {
                            PwdBkDetailFragment pwdBkDetailFragment = (PwdBkDetailFragment) mPwdBkDetailFragment;
                            pwdBkDetailFragment.savePassword();
                        }
                        super.onActivityNotify(cmd, obj);
                        return;
                    case 3:
                        if (mPwdBkDetailFragment != null) {
                            PwdBkDetailFragment pwdBkDetailFragment = (PwdBkDetailFragment) mPwdBkDetailFragment;
                            pwdBkDetailFragment.savePassword();
                        }
                        super.onActivityNotify(cmd, obj);
                        return;
                    default:
                        super.onActivityNotify(cmd, obj);
                        return;
                }
            default:
                break;
        }
        super.onActivityNotify(cmd, obj);
    }


    @Override
    public void onBackPressed() {
        // super is never called. With no fragment the press is ignored, and the activity finishes
        // only when onUserBack returns false.
        if (mPwdBkDetailFragment != null) {
            PwdBkDetailFragment pwdBkDetailFragment = (PwdBkDetailFragment) mPwdBkDetailFragment;
            if (!pwdBkDetailFragment.onUserBack()) {
                finish();
            }
        }
    }

}
