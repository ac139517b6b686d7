/*
 * Hosts the password book screen, which switches between a welcome pane and an account list pane
 * depending on whether the database holds any entries. onCreate attaches or reuses one fragment
 * per pane, then reads DataBaseManager's count to pick the starting mode. setLoadMode toggles
 * which pane is visible and rebuilds the options menu, and onCreateOptionsMenu picks that menu
 * from mLoadMode. Child fragments report back through numbered onActivityNotify commands. The menu
 * and the custom action bar listener both send add, edit, select and delete requests to the
 * account list fragment, which also gets first chance to consume a back press in list mode.
 */
package com.melrolia.safebox.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.melrolia.safebox.R;
import com.melrolia.safebox.fragment.BaseDialogFragment;
import com.melrolia.safebox.fragment.BaseListFragment;
import com.melrolia.safebox.fragment.PwdBk1stLoadFragment;
import com.melrolia.safebox.fragment.PwdBkAccountListFragment;
import com.melrolia.safebox.fragment.PwdBkAlertDialogFragment;
import com.melrolia.safebox.fragment.PwdBkDetailFragment;
import com.melrolia.safebox.fragment.PwdBkTypeListFragment;
import com.melrolia.safebox.service.DataBaseManager;
import com.melrolia.safebox.view.CustActionBar;

