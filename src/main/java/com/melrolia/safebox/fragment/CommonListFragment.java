/*
 * Abstract list screen with the same loader-driven flow as the grid fragment: a subclass fills the
 * query in setLoader and supplies a FileEnAdapter, each load result is swapped into that adapter,
 * and the empty view follows the row count. The fragment registers itself as the item click
 * listener and leaves onItemClick to subclasses. It keeps the host as a BaseActivity when it is
 * one, and onBackPressed simply closes the host activity.
 */
package com.melrolia.safebox.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolia.safebox.R;
import com.melrolia.safebox.activity.BaseActivity;
import com.melrolia.safebox.util.SmartToast;
import com.melrolia.safebox.view.CustActionBar;

/**
 * List counterpart of CommonGridFragment; its handler also takes 10003 (file missing).
 */
public abstract class CommonListFragment extends Fragment implements
        AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor>,
        CustActionBar.FragmentActionbar {
    private static final int LOADER_ID = 0;

    protected CommonGridFragment.OptionState mOptionState =
            CommonGridFragment.OptionState.OPTION_NORMAL;
    /**
     * Read by the handler and by onLoaderReset but never assigned in this class; both skip it
     * while it is null.
     */
    protected FileEnAdapter mAdapter;
    protected Context mContext;
    /**
     * Stays null when the host is not a BaseActivity.
     */
    protected BaseActivity mActivity;
    protected Object mAP;
    protected Object mCustView;
    protected String sortOrder;
    protected String[] projection;
    protected String mSelection;
    protected String[] mSelectionArgs;
    protected Uri uri;
    protected ListView mListView;
    protected View mEmptyView;
    protected ImageView mEmptyImage;
    protected TextView mEmptyText;

    /**
     * Code 10003 shows a short file-missing toast, and only while the fragment is attached; every
     * other code goes to the shared selection routine, which ignores codes it does not know.
     */
    protected Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 10003) {
                if (getActivity() != null) {
                    SmartToast.makeText(getActivity(), R.string.file_no_exist,
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                CommonGridFragment.handleSelectionMessage(msg, mAdapter, getCustActionBar());
            }
        }
    };

    public void setContext(Context context) {
        mContext = context;
    }

    protected abstract void setLoader();

    protected abstract FileEnAdapter getAdapter(Cursor cursor);

    protected abstract void setEmptyView();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A context supplied earlier through setContext is kept.
        if (mContext == null) {
            mContext = activity;
        }
        if (activity instanceof BaseActivity) {
            mActivity = (BaseActivity) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_view, container, false);
        mListView = (ListView) view.findViewById(R.id.list);
        mEmptyView = view.findViewById(R.id.empty_content);
        mEmptyImage = (ImageView) view.findViewById(R.id.empty_image);
        mEmptyText = (TextView) view.findViewById(R.id.empty_text);
        // Hidden until a finished load reports zero rows; setEmptyView then lets the subclass fill
        // the image and text.
        mEmptyView.setVisibility(View.GONE);
        setEmptyView();
        mListView.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With a fixed id, a recreated fragment reconnects to its existing loader instead of
        // starting a new query.
        getLoaderManager().initLoader(LOADER_ID, null, this);
        CustActionBar actionBar = getCustActionBar();
        if (actionBar != null) {
            initCustActionBar(actionBar);
        }
    }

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

    public void onBackPressed() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // setLoader runs before each loader is built, so changed query fields take effect when the
        // loader is restarted.
        setLoader();
        return new CursorLoader(getActivity(), uri, projection, mSelection, mSelectionArgs,
                sortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        FileEnAdapter adapter = getAdapter(cursor);
        // swapCursor leaves the previous cursor open for the loader to close, since the loader
        // owns the cursors it delivers.
        adapter.swapCursor(cursor);
        if (mListView != null) {
            // The list's adapter is replaced only when getAdapter returns a different one.
            if (mListView.getAdapter() != adapter) {
                mListView.setAdapter(adapter);
            }
            mEmptyView.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (mAdapter != null) {
            mAdapter.swapCursor(null);
        }
    }
}
