/*
 * Edits one password-book row in seven fields plus an account type, and detects unsaved changes by
 * comparing string snapshots. onCreate reads the row id and starting type from the arguments.
 * onCreateView fills the fields from the row when the id is positive, takes the snapshot mStored,
 * then applies the type. savePassword validates the name, inserts or updates the row, refreshes
 * the snapshot and finishes the activity, while onUserBack compares the snapshot with the fields
 * to decide whether to ask before leaving.
 */
package com.melrolia.safebox.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolia.safebox.R;
import com.melrolia.safebox.provider.Safebox;
import com.melrolia.safebox.util.PwdBkUtils;
import com.melrolia.safebox.util.SmartToast;
import com.melrolia.safebox.view.CustActionBar;

import java.util.Arrays;

/**
 * Shows and edits one pwd_bk row. Arguments: _id (long) of an existing row, or type (int) for a
 * new account. The type dialog answers the host with 403 (host calls setAccountType); the alert
 * dialogs answer with 501 (host calls savePassword for 2).
 */
public class PwdBkDetailFragment extends Fragment {
    private static final String KEY_TYPE = "type";

    /**
     * -1 marks a new account; any value above 0 names an existing row.
     */
    private long mId = -1;
    private int mType;
    /**
     * Snapshot of currentValues taken after loading and after each save; a difference means
     * unsaved edits.
     */
    private String[] mStored;
    private ImageView mTypeIcon;
    private TextView mTypeName;
    private EditText mName;
    private EditText mWebsite;
    private EditText mTel;
    private EditText mAccount;
    private EditText mPwd;
    private EditText mMemo;

