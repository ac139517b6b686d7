/*
 * Base for cursor adapters that keeps a list of selected row keys beside the cursor and draws each
 * row's check image from that list. The mode set by setMode decides whether checks show at all.
 * Changing the mode, selecting all and clearing all refresh the views, while single adds and
 * removes do not, so callers refresh after those. Subclasses build and bind the rows and may take
 * the key from another column.
 */
package com.melrolia.safebox.fragment;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ImageView;

import com.melrolia.safebox.R;

import java.util.ArrayList;

/**
 * Cursor adapter with a selection of row keys (the _id column unless a subclass says otherwise).
 * Item views carry a model.ViewHolder tag; checkmarks show in OPTION_SELECT.
 */
public abstract class CommonAdapter extends CursorAdapter {
    protected int mFileType;
    protected Handler mHandler;
    protected boolean mFolderMode;
    protected CommonGridFragment.OptionState mMode = CommonGridFragment.OptionState.OPTION_NORMAL;
    /**
     * Holds boxed keys that the add methods keep free of duplicates; contains is a linear scan, so
     * its cost grows with the selection.
     */
    private final ArrayList<Long> mSelectedList = new ArrayList<Long>();

    /**
     * ap, custView and the unnamed flag are accepted for the callers' signature; these adapters
     * do not use them.
     */
    public CommonAdapter(Context context, Cursor c, Object ap, Object custView, int fileType,
            boolean flag, Handler handler, boolean folderMode) {
        // Flag 0 turns off auto-requery and the content observer, so new data arrives only when a
        // caller swaps or changes the cursor.
        super(context, c, 0);
        mFileType = fileType;
        mHandler = handler;
        mFolderMode = folderMode;
    }

    protected long getSelectionKey(Cursor cursor) {
        return cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
    }

    protected void bindCheck(ImageView check, long key) {
        if (check == null) {
            return;
        }
        if (mMode == CommonGridFragment.OptionState.OPTION_SELECT) {
            check.setVisibility(View.VISIBLE);
            check.setImageResource(isContainInSelectedList(key) ? R.drawable.check_on
                    : R.drawable.check_off);
        } else {
            check.setVisibility(View.GONE);
        }
    }

    public void setMode(CommonGridFragment.OptionState mode) {
        mMode = mode;
        notifyDataSetChanged();
    }

    public ArrayList<Long> getSelectedList() {
        return mSelectedList;
    }

    public boolean isSelecAll() {
        int count = getCount();
        // Compares counts only; for example, 5 rows with 5 stored keys gives true, and an empty
        // cursor never counts as all selected.
        return count > 0 && mSelectedList.size() >= count;
    }

    public void selectAll() {
        Cursor cursor = getCursor();
        if (cursor != null) {
            // The cursor also backs the visible rows, so its position is saved before the full
            // scan and restored after it.
            int pos = cursor.getPosition();
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                long key = getSelectionKey(cursor);
                if (!mSelectedList.contains(key)) {
                    mSelectedList.add(key);
                }
            }
            cursor.moveToPosition(pos);
        }
        notifyDataSetChanged();
    }

    public void unSelecAll() {
        mSelectedList.clear();
        notifyDataSetChanged();
    }

    public boolean isContainInSelectedList(long key) {
        return mSelectedList.contains(key);
    }

    public void removeSelectedItem(long key) {
        // Removes the key by value; it is never treated as a list index.
        mSelectedList.remove(Long.valueOf(key));
    }

    public boolean isSelectedListEmpty() {
        return mSelectedList.isEmpty();
    }

    public void add2SelectedList(long key) {
        if (!mSelectedList.contains(key)) {
            mSelectedList.add(key);
        }
    }

    public void clearSelectedList() {
        mSelectedList.clear();
        notifyDataSetChanged();
    }
}
