/*
 * Shows a list dialog of the albums in the Safebox album provider, with an extra "create album"
 * row placed first. A loader queries the albums and hands the cursor to AlbumAdapter, and a click
 * on a row acts on the id kept in that row's view tag. An existing album opens FileSelectActivity
 * for that album. The create row opens a second dialog that inserts a new album and then opens
 * FileSelectActivity for it. The "type_fragment" argument passed to newInstance is forwarded to
 * FileSelectActivity as "from_fragment_type".
 */
package com.melrolia.safebox.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LoaderManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolia.safebox.R;
import com.melrolia.safebox.activity.BaseActivity;
import com.melrolia.safebox.activity.FileSelectActivity;
import com.melrolia.safebox.contacts.utils.Utils;
import com.melrolia.safebox.provider.Safebox;
import com.melrolia.safebox.util.SmartToast;
import com.melrolia.safebox.view.SafeEditText;

public class AlbumChooseDialog extends BaseDialogFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {
	private static final String TAG = "ChosseAlbumDialog";

	protected ListView mListViewAlbum;
	protected AlbumAdapter mAdapter;
	protected ListView mListViewCreat;
	protected ArrayAdapter<String> mAdapterCreat;
	protected int mDialogType;
	protected AlertDialog mChooseDialog;

	protected String sortOrder;
	protected String[] projection;
	protected String mSelection;
	protected String[] mSelectionArgs;
	protected Uri uri;

	private static final int LOADERID_ALBUM = 1;

	/**
	 * Stores type under "type_fragment"; startFileSelect reads it back and launches nothing when
	 * the arguments are missing.
	 */
	public static AlbumChooseDialog newInstance(int type) {
		AlbumChooseDialog dialog = new AlbumChooseDialog();
		Bundle args = new Bundle();
		args.putInt("type_fragment", type);
		dialog.setArguments(args);
		return dialog;
	}

	/**
	 * Builds the chooser around the album ListView and starts the loader. Rows appear once
	 * onLoadFinished sets the adapter, and Cancel dismisses the whole fragment.
	 */
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater factory = LayoutInflater.from(getActivity());
		if (Utils.hasLollipop()) {
			Context contextTheme = new ContextThemeWrapper(getActivity(),
					R.style.CustomDialogTheme);
			factory = LayoutInflater.from(contextTheme);
		}
		View view = factory.inflate(R.layout.choose_album_dialog, null);
		mListViewAlbum = (ListView) view.findViewById(R.id.listview_album);
		// initLoader registers this fragment as the callbacks, so onCreateLoader runs and fills
		// the query fields from setLoader.
		intLoader();

