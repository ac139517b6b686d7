/*
 * Abstract grid screen that runs one CursorLoader over the query a subclass fills in setLoader,
 * hands each result to the adapter the subclass returns from getAdapter, and shows the empty view
 * when no rows come back. The lifecycle order matters: onCreateView builds the grid and empty
 * views, onActivityCreated starts the loader and lets the subclass set up the host's action bar,
 * and onDestroy removes the loader. The handler turns selection messages into action-bar updates,
 * and the list fragment reuses the same static routine.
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrolia.safebox.R;
import com.melrolia.safebox.view.CustActionBar;

/**
 * Grid of a cursor loaded from uri with the query fields that setLoader fills. Handler messages:
 * 10001 some / 10002 all rows selected (action-bar count and select text), 100 a task on the
 * selection ended (selection dropped).
 */
public abstract class CommonGridFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor>, CustActionBar.FragmentActionbar {

    public static enum OptionState {
        /**
         * CommonAdapter shows row checks only in OPTION_SELECT and hides them in the other states.
         */
        OPTION_NORMAL, OPTION_SELECT, OPTION_DETAIL
    }

    protected int mFragmentType;
    /**
     * Read by the handler and by onLoaderReset but never assigned in this class; both skip it
     * while it is null.
     */
    protected CommonAdapter mAdapter;
    protected Context mActivity;
    protected Object mAP;
    protected Object mCustView;
    protected String sortOrder;
    protected String[] projection;
    protected String mSelection;
    protected String[] mSelectionArgs;
    protected Uri uri;
    protected GridView mGridView;
    protected View mEmptyView;
    protected ImageView mEmptyImage;
    protected TextView mEmptyText;

    /**
     * Built without a Looper argument, so it binds to the looper of the thread that creates the
     * fragment, normally the main thread, where the action bar may be changed.
     */
    protected Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            handleSelectionMessage(msg, mAdapter, getCustActionBar());
        }
    };

    static void handleSelectionMessage(Message msg, CommonAdapter adapter, CustActionBar bar) {
        switch (msg.what) {
            case 100:
                // The adapter and the bar can each be missing, for example before the host is
                // attached, and each update is skipped on its own; clearing also refreshes the
                // rows.
                if (adapter != null) {
                    adapter.clearSelectedList();
                }
                if (bar != null) {
                    bar.setActionNum(0);
                    bar.setSelectionText(R.string.actionbar_select);
                }
                break;
            case 10001:
            case 10002:
                if (bar != null) {
                    // The number shown is the size of the selection list, for example 3 for three
                    // keys; the message code only picks the text, and 10002 offers unselect
                    // because every row is already chosen.
                    bar.setActionNum(adapter == null ? 0 : adapter.getSelectedList().size());
                    bar.setSelectionText(msg.what == 10002 ? R.string.actionbar_unselect
                            : R.string.actionbar_select);
                }
                break;
            default:
                break;
        }
    }

    public void setContext(Context context) {
        mActivity = context;
    }

    protected abstract void setLoader();

    protected abstract CommonAdapter getAdapter(Cursor cursor);

    protected abstract void setEmptyView();

    protected void intLoader() {
        getLoaderManager().initLoader(0, null, this);
    }

    protected void destroyLoader() {
        getLoaderManager().destroyLoader(0);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A context supplied earlier through setContext wins over the activity.
        if (mActivity == null) {
            mActivity = activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.grid_list_view, container, false);
        mGridView = (GridView) view.findViewById(R.id.grid_view);
        mEmptyView = view.findViewById(R.id.empty_content);
        mEmptyImage = (ImageView) view.findViewById(R.id.empty_image);
        mEmptyText = (TextView) view.findViewById(R.id.empty_text);
        // Hidden until a finished load reports zero rows, so the empty picture does not flash
        // before the data arrives.
        mEmptyView.setVisibility(View.GONE);
        // The subclass fills the empty image and text here, after they have been looked up.
        setEmptyView();
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                onSafeboxItemClick(parent, v, position, id);
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        intLoader();
        CustActionBar actionBar = getCustActionBar();
        if (actionBar != null) {
            initCustActionBar(actionBar);
        }
    }

    @Override
    public void onDestroy() {
        destroyLoader();
        super.onDestroy();
    }

    public void onSafeboxItemClick(AdapterView<?> parent, View view, int position, long id) {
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

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // setLoader runs before each loader is built, so a subclass can change the query fields
        // and restart the loader to apply them.
        setLoader();
        return new CursorLoader(getActivity(), uri, projection, mSelection, mSelectionArgs,
                sortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        CommonAdapter adapter = getAdapter(cursor);
        // swapCursor leaves the old cursor open, which suits a loader that owns and closes the
        // cursors it delivers.
        adapter.swapCursor(cursor);
        if (mGridView != null) {
            // The grid's adapter is replaced only when getAdapter returns a different one, so
            // later loads reuse the current adapter.
            if (mGridView.getAdapter() != adapter) {
                mGridView.setAdapter(adapter);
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
