/*
 * Backs a two-section list for choosing which apps are locked: row 0 is the locked-apps header,
 * the locked entries follow, then the not-locked header and the not-locked entries. The two lists
 * and the context are static, so the click handlers built in getView and the static database
 * helpers all work on the data the latest constructor call supplied, and that call must come
 * before either helper is used. Tapping an item's button moves it, and usually every other entry
 * with the same package name, to the other list. It then calls notifyDataSetChanged so rows rebind
 * with fresh indices, and mirrors the change into the app-lock content provider. The lock service
 * and its alarm are started when a lock is added while none was recorded, and stopped when the
 * provider holds no locked rows.
 */
package com.melrolia.safebox.fragment;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.melrolia.safebox.R;
import com.melrolia.safebox.activity.AppsLockActivity;
import com.melrolia.safebox.analysis.AnalysisUtil;
import com.melrolia.safebox.applock.AppLockUtil;
import com.melrolia.safebox.applock.ApplockDataProvider;
import com.melrolia.safebox.util.Utils;

import java.util.List;

/**
 * List adapter showing a "locked apps" header with its items, followed by a
 * "not locked apps" header with its items.
 */
public class AppsLockListAdapter extends BaseAdapter implements ListAdapter {
    /**
     * Static and shared by every adapter instance; the click handlers mutate these lists in place,
     * so the caller's lists change too.
     */
    public static List<AppsInfoEntry> mLockAppData;
    public static List<AppsInfoEntry> mUnlockAppData;
    /**
     * Each section header takes exactly one row; these feed both getCount and the index arithmetic
     * for not-locked rows.
     */
    private final static int HEADER_LENGTH_NOT_ADDED = 1;
    private final static int HEADER_LENGTH_ADDED = 1;
    private final static String SHOW_FLOATING_WINDOW_TIPS = "showFloatingWindowTips";
    private SharedPreferences mFloatingWindowTipsSharedPreferences;

    LayoutInflater mInflater = null;
    /**
     * Static so the static helpers deleteAppUnLockInfo and saveAppLockedInfo can reach a
     * ContentResolver; it holds whatever context the last constructor received.
     */
    static Context mContext;

    public static int mLockSettingsId;// 设置st角标
    public static AppsInfoEntry mLockSettingsInfoEntry;// 设置应用的指定应用
    private static SharedPreferences mSettingsDialogSharedPreferences;// 该应用不再提示的复选框
    /**
     * Refreshed from the provider each time a not-locked row binds, set true when the service is
     * started and false when it is stopped, so a lock tap starts the service only when no lock was
     * recorded.
     */
    public static boolean hasStartlockService = false;

	public AppsLockListAdapter(Context context,	List<AppsInfoEntry> allUnLockApp, List<AppsInfoEntry> allLockedApp) {
		mContext = context;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mUnlockAppData = allUnLockApp;
		mLockAppData = allLockedApp;
	}

    @Override
    public int getCount() {
        // When both sections are empty, only the two header rows are shown, so the count is 2.
        if ((mUnlockAppData == null && mLockAppData.size() == 0)
                || (mUnlockAppData == null && mLockAppData == null)
                || (mUnlockAppData.size() == 0 && mLockAppData == null)
                || (mUnlockAppData.size() == 0 && mLockAppData.size() == 0)) {
            return 2;
        } else {
            // Example: 3 locked and 5 not-locked apps give 3 + 5 + 1 + 1 = 10 rows.
            return (mUnlockAppData.size() + mLockAppData.size()
                    + HEADER_LENGTH_ADDED + HEADER_LENGTH_NOT_ADDED);
        }
    }

