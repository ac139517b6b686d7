/*
 * Takes files that another app shares through a send or send-multiple intent and encrypts them
 * into the app once the user confirms. onCreate first checks that write permission to external
 * storage is held. If it is not, it asks for it and, once granted, restarts itself with the same
 * intent. With permission held, it sorts each shared URI into image, video or plain-file lists,
 * totals them, and then either asks for an SD card folder grant or shows the confirmation dialog.
 * Confirming runs DoTask off the UI thread, which does images, then videos, then plain files.
 * DoTask updates the shared counters and a progress dialog through a handler, and onPostExecute
 * picks a result toast from those counters and finishes the activity.
 */
package com.melrolia.safebox.share;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentProviderClient;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import com.melrolia.safebox.R;
import com.melrolia.safebox.contacts.utils.Utils;
import com.melrolia.safebox.filescanner.FileDataBase;
import com.melrolia.safebox.model.EncryptUtils;
import com.melrolia.safebox.model.FileEncryptUtils;
import com.melrolia.safebox.util.Constants;
import com.melrolia.safebox.util.LogUtils;
import com.melrolia.safebox.util.MyAsyncTask;
import com.melrolia.safebox.util.SDCardUtils;

import java.io.File;
import java.util.ArrayList;

public class ShareSolveActivity extends Activity {
	private static final String TAG = "ShareSolveActivity";

	/**
	 * Built once by createDownloadDlg, shown when the user confirms, and dismissed and cleared in
	 * onDestroy.
	 */
	private ProgressDialog mDownloadDialog;
	private Context mContext;
	/**
	 * Set on the UI thread by the progress dialog's cancel button. The encode loops check it
	 * before each item, so an item already being encrypted runs to its end.
	 */
	private boolean mIsCancel = false;

	/**
	 * Failed-item count, raised only inside DoTask. So when onCreate subtracts it from the total,
	 * it is still zero.
	 */
	private int mErrorCount = 0;
	/**
	 * Album id given to every EncryptUtils the task creates.
	 */
	protected long mAlbumID = 1L;
	/**
	 * The image, video and file counts are set from the list sizes in onCreate. The encode loops
	 * use them as bounds, so the cancel button's reset to zero also ends a running loop and makes
	 * doEncode skip types not yet started.
	 */
	private int mImageSize = 0;
	private int mVideoSize = 0;
	private int mFileSize = 0;

	/**
	 * mFileUri gathers non-media content URIs, but plain-file encryption reads only mFilePath.
	 */
	private ArrayList<Uri> mImageUri = null, mVideoUri = null, mFileUri = null;
	private ArrayList<String> mImagePath = null, mVideoPath = null,
			mFilePath = null;
	private FileEncryptUtils mFileEncrypt = null;
	/**
	 * Number of items the task is expected to handle. finishFileSize counts those that succeeded;
	 * both feed the progress text and the result toast.
	 */
	private int totleFileSize = 0;
	private int finishFileSize = 0;
	/**
	 * Items skipped for exceeding the size limit. onPostExecute uses it only when exactly one item
	 * was shared.
	 */
	private int mLargeSizeError = 0;
	/**
	 * The first code is used for a direct permission request. The second is used after the
	 * rationale dialog, and only that path finishes the activity on denial without offering
	 * settings.
	 */
	private static final int MY_PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE = 0;
	private static final int MY_PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_AGAIN = 1;