    public PwdBkDetailFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Bundle args = getArguments();
        if (args != null) {
            // Missing arguments keep the new-account defaults: id -1 and type 0.
            mId = args.getLong(Safebox.Pwd_bk._ID, -1);
            mType = args.getInt(KEY_TYPE, 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pwdbk_edit_pwd_layout, container, false);
        mTypeIcon = (ImageView) view.findViewById(R.id.type_icon);
        mTypeName = (TextView) view.findViewById(R.id.type_name);
        mName = (EditText) view.findViewById(R.id.name);
        mWebsite = (EditText) view.findViewById(R.id.website);
        mTel = (EditText) view.findViewById(R.id.tel);
        mAccount = (EditText) view.findViewById(R.id.account);
        mPwd = (EditText) view.findViewById(R.id.pwd);
        mMemo = (EditText) view.findViewById(R.id.memo);
        view.findViewById(R.id.type_change).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PwdBkTypeListFragment.newInstance().show(getFragmentManager(), "dialog");
            }
        });
        CheckBox showPwd = (CheckBox) view.findViewById(R.id.show_pwd);
        showPwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                showPassword(checked);
            }
        });
        // Applies the checkbox's initial state before any text is loaded.
        showPassword(showPwd.isChecked());

        if (mId > 0) {
            // Loading sets mType from the row, replacing the type from the arguments.
            loadRow();
        }
        // Taken before the saved type is restored, so a type change made before recreation still
        // counts as an unsaved edit.
        mStored = currentValues();
        if (savedInstanceState != null) {
            mType = savedInstanceState.getInt(KEY_TYPE, mType);
        }
        // Draws the icon and name for the final type, now that the views exist.
        setAccountType(mType);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only hosts that expose the custom action bar get the back listener; others get none from
        // here.
        if (getActivity() instanceof CustActionBar.FragmentActionbar) {
            CustActionBar actionBar =
                    ((CustActionBar.FragmentActionbar) getActivity()).getCustActionBar();
            if (actionBar != null) {
                actionBar.setOnActionBarNotifyListener(mOnActionBarNotifyListener);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(KEY_TYPE, mType);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.pwdbk_account_edit_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem delete = menu.findItem(R.id.delete);
        if (delete != null) {
            // Hidden for a new account, which has no row to delete yet.
            delete.setVisible(mId > 0);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.save:
                savePassword();
                return true;
            case R.id.delete:
                // Passes only this row's id; the deletion happens in the alert after OK, not here.
                PwdBkAlertDialogFragment.newInstance(
                        PwdBkAlertDialogFragment.TYPE_DETAIL_DELETE, new long[] { mId })
                        .show(getFragmentManager(), "dialog");
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void setAccountType(int type) {
        mType = type;
        // Before onCreateView the views are null, so only the type is stored; onCreateView applies
        // it later.
        if (mTypeIcon != null) {
            mTypeIcon.setImageResource(PwdBkUtils.getTypeBigIconId(type));
            mTypeIcon.setBackgroundResource(PwdBkUtils.getTypeImageBackgroudId(type));
            mTypeName.setText(PwdBkUtils.getTypeStringId(type));
        }
    }

    /**
     * Stores the fields (name required) as a new or updated row, then closes the screen.
     */
    public void savePassword() {
        Activity activity = getActivity();
        // Does nothing once the fragment is detached or before its view exists.
        if (activity == null || mName == null) {
            return;
        }
        // A name made only of spaces counts as empty: the toast shows and nothing is written.
        if (TextUtils.isEmpty(mName.getText().toString().trim())) {
            SmartToast.makeText(activity, R.string.pwb_toast_necessary_data, Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        ContentValues values = new ContentValues();
        values.put(Safebox.Pwd_bk.TYPE, mType);
        // Only the name is trimmed; the other fields are stored exactly as typed.
        values.put(Safebox.Pwd_bk.NAME, mName.getText().toString().trim());
        values.put(Safebox.Pwd_bk.WEBSITE, mWebsite.getText().toString());
        values.put(Safebox.Pwd_bk.TEL, mTel.getText().toString());
        values.put(Safebox.Pwd_bk.ACCOUNT, mAccount.getText().toString());
        values.put(Safebox.Pwd_bk.PWD, mPwd.getText().toString());
        values.put(Safebox.Pwd_bk.MEMO, mMemo.getText().toString());
        ContentResolver resolver = activity.getContentResolver();
        // Existing rows are updated by _ID and new ones are inserted; the new row's id is not
        // kept, since the screen closes right after.
        if (mId > 0) {
            resolver.update(Safebox.Pwd_bk.CONTENT_URI, values, Safebox.Pwd_bk._ID + "=?",
                    new String[] { String.valueOf(mId) });
        } else {
            resolver.insert(Safebox.Pwd_bk.CONTENT_URI, values);
        }
        // Refreshing the snapshot first means a back press after finish finds nothing unsaved.
        mStored = currentValues();
        activity.finish();
    }

    /**
     * Returns true when it has taken the back press: unsaved changes open the save/discard alert.
     */
    public boolean onUserBack() {
        // Arrays.equals compares element by element, so any change in the type or in any field,
        // even whitespace, opens the alert.
        if (mName != null && !Arrays.equals(mStored, currentValues())) {
            PwdBkAlertDialogFragment.newInstance(PwdBkAlertDialogFragment.TYPE_DETAIL_OVERWRITE,
                    null).show(getFragmentManager(), "dialog");
            return true;
        }
        return false;
    }

    private void loadRow() {
        // Queries the single-row URI for mId with all columns.
        Cursor c = getActivity().getContentResolver().query(
                ContentUris.withAppendedId(Safebox.Pwd_bk.CONTENT_URI, mId), null, null, null,
                null);
        // A null cursor or a missing row leaves the fields empty and keeps the type from the
        // arguments.
        if (c == null) {
            return;
        }
        try {
            if (c.moveToFirst()) {
                mType = c.getInt(c.getColumnIndexOrThrow(Safebox.Pwd_bk.TYPE));
                mName.setText(c.getString(c.getColumnIndexOrThrow(Safebox.Pwd_bk.NAME)));
                mWebsite.setText(c.getString(c.getColumnIndexOrThrow(Safebox.Pwd_bk.WEBSITE)));
                mTel.setText(c.getString(c.getColumnIndexOrThrow(Safebox.Pwd_bk.TEL)));
                mAccount.setText(c.getString(c.getColumnIndexOrThrow(Safebox.Pwd_bk.ACCOUNT)));
                mPwd.setText(c.getString(c.getColumnIndexOrThrow(Safebox.Pwd_bk.PWD)));
                mMemo.setText(c.getString(c.getColumnIndexOrThrow(Safebox.Pwd_bk.MEMO)));
            }
        } finally {
            c.close();
        }
    }

    private String[] currentValues() {
        // The order is type, name, website, tel, account, pwd, memo; it only has to match between
        // the snapshot and later calls.
        return new String[] { String.valueOf(mType), mName.getText().toString(),
                mWebsite.getText().toString(), mTel.getText().toString(),
                mAccount.getText().toString(), mPwd.getText().toString(),
                mMemo.getText().toString() };
    }

    private void showPassword(boolean show) {
        // Keeps the text class and swaps only the variation, so the same field switches between
        // masked and plain text.
        mPwd.setInputType(InputType.TYPE_CLASS_TEXT | (show
                ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                : InputType.TYPE_TEXT_VARIATION_PASSWORD));
        // Puts the cursor after the last character; at the first call, before the row loads, that
        // is position 0.
        mPwd.setSelection(mPwd.getText().length());
    }

    private final CustActionBar.OnActionBarNotifyListener mOnActionBarNotifyListener =
            new CustActionBar.OnActionBarNotifyListener() {
                @Override
                public void onActionBarModeChange(int mode, int userMode) {
                }

                @Override
                public void onActionBarClick(int id) {
                    // Only the back item acts. It goes through onBackPressed, so the activity's
                    // own back handling decides what happens rather than a direct finish.
                    if (id == CustActionBar.ACTION_CUST_ITEM_ID_BACK && getActivity() != null) {
                        getActivity().onBackPressed();
                    }
                }
            };
}
