/*
 * Lists the launcher apps in two groups, those with a launch-intent string stored in the app-lock
 * content provider and those without, and on resume prompts for the permissions and the optional
 * locking of the system Settings app. getDbInfo reads the stored strings into mDbAppList. Two
 * AsyncTasks then run the same launcher query and sort each app into mAppLockedList or mAppList,
 * which the shared AppsLockListAdapter renders. The static fields are shared with the adapter and
 * with the static unlockSettingsAlterDialog, so onCreate must run first. The isNeedDismiss flags
 * record which dialog is showing so pause, resume and destroy can dismiss or avoid re-showing it.
 */
package com.melrolia.safebox.activity;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.melrolia.safebox.AppInfoCollection.AppInfoConst;
import com.melrolia.safebox.R;
import com.melrolia.safebox.analysis.AnalysisUtil;
import com.melrolia.safebox.applock.AppLockUtil;
import com.melrolia.safebox.applock.ApplockDataProvider;
import com.melrolia.safebox.applock.ApplockProviderHelper;
import com.melrolia.safebox.fragment.AppsInfoEntry;
import com.melrolia.safebox.fragment.AppsLockListAdapter;
import com.melrolia.safebox.view.CustActionBar;

import java.util.ArrayList;
import java.util.List;

public class AppsLockActivity extends BaseActivity {