	private DoTask mTask;
	/**
	 * Kept so the same share can be replayed by shareByItself once permission is granted.
	 */
	private Intent shareIntent;
	/**
	 * Creates the dialog only on first call and returns the same instance after that. Its initial
	 * message reads 0 of the total, so totleFileSize must already be set. It cannot be dismissed
	 * with back; its cancel button stops the work by setting the flag, zeroing the type counts and
	 * telling any running file encryption to stop.
	 */
	private ProgressDialog createDownloadDlg() {
		String message = getString(R.string.encode_msg, "0/" + totleFileSize);
		if (null == mDownloadDialog) {
			if (Utils.hasLollipop()) {
				mDownloadDialog = new ProgressDialog(mContext, R.style.CustomDialogTheme);
			} else {
				mDownloadDialog = new ProgressDialog(mContext, ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
			}
			mDownloadDialog.setTitle(getString(R.string.encode_title));
			mDownloadDialog.setMessage(message);
			mDownloadDialog.setCancelable(false);
			mDownloadDialog.setButton(getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							mIsCancel = true;
							mImageSize = 0;
							mVideoSize = 0;
							mFileSize = 0;
							if (null != mFileEncrypt) {
								mFileEncrypt.setCancel();
							}
						}
					});
		}
		return mDownloadDialog;
	}

	public static final int SEND_SINGLE = 1;
	public static final int SEND_MULTIPLE = 2;

	/**
	 * Looks up an absolute path by exact DATA match, first in the image table and then in the
	 * video table. A match adds the content URI (the table URI with the row id appended, e.g. id
	 * 42 gives …/media/42) plus the path to that type's lists and returns 1 or 2. No match adds
	 * the path to mFilePath and returns 3. An exception returns 0 and adds nothing.
	 */
	private int CheckFileTypeInDataBase(String path) {
		Cursor c = null;
		String _id = MediaStore.MediaColumns._ID;
		String dataString =  MediaStore.MediaColumns.DATA;
		try{
			/* check image path */
			Uri imageContentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			String IMAGE_SELECTION = dataString + " = " + com.melrolia.safebox.util.Utils.getDBString(path);
			String[] image_projection = { _id, dataString };

			c = mContext.getContentResolver().query(imageContentUri,
					image_projection, IMAGE_SELECTION, null, null);

			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
				long id = c.getLong(c.getColumnIndex(_id));
				Uri uri = ContentUris.withAppendedId(imageContentUri, id);
				mImageUri.add(uri);
				mImagePath.add(path);
				return 1;
			} else {
				// Closed here because the variable is reused for the video query. The finally
				// block closes whichever cursor is left open.
				if (c != null) {
					c.close();
				}
				/* check video path */
				Uri videoContentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				String VIDEO_SELECTION = dataString + " = " + com.melrolia.safebox.util.Utils.getDBString(path);
				String[] video_Projection = { _id, dataString };
				c = mContext.getContentResolver().query(videoContentUri,
						video_Projection, VIDEO_SELECTION, null, null);
				if (c != null && c.getCount() > 0) {
					c.moveToFirst();
					long id = c.getLong(c.getColumnIndex(_id));
					Uri uri = ContentUris.withAppendedId(videoContentUri, id);
					mVideoUri.add(uri);
					mVideoPath.add(path);
					return 2;
				} else {
					/* check normal file path */
					mFilePath.add(path);
					return 3;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Resolves a non-media content URI to its file path via the DATA column of its first row. If
	 * no path comes back, including when the query throws, it shows a toast and finishes. onCreate
	 * notices that through isFinishing.
	 */
	private void getFilePathInDataBase(Uri contentUri){
		String _data = MediaStore.MediaColumns.DATA;
		String path = null;
		Cursor c = null;
		try {
		c = mContext.getContentResolver().query(contentUri, null, null, null, null);
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			path = c.getString(c.getColumnIndex(_data));
		}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (null != c){
				c.close();
			}
		}
		
		if (null != path) {
			mFilePath.add(path);
		}else {
			Toast.makeText(this, getString(R.string.share_fail_nonsupport),
					Toast.LENGTH_LONG).show();
			finish();
		}
	}

    /**
     * Reads the URI's file path the same way as getFilePathInDataBase and asks SDCardUtils whether
     * it lies on a removable SD card. Returns false when the query fails or yields no path.
     */
    private boolean checkURIisSDCardPath(Context context, Uri contentUri){
        boolean isSD = false;
        String _data = MediaStore.MediaColumns.DATA;
        String path = null;
        Cursor c = null;
        try {
        	c = mContext.getContentResolver().query(contentUri, null, null, null, null);
        	if (c != null && c.getCount() > 0) {
        		c.moveToFirst();
        		path = c.getString(c.getColumnIndex(_data));
        	}
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null){
                c.close();
            }
        }

        if (!TextUtils.isEmpty(path)){
            isSD = SDCardUtils.checkIsSDPath(context, path);
        }

        return isSD;
    }

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set first because every helper queries through mContext.
		mContext = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Intent intent = getIntent();
		shareIntent = getIntent();
		// The lists are created before the permission branch, so they exist even on the path that
		// only asks for permission.
		mImageUri = new ArrayList<Uri>();
		mVideoUri = new ArrayList<Uri>();
		mFileUri = new ArrayList<Uri>();
		mImagePath = new ArrayList<String>();
		mVideoPath = new ArrayList<String>();
		mFilePath = new ArrayList<String>();
		
		// Without permission on Marshmallow and later, no URI is classified here. The share is
		// replayed from scratch after the grant.
		if (Utils.hasMarshmallow() && ContextCompat.checkSelfPermission(getApplicationContext(),
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			permissionCheck();
		} else {
		if (intent.getAction().equals(Intent.ACTION_SEND)) {
			Parcelable streamUri = intent
					.getParcelableExtra(Intent.EXTRA_STREAM);

			if (streamUri != null) {
				// URIs that contain the app's own package marker are refused as already encrypted.
				if (streamUri.toString().contains(".com.melrolia.safebox")) {
					Toast.makeText(this,
							getString(R.string.share_fail_encrypted),
							Toast.LENGTH_LONG).show();
					finish();
				} else if (streamUri.toString().contains("content://")) {
					if (streamUri.toString().contains("media/external/images")) {
						mImageUri.add((Uri) streamUri);
					} else if (streamUri.toString().contains(
							"media/external/video")) {
						mVideoUri.add((Uri) streamUri);
					} else {
						mFileUri.add((Uri) streamUri);
						getFilePathInDataBase((Uri) streamUri);
					}
					isSDCardPath = checkURIisSDCardPath(mContext, (Uri) streamUri);
				} else if (streamUri.toString().contains("file://")) {
					CheckFileTypeInDataBase(Uri.decode(streamUri.toString().substring(7)));
					isSDCardPath = SDCardUtils.checkIsSDPath(mContext, streamUri.toString().substring(7));
				} else {
					Toast.makeText(this, getString(R.string.share_fail),
							Toast.LENGTH_LONG).show();
					finish();
				}
			} else {
				Toast.makeText(this, getString(R.string.share_fail_nonsupport),
						Toast.LENGTH_LONG).show();
				finish();
			}
		} else if (intent.getAction().equals(Intent.ACTION_SEND_MULTIPLE)) {
			ArrayList<Parcelable> listUri = intent
					.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			// An empty list gets the unsupported toast; a non-empty one is processed item by item.
			if (!listUri.isEmpty()) {
				if (listUri.size() > 0) {
					for (int i = 0; i < listUri.size(); i++) {
						if (listUri.get(i).toString()
								.contains(".com.melrolia.safebox")) {
							Toast.makeText(
									this,
									getString(R.string.share_fail_encrypted),
									Toast.LENGTH_LONG).show();
							finish();
						} else if (listUri.get(i).toString()
								.contains("content://")) {
							if (listUri.get(i).toString()
									.contains("media/external/images")) {
								mImageUri.add((Uri) listUri.get(i));
							} else if (listUri.get(i).toString()
									.contains("media/external/video")) {
								mVideoUri.add((Uri) listUri.get(i));
							} else {
								mFileUri.add((Uri) listUri.get(i));
								getFilePathInDataBase((Uri) listUri.get(i));
							}
							// Once one item is found on the SD card, the check is skipped for the
							// rest.
							if (!isSDCardPath){
							    isSDCardPath = checkURIisSDCardPath(mContext, (Uri) listUri.get(i));
							}
						} else if (listUri.get(i).toString()
								.contains("file://")) {
							CheckFileTypeInDataBase(Uri.decode(listUri.get(i).toString().substring(7)));
							if (!isSDCardPath){
							    isSDCardPath = SDCardUtils.checkIsSDPath(mContext, listUri.get(i).toString().substring(7));
							}
						} else {
							Toast.makeText(this,
									getString(R.string.share_fail),
									Toast.LENGTH_LONG).show();
							finish();
						}
					}
				}
			} else {
				Toast.makeText(this, getString(R.string.share_fail_nonsupport),
						Toast.LENGTH_LONG).show();
				finish();
			}
		} else {
			Toast.makeText(this, getString(R.string.share_fail),
					Toast.LENGTH_LONG).show();
			finish();
		}
		// Catches every finish() above, including the one inside getFilePathInDataBase, so no
		// dialog is shown for a rejected share.
		if (isFinishing()) {
			return;
		}
		mImageSize = mImageUri.size();
		mVideoSize = mVideoUri.size();
		mFileSize = mFilePath.size();
		// For example, 2 images, 1 video and 3 files give a total of 6.
		totleFileSize = mImageSize + mVideoSize + mFileSize - mErrorCount;

            // SD card items need a folder grant first; its result comes back in onActivityResult.
            // On KitKat, SD card items are refused outright. Otherwise the progress dialog must be
            // created before the confirmation dialog, because the confirm button shows
            // mDownloadDialog.
            if (com.melrolia.safebox.util.Utils.isNeedSdCardTipDialog(mContext, 1) && isSDCardPath) {
                com.melrolia.safebox.util.Utils.getSdCardUriDialog(mContext, this, true);
            } else if (com.melrolia.safebox.util.Utils.isKitKat() && isSDCardPath) {
                Toast.makeText(this,
                        getString(R.string.share_not_support_kitKat),
                        Toast.LENGTH_LONG).show();
                finish();
                return;
            } else {
                createDownloadDlg();
                encryptShareFileDialog();
            }
        }
    }

	/**
	 * When the platform says a rationale should be shown, an explanation dialog comes first. Its
	 * accept button requests with the second code, and declining or pressing back finishes with a
	 * toast. Otherwise the request goes out directly with the first code.
	 */
	private void permissionCheck() {
		if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this, ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
			if (Utils.hasLollipop()) {
				builder = new AlertDialog.Builder(this, R.style.CustomDialogTheme);
			}
			builder.setTitle(getString(R.string.app_name));
			builder.setMessage(R.string.permission_request).setCancelable(false);
			builder.setPositiveButton(R.string.understand, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					ActivityCompat.requestPermissions(ShareSolveActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_AGAIN);
				}
			});
			builder.setNegativeButton(R.string.permission_click_cance, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Toast.makeText(ShareSolveActivity.this, getString(R.string.share_no_permission), Toast.LENGTH_LONG).show();
					finish();
				}
			});
			
			AlertDialog dialog = builder.create();
			dialog.setCanceledOnTouchOutside(false);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					Toast.makeText(ShareSolveActivity.this, getString(R.string.share_no_permission), Toast.LENGTH_LONG).show();
					finish();
				}
			});
			dialog.show();
		} else {
			ActivityCompat.requestPermissions(ShareSolveActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE);
		}
	}

	/**
	 * Starts a fresh instance of this activity with the original intent, so onCreate classifies
	 * the share now that permission is held, and closes the current one.
	 */
	private void shareByItself() {
        if (shareIntent != null) {
            shareIntent.setClass(getApplicationContext(),
                    ShareSolveActivity.class);
            startActivity(shareIntent);
            finish();
        } else {
            Log.e(TAG, " shareIntent is null ");
        }

	}

	/**
	 * A grant under either code replays the share. A denial after the rationale dialog just
	 * finishes.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case MY_PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_AGAIN:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				if (shareIntent == null) {
					Toast.makeText(this, getString(R.string.share_again_permission), Toast.LENGTH_LONG).show();
				} else {
					shareByItself();
				}
			} else {
				Toast.makeText(this, getString(R.string.share_no_permission), Toast.LENGTH_LONG).show();
				finish();
			}
			break;
		case MY_PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE: 
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				if (shareIntent == null) {
					Toast.makeText(this, getString(R.string.share_again_permission), Toast.LENGTH_LONG).show();
					finish();
				} else {
					shareByItself();
				}
			} else {
				// After a denial, a false rationale answer means the system will not prompt again.
				// The user is then offered the app's settings screen; declining calls
				// finishAffinity, and pressing back just finishes.
				if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this, ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
					builder.setTitle(getString(R.string.app_name));
					String message = String.format(getResources().getString(R.string.permission_setting), getString(R.string.app_name));
					builder.setMessage(message).setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent();
							intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							Uri uri = Uri.fromParts("package", getPackageName(), null);
							intent.setData(uri);
							startActivity(intent);
							finish();
						}
					}).setNegativeButton(R.string.permission_click_cance, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Toast.makeText(ShareSolveActivity.this, getString(R.string.share_no_permission), Toast.LENGTH_LONG).show();
							finishAffinity();
						}
					});
					AlertDialog dialog = builder.create();
					dialog.setCanceledOnTouchOutside(false);
					dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							Toast.makeText(ShareSolveActivity.this, getString(R.string.share_no_permission), Toast.LENGTH_LONG).show();
							finish();
						}
					});
					dialog.show();
				} else {
					 Toast.makeText(this, getString(R.string.share_no_permission), Toast.LENGTH_LONG).show();
					 finish();

				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Confirm builds a new DoTask on the UI thread, starts it and shows the progress dialog.
	 * Cancel, back or a dismissal otherwise ends the activity without encrypting.
	 */
	private void encryptShareFileDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
		if (Utils.hasLollipop()) {
			builder = new AlertDialog.Builder(this, R.style.CustomDialogTheme);
		}
		builder.setTitle(R.string.share_encode_title);
		builder.setMessage(R.string.encode_msg_confirm);
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mTask = new DoTask(mContext);
						mTask.execute();
						mDownloadDialog.show();
						dialog.dismiss();
					}
				});

		builder.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});

		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		dialog.show();
	}

	/**
	 * The Boolean result is always true. The real outcome is read from the activity's counters,
	 * which the worker updates.
	 */
	class DoTask extends MyAsyncTask<Void, Long, Boolean> {
		private Context mContext;

		public DoTask(Context context) {
			mContext = context;
		}

		protected Boolean doInBackground(Void... params) {
			boolean result = true;
			doEncode();
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Full success requires zero errors and every item counted. For example, a total of 3
			// with 3 finished shows "3" plus the success text. The else branch first checks
			// cancel, then whether every item was either finished or failed. For example, total 4,
			// finished 3, errors 1 shows "1" plus the fail text. A lone oversized item gets its
			// own message, and any other mismatch gets the generic failure.
			if (mErrorCount <= 0 && (finishFileSize == totleFileSize)) {
				Toast.makeText(
						ShareSolveActivity.this,
						String.valueOf(finishFileSize)
								+ getString(R.string.share_success),
						Toast.LENGTH_LONG).show();
			} else {
				if (mIsCancel) {
					Toast.makeText(ShareSolveActivity.this,
							getString(R.string.share_cancel),
							Toast.LENGTH_LONG).show();
				} else if (finishFileSize + mErrorCount == totleFileSize) {
					if (mErrorCount > 0 && totleFileSize == 1
							&& mLargeSizeError == 1) {
						Toast.makeText(
								ShareSolveActivity.this,
								getString(R.string.large_size_share_fail_prompt),
								Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(
								ShareSolveActivity.this,
								String.valueOf(mErrorCount)
										+ getString(R.string.share_fail_prompt),
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(ShareSolveActivity.this,
							getString(R.string.share_fail), Toast.LENGTH_LONG)
							.show();
				}
			}
			finish();
		}

		/**
		 * Parses every row id up front and acquires one provider client that is released after the
		 * loop. For each image it reads the path, checks that the file exists, checks the 1 GiB
		 * limit (1073741824 bytes) and encrypts with init then onEnd. It then deletes the media
		 * row by id from the Files table. Encrypted items and items whose row has already vanished
		 * are removed from mImageUri at the end; failed ones stay.
		 */
		private void doImageEncode() {
			Uri imageContentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			String IMAGE_SELECTION = MediaStore.MediaColumns._ID + "=? ";
			String IMAGE_PATH = MediaStore.MediaColumns.DATA;
			long[] id = new long[mImageSize];
			ContentProviderClient providerClient = null;
			Uri uri;
			for (int k = 0; k < mImageSize; k++) {
				id[k] = ContentUris.parseId(mImageUri.get(k));
			}
			long index;
			ArrayList<Uri> deleteUri = new ArrayList<Uri>();
			providerClient = mContext.getContentResolver()
					.acquireContentProviderClient(imageContentUri);
			for (int i = 0; i < mImageSize; i++) {
				if (mIsCancel) {
					break;
				}
				index = id[i];
				uri = mImageUri.get(i);
				Cursor c = mContext.getContentResolver().query(uri, null, null,
						null, null);
				try {
					if (c != null && c.getCount() > 0) {
						c.moveToPosition(0);
						String o_path = c.getString(c
								.getColumnIndex(IMAGE_PATH));
						File file = new File(o_path);
						if (file.exists() && file.isFile()) {
							EncryptUtils entry = new EncryptUtils(mAlbumID);
							// A file of exactly 1073741824 bytes is already rejected.
							if (file.length() >= 1024l * 1024 * 1024) {
								LogUtils.logE(TAG, "src > 1GB---src:" + o_path);
								mLargeSizeError = mLargeSizeError + 1;
								mErrorCount = mErrorCount + 1;
								continue;
							} else if (!entry.init(mContext, o_path, EncryptUtils.IMAGE)) {
								mErrorCount = mErrorCount + 1;
								continue;
							} else {
                                entry.onEnd();
                            }
						} else {
							mErrorCount = mErrorCount + 1;
							continue;
						}
						// A failed delete is only logged; the item still counts as finished.
						if (null != providerClient) {
							try {
								providerClient.delete(
										MediaStore.Files.getContentUri("external"),
										IMAGE_SELECTION,
										new String[] { String.valueOf(index) });
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
						deleteUri.add(uri);
					} else {
						// no media record left: drop it without counting it
						deleteUri.add(uri);
						continue;
					}
				} catch (Exception e) {
					e.printStackTrace();
					mErrorCount = mErrorCount + 1;
					continue;
				} finally {
					if (c != null) {
						c.close();
					}
				}
				// Only a successful item reaches this point, since every failure path uses
				// continue. The message just makes the handler refresh the progress text.
				finishFileSize = finishFileSize + 1;
				Message msg = new Message();
				msg.what = 1;
				mDialogHanlder.sendMessage(msg);
			}
			if (null != providerClient) {
				providerClient.release();
			}
			mImageUri.removeAll(deleteUri);
		}

		/**
		 * Works the same way as doImageEncode, but over the video lists and with a video-type
		 * EncryptUtils.
		 */
		private void doVideoEncode() {
			Uri videoContentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			String VIDEO_SELECTION = MediaStore.MediaColumns._ID + "=? ";
			String VIDEO_PATH = MediaStore.MediaColumns.DATA;
			long[] id = new long[mVideoSize];
			ContentProviderClient providerClient = null;
			Uri uri;
			for (int k = 0; k < mVideoSize; k++) {
				id[k] = ContentUris.parseId(mVideoUri.get(k));
			}
			long index;
			ArrayList<Uri> deleteUri = new ArrayList<Uri>();
			providerClient = mContext.getContentResolver()
					.acquireContentProviderClient(videoContentUri);
			for (int i = 0; i < mVideoSize; i++) {
				if (mIsCancel) {
					break;
				}
				index = id[i];
				uri = mVideoUri.get(i);
				Cursor c = mContext.getContentResolver().query(uri, null, null,
						null, null);
				try {
					if (c != null && c.getCount() > 0) {
						c.moveToPosition(0);
						String o_path = c.getString(c
								.getColumnIndex(VIDEO_PATH));
						File file = new File(o_path);
						if (file.exists() && file.isFile()) {
							EncryptUtils entry = new EncryptUtils(mAlbumID);
							// The limit is 2147483647 bytes, so a file of 2147483648 bytes is
							// counted as oversized.
							if (file.length() > 2l * 1024 * 1024 * 1024 - 1) {
								LogUtils.logE(TAG, "src > 2GB---src:" + o_path);
								mLargeSizeError = mLargeSizeError + 1;
								mErrorCount = mErrorCount + 1;
								continue;
							} else if (!entry.init(mContext, o_path, EncryptUtils.VIDEO)) {
								mErrorCount = mErrorCount + 1;
								continue;
							} else {
                                entry.onEnd();
                            }
						} else {
							mErrorCount = mErrorCount + 1;
							continue;
						}
						if (null != providerClient) {
							try {
								providerClient.delete(
										MediaStore.Files.getContentUri("external"),
										VIDEO_SELECTION,
										new String[] { String.valueOf(index) });
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
						deleteUri.add(uri);
					} else {
						// no media record left: drop it without counting it
						deleteUri.add(uri);
						continue;
					}
				} catch (Exception e) {
					e.printStackTrace();
					mErrorCount = mErrorCount + 1;
					continue;
				} finally {
					if (c != null) {
						c.close();
					}
				}
				finishFileSize = finishFileSize + 1;
				Message msg = new Message();
				msg.what = 1;
				mDialogHanlder.sendMessage(msg);
			}
			if (null != providerClient) {
				providerClient.release();
			}
			mVideoUri.removeAll(deleteUri);
		}

		/**
		 * Copies the paths to an array and runs each existing file or folder through its own
		 * FileEncryptUtils, with the progress handler attached. A false onEnd counts as an error.
		 * The returned flag is false if any item failed, but doEncode ignores it.
		 */
		private boolean doFilesEncode() {
			boolean result = true;
			String[] paths = new String[mFileSize];
			for (int k = 0; k < mFilePath.size(); k++) {
				paths[k] = mFilePath.get(k);
			}
			String OsrcPath;
			for (int i = 0; i < mFileSize; i++) {
				if (mIsCancel) {
					break;
				}
				publishProgress(new Long[] { (long) (i + 1) });
				OsrcPath = paths[i];
				File file = new File(OsrcPath);
				if (file.exists()) {
					boolean isFolder;
					if (file.isFile()) {
						mFileEncrypt = new FileEncryptUtils();
						mFileEncrypt.init(mContext, OsrcPath,
								FileEncryptUtils.TYPE_FILE, mDialogHanlder);
						isFolder = false;
						if (!mFileEncrypt.onEnd()) {
							mErrorCount = mErrorCount + 1;
							result = false;
							continue;
						}
					} else {
						mFileEncrypt = new FileEncryptUtils();
						mFileEncrypt.init(mContext, OsrcPath,
								FileEncryptUtils.TYPE_DIR,
								mDialogHanlder);
						isFolder = true;
						if (!mFileEncrypt.onEnd()) {
							mErrorCount = mErrorCount + 1;
							result = false;
							continue;
						}
					}
					// Queues the encrypted path for FileDataBase. Clearing mFileEncrypt means a
					// later cancel press cannot reach an item that is already done.
					FileDataBase.addItem2Queue(OsrcPath, true, isFolder);
					mFileEncrypt = null;
				} else {
					mErrorCount = mErrorCount + 1;
					result = false;
					continue;
				}
				finishFileSize = finishFileSize + 1;
				Message msg = new Message();
				msg.what = 1;
				mDialogHanlder.sendMessage(msg);
			}
			// Runs once after the loop, even when it was cancelled.
			FileDataBase.startFileScan();
			return result;
		}

		/**
		 * The field is initialised when DoTask is built in the confirm handler on the UI thread,
		 * so messages are handled on the main looper. Every message refreshes the text whatever
		 * its what value. For example, 2 finished and 0 errors out of 5 shows 2/5.
		 */
		private Handler mDialogHanlder = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				String message = getString(R.string.encode_msg, String
						.valueOf(finishFileSize - mErrorCount)
						+ "/"
						+ String.valueOf(totleFileSize));
				if (mDownloadDialog != null) {
					mDownloadDialog.setMessage(message);
				}
			}
		};

		/**
		 * Types with a zero count are skipped, which includes those zeroed by cancel before their
		 * turn.
		 */
		public void doEncode() {
			if (mImageSize > 0) {
				doImageEncode();
			}

			if (mVideoSize > 0) {
				doVideoEncode();
			}

			if (mFileSize > 0) {
				doFilesEncode();

			}
		}
	}

	/**
	 * A granted tree is accepted only if its path ends with ':' and does not mention primary, i.e.
	 * the root of a volume other than primary storage. It is then stored and the confirmation flow
	 * starts. Any other tree brings the prompt back.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode){
        case Constants.REQ_PICK_SDCARD_PATH:
            if (resultCode ==Activity.RESULT_OK){
                Uri treeUri = data.getData();
                if (":".equals(treeUri.getPath().substring(treeUri.getPath().length()-1)) && !treeUri.getPath().contains("primary")){
                    com.melrolia.safebox.util.Utils.setSDCardURIPreference(this, treeUri.toString());
                    createDownloadDlg();
                    encryptShareFileDialog();
                }else {
                    com.melrolia.safebox.util.Utils.getSdCardUriDialog(mContext, this, true);
                }
            }
            break;
        default:
            break;
        }
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Set while classifying: true once any shared item resolves to a path on a removable SD card.
	 */
	private boolean isSDCardPath = false;

	@Override
	protected void onDestroy() {
		// Dismissing here keeps the progress dialog from outliving its window when the task
		// finishes the activity.
		if(null != mDownloadDialog){
			mDownloadDialog.dismiss();
			mDownloadDialog= null;
		}
		super.onDestroy();
	}
}