    @Override
    public Object getItem(int position) {
        // Rows read the lists directly by position, so no item object is exposed.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    
    public int getAddedHeaderPosition() {
        return 0;
    }

    public int getNotAddedHeaderPosition() {
        // The not-locked header sits after the locked header and every locked row; with 3 locked
        // apps it is at position 4.
        return 1 + mLockAppData.size(); // size + header
    }
    
    public boolean isHeaderView(int position) {
        return (position == getAddedHeaderPosition() || position == getNotAddedHeaderPosition());
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Headers and app rows use different layouts, so a recycled view is reused only when its
        // tag holds the matching holder type; otherwise a fresh layout is inflated.
        if (isHeaderView(position)) {
            // is header view
            final HeadViewHolder mHeadViewHolder;
            if (convertView != null && convertView.getTag() instanceof HeadViewHolder) {
                mHeadViewHolder = (HeadViewHolder) convertView.getTag();
            } else {
                convertView = mInflater.inflate(R.layout.apps_select_header, null);
                mHeadViewHolder = new HeadViewHolder();
                mHeadViewHolder.labelView = (TextView) convertView.findViewById
                        (R.id.header_title_label);
                mHeadViewHolder.descriptionView = (TextView) convertView.findViewById
                        (R.id.none_description_label);
                mHeadViewHolder.countView = (TextView) convertView.findViewById
                        (R.id.count_number);
                convertView.setTag(mHeadViewHolder);
            }
            final View viewNoneDescriptionLabel = convertView.findViewById(R.id.none_label);

            // Both headers share one layout, so every visibility this branch relies on is set
            // explicitly rather than assumed from the inflated defaults.
            if (position == getAddedHeaderPosition()) {
                final TextView advice_lable = (TextView) convertView.findViewById(R.id.advice_lable);
                // A recycled not-locked header comes with these hidden.
                advice_lable.setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.top_divider_simple).setVisibility(View.VISIBLE);
                String mHeaderTitle = new String();
                mHeadViewHolder.labelView.setText(mContext.getString(
                        R.string.selected_Apps_label));
                mHeadViewHolder.descriptionView.setText(mContext.getString(
                        R.string.selected_Apps_none_label));
                mHeadViewHolder.countView.setVisibility(View.VISIBLE);
                
                advice_lable.setText(mContext.getString(
                        R.string.mi_advice_label));
                View advice_lable_layout = convertView.findViewById(R.id.advice_lable_layout);
                // The tips area appears only when this system property is present and contains
                // "V"; otherwise the whole advice layout is hidden.
                String ro_miui_ui_version_name = Utils.getMiSystemProperty("ro.miui.ui.version.name");
                if (ro_miui_ui_version_name != null && ro_miui_ui_version_name.contains("V")) {// on MIUI, show permission tips
                	 mFloatingWindowTipsSharedPreferences = mContext.getSharedPreferences(
            				 "permission_tips_data", Context.MODE_PRIVATE);
                     // Tips show by default until the user hides them; the choice is stored under
                     // SHOW_FLOATING_WINDOW_TIPS in the "permission_tips_data" preferences.
                     if (mFloatingWindowTipsSharedPreferences.getBoolean(SHOW_FLOATING_WINDOW_TIPS, true)) {
                    	 advice_lable_layout.setVisibility(View.VISIBLE);
                     } else {
                    	 advice_lable_layout.setVisibility(View.GONE);
                     }
                     
					ImageView mi_instruction = (ImageView) convertView.findViewById(R.id.mi_instruction);
					mi_instruction.setVisibility(View.VISIBLE);
					mi_instruction.setEnabled(true);
					mi_instruction.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							SharedPreferences.Editor editor = mFloatingWindowTipsSharedPreferences.edit();
							// Toggles on whether the advice text is currently on screen, and
							// writes the new state synchronously with commit so the next bind
							// reads it.
							if (advice_lable.isShown()) {
								advice_lable_layout.setVisibility(View.GONE);
								editor.putBoolean(SHOW_FLOATING_WINDOW_TIPS, false).commit();
							} else {
								advice_lable_layout.setVisibility(View.VISIBLE);
								editor.putBoolean(SHOW_FLOATING_WINDOW_TIPS, true).commit();
							}
						}
					});

					advice_lable.setEnabled(true);
					advice_lable.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Opens the system app-details screen for this package, where the user
							// can grant the permission the tip describes.
							Intent intent = new Intent(
									Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							Uri uri = Uri.fromParts("package", mContext.getPackageName(), null);
							intent.setData(uri);
							mContext.startActivity(intent);
						}
					});
                } else {
                	advice_lable_layout.setVisibility(View.GONE);
                }                
                if (mLockAppData.size() > 0){
                	mHeadViewHolder.descriptionView.setVisibility(View.GONE);
                	// One locked app uses the singular count string; with 0 locked apps the
                	// singular string is also used, formatted with 0, and the empty-section
                	// description is shown instead of being hidden.
                	if (mLockAppData.size() == 1){
                		mHeaderTitle = mContext.getString(
                                R.string.added_apps_count_str_single, mLockAppData.size());
                	}else{
                		mHeaderTitle = mContext.getString(
                                R.string.added_apps_count_str, mLockAppData.size());
                	}
                	mHeadViewHolder.countView.setText(mHeaderTitle);
                }else{
                	mHeadViewHolder.descriptionView.setVisibility(View.VISIBLE);
                	mHeaderTitle = mContext.getString(
                            R.string.added_apps_count_str_single, mLockAppData.size());
                	mHeadViewHolder.countView.setText(mHeaderTitle);
                }
            } else if (position == getNotAddedHeaderPosition()){
            	// The not-locked header hides the divider, instruction icon, count and advice
            	// text, which a recycled locked header may have left visible.
            	final TextView advice_lable = (TextView) convertView.findViewById(R.id.advice_lable);
            	final View top_divider_simple = convertView.findViewById(R.id.top_divider_simple);
            	top_divider_simple.setVisibility(View.GONE);
            	convertView.findViewById(R.id.mi_instruction).setVisibility(View.GONE);
                mHeadViewHolder.countView.setVisibility(View.GONE);
                mHeadViewHolder.labelView.setText(mContext.getString(
                        R.string.unselected_apps_label));
                mHeadViewHolder.descriptionView.setText(mContext.getString(
                        R.string.unselected_apps_none_label));
                final View viewNoneAdviceLabel = convertView.findViewById(R.id.none_label);
                // The "none" description is shown only when no unlocked apps remain.
                if (mUnlockAppData.size() > 0){
                	advice_lable.setVisibility(View.GONE);
                	top_divider_simple.setVisibility(View.GONE);
                	mHeadViewHolder.descriptionView.setVisibility(View.GONE);
                }else {
                	advice_lable.setVisibility(View.GONE);
                	mHeadViewHolder.descriptionView.setVisibility(View.VISIBLE);
                }

            }
        } else {
            // is sub view
         
        	final AppsViewHolder mAppsViewHolder;
            if (convertView != null && convertView.getTag() instanceof AppsViewHolder) {
            	mAppsViewHolder = (AppsViewHolder) convertView.getTag();
            } else {
                convertView = mInflater.inflate(R.layout.apps_select_item, null);
                mAppsViewHolder = new AppsViewHolder();
                mAppsViewHolder.appName = (TextView) convertView.findViewById(R.id.apps_name);
                mAppsViewHolder.adviceFlag= (TextView) convertView.findViewById(R.id.is_advice);
                mAppsViewHolder.appImageView = (ImageView) convertView.findViewById(R.id.apps_image);
                convertView.setTag(mAppsViewHolder);

            }
            final ImageView appButton = (ImageView) convertView.findViewById(R.id.apps_is_selected);
            // Positions between the two headers are locked rows; position 1 maps to index 0 of the
            // locked list.
            if (position < getNotAddedHeaderPosition()) {
                	// Captured at bind time for the click handler; notifyDataSetChanged after each
                	// move rebinds the rows so the captured indices match the lists again.
                	final int id = position - 1 ;
			       	if (mLockAppData.size() > 0){
				        mAppsViewHolder.appImageView.setImageDrawable(mLockAppData.get(id).getAppIcon());
					 	mAppsViewHolder.appName.setText(mLockAppData.get(id).getAppLabel());
					 	mAppsViewHolder.adviceFlag.setVisibility(View.INVISIBLE);
					 	appButton.setBackgroundResource(R.drawable.ic_safebox__lock);
					 	appButton.setEnabled(true);
					 	
					 	appButton.setOnClickListener(new View.OnClickListener() {
			            @Override
			            	public void onClick(View v) {
			            		AppsInfoEntry infoEntry = mLockAppData.get(id);
			            		
			            		// The settings package can be routed to a confirmation dialog in
			            		// AppsLockActivity instead of being unlocked at once.
			            		if (infoEntry.getPkgName().equals("com.android.settings")){
			            			 mSettingsDialogSharedPreferences = mContext.getSharedPreferences(
		                                     "permission_tips_data", Context.MODE_PRIVATE);
			            			// The dialog path needs API 21 or later, the activity's
			            			// usage-access flag set, and the "lock_settings_never_show"
			            			// preference still false; if any check fails, the entry is
			            			// unlocked directly.
			            			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
			            					&& AppsLockActivity.isStartUsageAccess && !mSettingsDialogSharedPreferences.getBoolean("lock_settings_never_show", false)) {
			            				// While the activity's dismiss flag is set, the tap does
			            				// nothing. Otherwise the entry and index are stored in the
			            				// static fields so the dialog's result can act on them.
			            				if (!AppsLockActivity.isNeedDismissUnlockSettingsAlterDialog)
				            			{
				            				mLockSettingsInfoEntry = infoEntry;
				            				mLockSettingsId = id;
				            				AppsLockActivity.unlockSettingsAlterDialog(id, infoEntry);	
				            			}
				            			
				            		} else {
				            			// Appended to the end of the not-locked list, then its
				            			// provider row is deleted by intent string.
				            			mLockAppData.remove(id);
				            			mUnlockAppData.add(infoEntry);
				            			notifyDataSetChanged();
				            			deleteAppUnLockInfo(infoEntry.getIntent().toString());
				            		}
			            		} else {
			            			mLockAppData.remove(id);	
			            			// flagState 0 entries go to the front of the not-locked list,
			            			// where they are drawn with the red icon and the advice flag;
			            			// flagState 1 entries go to the end.
			            			if (infoEntry.flagState == 0){
			            				mUnlockAppData.add(0, infoEntry);
			            			}else if (infoEntry.flagState == 1){
			            				mUnlockAppData.add(infoEntry);			        				
			            			}
						        	notifyDataSetChanged();
					        		deleteAppUnLockInfo(infoEntry.getIntent().toString());
					        		// Unlocks every other locked entry with the same package name.
					        		// Stepping i back one after each removal keeps the loop from
					        		// skipping the element that shifted into slot i.
					        		for (int i = 0; i < mLockAppData.size(); i++) {
										if ((mLockAppData.get(i).getPkgName().equals(infoEntry.getPkgName()))) {
											AppsInfoEntry infoEntry2 = mLockAppData.get(i);
											mLockAppData.remove(i);
											if (infoEntry2.flagState == 0){
												mUnlockAppData.add(0, infoEntry2);
						            		}else if (infoEntry2.flagState == 1){
						            			mUnlockAppData.add(infoEntry2);
						            		}
											notifyDataSetChanged();
							        		deleteAppUnLockInfo(infoEntry2.getIntent().toString());

											i = i - 1;
										}
									}
			            		}
			            		// 队列空时，停止服务
		            			if ( AppLockUtil.getLockAppsDbInfo(mContext).isEmpty()) {
		            				// Uses the provider's rows, not the in-memory list, to decide
		            				// that nothing is locked any more.
		            				AppLockUtil.stopAppLockService(mContext);
                					AppLockUtil.stopAlarmManageApplockService(mContext);
                					hasStartlockService = false;
			        			}
			            	}
					 		}); 
				        }
			      }else if ( position > getNotAddedHeaderPosition()) {
			    	// Example: with 3 locked apps the not-locked header is at 4, so position 6
			    	// gives 6 - (3 + 1 + 1) = 1.
			    	final int id = position -(mLockAppData.size() + HEADER_LENGTH_NOT_ADDED +HEADER_LENGTH_ADDED);
			    	if ( AppLockUtil.getLockAppsDbInfo(mContext).isEmpty()) {
			    		hasStartlockService = false;
			    	} else {
			    		hasStartlockService = true;
			    	}
		        	if (mUnlockAppData.size() >0){
		        		mAppsViewHolder.appImageView.setImageDrawable(mUnlockAppData.get(id).getAppIcon());
		        		mAppsViewHolder.appName.setText(mUnlockAppData.get(id).getAppLabel());
		        		// The icon and the advice flag mark flagState 0 entries; flagState 1
		        		// entries get the plain unlock icon with the flag hidden.
		        		if (mUnlockAppData.get(id).flagState == 0){
		        			appButton.setBackgroundResource(R.drawable.ic_safebox__redunlock);
		        			mAppsViewHolder.adviceFlag.setVisibility(View.VISIBLE);
		        		}else if (mUnlockAppData.get(id).flagState == 1){
		        			appButton.setBackgroundResource(R.drawable.ic_safebox__unlock);
		        			mAppsViewHolder.adviceFlag.setVisibility(View.GONE);
		        		}

		        		appButton.setEnabled(true);

	        			appButton.setOnClickListener(new View.OnClickListener() {
                      @Override
                         public void onClick(View v) {
                       	 AppsInfoEntry infoEntry = mUnlockAppData.get(id);
                       	 
                       	 // Locking appends the entry to the end of the locked list and inserts a
                       	 // provider row keyed by its package and intent string.
                       	 mUnlockAppData.remove(id);
		        		 mLockAppData.add(infoEntry);
		        		 notifyDataSetChanged();
		        		 saveAppLockedInfo(infoEntry.getPkgName(), infoEntry.getIntent().toString());
		        		// Same same-package sweep as the unlock path, with i stepped back after
		        		// each removal so no neighbour is skipped.
		        		for (int i = 0; i < mUnlockAppData.size(); i++) {
							if ((mUnlockAppData.get(i).getPkgName().equals(infoEntry.getPkgName()))) {
								AppsInfoEntry infoEntry2 = mUnlockAppData.get(i);
								mUnlockAppData.remove(i);
								mLockAppData.add(infoEntry2);
								notifyDataSetChanged();
								saveAppLockedInfo(infoEntry2.getPkgName(), infoEntry2.getIntent().toString());
								i = i - 1;
							}
						}
		        		
		        		// Records analytics events for the lock tap; the package name is sent with
		        		// the first event.
		        		AnalysisUtil.onEvent(mContext, "applock_packagename_button", infoEntry.getPkgName(), 1);
		        		AnalysisUtil.onEvent(mContext, 2327, Short.valueOf((short) 2027), "applock_manage_view");
		        		
	        			// hasStartlockService was refreshed from the provider when this row was
	        			// bound, so the service and its alarm start only if nothing was locked at
	        			// that time.
	        			if (!hasStartlockService) {
		        			AppLockUtil.startAppLockService(mContext);
		        			AppLockUtil.startAlarmManageApplockService(mContext);
		        			hasStartlockService = true;

	        			}
                      }
                  }); 
		        	}
			      }
        }
        return convertView;
    }
 

	/**
	 * Caches the three text views of a header layout so a recycled header skips the findViewById
	 * lookups.
	 */
	private class HeadViewHolder {
		TextView labelView;
		TextView descriptionView;
		TextView countView;
	}
	
	/**
	 * Caches the name, icon and advice-flag views of an app row; the lock button is still looked
	 * up on each bind.
	 */
	private class AppsViewHolder {
        public TextView appName;
        public ImageView appImageView;
        public TextView adviceFlag;
    }
	
	/**
	 * 点击加锁按钮时，从应用锁数据库中删除该相应信息
	 * @param intent
	 */
	public static void deleteAppUnLockInfo(String intent){
		// Deletes every provider row whose app_type equals this intent string, so duplicate rows
		// for the same intent are all removed.
		Uri uri = ApplockDataProvider.URI_APPLOCK;
		mContext.getContentResolver().delete(uri, "app_type=?", new String[] { intent});
	}
	
	/**
	 * 点击解锁按钮时，将添加到应用锁的该类信息添加到数据库
	 * @param pkgName
	 * @param intent
	 */
	public static void saveAppLockedInfo(String pkgName, String intent) {
		// Writes one row per call with no duplicate check; the same-package sweeps in getView call
		// this once for each matching entry.
		ContentValues values = new ContentValues();
		final Uri uri = ApplockDataProvider.URI_APPLOCK;
		values.put("app_packagename ", pkgName);
		values.put("app_type", intent);
		mContext.getContentResolver().insert(uri, values);
	}
}
