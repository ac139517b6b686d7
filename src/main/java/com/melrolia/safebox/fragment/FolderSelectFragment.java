/*
 * Lists media folders from the MediaStore files table, as images when the "type_fragment" argument
 * is 0 or as videos when it is 1, with one row per parent folder. setLoader fills the query
 * fields, getAdapter builds the selectable grid adapter once, and intLoader starts or restarts the
 * loader with id 0. Tapping a folder opens that folder's files in FileSelectActivity and clears
 * the selection. The action-bar encode button expands the selected folder ids into media ids
 * through getSelectList and passes them to a TaskDialog, or first asks for SD-card access;
 * onActivityResult stores the granted SD-card URI.
 */
package com.melrolia.safebox.fragment;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.melrolia.safebox.R;
import com.melrolia.safebox.activity.FileSelectActivity;
import com.melrolia.safebox.analysis.AnalysisUtil;
import com.melrolia.safebox.util.Constants;
import com.melrolia.safebox.util.SDCardUtils;
import com.melrolia.safebox.util.SmartToast;
import com.melrolia.safebox.util.Utils;
import com.melrolia.safebox.view.CustActionBar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FolderSelectFragment extends CommonGridFragment{
	/**
	 * The parent id is read on item click, and the data path is used there to find the folder name
	 * and the storage it lives on.
	 */
	private static final String[] PROJECTION_FOLDER = new String[] {
			MediaStore.Files.FileColumns._ID,
			MediaStore.Files.FileColumns.PARENT,
			MediaStore.Files.FileColumns.DATA, };

	/**
	 * The external files table holds every media type, so the selection alone limits rows to
	 * images or videos.
	 */
	private static final Uri QUERY_URI = MediaStore.Files.getContentUri("external");

	// The selection closes the WHERE clause's parenthesis so that rows are grouped by parent folder.
	private static final String SELECTION_IMAGE = "media_type="
			+ MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + ") GROUP BY (" + MediaStore.Files.FileColumns.PARENT;

	/**
	 * Same closing-parenthesis grouping trick as the image selection, used when mFragmentType is
	 * 1.
	 */
	private static final String SELECTION_VIDEO = "media_type="
			+ MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + ") GROUP BY (" + MediaStore.Files.FileColumns.PARENT;

	/**
	 * One list reused by every getSelectList call, so each call clears it and returns the same
	 * instance.
	 */
	private ArrayList<Long> mSelectId = new ArrayList<Long>();

	@Override
	public void setContext(Context mContext) {
		super.setContext(mContext);
	}

	/**
	 * Turns the selected folder ids into media ids with one "?" per folder: folders 5 and 9 with
	 * type 0 give "parent in (?,?) and media_type=<image>" with args {"5","9"}. Other type values
	 * add no media-type filter, and an empty selection would give "parent in ()", so the only
	 * caller runs it with at least one selection.
	 */
	private ArrayList<Long> getSelectList() {
		mSelectId.clear();
        List<Long> selectList = mAdapter.getSelectedList();
        String[] mFolderIds = new String[selectList.size()];
        StringBuilder sb = new StringBuilder();
        sb.append(MediaStore.Files.FileColumns.PARENT + " in (");
        for (int i = 0; i < selectList.size(); ++i) {
            mFolderIds[i] = Long.toString(selectList.get(i));
            if (i < selectList.size() - 1) {
                sb.append("?,");
            } else {
                sb.append("?");
            }
        }
        if (mFragmentType == 0) {
            sb.append(") and " + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        } else if (mFragmentType == 1) {
            sb.append(") and " + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
        }

        // Only _ID is fetched, newest first; a null cursor leaves the returned list empty.
        Cursor identifyCursor = getActivity().getContentResolver()
                .query(QUERY_URI,
                        new String[] {
                        MediaStore.Files.FileColumns._ID, }, sb.toString(),
                        mFolderIds, MediaStore.Files.FileColumns._ID + " DESC");
        if (identifyCursor != null) {
            try {
                // moveToFirst is false on an empty result, so the loop never reads a missing row.
                if (identifyCursor.moveToFirst() && identifyCursor.getCount() > 0) {
                    do {
                        long id = identifyCursor.getLong(identifyCursor.getColumnIndex(MediaStore.Files.FileColumns._ID));
                        mSelectId.add(id);
                    } while (identifyCursor.moveToNext());
                }
            } finally {
                if (identifyCursor != null) {
                    identifyCursor.close();
                }
            }
        }
		return mSelectId;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate runs, so anything the base class does there already sees the
        // requested type.
        mFragmentType = getArguments().getInt("type_fragment", 0);
		super.onCreate(savedInstanceState);
	}


	@Override
	protected void setLoader() {
        // The null sort order leaves row order to the provider.
        sortOrder = null;
		projection = PROJECTION_FOLDER;
        if (mFragmentType == 0) {
			mSelection = SELECTION_IMAGE;
		} else if (mFragmentType == 1) {
			mSelection = SELECTION_VIDEO;
		}
        
        // Without SD write permission, rows under the SD card root are excluded: for path P the
        // selection becomes "_data NOT LIKE 'P/%' AND media_type=..." ahead of the GROUP BY. The
        // path is inserted directly into the SQL, not bound.
        if (!Utils.hasSDWritePermission(getActivity().getApplicationContext())){
	        String sdCardPath = SDCardUtils.getStoragePath(getActivity(), SDCardUtils.TYPE_SDCARD);
	        if (sdCardPath != null) {
	            mSelection = MediaStore.Files.FileColumns.DATA + " NOT LIKE '"
	                + sdCardPath + File.separator + "%' AND "
	                + mSelection;
	        }
        }
		 
		// No arguments, because neither selection has placeholders.
		mSelectionArgs = null;
		uri = QUERY_URI;
	}

	@Override
	protected void setEmptyView() {
		// Both types use the same icon and differ only in the message.
		if (mFragmentType == 0) {
			mEmptyImage.setImageResource(R.drawable.ic_safebox_nothing);
			mEmptyText.setText(R.string.no_photos);
		} else if (mFragmentType == 1) {
			mEmptyImage.setImageResource(R.drawable.ic_safebox_nothing);
			mEmptyText.setText(R.string.no_videos);
		}
	}

	public FolderSelectFragment() {
		super();
	}

	@Override
	public void onAttach(Activity activity) {
        super.onAttach(activity);
	}

    @Override
    public void onResume() {
        super.onResume();
        // Each type reports its view under a name and a numeric id, and onPause reports the same
        // pair.
        if (mFragmentType == 0) {
            AnalysisUtil.onResume(getActivity(), "album_select_view");
            AnalysisUtil.onResume(getActivity(), 236);
        } else if (mFragmentType == 1) {
            AnalysisUtil.onResume(getActivity(), "video_select_view");
            AnalysisUtil.onResume(getActivity(), 239);
        }
    }

	@Override
	protected CommonAdapter getAdapter(Cursor mCursor) {
		// Built only on the first call, so later calls return the same adapter whatever cursor is
		// passed.
		if (mAdapter == null) {
			mAdapter = new FileSelectAdapter(getActivity(), mCursor, mAP, mCustView, mFragmentType, false, mHandler, true);
			mAdapter.setMode(CommonGridFragment.OptionState.OPTION_SELECT);
		}
		return mAdapter;
	}

	private CustActionBar.OnActionBarNotifyListener mOnActionBarNotifyListener = new CustActionBar.OnActionBarNotifyListener() {

		@Override
		public void onActionBarModeChange(int curMode, int state) {
		}

		@Override
		public void onActionBarClick(int id) {
			switch (id) {
			// Back closes the whole host activity, not just this fragment.
			case CustActionBar.ACTION_CUST_ITEM_ID_BACK: {
				if (getActivity() != null) {
					getActivity().finish();
				}
				break;
			}
			case CustActionBar.ACTION_CUST_ITEM_ID_SELECT:{
				if (mAdapter != null) {
					// Toggles: it selects all unless all are already selected, then sends 10002,
					// and clearing sends 10001.
					if(!mAdapter.isSelecAll()){
						mAdapter.selectAll();
						mHandler.sendEmptyMessage(10002);
					}else {
						mAdapter.unSelecAll();
						mHandler.sendEmptyMessage(10001);
					}
				}
				break;
			}
			case CustActionBar.ACTION_CUST_ITEM_ID_ACTION1: {
				// With nothing selected only a toast is shown.
				if (mAdapter!= null && mAdapter.getSelectedList().size() > 0) {
                    if (Utils.isNeedSdCardTipDialog(getActivity(), SDCardUtils.TYPE_SDCARD)) {
                        // The dialog gets this fragment, so the picked SD-card URI comes back to
                        // onActivityResult here.
                        Utils.getSdCardUriDialog(getActivity(), FolderSelectFragment.this);
                    }else {
                    	// Album 1 is used only if the fragment is detached and no activity is
                    	// available.
                    	long albumId = 1;
                    	FileSelectActivity activity;
                    	// The cast requires the host to be FileSelectActivity, and a different
                    	// host throws here.
                    	activity = ((FileSelectActivity) (FolderSelectFragment.this.getActivity()));
                    	if(activity != null) {
                    		albumId = activity.getAlbumID();
                    	}
                        TaskDialog dialog = new TaskDialog(getFragmentManager(), getSelectList(),
                            mHandler, TaskDialog.MODE_ENCODE, mFragmentType, albumId);
                        dialog.show(getFragmentManager(), "ENCODE");
                    }

				} else {
					if(getActivity() != null) {
						SmartToast.makeText_2(getActivity(), getActivity().getString(R.string.no_select), Toast.LENGTH_SHORT).show();
					}
				}
				break;
			}

			// Same toggle as ACTION_CUST_ITEM_ID_SELECT, so both items behave the same.
			case CustActionBar.ACTION_CUST_ITEM_ID_SELECT_ALL: {
                if (mAdapter != null) {
					if(!mAdapter.isSelecAll()){
						mAdapter.selectAll();
						mHandler.sendEmptyMessage(10002);
					}else {
						mAdapter.unSelecAll();
						mHandler.sendEmptyMessage(10001);
					}
				}
				break; 
			}
			default:
				break;
			}
		}
	};

	@Override
	public void initCustActionBar(CustActionBar mCustomActionBar) {
		mCustomActionBar.setOnActionBarNotifyListener(mOnActionBarNotifyListener);
		mCustomActionBar.setActionBarMode(CustActionBar.ACTION_CUST_EDITOR);
		mCustomActionBar.setActionImageResource(CustActionBar.ACTION_CUST_ITEM_ID_ACTION1, R.drawable.menu_encrypt);
        mCustomActionBar.setActionVisibility(CustActionBar.ACTION_CUST_ITEM_ID_ACTION1, true);
		mCustomActionBar.setTitle("");
		mCustomActionBar.setActionVisibility(CustActionBar.ACTION_CUST_ITEM_ID_SELECT_ALL, true);
		// Starts in the nothing-selected state before the base class finishes its setup.
		mHandler.sendEmptyMessage(10001);
		super.initCustActionBar(mCustomActionBar);
	}

	@Override
	public void onSafeboxItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Each grid row is a folder, represented by one of its files: the parent id comes from the
		// column, and the folder name comes from that file's parent directory.
		Cursor itemCursor = (Cursor) mAdapter.getItem(position);
		int parentId = itemCursor.getInt(itemCursor.getColumnIndex(MediaStore.Files.FileColumns.PARENT));
		String filepath = itemCursor.getString(itemCursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
        if (TextUtils.isEmpty(filepath)) {
        	SmartToast.makeText(getActivity(), R.string.file_no_exist, Toast.LENGTH_SHORT).show();
        } else {
            File file = new File(filepath);
            // If the sample file no longer exists, the tap does nothing and the selection stays as
            // it is.
            if (file.exists()) {
                File parentFile = file.getParentFile();
                String parentname = parentFile.getName();

                // Storage flag 1 means the removable SD card and 0 means internal storage, as
                // chosen from the sample file's path.
                if (SDCardUtils.checkIsSDPath(getActivity(), filepath)) {
                    // Show external sd card file system
                    ((FileSelectActivity) getActivity()).showFileFragment(parentId, parentname, 1);
                } else {
                    // Show sdcard0 file system
                    ((FileSelectActivity) getActivity()).showFileFragment(parentId, parentname, 0);
                }

                // Selection is cleared after navigating, and 10001 tells the handler nothing is
                // selected.
                mAdapter.clearSelectedList();
                mHandler.sendEmptyMessage(10001);
            }
        }
	}

	@Override
	protected void destroyLoader() {
		getLoaderManager().destroyLoader(0);
	}

	@Override
	protected void intLoader() {
		LoaderManager loadermanager = getLoaderManager();
		Loader loader = loadermanager.getLoader(0);
		// The first call creates loader 0, and later calls restart it so the query fields set in
		// setLoader are read again.
		if (loader == null) {
			getLoaderManager().initLoader(0, null, this);
		} else {
			getLoaderManager().restartLoader(0, null, this);
		}
	}

	@Override
    public void onPause() {
        super.onPause();
        if (mFragmentType == 0) {
            AnalysisUtil.onPause(getActivity(), "album_select_view");
            AnalysisUtil.onPause(getActivity(), 236);
        } else if (mFragmentType == 1) {
            AnalysisUtil.onPause(getActivity(), "video_select_view");
            AnalysisUtil.onPause(getActivity(), 239);
        }
    }

	@Override
    public void onStart() {
	    super.onStart();
	    AnalysisUtil.onStart(getActivity());
	}
	
	@Override
    public void onStop() {
	    super.onStop();
	    AnalysisUtil.onStop(getActivity());
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		switch (requestCode) {
		case Constants.REQ_PICK_SDCARD_PATH:
			if(resultCode == Activity.RESULT_OK) {
				Uri uri = data.getData();
			    // Accepts only a volume-root tree URI that is not the primary one: a path ending
			    // in "XXXX-XXXX:" is stored, while "/tree/primary:" or any subfolder path brings
			    // the access dialog back. A RESULT_OK reply must carry data, since getData is used
			    // without a null check.
			    if((":".equals(uri.getPath().substring(uri.getPath().length()-1)))
			    &&(!uri.getPath().contains("primary"))) {
                    Utils.setSDCardURIPreference(mActivity, uri.toString());
                } else {
                    Utils.getSdCardUriDialog(mActivity, this);
                }
			}
			break;
		default:
			break;
		}
		// The base class receives every result, including the SD-card one handled here.
		super.onActivityResult(requestCode, resultCode, data);
	}
}
