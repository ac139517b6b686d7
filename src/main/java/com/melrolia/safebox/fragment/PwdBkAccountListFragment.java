/*
 * Loads the id, type and name of each password-book row with a CursorLoader and lists them with a
 * type icon. In view mode a tap opens a row; in edit mode a tap checks it. Checked ids live in
 * mChecked, which every mode change and every select-all call clears and refills. The adapter
 * reads mChecked on each bind to draw checkboxes, and notifyChecked reports the count and the
 * select text to the host after each change. A finished load reports whether rows exist, and the
 * back key first leaves edit mode before the host handles it.
 */
package com.melrolia.safebox.fragment;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melrolia.safebox.R;
import com.melrolia.safebox.activity.BaseActivity;
import com.melrolia.safebox.activity.PwdBkDetailActivity;
import com.melrolia.safebox.model.ViewHolder;
import com.melrolia.safebox.provider.Safebox;
import com.melrolia.safebox.util.PwdBkUtils;
import com.melrolia.safebox.view.CustActionBar;

import java.util.ArrayList;

/**
 * Accounts of the password book. "view" mode opens a tapped row in PwdBkDetailActivity (extra
 * _id); "edit" mode checks rows. Host notify codes: 201 rows exist, 204 no rows left, 202 checked
 * count (Integer), 203 "select" or "unselect" for the action bar's select text.
 */
public class PwdBkAccountListFragment extends BaseListFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {
    public static final String MODE_VIEW = "view";
    public static final String MODE_EDIT = "edit";
    /**
     * Column order matters: the adapter and select-all read the id, type and name by index 0, 1
     * and 2.
     */
    private static final String[] PROJECTION = new String[] {
            Safebox.Pwd_bk._ID, Safebox.Pwd_bk.TYPE, Safebox.Pwd_bk.NAME };

    private String mListMode = MODE_VIEW;
    /**
     * Holds row ids in the order they were checked; getCheckedItems returns them in that order.
     */
    private final ArrayList<Long> mChecked = new ArrayList<Long>();
    private AccountAdapter mAdapter;

