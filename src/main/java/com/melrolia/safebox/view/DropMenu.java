/*
 * Creates PopupMenus from menu resources, each tied to an anchor view, and wraps them so callers
 * can adjust items and show the menu. Item clicks from every menu go to a single listener field
 * that is read at click time.
 */
package com.melrolia.safebox.view;

import android.app.Activity;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

/**
 * Builds popup menus anchored to views; item clicks of every menu it built go to one listener.
 */
public class DropMenu {

    private final Activity mActivity;
    private PopupMenu.OnMenuItemClickListener mListener;

    public DropMenu(Activity activity) {
        mActivity = activity;
    }

    public DropDownMenu addDropDownMenu(View anchor, int menuRes) {
        PopupMenu popup = new PopupMenu(mActivity, anchor);
        popup.inflate(menuRes);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Because the field is read at click time, a listener set after the menu was built
                // still applies; with no listener the click is not consumed.
                return mListener != null && mListener.onMenuItemClick(item);
            }
        });
        return new DropDownMenu(popup);
    }

    public void setOnMenuItemClickListener(PopupMenu.OnMenuItemClickListener listener) {
        mListener = listener;
    }

    /**
     * Thin handle on one PopupMenu; findItem lets callers change items before show is called.
     */
    public static class DropDownMenu {

        private final PopupMenu mPopup;

        DropDownMenu(PopupMenu popup) {
            mPopup = popup;
        }

        public void show() {
            mPopup.show();
        }

        public MenuItem findItem(int id) {
            return mPopup.getMenu().findItem(id);
        }
    }
}
