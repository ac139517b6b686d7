/*
 * Inflates the empty password book's welcome layout and makes its add icon show the account-type
 * list dialog under the tag "dialog". The fragment keeps no state of its own; each tap opens a
 * fresh dialog through this fragment's manager.
 */
package com.melrolia.safebox.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melrolia.safebox.R;

/**
 * Welcome pane of an empty password book; its add icon opens the account-type dialog.
 */
public class PwdBk1stLoadFragment extends Fragment {

    public PwdBk1stLoadFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pwdbk_1st_load_layout, container, false);
        view.findViewById(R.id.add_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PwdBkTypeListFragment.newInstance().show(getFragmentManager(), "dialog");
            }
        });
        return view;
    }
}