    public PwdBkAccountListFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mAdapter = new AccountAdapter(getActivity());
        setListAdapter(mAdapter);
        getLoaderManager().initLoader(0, null, this);
    }

    public void setListMode(String mode) {
        // Any value other than "edit", null included, gives view mode.
        mListMode = MODE_EDIT.equals(mode) ? MODE_EDIT : MODE_VIEW;
        // Entering or leaving edit mode drops every check, so no selection carries across a mode
        // switch.
        mChecked.clear();
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
        CustActionBar actionBar = getCustActionBar();
        if (actionBar != null) {
            actionBar.setActionBarMode(MODE_EDIT.equals(mListMode)
                    ? CustActionBar.ACTION_CUST_EDITOR : CustActionBar.ACTION_CUST_NORMAL);
        }
    }

    public void setListSelectAll(boolean selectAll) {
        mChecked.clear();
        if (selectAll && mAdapter != null && mAdapter.getCursor() != null) {
            Cursor c = mAdapter.getCursor();
            // Walks the cursor from position 0 until moveToPosition fails, so an empty cursor adds
            // nothing; column 0 is _ID.
            for (int i = 0; c.moveToPosition(i); i++) {
                mChecked.add(c.getLong(0));
            }
        }
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
        notifyChecked();
    }

    public void swapSelectAll() {
        // If every row is checked this clears all; otherwise it checks all, even when some rows
        // are already checked.
        setListSelectAll(!isAllChecked());
    }

    public boolean onUserBack() {
        // Returns true when it has used the back press to leave edit mode; in view mode it returns
        // false and leaves the press unconsumed.
        if (MODE_EDIT.equals(mListMode)) {
            setListMode(MODE_VIEW);
            return true;
        }
        return false;
    }

    public int getCheckedItemCount() {
        return mChecked.size();
    }

    public long[] getCheckedItems() {
        long[] ids = new long[mChecked.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = mChecked.get(i);
        }
        return ids;
    }

    @Override
    public void initCustActionBar(CustActionBar actionBar) {
        // Acts only in edit mode. It shows the first action item and resends the checked count and
        // select text, so a newly built bar starts in step.
        if (MODE_EDIT.equals(mListMode) && actionBar != null) {
            actionBar.setActionVisibility(CustActionBar.ACTION_CUST_ITEM_ID_ACTION1, true);
            notifyChecked();
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (MODE_EDIT.equals(mListMode)) {
            if (mChecked.contains(id)) {
                // Removes by id value, not by list position.
                mChecked.remove(Long.valueOf(id));
            } else {
                mChecked.add(id);
            }
            // mAdapter is set in onActivityCreated, before any click can arrive.
            mAdapter.notifyDataSetChanged();
            notifyChecked();
        } else {
            Intent intent = new Intent(getActivity(), PwdBkDetailActivity.class);
            intent.putExtra(Safebox.Pwd_bk._ID, id);
            if (getActivity() instanceof BaseActivity) {
                ((BaseActivity) getActivity()).startActivity2(intent);
            } else {
                startActivity(intent);
            }
        }
    }

    private boolean isAllChecked() {
        // False for a missing or empty list, so the select text stays "select". With 4 rows, 4
        // checked ids make it true; only counts are compared, not which ids.
        return mAdapter != null && mAdapter.getCount() > 0
                && mChecked.size() >= mAdapter.getCount();
    }

    private void notifyChecked() {
        // Sends the count first, then "unselect" when all rows are checked and "select" otherwise.
        notifyActivity(202, mChecked.size());
        notifyActivity(203, isAllChecked() ? "unselect" : "select");
    }

    private void notifyActivity(int code, Object obj) {
        Activity activity = getActivity();
        // Hosts that are not a FragmentListener get no notifications.
        if (activity instanceof FragmentListener) {
            ((FragmentListener) activity).onActivityNotify(code, obj);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(getActivity(), Safebox.Pwd_bk.CONTENT_URI, PROJECTION, null, null,
                Safebox.Pwd_bk.DEFAULT_ORDER_BY);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        mAdapter.swapCursor(cursor);
        // Reports 201 when the loaded cursor has at least one row, and 204 when it is null or
        // empty.
        notifyActivity(cursor != null && cursor.getCount() > 0 ? 201 : 204, null);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Detaches the loader's cursor from the adapter when the loader resets, so the list stops
        // reading it.
        mAdapter.swapCursor(null);
    }

    private class AccountAdapter extends CursorAdapter {

        AccountAdapter(Context context) {
            // Starts without a cursor and with no flags; rows arrive through swapCursor in
            // onLoadFinished.
            super(context, null, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = LayoutInflater.from(context).inflate(
                    R.layout.pwdbk_account_list_item_layout, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.image = (ImageView) view.findViewById(R.id.type_icon);
            holder.title = (TextView) view.findViewById(R.id.name);
            holder.checkBox = (CheckBox) view.findViewById(R.id.checkbox);
            // The checkbox takes neither clicks nor focus, so a tap anywhere on the row reaches
            // onListItemClick, which toggles mChecked; the box only mirrors that list.
            holder.checkBox.setClickable(false);
            holder.checkBox.setFocusable(false);
            view.setTag(holder);
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ViewHolder holder = (ViewHolder) view.getTag();
            holder.fileID = cursor.getLong(0);
            holder.type = cursor.getInt(1);
            holder.strName = cursor.getString(2);
            holder.position = cursor.getPosition();
            holder.image.setImageResource(PwdBkUtils.getTypeIconId(holder.type));
            holder.title.setText(holder.strName);
            boolean edit = MODE_EDIT.equals(mListMode);
            holder.checkBox.setVisibility(edit ? View.VISIBLE : View.GONE);
            // Always unchecked outside edit mode, so views reused after a mode switch show no
            // leftover checks.
            holder.checkBox.setChecked(edit && mChecked.contains(holder.fileID));
        }
    }
}
