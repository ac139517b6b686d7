/*
 * Wraps the host Activity's system action bar with a custom bar that has a back button, a title, a
 * selection-count button, a select-all icon and up to three action icons. setActionBarMode
 * inflates the layout for the requested mode and wires every inflated control to one shared click
 * listener. Taps and mode changes are reported through OnActionBarNotifyListener as the item id
 * constants declared here. Tapping the select or select-all control rebuilds a drop-down menu
 * whose item title depends on mIsSelectedAll. Every view operation is skipped when the Activity
 * has no action bar, except isShowing, hide and show.
 */
package com.melrolia.safebox.view;

import android.app.ActionBar;
import android.app.Activity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melrolia.safebox.R;
import com.melrolia.safebox.contacts.utils.Utils;

/**
 * Holds the inflated controls and the current mode pair; the control fields are replaced whenever
 * a layout is inflated for a new mode.
 */
public class CustActionBar {
	private static final String TAG = "CustActionBar";

	public static final int ACTION_CUST_NORMAL = 0;
	public static final int ACTION_CUST_EDITOR = 1;
	public static final int ACTION_CUST_MAINPAGE = 2;
	public static final int ACTION_CUST_MASK = 4;

	public static final int ACTION_CUST_ITEM_ID_BACK = 1;
	public static final int ACTION_CUST_ITEM_ID_SELECT = 2;
	public static final int ACTION_CUST_ITEM_ID_ACTION1 = 3;
	public static final int ACTION_CUST_ITEM_ID_ACTION2 = 4;
	public static final int ACTION_CUST_ITEM_ID_ACTION3 = 5;
	public static final int ACTION_CUST_ITEM_ID_SELECT_ALL = 6;

	private Activity mHost;
	private ActionBar mActionBar;
	/**
	 * Starts at -1, which matches no mode constant, so the constructor's first setActionBarMode
	 * call always counts as a change and inflates a layout.
	 */
	private int mActionBarMode = -1;
	/**
	 * Stored and forwarded to the listener but never read to pick a layout.
	 */
	private int mActionBarModeUser = -1;

	private View mCustActionbarView;

	private ImageView mActionBack;
	private TextView mActionTitle;
	private TextView mActionSelect;
	private ImageView mActionSelectAll;
	private RelativeLayout mActionAction1Layout;
	private ImageView mActionAction1;
	private ImageView mActionAction2;
	private ImageView mActionAction3;
	/**
	 * Both menus are recreated on every tap of their control, so these hold only the most recently
	 * built menu.
	 */
	private DropMenu.DropDownMenu mSelectionMenu;
	private DropMenu.DropDownMenu mSelectionAllMenu;
	/**
	 * Starts true, so until setSelectionText is called the menu item is titled with the unselect
	 * string.
	 */
	private boolean mIsSelectedAll = true;
	/**
	 * Kept at zero or above by setActionNum and shown in the select button's text.
	 */
	private int mSelectedNumber = 0;
	private OnActionBarNotifyListener mOnActionBarNotifyListener;

	/**
	 * When the Activity has no action bar, mActionBar stays null, the mode stays -1 and later mode
	 * calls do nothing.
	 */
	public CustActionBar(Activity host) {
		mHost = host;
		mActionBar = host.getActionBar();
		if (mActionBar != null) {
			mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			setActionBarMode(ACTION_CUST_NORMAL);
		}
	}

	/**
	 * Passes the current mode, so no layout is inflated; the listener fires only if userMode
	 * differs from the stored one.
	 */
	public void setActionBarUserMode(int userMode){
		setActionBarMode(mActionBarMode, userMode);
	}

	public void setActionBarMode(int mode) {
		setActionBarMode(mode, mActionBarModeUser);
	}

