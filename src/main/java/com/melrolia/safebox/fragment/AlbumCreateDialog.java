/*
 * Shows one dialog that either creates an album or renames one, depending on the "dialog_type"
 * argument. newInstance stores the type, album id and current name, and onCreateDialog reads them
 * back into fields before building the view. On OK, create inserts a row into the album provider
 * and opens FileSelectActivity for the new id. Rename instead updates album_name and edit_time for
 * the stored _id and then dismisses. The dialog is also shown directly from onCreateDialog.
 */
package com.melrolia.safebox.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolia.safebox.R;
import com.melrolia.safebox.activity.BaseActivity;
import com.melrolia.safebox.activity.FileSelectActivity;
import com.melrolia.safebox.contacts.utils.Utils;
import com.melrolia.safebox.provider.Safebox;
import com.melrolia.safebox.util.SmartToast;
import com.melrolia.safebox.view.SafeEditText;

public class AlbumCreateDialog extends BaseDialogFragment {
	/**
	 * The default covers the time before onCreateDialog reads "dialog_type", and a missing key
	 * also falls back to DIALOG_CREATE.
	 */
	protected int mDialogType = DIALOG_CREATE;
	protected AlertDialog mCreateDialog;
	protected ArrayAdapter<String> mAdapterCreat;
	private static final String TAG = "AlbumCreateDialog";

	public static final int DIALOG_CREATE = 1;
	public static final int DIALOG_RENAME = 2;
	/**
	 * Filled from the "album_id" argument and read again from the arguments before a rename, and 0
	 * when none was given.
	 */
	protected long mRenameAlbumId = 0;
	protected String mAlbumName;

	/**
	 * Create-only form: the album id is 0 and the name is empty, so a rename needs the
	 * three-argument overload.
	 */
	public static AlbumCreateDialog newInstance(int type) {
		String album_name = "";
		int albumId = 0;
		return newInstance(type, albumId, album_name);
	}

	public static AlbumCreateDialog newInstance(int type, long albumId,
			String albumName) {
		AlbumCreateDialog frag = new AlbumCreateDialog();
		Bundle args = new Bundle();
		args.putInt("dialog_type", type);
		args.putLong("album_id", albumId);
		args.putString("album_name", albumName);
		frag.setArguments(args);
		return frag;
	}

	/**
	 * Without arguments no dialog is built. With DIALOG_RENAME the field is prefilled with the
	 * current name and the title becomes album_edit.
	 */
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		if (args == null) {
			return null;
		}

		mDialogType = args.getInt("dialog_type", DIALOG_CREATE);
		mRenameAlbumId = args.getLong("album_id", 0);
		mAlbumName = args.getString("album_name", "");

		LayoutInflater factory = LayoutInflater.from(getActivity());
		if (Utils.hasLollipop()) {
			Context contextTheme = new ContextThemeWrapper(getActivity(),
					R.style.EditDialogTheme);
			factory = LayoutInflater.from(contextTheme);
		}
		View view = factory.inflate(R.layout.album_create_dialog, null);
		TextView nameTextView = (TextView) view.findViewById(R.id.nameText);
		final SafeEditText editTextView = (SafeEditText) view.findViewById(R.id.nameEditText);
		editTextView.setMaxTextCnt(8);
		editTextView.setShowToast(true);

		int titleId = 0;
		if (mDialogType == DIALOG_CREATE) {
			titleId = R.string.album_create;
		} else if (mDialogType == DIALOG_RENAME) {
			titleId = R.string.album_edit;
			editTextView.setText(mAlbumName);
		}

		AlertDialog.Builder albumDialogBuilder = new AlertDialog.Builder(
				getActivity());
		if (Utils.hasLollipop()) {
			albumDialogBuilder = new AlertDialog.Builder(getActivity(),
					R.style.CustomDialogTheme);
		}