		AlertDialog.Builder albumDialogBuilder = new AlertDialog.Builder(
				getActivity());
		if (Utils.hasLollipop()) {
			albumDialogBuilder = new AlertDialog.Builder(getActivity(),
					R.style.CustomDialogTheme);
		}
		mChooseDialog = albumDialogBuilder
				.setView(view)
				.setTitle(R.string.album_select_dialog_title)
				.setNegativeButton(R.string.pwb_account_menu_cancel,
						new DialogInterface.OnClickListener() {

							public void onClick(
									DialogInterface dialoginterface, int i) {
								AlbumChooseDialog.this.dismiss();
							}
						}).create();
		return mChooseDialog;
	}

	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}

	protected void destroyLoader() {
		getLoaderManager().destroyLoader(LOADERID_ALBUM);
	}

	/**
	 * Starts the album loader under LOADERID_ALBUM, or reconnects to an existing one with that id,
	 * with this fragment as the callbacks.
	 */
	protected void intLoader() {
		getLoaderManager().initLoader(LOADERID_ALBUM, null, this);
	}

	/**
	 * Query parameters read by onCreateLoader: every album row, in ascending _id order. It is
	 * protected, so a subclass can narrow the query by overriding it.
	 */
	protected void setLoader() {
		sortOrder = "_id ASC";
		projection = Safebox.Album.Projection;
		mSelection = null;
		mSelectionArgs = null;
		uri = Safebox.Album.CONTENT_URI;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// setLoader must run before the CursorLoader is built, because the constructor reads the
		// fields that it fills.
		setLoader();
		return new CursorLoader(getActivity(), uri, projection, mSelection,
				mSelectionArgs, sortOrder);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// A null or closed cursor clears the adapter. A cursor with no rows still gets the adapter,
		// whose first row creates an album.
		if (cursor == null || cursor.isClosed()) {
			if (mAdapter != null)
				mAdapter.setCursor(null);
			return;
		}
		cursor.getCount();

		// The adapter is created once and then reused, and each new load only swaps its cursor.
		if (mAdapter == null) {
			mAdapter = new AlbumAdapter(getActivity());
			mAdapter.setCursor(cursor);
		} else {
			mAdapter.setCursor(cursor);
		}

		// The adapter and click listener are set again on every load, which is harmless because
		// each call replaces the previous one.
		mListViewAlbum.setAdapter(mAdapter);
		mListViewAlbum.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The chooser is dismissed before acting, so both the create dialog and
				// FileSelectActivity open without it on screen.
				mChooseDialog.dismiss();
				AlbumViewHolder albumHolder = (AlbumViewHolder) view.getTag();
				// Album id 0 marks the "create album" entry
				if (albumHolder.albumId == 0) {
					showCreatDialog();
				} else {
					startFileSelect(albumHolder.albumId, albumHolder.albumName);
				}
			}
		});
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference before the loader releases the cursor, so the list stops
		// reading it.
		if (mAdapter != null) {
			mAdapter.setCursor(null);
		}
	}

	@Override
	public void onDestroy() {
		// Destroying the loader here stops further callbacks into a fragment whose views are gone.
		destroyLoader();
		super.onDestroy();
	}

	/**
	 * Separate dialog for naming a new album. The Cancel button dismisses this fragment as well.
	 */
	private void showCreatDialog() {
		LayoutInflater factory = LayoutInflater.from(getActivity());
		if (Utils.hasLollipop()) {
			Context contextTheme = new ContextThemeWrapper(getActivity(),
					R.style.EditDialogTheme);
			factory = LayoutInflater.from(contextTheme);
		}
		View view = factory.inflate(R.layout.album_create_dialog, null);
		final SafeEditText editTextView = (SafeEditText) view
				.findViewById(R.id.nameEditText);
		editTextView.setMaxTextCnt(8);
		editTextView.setShowToast(true);

		AlertDialog.Builder showCreatDialogBuilder = new AlertDialog.Builder(
				getBaseContext());
		if (Utils.hasLollipop()) {
			showCreatDialogBuilder = new AlertDialog.Builder(getBaseContext(),
					R.style.CustomDialogTheme);
		}
		Dialog creatDialog = showCreatDialogBuilder
				.setView(view)
				.setTitle(R.string.album_create)
				.setNegativeButton(R.string.pwb_account_menu_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

								AlbumChooseDialog.this.dismiss();

							}
						})
				.setPositiveButton(R.string.fih_file_browser_okbtn_txt,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

								// The name is trimmed, so a name of only spaces counts as empty
								// and is rejected with album_name_empty.
								String strNewName = editTextView.getText()
										.toString().trim();
								Uri uri = com.melrolia.safebox.provider.Safebox.Album.CONTENT_URI;
								ContentValues values = new ContentValues();
								if (strNewName == null
										|| strNewName.equals("")) {
									SmartToast.makeText(getBaseContext(),
											R.string.album_name_empty,
											Toast.LENGTH_SHORT).show();
								} else {

									values.put("album_name", strNewName);
									// creat_time and edit_time come from two separate clock reads,
									// so they can differ by a millisecond.
									values.put("creat_time",
											System.currentTimeMillis());
									values.put("edit_time",
											System.currentTimeMillis());
									Uri insertedUri = getBaseContext()
											.getContentResolver().insert(uri,
													values);
									// The new id is taken from the last segment of the returned
									// Uri. An id of -1 is shown as the album_repeat message, and
									// any other id opens file selection for the new album.
									long album_id = ContentUris
											.parseId(insertedUri);
									if (album_id == -1) {
										SmartToast
												.makeText(
														getBaseContext(),
														R.string.album_repeat,
														Toast.LENGTH_SHORT)
												.show();
									} else {
										startFileSelect(album_id, strNewName);
									}
								}

							}
						}).create();
		creatDialog.show();
	}

	/**
	 * Without fragment arguments nothing is launched. The album_name extra is added only when the
	 * name is non-empty, and file_type is always 0.
	 */
	private void startFileSelect(long albumID, String albumName) {
		Bundle args = getArguments();
		if (args != null) {
			int fragmentType = args.getInt("type_fragment");

			Intent intent = new Intent(getBaseContext(),
					FileSelectActivity.class);
			intent.putExtra("from_fragment_type", fragmentType);
			intent.putExtra("file_type", 0);
			intent.putExtra("album_id", albumID);
			if (albumName != null && !albumName.isEmpty()) {
				intent.putExtra("album_name", albumName);
			}

			((BaseActivity) getBaseContext()).startActivity2(intent);
		}
	}

	/**
	 * Dismisses this dialog fragment whichever row is clicked.
	 */
	public AdapterView.OnItemClickListener mClickListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> listView, View view,
				int position, long id) {

			AlbumChooseDialog.this.dismiss();

		}
	};

	/**
	 * Album id and display name built by getItem. Id 0 stands for the "create album" row.
	 */
	class AlbumViewItem {
		public Long albumId;
		public String albumName;
	}

	/**
	 * Lists one row per cursor album plus the leading create row. The adapter never closes
	 * cursors, because the loader that supplied them manages them.
	 */
	public class AlbumAdapter extends BaseAdapter {
		private Context mCtx;
		private Cursor mCursor;

		public AlbumAdapter(Context c) {
			mCtx = c;
		}

		/**
		 * Replaces the cursor and refreshes the list at once. Null is allowed and leaves only the
		 * create row.
		 */
		public void setCursor(Cursor cursor) {
			mCursor = cursor;
			notifyDataSetChanged();
		}

		public int getCount() {
			// The extra row is the create entry. For example, 3 albums give 4 rows, and a null
			// cursor gives 1.
			return (mCursor == null ? 0 : mCursor.getCount()) + 1;
		}

		public AlbumViewItem getItem(int position) {
			AlbumViewItem item = null;
			// Positions 0 to count are valid. Beyond that, or when the cursor is null or closed,
			// the result is null.
			if ((mCursor == null) || (mCursor.isClosed())
					|| (mCursor.getCount() < position)) {
				return item;
			}
			item = new AlbumViewItem();
			// Position 0 is the "create album" entry; albums follow it
			if (position == 0) {
				item.albumName = getString(R.string.album_create);
				item.albumId = (long) position;
			} else {
				// Row positions are shifted by one because of the create row. For example,
				// position 2 reads cursor row 1.
				boolean moved = mCursor.moveToPosition(position - 1);
				if (!moved) {
					return null;
				}
				item.albumName = mCursor
						.getString(mCursor
								.getColumnIndex("album_name"));
				item.albumId = mCursor.getLong(mCursor
						.getColumnIndex("_id"));
				// The stored default name "My Album" is replaced by the localized album_default
				// string for display.
				if (item.albumName.equals("My Album")) {
					item.albumName = getString(R.string.album_default);
				}
			}
			return item;
		}

		/**
		 * The id is the list position. Click handling relies on the album id stored in the view
		 * tag instead.
		 */
		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A new holder is made for every call and stored as the view's tag. The tag is set
			// only when getItem returns an item.
			AlbumViewHolder holder = new AlbumViewHolder();
			if (convertView == null) {
				convertView = LayoutInflater.from(mCtx).inflate(
						android.R.layout.simple_list_item_1, parent, false);
			}
			holder.albumNameView = (TextView) convertView
					.findViewById(android.R.id.text1);
			AlbumViewItem item = getItem(position);
			if (item != null) {
				holder.albumId = item.albumId;
				holder.albumName = item.albumName;
				holder.albumNameView.setText(item.albumName);
				convertView.setTag(holder);
			}
			return convertView;
		}
	}

	class AlbumViewHolder {
		public TextView albumNameView;
		public Long albumId;
		public String albumName;
	}
}