	/**
	 * Inflation happens only when the mode changes, while the listener is notified when either the
	 * mode or the user mode changes. For example, moving from mode 0 to 1 inflates the editor
	 * layout and then reports (1, userMode); calling again with 1 and the same userMode does
	 * nothing.
	 */
	public void setActionBarMode(int mode, int userMode) {
		if (mActionBar == null)
			return;

		if (mode != mActionBarMode) {
			switch (mode) {
			case ACTION_CUST_EDITOR:
				mCustActionbarView = mHost.getLayoutInflater().inflate(
						R.layout.activity_actionbar, null);
				if (!Utils.hasLollipop()) {
					mActionBar.setBackgroundDrawable(mHost.getResources()
							.getDrawable(R.drawable.actionbar_safebox));
				}
				mActionBack = (ImageView) mCustActionbarView
						.findViewById(R.id.back);
				mActionTitle = (TextView) mCustActionbarView
						.findViewById(R.id.title);
				mActionSelect = (TextView) mCustActionbarView
						.findViewById(R.id.select);
				mActionSelectAll = (ImageView) mCustActionbarView
						.findViewById(R.id.selectAll);
				mActionAction1Layout = (RelativeLayout) mCustActionbarView
						.findViewById(R.id.action_layout);
				mActionAction1 = (ImageView) mCustActionbarView
						.findViewById(R.id.action1);
				mActionAction2 = (ImageView) mCustActionbarView
						.findViewById(R.id.action2);
				mActionAction3 = (ImageView) mCustActionbarView
						.findViewById(R.id.action3);
				// The editor layout starts with its title hidden; setTitle still updates its text.
				mActionTitle.setVisibility(View.GONE);
				mActionBar.setCustomView(mCustActionbarView);
				break;
			case ACTION_CUST_NORMAL:
				mCustActionbarView = mHost.getLayoutInflater().inflate(
						R.layout.activity_actionbar_home, null);
				if (!Utils.hasLollipop()) {
					mActionBar.setBackgroundDrawable(mHost.getResources()
							.getDrawable(R.drawable.actionbar_safebox));
				}
				mActionBack = (ImageView) mCustActionbarView
						.findViewById(R.id.back);
				mActionTitle = (TextView) mCustActionbarView
						.findViewById(R.id.title);
				// Not reached by the mask case, which leaves the title as the layout inflates it.
				mActionTitle.setVisibility(View.VISIBLE);
				mActionBar.setCustomView(mCustActionbarView);
				break;
			case ACTION_CUST_MASK:
				mCustActionbarView = mHost.getLayoutInflater().inflate(
						R.layout.activity_actionbar_home, null);
				if (!Utils.hasLollipop()) {
					mActionBar.setBackgroundDrawable(mHost.getResources()
							.getDrawable(R.drawable.actionbar_safebox_03));
				}
				mActionBack = (ImageView) mCustActionbarView
						.findViewById(R.id.back);
				mActionTitle = (TextView) mCustActionbarView
						.findViewById(R.id.title);
				mActionBar.setCustomView(mCustActionbarView);
				break;
			// No layout is inflated here, so the control fields keep pointing at whatever the
			// previous mode inflated.
			case ACTION_CUST_MAINPAGE:
				if (!Utils.hasLollipop()) {
					mActionBar.setBackgroundDrawable(mHost.getResources()
							.getDrawable(R.drawable.actionbar_safebox));
				}
				// setDisplayOptions replaces the whole option set, so the DISPLAY_SHOW_CUSTOM flag
				// set in the constructor is dropped; the other modes set it again below.
				mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME);
				mActionBar.setDisplayShowTitleEnabled(true);
				mActionBar.setHomeButtonEnabled(false);
				break;
			// An unknown mode such as 3 returns before the mode is stored, so the state is left
			// unchanged and no listener is notified.
			default:
				return;
			}

			mActionBar.setDisplayShowCustomEnabled(mode != ACTION_CUST_MAINPAGE);

			// Newly inflated views carry no listeners, so they are attached again after each
			// inflation; null checks cover layouts without these controls.
			if (mActionBack != null) {
				mActionBack.setOnClickListener(mActionOnClickListener);
			}

			if (mActionSelect != null) {
				mActionSelect.setOnClickListener(mActionOnClickListener);
			}

			if (mActionSelectAll != null) {
				mActionSelectAll.setOnClickListener(mActionOnClickListener);
			}

			if (mActionAction1 != null) {
				mActionAction1.setOnClickListener(mActionOnClickListener);
			}

			if (mActionAction2 != null) {
				mActionAction2.setOnClickListener(mActionOnClickListener);
			}

			if (mActionAction3 != null) {
				mActionAction3.setOnClickListener(mActionOnClickListener);
			}
		}