public class PwdBkMainActivity extends BaseActivity {
    /**
     * Values held in mLoadMode: the welcome pane for an empty book, the list pane otherwise.
     */
    public static final int MODE_WELCOM = 0;
    public static final int MODE_LIST = 1;
    private View mPwdBk1stLoadLayout;
    private View mPwdBkAccountListLayout;
    private int mLoadMode;
    private Fragment mPwdBk1stLoadFragment;
    private Fragment mPwdBkAccountListFragment;
    /**
     * Tags let initFragments find the same fragments again when the activity is rebuilt from saved
     * state.
     */
    private String m1stLoadFragmentTag = "PwdBk1stLoadFragment";
    private String mAccountListFragmentTag = "PwdBkAccountListFragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pwdbk_main_layout);
        // Fragments are set up first; the pane views must be found before setLoadMode runs,
        // because it sets their visibility.
        initFragments(savedInstanceState);
        mPwdBk1stLoadLayout = findViewById(R.id.first_load);
        mPwdBkAccountListLayout = findViewById(R.id.list);
        // A count of zero or less picks the welcome pane, so a book with 0 entries opens on the
        // welcome pane.
        if (DataBaseManager.pwdBkGetCount(this) <= 0)
            setLoadMode(MODE_WELCOM);
        else
            setLoadMode(MODE_LIST);
    }

    /**
     * For each pane container, keeps a fragment of the expected type already placed there. When
     * the container is empty, it recovers a fragment by tag or creates a new one, adds it under
     * its tag and hands it the intent extras as arguments. If the container holds a fragment of
     * some other type, nothing is added and the field stays null, so later calls skip it through
     * their null checks.
     */
    private void initFragments(Bundle state) {
        Fragment fragment = getFragmentManager().findFragmentById(
                R.id.first_load);
        if (fragment instanceof PwdBk1stLoadFragment) {
            mPwdBk1stLoadFragment = fragment;
        }
        if (fragment == null) {
            FragmentManager fm = getFragmentManager();
            // A non-null state means the activity is being rebuilt, so a fragment with this tag
            // may already exist.
            if (state != null) {
                mPwdBk1stLoadFragment = fm
                        .findFragmentByTag(m1stLoadFragmentTag);
            }
            if (mPwdBk1stLoadFragment == null) {
                mPwdBk1stLoadFragment = new PwdBk1stLoadFragment();
            }
            FragmentTransaction fragmentTrans = getFragmentManager()
                    .beginTransaction();
            fragmentTrans.add(R.id.first_load, mPwdBk1stLoadFragment,
                    m1stLoadFragmentTag);
            fragmentTrans.commit();
            mPwdBk1stLoadFragment.setArguments(getIntent().getExtras());
        }
        fragment = getFragmentManager().findFragmentById(
                R.id.list);
        if (fragment instanceof PwdBkAccountListFragment) {
            mPwdBkAccountListFragment = fragment;
        }
        if (fragment == null) {
            FragmentManager fm = getFragmentManager();
            if (state != null) {
                mPwdBkAccountListFragment = fm
                        .findFragmentByTag(mAccountListFragmentTag);
            }
            if (mPwdBkAccountListFragment == null) {
                mPwdBkAccountListFragment = new PwdBkAccountListFragment();
            }
            FragmentTransaction fragmentTrans = getFragmentManager()
                    .beginTransaction();
            fragmentTrans.add(R.id.list, mPwdBkAccountListFragment,
                    mAccountListFragmentTag);
            fragmentTrans.commit();
            mPwdBkAccountListFragment.setArguments(getIntent().getExtras());
        }
    }

    /**
     * Registers this activity's listener, then puts the bar in normal mode with the password book
     * title.
     */
    @Override
    public void initCustActionBar(CustActionBar actionbar) {
        actionbar.setOnActionBarNotifyListener(mOnActionBarNotifyListener);
        actionbar.setActionBarMode(CustActionBar.ACTION_CUST_NORMAL);
        actionbar.setTitle(R.string.passwordbook);
    }

    /**
     * The menu is cleared and rebuilt on each call, for example after invalidateOptionsMenu. Only
     * the normal action bar mode inflates a menu, picked by mLoadMode; editor mode leaves it
     * empty.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();
        switch (getCustActionBar().getActionBarMode()) {
            case CustActionBar.ACTION_CUST_NORMAL:
                switch (mLoadMode) {
                    case MODE_WELCOM:
                        getMenuInflater().inflate(R.menu.pwdbk_1st_load_menu,
                                menu);
                        return super.onCreateOptionsMenu(menu);
                    case MODE_LIST:
                        getMenuInflater().inflate(R.menu.pwdbk_list_menu, menu);
                        return super.onCreateOptionsMenu(menu);
                }
                break;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.add:
                showTypeDialog();
                handled = true;
                break;
            // Puts the account list into edit mode with nothing selected.
            case R.id.edit:
                if (mPwdBkAccountListFragment != null) {
                    ((PwdBkAccountListFragment) mPwdBkAccountListFragment).setListMode("edit");
                    ((PwdBkAccountListFragment) mPwdBkAccountListFragment).setListSelectAll(false);
                }
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Both modes reset the list to view mode, so any mode change also leaves edit mode.
     */
    private void setLoadMode(int mode) {
        mLoadMode = mode;
        switch (mode) {
            case MODE_WELCOM:
                mPwdBk1stLoadLayout.setVisibility(View.VISIBLE);
                mPwdBkAccountListLayout.setVisibility(View.GONE);
                if (mPwdBkAccountListFragment != null)
                    ((PwdBkAccountListFragment) mPwdBkAccountListFragment).setListMode("view");
                invalidateOptionsMenu();
                break;
            case MODE_LIST:
                mPwdBk1stLoadLayout.setVisibility(View.GONE);
                mPwdBkAccountListLayout.setVisibility(View.VISIBLE);
                if (mPwdBkAccountListFragment != null)
                    ((PwdBkAccountListFragment) mPwdBkAccountListFragment).setListMode("view");
                invalidateOptionsMenu();
                break;
        }
    }

    /**
     * The casts rely on each sender passing the matching type: an Integer count for 202, a String
     * for 203 and an Integer type for the dialog-OK code. The base class sees every command after
     * this switch.
     */
    @Override
    public void onActivityNotify(int cmd, Object obj) {
        switch (cmd) {
            case 201: {
                setLoadMode(MODE_LIST);
            }
            break;
            case 202: {
                int size = ((Integer) obj).intValue();
                if (getCustActionBar() != null)
                    getCustActionBar().setActionNum(size);
            }
            break;
            case 203: {
                String select = (String) obj;
                if (getCustActionBar() != null) {
                    // Any text other than "select" picks the unselect label.
                    if (select.equals("select"))
                        getCustActionBar().setSelectionText(R.string.actionbar_select);
                    else
                        getCustActionBar().setSelectionText(R.string.actionbar_unselect);
                }
            }
            break;
            case 204: {
                // Re-reading the count lets the screen fall back to the welcome pane; a count of 0
                // shows it again.
                if (DataBaseManager.pwdBkGetCount(this) <= 0) {
                    setLoadMode(MODE_WELCOM);
                } else {
                    setLoadMode(MODE_LIST);
                }
            }
            break;
            case PwdBkTypeListFragment.CODE_ACTIVITY_NOTIFY_DIALOG_OK: {
                startNewPasswordActivity(((Integer) obj).intValue());
            }
            break;
        }
        super.onActivityNotify(cmd, obj);
    }

    @Override
    public void onBackPressed() {
        onUserBack();
    }

    /**
     * In list mode the list fragment may consume the back press by returning true. The activity
     * finishes only when the fragment is absent or returns false.
     */
    private void onUserBack() {
        switch (mLoadMode) {
            case MODE_WELCOM: {
                finish();
            }
            break;
            case MODE_LIST: {
                if (mPwdBkAccountListFragment != null && ((PwdBkAccountListFragment) mPwdBkAccountListFragment).onUserBack()) {
                } else {
                    finish();
                }
            }
            break;
        }
    }

    /**
     * The chosen type travels to PwdBkAddActivity in the "type" extra, and the activity starts
     * through BaseActivity's startActivity2.
     */
    private void startNewPasswordActivity(int type) {
        Intent intent = new Intent();
        intent.setClass(this, PwdBkAddActivity.class);
        intent.putExtra("type", type);
        startActivity2(intent);
    }

    /**
     * The picked type comes back as the dialog-OK command handled in onActivityNotify.
     */
    private void showTypeDialog() {
        BaseDialogFragment newFragment = PwdBkTypeListFragment
                .newInstance();
        newFragment.show(getFragmentManager(), "dialog");
    }

    /**
     * Builds the alert from the list fragment's currently checked items, and does nothing without
     * a list fragment.
     */
    private void showDeleteDialog() {
        if (mPwdBkAccountListFragment != null) {
            BaseDialogFragment newFragment = PwdBkAlertDialogFragment
                    .newInstance(
                            1,
                            ((PwdBkAccountListFragment) mPwdBkAccountListFragment)
                                    .getCheckedItems());
            newFragment.show(getFragmentManager(), "dialog");
        }
    }

    private CustActionBar.OnActionBarNotifyListener mOnActionBarNotifyListener = new CustActionBar.OnActionBarNotifyListener() {

        @Override
        public void onActionBarModeChange(int mode, int user) {
            switch (mode) {
                case CustActionBar.ACTION_CUST_NORMAL:
                    if (getCustActionBar() != null)
                        getCustActionBar().setTitle(R.string.passwordbook);
                    // In normal mode the list fragment re-initialises the action bar only while
                    // its pane is visible. Editor mode always hands the bar to it, then sets the
                    // delete icon on the first action and shows select-all.
                    if (mPwdBkAccountListLayout.getVisibility() == View.VISIBLE)
                        if (mPwdBkAccountListFragment != null)
                            ((BaseListFragment) mPwdBkAccountListFragment).initCustActionBar(getCustActionBar());
                    invalidateOptionsMenu();
                    break;
                case CustActionBar.ACTION_CUST_EDITOR:
                    if (mPwdBkAccountListFragment != null)
                        ((BaseListFragment) mPwdBkAccountListFragment).initCustActionBar(getCustActionBar());
                    getCustActionBar().setActionImageResource(CustActionBar.ACTION_CUST_ITEM_ID_ACTION1, R.drawable.menu_delete);
                    getCustActionBar().setActionVisibility(CustActionBar.ACTION_CUST_ITEM_ID_SELECT_ALL, true);
                    invalidateOptionsMenu();
                    break;
            }

        }

        @Override
        public void onActionBarClick(int id) {
            switch (id) {
                case CustActionBar.ACTION_CUST_ITEM_ID_ACTION2:
                    //add action
                    showTypeDialog();
                    break;
                case CustActionBar.ACTION_CUST_ITEM_ID_BACK:
                    onUserBack();
                    break;
                // Select and select-all behave the same: both toggle the whole selection.
                case CustActionBar.ACTION_CUST_ITEM_ID_SELECT:
                    if (mPwdBkAccountListFragment != null) {
                        ((PwdBkAccountListFragment) mPwdBkAccountListFragment).swapSelectAll();
                    }
                    break;
                case CustActionBar.ACTION_CUST_ITEM_ID_SELECT_ALL:
                    if (mPwdBkAccountListFragment != null) {
                        ((PwdBkAccountListFragment) mPwdBkAccountListFragment).swapSelectAll();
                    }
                    break;
                case CustActionBar.ACTION_CUST_ITEM_ID_ACTION1:
                    // The delete dialog opens only when at least one item is checked.
                    if (mPwdBkAccountListFragment != null && ((PwdBkAccountListFragment) mPwdBkAccountListFragment).getCheckedItemCount() > 0) {
                        showDeleteDialog();
                    }
                    break;

            }

        }
    };

}