    public final static String APPLOCK_MANAGE_VIEW = "applock_manage_view";
    /**
     * Unlocked apps, in the list instance the adapter holds. MyTaskUnLock fills it on the main
     * thread.
     */
    public static List<AppsInfoEntry> mAppList = null;
    /**
     * Locked apps, filled by MyTaskLocked and also held by the adapter.
     */
    private static List<AppsInfoEntry> mAppLockedList = null;
    /**
     * Static so the static unlockSettingsAlterDialog can reach the view and adapter without an
     * instance.
     */
    static ListView mListview;
    public static AppsLockListAdapter mAdapter;
    /**
     * Set in onCreate. getDbInfo and unlockSettingsAlterDialog use it, so neither works before the
     * activity is created.
     */
    static Context mContext;
    private PackageManager mPm;
    /**
     * Launch-intent strings read from the provider. Apps are matched by comparing
     * Intent.toString() of a rebuilt component intent, so stored values must be produced the same
     * way.
     */
    public static List<String> mDbAppList;
    /**
     * Kept so the lock-settings OK handler can cancel the first pair of tasks before it starts a
     * new pair.
     */
    private static MyTaskLocked mMyTaskLocked;
    private static MyTaskUnLock mMyTaskUnlock;
    public static final String SETTINGS_PKGNAME = "com.android.settings";
    private final String SETTINGS_ACTIVITY_NAME = "com.android.settings.Settings";
    /**
     * Preference key holding the checkbox state from either settings dialog. While true, onResume
     * no longer offers to lock or unlock Settings.
     */
    public static final String LOCK_SETTINGS_NEVER_SHOW = "lock_settings_never_show";
    private static SharedPreferences mSettingsDialogSharedPreferences;
    private SharedPreferences mShowedUnlockSettingsDialogSharedPreferences;
    /**
     * Set to true by onDestroy when the unlock dialog was open. onResume reads it to re-show that
     * dialog once and then clears it.
     */
    private String SHOWED_UNLOCK_SETTINGS_ALTER_DIALOG = "showed_unlock_settings_alter_dialog";
    private static AlertDialog mUnlockSettingsAlterDialog;
    private AlertDialog mLockSettingsAlterDialog;
    /**
     * Each isNeedDismiss flag is true only between a dialog's show() and its button, cancel or
     * forced dismissal.
     */
    private Boolean isNeedDismissUsageAccessAlterDialog = false;
    private Boolean isNeedDismissLockSettingsAlterDialog = false;
    public static Boolean isNeedDismissUnlockSettingsAlterDialog = false;
    /**
     * Written by isShowUsageAccessAlterDialog: true when recent usage stats were readable.
     */
    public static Boolean isStartUsageAccess = false;
    /**
     * Type codes that select the message, the buttons' actions and the stored dialog field in
     * lockSettingsAndUsageAccessAlterDialog.
     */
    private static final int USAGE_ACCESS_DIALOG = 1;
    private static final int LOCK_SETTINGS_DIALOG = 2;
    private static final int PERMIT_SETTINGS_DIALOG = 3;
    private AlertDialog mPermitSettingsAlterDialog;
    private static final int OVERLAY_PERMISSION_REQ_CODE = 2;
    /**
     * Only inflated for the LOCK_SETTINGS_DIALOG type. Its OK handler reads it, so it always
     * belongs to the latest lock dialog.
     */
    private CheckBox mCheckBox;
    ActivityManager mActivityManager;
    AppOpsManager mAppOpsManager;
    PackageManager mPackageManager;
    private AlertDialog mUsageAccessAlterDialog;
    /**
     * Static, so the overlay prompt stays hidden across onResume calls until OK is pressed or the
     * activity is destroyed.
     */
    private static boolean mFirstDrawOver = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.apps_select_list);

        // Must be set before getDbInfo, which queries through mContext.
        mContext = AppsLockActivity.this;
        mPm = mContext.getPackageManager();
        mAppList = new ArrayList<AppsInfoEntry>();
        mAppLockedList = new ArrayList<AppsInfoEntry>();
        // The stored strings are read synchronously here, before either task starts, because both
        // tasks compare against this list.
        mDbAppList = getDbInfo();
        mMyTaskLocked = new MyTaskLocked();
        mMyTaskUnlock =  new MyTaskUnLock();
        // execute() runs onPreExecute right away on this thread, clearing both lists. Progress
        // updates are posted to the main thread and are delivered only after onCreate returns, so
        // mAdapter exists by the time they arrive.
        mMyTaskLocked.execute();
        mMyTaskUnlock.execute();
        mListview = (ListView) findViewById(R.id.app_list);
        mAdapter = new AppsLockListAdapter(mContext,
                    mAppList, mAppLockedList);
        mListview.setAdapter(mAdapter);
        super.onCreate(savedInstanceState);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The unlock dialog was still open when the activity went away. It goes with it, and the
        // persisted flag has the next onResume show that dialog again.
        if (isNeedDismissUnlockSettingsAlterDialog) {
            Editor editor = mShowedUnlockSettingsDialogSharedPreferences.edit();
            editor.putBoolean(SHOWED_UNLOCK_SETTINGS_ALTER_DIALOG, true).commit();
            mUnlockSettingsAlterDialog.dismiss();
            isNeedDismissUnlockSettingsAlterDialog = false;
        }

        // Resets the overlay prompt so a newly created instance may ask again.
        mFirstDrawOver = true;
    }

    /**
     * Publishes every launcher app whose launch-intent string matches an entry in mDbAppList.
     * These entries go to the locked list.
     */
    class MyTaskLocked extends AsyncTask<String, AppsInfoEntry, String> {
        @Override
        protected void onPreExecute() {
            // The adapter holds this list, so it is cleared here, on the main thread.
            mAppLockedList.clear();
        }

        @Override
        protected String doInBackground(String... arg0) {
            // Advice lists: apps in these categories or packages get flagState 0, all others 1.
            String[] adviceCategory = getResources().getStringArray(R.array.advice_lock_app_category);
            String[] advicePkgName = getResources().getStringArray(R.array.advice_lock_app_pkgName);

            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            // GET_RESOLVED_FILTER fills reInfo.filter, which the category loop below reads.
            List<ResolveInfo> resolveInfos = mPm.queryIntentActivities(mainIntent,
                    PackageManager.GET_RESOLVED_FILTER);

            if (mAppLockedList != null) {
                for (ResolveInfo reInfo : resolveInfos) {
                    int cateSizes = 0;
                    String pkgName = reInfo.activityInfo.packageName;
                    String appLabel = reInfo.loadLabel(mPm).toString();
                    Drawable icon = reInfo.loadIcon(mPm);
                    String activityName = reInfo.activityInfo.name;
                    Intent lanuchIntent = new Intent();
                    lanuchIntent.setComponent(new ComponentName(pkgName,
                            activityName));
                    cateSizes = reInfo.filter.countCategories();
                    AppsInfoEntry appInfo = new AppsInfoEntry();
                    // Apps from this package are left out of both lists.
                    if (pkgName != null && !pkgName.equals(mContext.getPackageName())) {
                        appInfo.setAppLabel(appLabel);
                        appInfo.setAppIcon(icon);
                        appInfo.setIntent(lanuchIntent);
                        appInfo.setPkgName(pkgName);

                        // Later passes overwrite earlier ones. flagState ends 0 if the package is
                        // in advicePkgName or the filter's last category equals an advice
                        // category, and 1 otherwise. Example: a filter with only LAUNCHER and an
                        // unlisted package gives 1. With no categories, or an empty category
                        // array, the AppsInfoEntry default stays.
                        for (int i = 0; i < cateSizes; i++) {
                            String cates = reInfo.filter.getCategory(i);

                            for (int listSizes = 0; listSizes < adviceCategory.length; listSizes++) {
                                if (cates != null && cates.equals(adviceCategory[listSizes])) {
                                    appInfo.flagState = 0;
                                    break;
                                } else {
                                    for (int packageSizes = 0; packageSizes < advicePkgName.length; packageSizes++) {
                                        if (pkgName.equals(advicePkgName[packageSizes])) {
                                            appInfo.flagState = 0;
                                            break;
                                        } else {
                                            appInfo.flagState = 1;
                                        }
                                    }
                                }
                            }
                        }

                        // Publishes once per matching string, so a string stored twice puts the
                        // app into the locked list twice.
                        for (int i = 0; i < mDbAppList.size(); i++) {
                            if (lanuchIntent.toString().equals(mDbAppList.get(i))) {
                                publishProgress(appInfo);
                            }
                        }

                    }
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(AppsInfoEntry... values) {
            super.onProgressUpdate(values);
            // Runs on the main thread, so the adapter's list is only changed on the thread that
            // draws it. Entries keep discovery order here, whatever their flagState.
            mAppLockedList.add(values[0]);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Runs the same scan and flag computation as MyTaskLocked, but publishes only the apps with no
     * matching stored string.
     */
    class MyTaskUnLock extends AsyncTask<String, AppsInfoEntry, String> {
        @Override
        protected void onPreExecute() {
            mAppList.clear();
        }

        @Override
        protected String doInBackground(String... arg0) {
            String[] adviceCategory = getResources().getStringArray(R.array.advice_lock_app_category);
            String[] advicePkgName = getResources().getStringArray(R.array.advice_lock_app_pkgName);

            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> resolveInfos = mPm.queryIntentActivities(mainIntent,
                    PackageManager.GET_RESOLVED_FILTER);

            if (mAppList != null) {
                for (ResolveInfo reInfo : resolveInfos) {
                    int cateSizes = 0;
                    boolean islocked = false;
                    String pkgName = reInfo.activityInfo.packageName;
                    String appLabel = reInfo.loadLabel(mPm).toString();
                    Drawable icon = reInfo.loadIcon(mPm);
                    String activityName = reInfo.activityInfo.name;
                    Intent lanuchIntent = new Intent();
                    lanuchIntent.setComponent(new ComponentName(pkgName,
                            activityName));
                    cateSizes = reInfo.filter.countCategories();
                    AppsInfoEntry appInfo = new AppsInfoEntry();
                    if (pkgName != null && !pkgName.equals(mContext.getPackageName())) {
                        appInfo.setAppLabel(appLabel);
                        appInfo.setAppIcon(icon);
                        appInfo.setIntent(lanuchIntent);
                        appInfo.setPkgName(pkgName);

                        for (int i = 0; i < cateSizes; i++) {
                            String cates = reInfo.filter.getCategory(i);

                            for (int listSizes = 0; listSizes < adviceCategory.length; listSizes++) {
                                if (cates != null && cates.equals(adviceCategory[listSizes])) {
                                    appInfo.flagState = 0;
                                    break;
                                } else {
                                    for (int packageSizes = 0; packageSizes < advicePkgName.length; packageSizes++) {
                                        if (pkgName.equals(advicePkgName[packageSizes])) {
                                            appInfo.flagState = 0;
                                            break;
                                        } else {
                                            appInfo.flagState = 1;
                                        }
                                    }
                                }
                            }
                        }

                        for (int i = 0; i < mDbAppList.size(); i++) {
                            if (lanuchIntent.toString().equals(mDbAppList.get(i))) {
                                // Any single match marks the app locked. It is then left out of
                                // the unlocked list.
                                islocked = true;
                            }
                        }
                        if (!islocked) {
                            publishProgress(appInfo);
                        }

                    }
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(AppsInfoEntry... values) {
            super.onProgressUpdate(values);
            // Advised apps (flag 0) are inserted at the front, so they collect at the top in
            // reverse discovery order. Others are appended. Example: A(1), B(0), C(0) arrive in
            // that order and give [C, B, A]. An entry with any other flag value is never added.
            if (values[0].flagState == 0) {
                mAppList.add(0, values[0]);
            } else if (values[0].flagState == 1) {
                mAppList.add(values[0]);
            }
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Static, and queried on the caller's thread (the main thread in onCreate, onResume and the OK
     * handler). A null or empty cursor yields an empty list.
     */
    public static List<String> getDbInfo() {
        List<String> appStringList = new ArrayList<String>();

        Uri uri = ApplockDataProvider.URI_APPLOCK;
        Cursor cursor = mContext.getContentResolver().query(uri,
                ApplockProviderHelper.Projection, null, null, null);
        if (cursor != null) {
            String result = null;

            if (cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getCount(); i++) {

                    cursor.moveToPosition(i);
                    // Column index 2 of the provider projection holds the launch-intent string
                    // that the tasks compare against.
                    result = cursor.getString(2);
                    appStringList.add(result);
                }
            }
            // Closed on every non-null path once the rows are copied.
            cursor.close();

        }
        return appStringList;
    }
    @Override
    public void initCustActionBar(CustActionBar actionbar) {
        if(actionbar != null) {
            actionbar.setOnActionBarNotifyListener(mOnActionBarNotifyListener);
            actionbar.setActionBarMode(CustActionBar.ACTION_CUST_NORMAL);
            actionbar.setTitle(R.string.lock_title);
            super.initCustActionBar(actionbar);
        }
    }

    private CustActionBar.OnActionBarNotifyListener mOnActionBarNotifyListener = new CustActionBar.OnActionBarNotifyListener() {

        @Override
        public void onActionBarModeChange(int mode, int userMode) {

        }

        @Override
        public void onActionBarClick(int button) {
            // Only the back button is handled. Every other button id is ignored.
            switch(button) {
            case CustActionBar.ACTION_CUST_ITEM_ID_BACK:
                onBackPressed();
                break;
            default:
                break;
            }
        }

    };

    @Override
    protected void onPause() {
        super.onPause();
        AnalysisUtil.onPause(this, APPLOCK_MANAGE_VIEW);
        AnalysisUtil.onPause(this, AppInfoConst.PAGE_APPLOCK_MANAGE_VIEW);
        // The usage-access dialog is dismissed whenever the activity pauses. onResume shows a
        // fresh one if access is still missing.
        if (isNeedDismissUsageAccessAlterDialog) {
            mUsageAccessAlterDialog.dismiss();
            isNeedDismissUsageAccessAlterDialog = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalysisUtil.onResume(this, APPLOCK_MANAGE_VIEW);
        AnalysisUtil.onResume(this, AppInfoConst.PAGE_APPLOCK_MANAGE_VIEW);
        // UsageStatsManager needs API 21, so below that no permission or Settings prompt is shown.
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            // Both preference fields point at the same file, and the static unlock dialog needs
            // mSettingsDialogSharedPreferences to have been set here.
            mSettingsDialogSharedPreferences = getSharedPreferences("permission_tips_data", 0);
            mShowedUnlockSettingsDialogSharedPreferences = getSharedPreferences("permission_tips_data", 0);
			// Without usage access every other prompt is dropped. Open settings dialogs are
			// dismissed and the pending re-show flag is cleared before the usage-access dialog
			// appears.
			if (isShowUsageAccessAlterDialog()) {
				if (isNeedDismissLockSettingsAlterDialog) {
					mLockSettingsAlterDialog.dismiss();
					isNeedDismissLockSettingsAlterDialog = false;
				}

				if (isNeedDismissUnlockSettingsAlterDialog) {
					mUnlockSettingsAlterDialog.dismiss();
					isNeedDismissUnlockSettingsAlterDialog = false;
				}

				if (mShowedUnlockSettingsDialogSharedPreferences.getBoolean(SHOWED_UNLOCK_SETTINGS_ALTER_DIALOG, false)) {
					Editor editor = mShowedUnlockSettingsDialogSharedPreferences.edit();
					editor.putBoolean(SHOWED_UNLOCK_SETTINGS_ALTER_DIALOG, false).commit();
				}

				lockSettingsAndUsageAccessAlterDialog(USAGE_ACCESS_DIALOG);
			} else if (android.os.Build.VERSION.SDK_INT >= 23 && !isShowUsageAccessAlterDialog()) {
				if (!Settings.canDrawOverlays(this)) {
					// Shows at most once until mFirstDrawOver is reset by the OK button or
					// onDestroy.
					if (mFirstDrawOver) {
						lockSettingsAndUsageAccessAlterDialog(PERMIT_SETTINGS_DIALOG);
						mFirstDrawOver = false;
					}
				} else {
					if (!mSettingsDialogSharedPreferences.getBoolean(LOCK_SETTINGS_NEVER_SHOW, false)) {
						// Reloaded because locks may have changed while the activity was paused.
						mDbAppList = getDbInfo();
						if (mDbAppList.size() > 0) {
							// If Settings is already locked, the unlock dialog only reappears when
							// onDestroy closed it earlier. It uses the id and entry the adapter
							// stored statically. If Settings is not locked, or nothing is locked,
							// the lock offer is shown unless it is already open.
							if (isLockedSettings()) {
								if (mShowedUnlockSettingsDialogSharedPreferences.getBoolean(SHOWED_UNLOCK_SETTINGS_ALTER_DIALOG, false)) {
									unlockSettingsAlterDialog(AppsLockListAdapter.mLockSettingsId, AppsLockListAdapter.mLockSettingsInfoEntry);

									Editor editor = mShowedUnlockSettingsDialogSharedPreferences.edit();
									editor.putBoolean(SHOWED_UNLOCK_SETTINGS_ALTER_DIALOG, false).commit();
								}
							} else {
								if (!isNeedDismissLockSettingsAlterDialog) {
									lockSettingsAndUsageAccessAlterDialog(LOCK_SETTINGS_DIALOG);
								}
							}
						} else {
							if (!isNeedDismissLockSettingsAlterDialog) {
								lockSettingsAndUsageAccessAlterDialog(LOCK_SETTINGS_DIALOG);
							}
						}
					}
				}
			} else {
                // API 21–22 path: the same Settings logic as above, without the overlay check.
                if (!mSettingsDialogSharedPreferences.getBoolean(LOCK_SETTINGS_NEVER_SHOW, false)) {
                    mDbAppList = getDbInfo();
                    if (mDbAppList.size() > 0) {
                        if (isLockedSettings()) {
                            if (mShowedUnlockSettingsDialogSharedPreferences
                                    .getBoolean(SHOWED_UNLOCK_SETTINGS_ALTER_DIALOG, false)) {
                                unlockSettingsAlterDialog(AppsLockListAdapter.mLockSettingsId,
                                        AppsLockListAdapter.mLockSettingsInfoEntry);

                                Editor editor = mShowedUnlockSettingsDialogSharedPreferences
                                        .edit();
                                editor.putBoolean(SHOWED_UNLOCK_SETTINGS_ALTER_DIALOG, false)
                                        .commit();
                            }
                        } else {
                            if (!isNeedDismissLockSettingsAlterDialog) {
                                lockSettingsAndUsageAccessAlterDialog(LOCK_SETTINGS_DIALOG);
                            }
                        }
                    } else {
                        if (!isNeedDismissLockSettingsAlterDialog) {
                            lockSettingsAndUsageAccessAlterDialog(LOCK_SETTINGS_DIALOG);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        AnalysisUtil.onStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        AnalysisUtil.onStop(this);
    }

    public Boolean isShowUsageAccessAlterDialog() {
        // Queries daily stats for the last 10 seconds, i.e. [now − 10000 ms, now]. A null or empty
        // result is taken as missing usage access, so the method returns true, meaning the
        // usage-access dialog is needed.
        UsageStatsManager mUsageStatsManager = (UsageStatsManager) getSystemService("usagestats");
        long time = System.currentTimeMillis();
        List<UsageStats> stats = mUsageStatsManager.queryUsageStats(
                UsageStatsManager.INTERVAL_DAILY, time - 1000 * 10, time);
        if (stats == null || stats.size() <= 0) {
            isStartUsageAccess = false;
            return true;
        } else {
            isStartUsageAccess = true;
            return false;
        }
    }

    /**
     * Rebuilds the system Settings launch intent and looks for its string in mDbAppList. An empty
     * list gives false.
     */
    public Boolean isLockedSettings() {
        for (int i = 0; i < mDbAppList.size(); i++) {
            Intent launchIntent = new Intent();
            launchIntent.setComponent(new ComponentName(SETTINGS_PKGNAME,
                    SETTINGS_ACTIVITY_NAME));
            if (mDbAppList.get(i).equals(launchIntent.toString())) {
                return true;
            }
        }

        return false;
    }

	/**
	 * Builds one of three dialogs from a type code. Each button, and the cancel listener, checks
	 * the same code to choose its action.
	 */
	public void lockSettingsAndUsageAccessAlterDialog(final int type) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomDialogTheme);
		builder.setTitle(R.string.app_name);
		if (type == USAGE_ACCESS_DIALOG) {
			builder.setMessage(R.string.applock_start_prompt);
		} else if (type == LOCK_SETTINGS_DIALOG) {
			View view = View.inflate(new ContextThemeWrapper(mContext, R.style.CustomDialogTheme), R.layout.permission_tips_view, null);
			mCheckBox = (CheckBox) view.findViewById(R.id.checkbox);
			mCheckBox.setVisibility(View.VISIBLE);
			builder.setMessage(R.string.advice_lock_settings_prompt);
			builder.setView(view);
		} else if (type == PERMIT_SETTINGS_DIALOG) {
			builder.setMessage(R.string.permission_request);
		}
		builder.setPositiveButton(android.R.string.ok, new OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (type == USAGE_ACCESS_DIALOG) {
					isNeedDismissUsageAccessAlterDialog = false;
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_MAIN);
					// The second setAction replaces ACTION_MAIN, so the intent opens the
					// usage-access settings screen.
					intent.setAction(Settings.ACTION_USAGE_ACCESS_SETTINGS);
					mContext.startActivity(intent);
				} else if (type == LOCK_SETTINGS_DIALOG) {
					isNeedDismissLockSettingsAlterDialog = false;
					Editor editor = mSettingsDialogSharedPreferences.edit();
					// Storing the checkbox state here means a checked box also stops later lock
					// and unlock offers.
					editor.putBoolean(LOCK_SETTINGS_NEVER_SHOW, mCheckBox.isChecked()).commit();
					// The running tasks are cancelled and the lists cleared so they cannot add
					// stale entries. Settings is saved as locked, the strings are reloaded, and a
					// new task pair rebuilds both lists. An AsyncTask instance can run only once,
					// which is why new ones are created.
					mMyTaskUnlock.cancel(true);
					mMyTaskLocked.cancel(true);
					mAppList.clear();
					mAppLockedList.clear();
					Intent launchIntent = new Intent();
					launchIntent.setComponent(new ComponentName(SETTINGS_PKGNAME,
								SETTINGS_ACTIVITY_NAME));
					AppsLockListAdapter.saveAppLockedInfo(SETTINGS_PKGNAME, launchIntent.toString());
					mDbAppList = getDbInfo();
					MyTaskLocked newTaskLocked = new MyTaskLocked();
					MyTaskUnLock newTaskUnlock =  new MyTaskUnLock();
					newTaskLocked.execute();
					newTaskUnlock.execute();
					mAdapter.notifyDataSetChanged();
					// The lock service and its alarm are started only on the first lock recorded
					// through the adapter's static flag.
					if (!AppsLockListAdapter.hasStartlockService) {
						AppLockUtil.startAppLockService(mContext);
						AppLockUtil.startAlarmManageApplockService(mContext);
						AppsLockListAdapter.hasStartlockService = true;
					}
                    AnalysisUtil.onEvent(mContext, "applock_packagename_button", SETTINGS_PKGNAME, 1);
                    AnalysisUtil.onEvent(mContext, AppInfoConst.PAGE_APPLOCK_MANAGE_VIEW, Short.valueOf((short) AppInfoConst.FUNC_APPLOCK_PACKAGENAME_BUTTON), APPLOCK_MANAGE_VIEW);
                } else if (type == PERMIT_SETTINGS_DIALOG) {
                    // Opens this package's overlay-permission screen. Resetting mFirstDrawOver
                    // lets the next onResume ask again if permission is still missing.
                    final Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                    mContext.startActivity(intent);
                    mFirstDrawOver = true;
                }
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Declining usage access or overlay permission closes the activity. Declining the
                // Settings lock only clears its flag.
                if (type == USAGE_ACCESS_DIALOG) {
                    finish();
                } else if (type == LOCK_SETTINGS_DIALOG) {
                    isNeedDismissLockSettingsAlterDialog = false;
                } else if (type == PERMIT_SETTINGS_DIALOG) {
                    finish();
                }
            }
        });

        if (type == USAGE_ACCESS_DIALOG) {
            mUsageAccessAlterDialog = builder.create();
            // Touches outside are ignored. Cancelling with back closes the activity, as the
            // negative button does.
            mUsageAccessAlterDialog.setCanceledOnTouchOutside(false);
            mUsageAccessAlterDialog.setOnCancelListener(new OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }

            });
            mUsageAccessAlterDialog.show();
            // Set after show() so onPause knows there is a dialog to dismiss.
            isNeedDismissUsageAccessAlterDialog = true;
        } else if (type == LOCK_SETTINGS_DIALOG) {
            mLockSettingsAlterDialog = builder.create();
            mLockSettingsAlterDialog.setOnCancelListener(new OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        isNeedDismissLockSettingsAlterDialog = false;
                    }

            });
            mLockSettingsAlterDialog.show();
            // Keeps onResume from stacking a second lock dialog while this one is open.
            isNeedDismissLockSettingsAlterDialog = true;
        } else if (type == PERMIT_SETTINGS_DIALOG) {
            mPermitSettingsAlterDialog = builder.create();
            mPermitSettingsAlterDialog.setOnCancelListener(new OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });

            mPermitSettingsAlterDialog.setCanceledOnTouchOutside(false);
            mPermitSettingsAlterDialog.show();
        }
    }

    /**
     * Static, and relies on mContext, mAdapter and mSettingsDialogSharedPreferences from onCreate
     * and onResume. id is the position in the adapter's locked data and infoEntry the matching
     * app.
     */
    public static void unlockSettingsAlterDialog(final int id, final AppsInfoEntry infoEntry) {
        View view = View.inflate(new ContextThemeWrapper(mContext, R.style.CustomDialogTheme), R.layout.permission_tips_view, null);
        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
        checkBox.setVisibility(View.VISIBLE);

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.CustomDialogTheme);
        builder.setTitle(R.string.prompt_title);
        builder.setMessage(R.string.advice_unlock_settings_prompt);
        builder.setView(view);

        builder.setPositiveButton(android.R.string.ok, new OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    isNeedDismissUnlockSettingsAlterDialog = false;

                    // OK saves the never-show choice and moves the entry from the adapter's locked
                    // data (removed at index id) to its unlocked data. It then deletes the stored
                    // record by the entry's intent string.
                    Editor editor = mSettingsDialogSharedPreferences.edit();
                    editor.putBoolean(LOCK_SETTINGS_NEVER_SHOW,
                            checkBox.isChecked()).commit();
                    AppsLockListAdapter.mLockAppData.remove(id);
                    AppsLockListAdapter.mUnlockAppData.add(infoEntry);
                    mAdapter.notifyDataSetChanged();
                    AppsLockListAdapter.deleteAppUnLockInfo(infoEntry.getIntent()
                            .toString());
                    // Once no locked apps remain in the store, the lock service and its alarm are
                    // stopped and the adapter's flag is cleared so a later lock restarts them.
                    if (AppLockUtil.getLockAppsDbInfo(mContext).isEmpty()) {
                        AppLockUtil.stopAppLockService(mContext);
                        AppLockUtil.stopAlarmManageApplockService(mContext);
                        AppsLockListAdapter.hasStartlockService = false;
                    }
                }
        });

        builder.setNegativeButton(android.R.string.cancel, new OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    isNeedDismissUnlockSettingsAlterDialog = false;
                }
        });

        mUnlockSettingsAlterDialog = builder.create();
        mUnlockSettingsAlterDialog.setOnCancelListener(new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    isNeedDismissUnlockSettingsAlterDialog = false;
                }
        });
        mUnlockSettingsAlterDialog.show();
        // Read by onDestroy, which persists the re-show flag, and by onResume, which dismisses
        // this dialog when usage access is missing.
        isNeedDismissUnlockSettingsAlterDialog = true;
    }
}
