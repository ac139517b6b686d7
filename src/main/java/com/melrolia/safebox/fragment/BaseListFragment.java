/*
 * ListFragment base that reaches the custom action bar through its host activity, returning null
 * when there is no activity or the host does not provide a bar; its setup hook does nothing by
 * default.
 */
package com.melrolia.safebox.fragment;

import android.app.Activity;
import android.app.ListFragment;

import com.melrolia.safebox.view.CustActionBar;

public class BaseListFragment extends ListFragment implements CustActionBar.FragmentActionbar {

    @Override
    public void initCustActionBar(CustActionBar actionBar) {
    }

    @Override
    public CustActionBar getCustActionBar() {
        Activity activity = getActivity();
        if (activity instanceof CustActionBar.FragmentActionbar) {
            return ((CustActionBar.FragmentActionbar) activity).getCustActionBar();
        }
        return null;
    }
}
