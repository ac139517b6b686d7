/*
 * Shows the images or videos of one media-store folder in a grid, lets the user select them, and
 * starts encryption of the selection. newInstance packs the folder id, title, fragment type and
 * location type into the arguments, and onCreate reads them back into fields. setLoader then
 * builds a query on the external files URI that is filtered by parent folder and media type. Taps
 * and action-bar buttons change the adapter's selected list, and then send 10002 to the shared
 * handler when every item is selected or 10001 otherwise. The encrypt button either asks for SD
 * card access or opens a TaskDialog in encode mode, and onActivityResult saves the SD card URI
 * that the picker returns.
 */
package com.melrolia.safebox.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.melrolia.safebox.R;
import com.melrolia.safebox.activity.FileSelectActivity;
import com.melrolia.safebox.model.ViewHolder;
import com.melrolia.safebox.util.Constants;
import com.melrolia.safebox.util.SmartToast;
import com.melrolia.safebox.util.Utils;
import com.melrolia.safebox.view.CustActionBar;

public class FileSelectGridFragment extends CommonGridFragment{
	/**
	 * The folder's media-store id that setLoader binds; each fragment keeps its own.
	 */
	private int  mParentId;
	/**
	 * Each fragment keeps its own, so the SD card check on encrypt is for its own folder.
	 */
	private int mLocationType ;// save to phone or sdcard
	private static final String FOLDERNAME = "folder_name";
	private static final String ITEMID = "item_id";
	private static final String LOCATIONTYPE="locationtype";
	/**
	 * The parent id is bound through the "?" placeholder, while the media type is written into the
	 * string as a constant.
	 */
	private static final String SELECTION_IMAGE = MediaStore.Files.FileColumns.PARENT
			+ "=? and "
			+ MediaStore.Files.FileColumns.MEDIA_TYPE
			+ "="
			+ MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
	
	private static final String SELECTION_VIDEO = MediaStore.Files.FileColumns.PARENT
			+ "=? and "
			+ MediaStore.Files.FileColumns.MEDIA_TYPE
			+ "="
			+ MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
	
	private static final String[] PROJECTION_IMAGE = new String[] {
			MediaStore.Files.FileColumns._ID,
			MediaStore.Files.FileColumns.DATA,
			MediaStore.Files.FileColumns.DATE_MODIFIED,
			MediaStore.Files.FileColumns.SIZE };

	private static final String[] PROJECTION_VIDEO = new String[] {
			MediaStore.Files.FileColumns._ID,
			MediaStore.Files.FileColumns.DATA,
			MediaStore.Files.FileColumns.DATE_MODIFIED,
			MediaStore.Files.FileColumns.SIZE };