		mCreateDialog = albumDialogBuilder
				.setView(view)
				.setTitle(titleId)
				.setNegativeButton(R.string.pwb_account_menu_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

								AlbumCreateDialog.this.dismiss();

							}
						})
				.setPositiveButton(R.string.fih_file_browser_okbtn_txt,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// The soft keyboard is hidden before the result is handled, so it
								// is already closed when the dialog or the next screen changes.
								InputMethodManager imm = (InputMethodManager) getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(editTextView.getWindowToken(), 0);
								String strNewName = editTextView.getText()
										.toString().trim();
								Uri uri = Safebox.Album.CONTENT_URI;
								ContentValues values = new ContentValues();
								// The trimmed name must be non-empty, otherwise album_name_empty
								// is shown and nothing is written.
								if (strNewName == null
										|| strNewName.equals("")) {
									SmartToast.makeText(getBaseContext(),
											R.string.album_name_empty,
											Toast.LENGTH_SHORT).show();
								} else {
									if (mDialogType == DIALOG_CREATE) {
										values.put("album_name", strNewName);
										values.put("creat_time",
												System.currentTimeMillis());
										values.put("edit_time",
												System.currentTimeMillis());
										Uri insertedUri = getBaseContext()
												.getContentResolver().insert(
														uri, values);
										// The id is parsed from the returned Uri. An id of -1
										// shows album_repeat, and any other id opens file
										// selection for the new album.
										long album_id = ContentUris
												.parseId(insertedUri);
										if (album_id == -1) {
											SmartToast.makeText_2(
													getActivity(),
													getResources()
															.getString(R.string.album_repeat),
													Toast.LENGTH_SHORT).show();
										} else {
											startFileSelect(album_id);
										}
									} else {
										if (getArguments() != null) {

											// The id is read from the arguments again rather than
											// from the field, with 0 when the key is absent.
											mRenameAlbumId = getArguments()
													.getLong("album_id", 0);
											// Album id 1 is not updated, but the dialog is still
											// dismissed below.
											if (mRenameAlbumId != 1) {
												values.put("album_name",
														strNewName);
												values.put("edit_time",
														System.currentTimeMillis());
												int count = getBaseContext()
														.getContentResolver()
														.update(uri,
																values,
																"_id=?",
																new String[] { String
																		.valueOf(mRenameAlbumId) });
												// Only a result of -1 shows rename_fail. A count of
												// 0 rows produces no message.
												if (count == -1) {
													SmartToast
															.makeText(
																	getBaseContext(),
																	R.string.rename_fail,
																	Toast.LENGTH_SHORT)
															.show();
												}
											}
											AlbumCreateDialog.this.dismiss();
										}
									}

								}

							}
						}).create();
		mCreateDialog.show();
		return mCreateDialog;
	}

	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}

	/**
	 * Standalone create dialog using getActivity() for its builder and resolver. The trimmed name
	 * is inserted without the empty check done in onCreateDialog, and an id of -1 shows
	 * album_repeat.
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
				getActivity());
		if (Utils.hasLollipop()) {
			showCreatDialogBuilder = new AlertDialog.Builder(getActivity(),
					R.style.CustomDialogTheme);
		}
		Dialog creatDialog = showCreatDialogBuilder
				.setView(view)
				.setTitle(R.string.album_create)
				.setNegativeButton(R.string.pwb_account_menu_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

								AlbumCreateDialog.this.dismiss();

							}
						})
				.setPositiveButton(R.string.fih_file_browser_okbtn_txt,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								InputMethodManager imm = (InputMethodManager) getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(editTextView.getWindowToken(), 0);
								String strNewName = editTextView.getText()
										.toString().trim();
								Uri uri = com.melrolia.safebox.provider.Safebox.Album.CONTENT_URI;
								ContentValues values = new ContentValues();
								values.put("album_name", strNewName);
								values.put("creat_time",
										System.currentTimeMillis());
								values.put("edit_time",
										System.currentTimeMillis());
								Uri insertedUri = getActivity()
										.getContentResolver().insert(uri,
												values);
								long album_id = ContentUris
										.parseId(insertedUri);
								if (album_id == -1) {
									SmartToast
											.makeText_2(
													getActivity(),
													getResources()
															.getString(R.string.album_repeat),
													Toast.LENGTH_SHORT).show();
								} else {
									startFileSelect(album_id);
								}
							}
						}).create();
		creatDialog.show();
	}

	/**
	 * Launches file selection with file_type 0 and the album id only, with no fragment type or
	 * album name extra. It requires the hosting activity to be a BaseActivity.
	 */
	private void startFileSelect(long albumID) {
		Intent intent = new Intent(getActivity(), FileSelectActivity.class);
		intent.putExtra("file_type", 0);
		intent.putExtra("album_id", albumID);
		((BaseActivity) getActivity()).startActivity2(intent);
	}
}