		// Runs after the layout work, so the listener sees the new bar already in place.
		if (mActionBarMode != mode || mActionBarModeUser != userMode) {
			mActionBarMode = mode;
			mActionBarModeUser = userMode;
			if (mOnActionBarNotifyListener != null)
				mOnActionBarNotifyListener
						.onActionBarModeChange(mode, userMode);
		}
	}

	public int getActionBarMode() {
		return mActionBarMode;
	}

	/**
	 * Action icons take the resource as their image, while the select and select-all controls take
	 * it as their background.
	 */
	public void setActionImageResource(int item, int resid) {
		switch (item) {
		case ACTION_CUST_ITEM_ID_ACTION1:
			if (mActionAction1 != null) {
				mActionAction1.setImageResource(resid);
			}
			break;
		case ACTION_CUST_ITEM_ID_ACTION2:
			if (mActionAction2 != null) {
				mActionAction2.setImageResource(resid);
			}
			break;
		case ACTION_CUST_ITEM_ID_ACTION3:
			if (mActionAction3 != null) {
				mActionAction3.setImageResource(resid);
			}
			break;
		case ACTION_CUST_ITEM_ID_SELECT_ALL:
			if (mActionSelectAll != null) {
				mActionSelectAll.setBackgroundResource(resid);
			}
			break;
		case ACTION_CUST_ITEM_ID_SELECT:
			if (mActionSelect != null) {
				mActionSelect.setBackgroundResource(resid);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * For the first action the whole enclosing layout is toggled rather than its image; ids
	 * without a matching view, including back, are ignored.
	 */
	public void setActionVisibility(int item, boolean isVisibility) {
		switch (item) {
		case ACTION_CUST_ITEM_ID_ACTION1:
			if (mActionAction1Layout != null)
				if (isVisibility) {
					mActionAction1Layout.setVisibility(View.VISIBLE);
				} else {
					mActionAction1Layout.setVisibility(View.GONE);
				}
			break;
		case ACTION_CUST_ITEM_ID_ACTION2:
			if (mActionAction2 != null)
				if (isVisibility) {
					mActionAction2.setVisibility(View.VISIBLE);
				} else {
					mActionAction2.setVisibility(View.GONE);
				}
			break;
		case ACTION_CUST_ITEM_ID_ACTION3:
			if (mActionAction3 != null)
				if (isVisibility) {
					mActionAction3.setVisibility(View.VISIBLE);
				} else {
					mActionAction3.setVisibility(View.GONE);
				}
			break;
		case ACTION_CUST_ITEM_ID_SELECT_ALL:
			if (mActionSelectAll != null)
				if (isVisibility) {
					mActionSelectAll.setVisibility(View.VISIBLE);
				} else {
					mActionSelectAll.setVisibility(View.GONE);
				}
			break;
		case ACTION_CUST_ITEM_ID_SELECT:
			if (mActionSelect != null)
				if (isVisibility) {
					mActionSelect.setVisibility(View.VISIBLE);
				} else {
					mActionSelect.setVisibility(View.GONE);
				}
			break;
		default:
			return;
		}
	}

	/**
	 * Select and select-all open their drop-down menus here, while back and the three actions are
	 * forwarded to the notify listener as item ids.
	 */
	private View.OnClickListener mActionOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.select:
				// The menu builder searches the clicked view's parent for R.id.select, so the
				// button must sit directly inside the view that holds it.
				View customActionBarView = (View) v.getParent();
				updateSelectionMenu(customActionBarView);
				if (mSelectionMenu != null)
					mSelectionMenu.show();
				break;
			case R.id.selectAll:
				View selectAllView = (View) v.getParent();
				updateSelectionAllMenu(selectAllView);
				if (mSelectionAllMenu != null)
					mSelectionAllMenu.show();
				break;
			case R.id.back:
				if (mOnActionBarNotifyListener != null) {
					mOnActionBarNotifyListener
							.onActionBarClick(ACTION_CUST_ITEM_ID_BACK);
				}
				break;
			case R.id.action1:
				if (mOnActionBarNotifyListener != null) {
					mOnActionBarNotifyListener
							.onActionBarClick(ACTION_CUST_ITEM_ID_ACTION1);
				}
				break;
			case R.id.action2:
				if (mOnActionBarNotifyListener != null) {
					mOnActionBarNotifyListener
							.onActionBarClick(ACTION_CUST_ITEM_ID_ACTION2);
				}
				break;
			case R.id.action3:
				if (mOnActionBarNotifyListener != null) {
					mOnActionBarNotifyListener
							.onActionBarClick(ACTION_CUST_ITEM_ID_ACTION3);
				}
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Negative and zero counts both show 0; for example -3 is stored as 0, while 5 formats
	 * actionbar_select_n with 5.
	 */
	public void setActionNum(int num) {
		if (num > 0) {
			mSelectedNumber = num;
		} else {
			mSelectedNumber = 0;
		}

		if (mActionSelect != null) {
			mActionSelect.setText(mHost.getString(R.string.actionbar_select_n,
					mSelectedNumber));
		}
	}

	/**
	 * Only the select and unselect string ids are recognised; any other id leaves mIsSelectedAll
	 * as it is.
	 */
	public void setSelectionText(int selectText) {
		switch (selectText) {
		case R.string.actionbar_select:
			setSelectionText(true);
			break;
		case R.string.actionbar_unselect:
			setSelectionText(false);
			break;
		default:
			break;
		}
	}

	/**
	 * Inverts the flag: passing true sets mIsSelectedAll to false, so the next menu build titles
	 * the item with the select string.
	 */
	public void setSelectionText(boolean select) {
		if (select) {
			mIsSelectedAll = false;
		} else {
			mIsSelectedAll = true;
		}
	}

	/**
	 * Toggles both selection controls together, guarded only by the check on mActionSelect.
	 */
	public void setSelectionVisible(boolean select) {
		if (mActionSelect != null) {
			if (select) {
				mActionSelect.setVisibility(View.VISIBLE);
				mActionSelectAll.setVisibility(View.VISIBLE);
			} else {
				mActionSelect.setVisibility(View.GONE);
				mActionSelectAll.setVisibility(View.GONE);
			}
		}
	}

	public void setTitle(CharSequence title) {
		if (mActionTitle != null) {
			mActionTitle.setText(title);
		}
	}

	public void setTitle(int titleRes) {
		if (mActionTitle != null) {
			mActionTitle.setText(titleRes);
		}
	}

	/**
	 * These three call the system action bar directly and are not wrapped in the null check the
	 * mode methods use.
	 */
	public boolean isShowing() {
		return mActionBar.isShowing();
	}

	public void hide() {
		mActionBar.hide();
	}

	public void show() {
		mActionBar.show();
	}

	public ActionBar getSysActionBar() {
		return mActionBar;
	}

	/**
	 * Builds a fresh DropMenu anchored on the select button each time and stores it in
	 * mSelectionMenu before the caller shows it.
	 */
	public void updateSelectionMenu(View customActionBarView) {
		DropMenu dropMenu = new DropMenu(mHost);
		mSelectionMenu = dropMenu.addDropDownMenu(((Button) customActionBarView
				.findViewById(R.id.select)), R.menu.selection);

		Button selectLayout = (Button) customActionBarView
				.findViewById(R.id.select);
		// Re-attaching the shared listener keeps later taps on the button routed back through
		// onClick, which rebuilds the menu again.
		View.OnClickListener listener = mActionOnClickListener;
		selectLayout.setOnClickListener(listener);

		MenuItem actionSelectAll = mSelectionMenu
				.findItem(R.id.action_select_all);

		// With mIsSelectedAll true the item offers unselect, and with it false the item offers
		// select.
		if (mIsSelectedAll) {
			actionSelectAll.setTitle(R.string.actionbar_unselect);
		} else {
			actionSelectAll.setTitle(R.string.actionbar_select);
		}

		// Every item in this menu reports ACTION_CUST_ITEM_ID_SELECT, whichever item was tapped;
		// returning false leaves the click unconsumed.
		dropMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem mi) {
				if (mOnActionBarNotifyListener != null) {
					mOnActionBarNotifyListener
							.onActionBarClick(ACTION_CUST_ITEM_ID_SELECT);
				}
				return false;
			}
		});
	}

	/**
	 * Mirrors updateSelectionMenu for the select-all icon, using a different menu resource and
	 * item id, and reports ACTION_CUST_ITEM_ID_SELECT_ALL on any item click.
	 */
	public void updateSelectionAllMenu(View customActionBarView) {
		DropMenu dropMenu = new DropMenu(mHost);
		mSelectionAllMenu = dropMenu.addDropDownMenu(
				((ImageView) customActionBarView
						.findViewById(R.id.selectAll)),
				R.menu.actionbar_all_selection);

		ImageView selectAllLayout = (ImageView) customActionBarView
				.findViewById(R.id.selectAll);
		View.OnClickListener listener = mActionOnClickListener;
		selectAllLayout.setOnClickListener(listener);

		MenuItem actionSelectAll = mSelectionAllMenu
				.findItem(R.id.actionbar_selectall);

		if (mIsSelectedAll) {
			actionSelectAll.setTitle(R.string.actionbar_unselect);
		} else {
			actionSelectAll.setTitle(R.string.actionbar_select);
		}

		dropMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem mi) {
				if (mOnActionBarNotifyListener != null) {
					mOnActionBarNotifyListener
							.onActionBarClick(ACTION_CUST_ITEM_ID_SELECT_ALL);
				}
				return false;
			}
		});
	}

	/**
	 * Receives the mode pair after each change and the item id constants for taps; register it
	 * before the first mode change it must see, since the constructor's change fires before any
	 * listener can be set.
	 */
	public static interface OnActionBarNotifyListener {
		public void onActionBarModeChange(int mode, int userMode);

		public void onActionBarClick(int id);
	}

	public void setOnActionBarNotifyListener(
			OnActionBarNotifyListener onActionBarNotifyListener) {
		mOnActionBarNotifyListener = onActionBarNotifyListener;
	}

	/**
	 * Lets a fragment receive the activity's CustActionBar and hand it back.
	 */
	public static interface FragmentActionbar {
		public void initCustActionBar(CustActionBar actionBar);

		public CustActionBar getCustActionBar();
	}
}