	private static final Uri FILES_URI = MediaStore.Files
			.getContentUri("external");
    private String mTitle;
	/**
	 * fragmentType 0 loads images and 1 loads videos, as chosen in setLoader and setEmptyView.
	 */
	public static FileSelectGridFragment newInstance(Context context,
			int parentId, String name, int fragmentType,int locationType) {
		final FileSelectGridFragment list = new FileSelectGridFragment();
		final Bundle args = new Bundle();
		args.putInt(ITEMID, parentId);
		args.putString(FOLDERNAME, name);
		args.putInt("type_fragment", fragmentType);
		args.putInt(LOCATIONTYPE, locationType);
		list.setArguments(args);
		return list;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// getArguments must be non-null here, so the fragment has to be created through
		// newInstance.
		final Bundle args = getArguments();
		mParentId = args.getInt(ITEMID);
		mTitle = args.getString(FOLDERNAME);
		mLocationType = args.getInt(LOCATIONTYPE);
		mFragmentType = args.getInt("type_fragment", 0);
		
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void setLoader() {
		if (mFragmentType == 0) {
			this.projection = PROJECTION_IMAGE;
			this.sortOrder =  "_id DESC";
			this.mSelection = SELECTION_IMAGE;
		} else if (mFragmentType == 1) {
			this.projection = PROJECTION_VIDEO;
			this.sortOrder =  "_id DESC";
			this.mSelection = SELECTION_VIDEO;
		}
		// For example, parentId 42 gives selection args {"42"}, so only rows whose parent is 42
		// and whose media type matches are returned, newest _id first.
		this.mSelectionArgs = new String[] { Integer.toString(mParentId) };
		this.uri = FILES_URI;
	}
	
	@Override
	protected void setEmptyView() {
		// Only the video type sets its own empty image and text.
		if (mFragmentType == 0) {

		} else if (mFragmentType == 1) {

			mEmptyImage.setImageResource(R.drawable.ic_safebox_nothing);
			mEmptyText.setText(R.string.no_videos);
		}
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	protected CommonAdapter getAdapter(Cursor cursor) {
		// The adapter is built only on the first call and is put in select mode. Later calls
		// return that same instance.
		if (mAdapter == null) {
			mAdapter = new FileSelectAdapter(getActivity(), cursor, mAP,
					mCustView, mFragmentType, false, mHandler,false);
			mAdapter.setMode(OptionState.OPTION_SELECT);
	        }
	        return mAdapter;
	}
	
	@Override
	public void initCustActionBar(CustActionBar actionbar) {
		actionbar.setOnActionBarNotifyListener(mOnActionBarNotifyListener);
		actionbar
		.setActionBarMode(CustActionBar.ACTION_CUST_EDITOR);
		actionbar.setActionImageResource(CustActionBar.ACTION_CUST_ITEM_ID_ACTION1, R.drawable.menu_encrypt);
		actionbar.setActionVisibility(CustActionBar.ACTION_CUST_ITEM_ID_ACTION1, true);
		actionbar.setTitle(mTitle);
		actionbar.setActionVisibility(
				CustActionBar.ACTION_CUST_ITEM_ID_SELECT_ALL, true);
		
		
		// Sends 10001 at setup because nothing is selected yet.
		mHandler.sendEmptyMessage(10001);
		super.initCustActionBar(actionbar);
	}
	@Override
	public void onSafeboxItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		// The clicked view's tag must be a ViewHolder, since its fileID is the key in the
		// adapter's selected list.
		ViewHolder holder = (ViewHolder) view.getTag();
		long fileid = holder.fileID;
		if (mAdapter.isContainInSelectedList(fileid)) {
			mAdapter.removeSelectedItem(fileid);
			if (mAdapter.isSelectedListEmpty())
				mHandler.sendEmptyMessage(10001);
		} else {
			mAdapter.add2SelectedList(fileid);
			// The path check runs only when a file is added, so that the SD card prompt appears
			// before encryption is attempted.
			if(Utils.isNeedSdCardTipDialog(getActivity(), holder.strOscrPath)){
        		Utils.getSdCardUriDialog(getActivity(), this);
        	}
		}
		// Runs after either branch. For example, with 5 items and 5 selected it sends 10002, and
		// with 4 selected it sends 10001, so the handler always gets the latest state.
		if (mAdapter.getCount() == mAdapter.getSelectedList().size()) {
			mHandler.sendEmptyMessage(10002);
		} else {
			mHandler.sendEmptyMessage(10001);
		}
		
		mAdapter.notifyDataSetChanged();

	}
	
	private CustActionBar.OnActionBarNotifyListener mOnActionBarNotifyListener = new CustActionBar.OnActionBarNotifyListener() {

		@Override
		public void onActionBarClick(int id) {
			switch (id) {
			case CustActionBar.ACTION_CUST_ITEM_ID_BACK:
				if (getActivity() != null) {
					getActivity().onBackPressed();
				}
				break;
			// SELECT and SELECT_ALL both toggle between selecting every item and clearing the
			// selection.
			case CustActionBar.ACTION_CUST_ITEM_ID_SELECT:
				if (mAdapter != null) {
					if (!mAdapter.isSelecAll()) {
						mAdapter.selectAll();
						mHandler.sendEmptyMessage(10002);
					} else {
						mAdapter.unSelecAll();
						mHandler.sendEmptyMessage(10001);
					}
				}
				break;
			case CustActionBar.ACTION_CUST_ITEM_ID_ACTION1:
				
				// Encryption starts only when the selection is non-empty. Otherwise a short toast
				// is shown.
				if (mAdapter != null && mAdapter.getSelectedList() != null
						&& mAdapter.getSelectedList().size() > 0) {
					// This check uses the folder's location type, not the path of each selected
					// file.
					if(Utils.isNeedSdCardTipDialog(getActivity(), mLocationType)){
						Utils.getSdCardUriDialog(getActivity(), FileSelectGridFragment.this);
					}else{
						// The album id stays 1 when no activity is attached. Any attached host
						// must be a FileSelectActivity, or the cast throws.
						long AlbumId=1L;
						FileSelectActivity fa=(FileSelectActivity) getActivity();
						if(fa!=null)
						{
							AlbumId=fa.getAlbumID();
						}
						TaskDialog taskdialog = new TaskDialog(
								getFragmentManager(), mAdapter.getSelectedList(),
								mHandler, TaskDialog.MODE_ENCODE,
								mFragmentType,AlbumId);
						taskdialog.show(getFragmentManager(),"ENCODE");
					}
				} else {
					if (getActivity() != null) {
						SmartToast
								.makeText_2(getActivity(),
										getActivity().getString(R.string.no_select),
										Toast.LENGTH_SHORT).show();
					}
				}
							
				
				break;
            case CustActionBar.ACTION_CUST_ITEM_ID_SELECT_ALL:
            	if (mAdapter != null) {
             		if(!mAdapter.isSelecAll())
             		{
             			mAdapter.selectAll();
             			mHandler.sendEmptyMessage(10002);
             		}else{
                		mAdapter.unSelecAll();
                		mHandler.sendEmptyMessage(10001);
             		}
            	}
				break;
			default:
				break;
			}
		}

		@Override
		public void onActionBarModeChange(int oldMode, int newMode) {

		}
	};
	
	@Override
	protected void destroyLoader() {
		// Loader id 1 is the same id that intLoader starts.
		getLoaderManager().destroyLoader(1);
	}
	
	@Override
	protected void intLoader() {
		getLoaderManager().initLoader(1, null,
				this);
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent resultData) {
		switch (requestCode) {
		case Constants.REQ_PICK_SDCARD_PATH:
			// The result data contains a URI for the document or directory that
			// the user selected.
			if (resultCode == Activity.RESULT_OK) {
				Uri sdcardUri = resultData.getData();
				// Takes the last character of the returned path. A URI for the root of a volume
				// ends with ":".
				String sd = sdcardUri.getPath().substring(
						sdcardUri.getPath().length() - 1);
				// The URI is saved only when it points at a volume root and its path does not
				// contain "primary". In every other case the dialog is shown again.
				if (!":".equals(sd) || sdcardUri.getPath().contains("primary")) {
					Utils.getSdCardUriDialog(mActivity, this);
				}else{
					Utils.setSDCardURIPreference(mActivity,
							sdcardUri.toString());
				}
			}
			break;
		default:
			break;
		}
		// super runs for every request code, including after the SD card case.
		super.onActivityResult(requestCode,resultCode,resultData);
	}
}
