/*
 * Asks the user to confirm a scan and, on OK, runs a background task that rebuilds database rows
 * for encrypted files found on storage. getEncryptFilesList gathers extension-less files from
 * DB_DIR and from the SD card folder, then drops every one whose name already appears as e_name in
 * the EnFile, Image or Video tables. retoreDataInfoToDB passes each remaining path to
 * getFileInfos, which reads a 1024-byte block from the end or the start of the file and decodes
 * the stored name, type and size, and insertDBs writes the row. A cancel from the progress UI sets
 * mIsCancel, which the loops check between files, and the task's handler then reports OK, FAIL or
 * CANCEL to the host activity.
 */
package com.melrolia.safebox.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.melrolia.safebox.R;
import com.melrolia.safebox.activity.BaseActivity;
import com.melrolia.safebox.contacts.utils.Utils;
import com.melrolia.safebox.provider.Safebox;
import com.melrolia.safebox.service.EmptyService;
import com.melrolia.safebox.util.Constants;
import com.melrolia.safebox.util.FihFileChannel;
import com.melrolia.safebox.util.FileUtils;
import com.melrolia.safebox.util.LogUtils;
import com.melrolia.safebox.util.MimeTypeMap;
import com.melrolia.safebox.util.SDCardUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public class TaskScanFileDialog extends DialogFragment {

	private static final String TAG = "TaskScanDialog";
	public static final int SCAN_DIALOG = 0;
	public static final int ENCODE_DIALOG_PROGRESS = 1;
	/**
	 * Set to SCAN_DIALOG by the constructor and restored from saved state; it is handed back to
	 * the host activity in the OK and FAIL notifications.
	 */
	private int mMode = -1;
	public static final int TASK_RESULT = 0;
	public static final int IMAGE = 2;
	public static final int VIDEO = 3;
	public static final int TYPE_DIR = 0;
	public static final int TYPE_FILE = 1;
	/**
	 * Set on the main thread by mProcessCancelHandler and read by the scan loops on the background
	 * thread; cleared in onPreExecute and again after the result is reported.
	 */
	private boolean mIsCancel = false;
	/**
	 * True from onPreExecute until the result handler runs, and saved across recreation, so a
	 * cancel request only shows the wait dialog while a scan runs.
	 */
	private boolean mTaskIsLive = false;
	/**
	 * Number of candidate files in the current scan, used as the total in the progress text.
	 */
	private long mCount = 0;
	/**
	 * Counts candidates that vanished or yielded no FileStoreInfo; when it equals the candidate
	 * count the scan reports failure.
	 */
	private int mErrorCount = 0;
	private ScanTask mTask;
	/**
	 * Whether the block last read by getFileInfos carried the marker tested in checkHead; it
	 * selects the tail-based or the head-based decoding branch.
	 */
	private boolean IsSafeboxHead = false;
	/**
	 * Size in bytes of the block read from either the start or the end of an encrypted file.
	 */
	public static final int HeadLength = 1024;
	private Handler mHandler;
	/**
	 * Paths still waiting to be processed; entries are removed as they are handled, so the copy
	 * saved in onSaveInstanceState holds only the rest.
	 */
	private ArrayList<String> mCheckedFileEnItems;
	/**
	 * Non-cancelable wait dialog shown between a cancel request and the end of the task; it is
	 * built once and cached.
	 */
	private ProgressDialog mCancelDialog;

	/**
	 * Receives the cancel from the progress fragment. It shows the wait dialog only while a task
	 * runs and only if none is shown yet, and sets mIsCancel, so the background loop stops before
	 * its next file rather than at once.
	 */
	private Handler mProcessCancelHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (mCancelDialog == null && mTaskIsLive) {
				mCancelDialog = createCancelDlg(mHostActivity);
				mCancelDialog.show();
			}
			mIsCancel = true;
		}
	};

	private BaseActivity mHostActivity = (BaseActivity) getActivity();

	public TaskScanFileDialog() {
		super();
		mMode = SCAN_DIALOG;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Refreshes the host activity that the result handler notifies and that the dialogs use as
		// their context.
		mHostActivity = (BaseActivity) getActivity();
		if (savedInstanceState != null) {
			mMode = savedInstanceState.getInt("mode", SCAN_DIALOG);
			mTaskIsLive = savedInstanceState.getBoolean("taskislive", false);
			// A list this instance already holds takes precedence over the saved copy.
			if (mCheckedFileEnItems == null) {
				mCheckedFileEnItems = savedInstanceState.getStringArrayList("liststring");
			}
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The list is saved only when a scan has built one; onCreate reads it back under the same
		// key.
		if (mCheckedFileEnItems != null) {
			outState.putStringArrayList("liststring", mCheckedFileEnItems);
		}
		outState.putInt("mode", mMode);
		outState.putBoolean("taskislive", mTaskIsLive);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Returns the cached dialog after the first call; it is built on mHostActivity, not on the
	 * context parameter.
	 */
	private ProgressDialog createCancelDlg(Context context) {
		if (mCancelDialog == null) {
			mCancelDialog = new ProgressDialog(mHostActivity);
			mCancelDialog.setMessage(mHostActivity.getString(R.string.progress_wait_message));
			mCancelDialog.setCancelable(false);
		}
		return mCancelDialog;
	}

	private ProgressDialog createProgressDlg(Context context) {
		int resIdTitle = R.string.setting_scan;
		// The progress UI lives in ProgressDlgFragment and reports a cancel through
		// mProcessCancelHandler. This method always returns null.
		ProgressDlgFragment.showCustPrgDlg(mHostActivity, resIdTitle, 0L, mProcessCancelHandler, 0);
		return null;
	}

	public void onDestroy() {
		LogUtils.logI(TAG, "onDestroy");
		super.onDestroy();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		int resIdTitle = R.string.setting_scan;
		int resIdMsg = R.string.setting_scan_msg_confirm;

		LogUtils.logI(TAG, "onCreateDialog");
		String message = getActivity().getString(resIdMsg);
		String title = getActivity().getString(resIdTitle);

		// OK starts a new ScanTask; Cancel only forwards message 100 to mHandler when one has been
		// set, and no scan is started.
		return new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						mTask = new ScanTask(getActivity());
						mTask.execute();
					}
				}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (mHandler != null) {
							mHandler.sendMessage(mHandler.obtainMessage(100));
						}
					}
				}).create();
	}

	/**
	 * Reads the first HeadLength bytes through a read-write memory mapping. A missing path or an
	 * IOException returns the array as it stands, without filling it.
	 */
	private byte[] getSafeBoxHead(String src) {
		int i = 0;
		MappedByteBuffer buffer = null;
		FileChannel fCh = null;
		byte[] head = new byte[HeadLength];
		try {
			File file = new File(src);
			if (file.exists() && file.isFile()) {
				fCh = new RandomAccessFile(src, "rw").getChannel();
				buffer = fCh.map(FileChannel.MapMode.READ_WRITE, 0, HeadLength);

				for (i = 0; i < HeadLength; i++) {
					head[i] = buffer.get(i);
				}
				buffer.force();
				buffer.clear();
				fCh.close();
				return head;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			if (buffer != null) {
				buffer.force();
				buffer.clear();
			}

			if (fCh != null) {
				try {
					fCh.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
		return head;
	}

	/**
	 * Stream variant of getSafeBoxHead used for SD card paths. A single read is made, so a file
	 * shorter than HeadLength leaves the rest of the array zero, and any failure returns the array
	 * unfilled.
	 */
	private byte[] getSafeBoxHeadOnSDCard(String src) {
		InputStream in = null;
		byte[] head = new byte[HeadLength];
		try {
			File file = new File(src);
			if (file.exists() && file.isFile()) {
				in = new FileInputStream(file);
				in.read(head, 0, HeadLength);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
		return head;
	}

	/**
	 * To read last 1024 byte of encrypted file.
	 *
	 * @param encryptedFilePath
	 *            encrypted file path. Usually build with db path and encrypted
	 *            file name.
	 * @return null if the file does not exist.
	 */
	private byte[] getTail(String encryptedFilePath) throws Exception {
		// Maps the last HeadLength bytes, starting at the file length minus 1024. Exceptions are
		// not caught here; they pass through getFileInfos to retoreDataInfoToDB, which counts the
		// file as an error, while the finally block still releases the buffer and channel.
		int i = 0;
		FihFileChannel fCh = null;
		FihFileChannel.FihMappedByteBuffer buffer = null;
		byte[] tail = null;
		try {
			File file = new File(encryptedFilePath);
			long begin = file.length() - HeadLength;
			if (file.exists() && file.isFile()) {
				fCh = new FihFileChannel(encryptedFilePath, "rw");
				tail = new byte[HeadLength];
				buffer = fCh.map(FileChannel.MapMode.READ_WRITE, begin, HeadLength);
				for (i = 0; i < HeadLength; i++) {
					tail[i] = buffer.get(i);
				}
			}
		} finally {
			if (buffer != null) {
				buffer.force();
				buffer.clear();
			}
			if (fCh != null) {
				try {
					fCh.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
		return tail;
	}

	/**
	 * To read last 1024 byte of encrypted file.
	 *
	 * @param encryptedFilePath
	 *            encrypted file path. Usually build with db path and encrypted
	 *            file name.
	 * @return a zero-filled array if the file does not exist or cannot be read.
	 */
	private byte[] getTailOnSDCard(String encryptedFilePath) throws Exception {
		// Reads the file in 100 KB chunks and keeps only its last HeadLength bytes, counting reads
		// to know which chunk holds them. The lock on the fragment lets only one such read run at
		// a time.
		synchronized (this) {
			InputStream in = null;
			long fileLength = 0;
			byte[] tail = new byte[HeadLength];
			try {
				File file = new File(encryptedFilePath);
				fileLength = file.length();
				if (!file.exists() || !file.isFile()) {
					return tail;
				}

				in = new FileInputStream(file);

				int bytesLength = 1024 * 100;
				byte[] bytes = new byte[bytesLength];

				int hasRead = 0;
				// multiplier is the number of full 100 KB chunks and leftLength the bytes after
				// them. For a 205,824-byte file: multiplier 2, leftLength 1,024.
				int multiplier = (int) (fileLength / bytesLength);
				long tmp = (multiplier) * bytesLength;
				long leftLength = fileLength - tmp;


				// Left == >1024 byte
				int indexDataStart = (int) (leftLength - HeadLength);
				// The whole tail lies in the final partial chunk, read number multiplier + 1, from
				// buffer offset leftLength - 1024. In the 205,824-byte example the third read
				// supplies buffer bytes 0 to 1023.
				if (leftLength >= HeadLength) {
					while (true) {
						int count1 = in.read(bytes);
						if (count1 <= 0) {
							break;
						}
						int i = 0;
						hasRead++;
						if (hasRead == (multiplier + 1)) {
							while (i < HeadLength) {
								tail[i] = bytes[indexDataStart++];
								i++;
							}
							break;
						}
					}
				} else {
					// Left == <1024 byte and need read last data
					int indexTail = 0;
					int indexBuf = 0;
					// The tail spans two chunks: the last indexDataStart1 bytes of read number
					// multiplier, then the first leftLength bytes of the next read. For 102,900
					// bytes: multiplier 1, leftLength 500, so 524 bytes come from offset 101,876
					// of the first read and 500 from the second.
					int indexDataStart1 = (int) (HeadLength - leftLength);
					indexDataStart = bytesLength - indexDataStart1;
					while (true) {
						int count1 = in.read(bytes);
						if (count1 <= 0) {
							break;
						}
						indexBuf = 0;
						hasRead++;
						if (hasRead == (multiplier)) {
							while (indexBuf < indexDataStart1) {
								tail[indexTail++] = bytes[indexDataStart++];
								indexBuf++;
							}
						}
						// With an exact multiple of 100 KB, leftLength is 0 and all 1024 bytes
						// come from the end of the last full chunk; the next read returns -1 and
						// ends the loop.
						if (hasRead == (multiplier + 1)) {
							while (indexBuf < leftLength) {
								tail[indexTail++] = bytes[indexBuf++];
							}
							break;
						}
					}
				}
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			}
			return tail;
		}
	}

	/**
	 * Compares the block's leading bytes, one per character of the marker string, with that
	 * string's UTF-8 bytes. The marker fills bytes 0 to 13 and is followed by the version, type
	 * and size fields read by getVersion, getType and getOSize.
	 */
	private boolean checkHead(byte[] head) {
		byte[] b = null;
		String s = "InfocusSafebox";
		boolean result = true;
		try {
			b = s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		for (int i = 0; i < s.length(); i++) {
			if (head[i] != b[i]) {
				result = false;
				break;
			}
		}
		return result;
	}

	private long getOSize(byte[] safeBoxHead) {
		// Header bytes 30 to 37 are copied, but only bytes 3 to 7 of them count, each as a
		// base-100 digit. For example, 0, 1, 23, 45, 67 gives 1,000,000 + 230,000 + 4,500 + 67 =
		// 1,234,567. The sum is computed in long, so sizes past 2 GB keep their value. Bytes are
		// signed, so a byte above 127 adds a negative term.
		byte[] head = new byte[8];
		for (int i = 0; i < head.length; i++) {
			head[i] = safeBoxHead[i + 30];
		}
		// return head long number
		return (long) head[3] * 100000000 + head[4] * 1000000 + head[5] * 10000 + head[6] * 100
				+ head[7];
	}

	/**
	 * Bytes 16 to 29 hold the type text; getFileInfos takes the part before the first "$" as the
	 * file extension.
	 */
	private byte[] getType(byte[] mSafeBoxHead) {
		byte[] b = new byte[14];
		for (int i = 0; i < b.length; i++) {
			b[i] = mSafeBoxHead[i + 16];
		}
		return b;
	}

	/**
	 * Bytes 14 and 15 hold the version; only the second byte is tested, in the head-based branch
	 * of getFileInfos.
	 */
	private byte[] getVersion(byte[] mSafeBoxHead) {
		byte[] b = new byte[2];
		for (int i = 0; i < b.length; i++) {
			b[i] = mSafeBoxHead[i + 14];
		}
		return b;
	}

	/**
	 * Builds a FileStoreInfo for one encrypted file, or returns null so that retoreDataInfoToDB
	 * counts an error.
	 */
	private FileStoreInfo getFileInfos(Context context, String mSrcFullPath) throws Exception {
		FileStoreInfo fileStoreInfo = new FileStoreInfo();
		byte[] mSafeBoxHead;
		File esrcFile = new File(mSrcFullPath);
		String eSrcFileName = esrcFile.getName();
		fileStoreInfo.mEnName = eSrcFileName;
		fileStoreInfo.mEsrcFullPath = mSrcFullPath;

		// SD card files are streamed and read only on Lollipop or later; on older releases an SD
		// card file returns null unread. Other files go through the mapped getTail.
		boolean isSDCardPath = SDCardUtils.checkIsSDPath(context, mSrcFullPath);
		if (isSDCardPath && Utils.hasLollipop()) {
			mSafeBoxHead = getTailOnSDCard(mSrcFullPath);
		} else if (isSDCardPath) {
			return null;
		} else {
			mSafeBoxHead = getTail(mSrcFullPath);
		}
		if (mSafeBoxHead == null || mSafeBoxHead.length == 0) {
			return null;
		}
		// A tail carrying the marker selects the tail layout; otherwise the block at the start of
		// the file is read instead.
		IsSafeboxHead = checkHead(mSafeBoxHead);
		// The version comes from the block that holds the marker: the tail here, the head in the
		// branch below, where it picks the Base64 flavour.
		byte[] headVersion = getVersion(mSafeBoxHead);
		if (IsSafeboxHead) {
			String type = new String(getType(mSafeBoxHead));
			String encodeType = "";
			if (TextUtils.isEmpty(type)) {
				fileStoreInfo = null;
			} else {
				// indexOf("$") > 0 skips a "$" at position 0, so a type text starting with "$"
				// yields no extension.
				if (type.indexOf("$") > 0) {
					encodeType = type.substring(0, type.indexOf("$"));
				}
				// The encrypted file name is URL-safe Base64 text; a name that does not decode
				// throws IllegalArgumentException, which retoreDataInfoToDB catches and counts as
				// an error.
				String decodeName = new String(Base64.decode(eSrcFileName.getBytes(), Base64.URL_SAFE));
				String tempDecodeName;
				// A decoded name without "$" gets the stored extension appended, e.g. "report"
				// with type "pdf$" becomes "report.pdf"; with no stored extension null is
				// returned. A name containing "$" keeps only the part before it.
				if (decodeName.indexOf("$") < 0) {
					if (encodeType == null || encodeType.isEmpty()) {
						return null;
					}
					tempDecodeName = decodeName + "." + encodeType;
				} else {
					tempDecodeName = decodeName.substring(0, decodeName.indexOf("$"));
				}
				if (!TextUtils.isEmpty(tempDecodeName)) {
					fileStoreInfo.mOsrcFullPath = FileUtils.makePath(
							com.melrolia.safebox.util.Utils.SCAN_RESTORE_DB_DIR, tempDecodeName);
				}
				String extension = FileUtils.getExtFromFilename(tempDecodeName);
				// With neither a name extension nor a stored type the entry is recorded as
				// TYPE_DIR, and its size is the larger of the header size and the encrypted file's
				// length, e.g. header 4,000 and file 5,120 gives 5,120.
				if (extension.isEmpty() && encodeType.isEmpty()) {
					fileStoreInfo.isDir = TYPE_DIR;
					long initFileLength = getOSize(mSafeBoxHead);
					if (initFileLength < esrcFile.length()) {
						initFileLength = esrcFile.length();
					}
					fileStoreInfo.mSrcLen = initFileLength;
				} else {
					fileStoreInfo.isDir = TYPE_FILE;
					fileStoreInfo.mSrcLen = getOSize(mSafeBoxHead);
				}
				// -2 marks a tail-layout entry, which insertDBs stores in the EnFile table
				// whatever its media type.
				fileStoreInfo.type = -2;
			}
		} else {
			if (isSDCardPath) {
				mSafeBoxHead = getSafeBoxHeadOnSDCard(mSrcFullPath);
			} else {
				mSafeBoxHead = getSafeBoxHead(mSrcFullPath);
			}
			// Taken from the block at the start of the file; a second version byte of 2 selects
			// URL-safe Base64, any other value the default alphabet.
			headVersion = getVersion(mSafeBoxHead);

			fileStoreInfo.mSrcLen = getOSize(mSafeBoxHead);
			String type = new String(getType(mSafeBoxHead));
			String encodeType = "";
			if (TextUtils.isEmpty(type)) {
				fileStoreInfo = null;
			} else {
				if (type.indexOf("$") > 0) {
					encodeType = type.substring(0, type.indexOf("$"));
				}
				String decodeName;
				if (headVersion[1] == 2) {
					decodeName = new String(Base64.decode(eSrcFileName.getBytes(), Base64.URL_SAFE));
				} else {
					decodeName = new String(Base64.decode(eSrcFileName.getBytes(), Base64.DEFAULT));
				}
				String tempDecodeName;
				if (decodeName.indexOf("$") < 0) {
					if (encodeType == null || encodeType.isEmpty()) {
						return null;
					}
					tempDecodeName = decodeName + "." + encodeType;
				} else {
					tempDecodeName = decodeName.substring(0, decodeName.indexOf("$"));
				}
				if (!TextUtils.isEmpty(tempDecodeName)) {
					fileStoreInfo.mOsrcFullPath = FileUtils.makePath(
							com.melrolia.safebox.util.Utils.SCAN_RESTORE_DB_DIR, tempDecodeName);
					String extension = FileUtils.getExtFromFilename(tempDecodeName);
					String mime_type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
							extension.toLowerCase());
					// Only head-layout files get a media type: 0 for image MIME types, 1 for
					// video, -1 otherwise; isDir stays -1 in this branch.
					if (mime_type != null && mime_type.contains("image")) {
						fileStoreInfo.type = 0;
					} else if (mime_type != null && mime_type.contains("video")) {
						fileStoreInfo.type = 1;
					} else {
						fileStoreInfo.type = -1;
					}
				}
			}
		}
		return fileStoreInfo;
	}

	private void insertDBs(Context context, FileStoreInfo fileStoreInfo) {
		Uri uri = null;
		ContentValues values = null;
		if (fileStoreInfo == null || context == null) {
			Log.e(TAG, " insertDB fileStoreInfo is null or context is " + context);
			return;
		}
		values = new ContentValues();
		// Tail-layout entries go to EnFile with is_dir 0 for TYPE_DIR and 1 for TYPE_FILE, and a
		// fixed text in the type column.
		if (fileStoreInfo.type == -2) {
			if (fileStoreInfo.isDir == TYPE_DIR) {
				values.put("is_dir", 0);
				values.put("o_path", fileStoreInfo.mOsrcFullPath);
				values.put("o_size", fileStoreInfo.mSrcLen);
				values.put("o_time", System.currentTimeMillis());
				values.put("e_name", fileStoreInfo.mEnName);
				values.put("e_path", fileStoreInfo.mEsrcFullPath);
				values.put("e_time", System.currentTimeMillis());
				values.put("type", "File Type from Media Db");
				uri = context.getContentResolver().insert(Safebox.EnFile.CONTENT_URI, values);
			} else if (fileStoreInfo.isDir == TYPE_FILE) {
				values.put("is_dir", 1);
				values.put("o_path", fileStoreInfo.mOsrcFullPath);
				values.put("o_size", fileStoreInfo.mSrcLen);
				values.put("o_time", System.currentTimeMillis());
				values.put("e_name", fileStoreInfo.mEnName);
				values.put("e_path", fileStoreInfo.mEsrcFullPath);
				values.put("e_time", System.currentTimeMillis());
				values.put("type", "File Type from Media Db");
				uri = context.getContentResolver().insert(Safebox.EnFile.CONTENT_URI, values);
			} else {
				Log.e(TAG, " fileStoreInfo.isDir == " + fileStoreInfo.isDir);
			}
		} else {
			// Head-layout entries are inserted only as images, with album id 1, or as videos. A
			// type of -1 inserts nothing and, since getFileInfos returned non-null, is not counted
			// as an error either.
			if (fileStoreInfo.isDir == -1 && (fileStoreInfo.type == 0 || fileStoreInfo.type == 1)) {
				if (fileStoreInfo.type == 0) {
					values.put("o_path", fileStoreInfo.mOsrcFullPath);
					values.put("o_size", fileStoreInfo.mSrcLen);
					values.put("o_time", System.currentTimeMillis());
					values.put("e_name", fileStoreInfo.mEnName);
					values.put("e_path", fileStoreInfo.mEsrcFullPath);
					values.put("type", fileStoreInfo.type);
					values.put("e_time", System.currentTimeMillis());
					values.put("e_album_id", 1);
					uri = context.getContentResolver().insert(Safebox.Image.CONTENT_URI, values);
					LogUtils.logI(TAG, "insert :" + uri);
				} else if (fileStoreInfo.type == 1) {
					values.put("o_path", fileStoreInfo.mOsrcFullPath);
					values.put("o_size", fileStoreInfo.mSrcLen);
					values.put("o_time", System.currentTimeMillis());
					values.put("e_name", fileStoreInfo.mEnName);
					values.put("e_path", fileStoreInfo.mEsrcFullPath);
					values.put("e_time", System.currentTimeMillis());

					values.put("type", fileStoreInfo.type);
					uri = context.getContentResolver().insert(Safebox.Video.CONTENT_URI, values);
				} else {
					Log.e(TAG, " not file and fileStoreInfo.type == " + fileStoreInfo.type);
				}
			}
		}
	}

	/**
	 * Lists encrypted files that have no database row: names without an extension in DB_DIR and in
	 * the SD card's .com.melrolia.safebox folder, excluding "tmpfile" and names containing
	 * "tempTail". Returns null when DB_DIR is missing, and in that case the SD card is not scanned
	 * either.
	 */
	private ArrayList<String> getEncryptFilesList(Context context) {
		ArrayList<String> lostEncryptFileList = null;

		File folder = new File(com.melrolia.safebox.util.Utils.DB_DIR);
		if (folder != null && folder.exists()) {
			lostEncryptFileList = new ArrayList<String>();
			String[] nameList = folder.list();
			if (nameList != null) {
				for (String name : nameList) {
					File encryptFile = new File(name);
					if (encryptFile.isDirectory()) {
						continue;
					}
					String extension = FileUtils.getExtFromFilename(encryptFile.getName());
					if (!"tmpfile".equalsIgnoreCase(encryptFile.getName())
							) {
						if (encryptFile.getName().contains("tempTail")) {
							continue;
						}
						// Only names without an extension become candidates, each turned into a
						// full path under DB_DIR.
						if (extension.isEmpty()) {
							String filePath = FileUtils.makePath(com.melrolia.safebox.util.Utils.DB_DIR,
									encryptFile.getName());
							lostEncryptFileList.add(filePath);
						}
					}
				}
			}
			// SD card candidates come from a hidden folder at the storage root; when no SD card
			// path is found this part is skipped.
			String Sdcard = SDCardUtils.getStoragePath(context, SDCardUtils.TYPE_SDCARD);
			if (!TextUtils.isEmpty(Sdcard)) {

				String SDCardPath = Sdcard + "/" + ".com.melrolia.safebox";

				File folder1 = new File(SDCardPath);
				if (folder1 != null && folder1.exists()) {
					String[] sdCardNameList = folder1.list();
					if (sdCardNameList != null) {
						for (String sdcardName : sdCardNameList) {
							File encryptSDCardFile = new File(sdcardName);
							if (encryptSDCardFile.isDirectory()) {
								continue;
							}

							String extensionSDCard = FileUtils.getExtFromFilename(encryptSDCardFile.getName());
							if (!"tmpfile".equalsIgnoreCase(encryptSDCardFile.getName())
									) {
								if (encryptSDCardFile.getName().contains("tempTail")) {
									continue;
								}
								if (extensionSDCard.isEmpty()) {
									String fileSDCardPath = FileUtils.makePath(SDCardPath, encryptSDCardFile.getName());
									lostEncryptFileList.add(fileSDCardPath);
								}
							}
						}
					}
				}
			}
			// Names already present in any of the three tables are removed below. A query that
			// throws is logged and contributes no names, so those files stay candidates.
			if (!lostEncryptFileList.isEmpty()) {

				List<String> encryptFileNamesInDBList = new ArrayList<String>();
				Uri uri = Safebox.EnFile.CONTENT_URI;
				Cursor cursor = null;
				try {
					cursor = context.getContentResolver().query(uri, new String[]{"e_name"}, null, null, null);
					if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0){
						do {
							String file_e_name = cursor.getString(cursor.getColumnIndex("e_name"));
							if (!file_e_name.isEmpty()) {
								encryptFileNamesInDBList.add(file_e_name);
							}
						} while (cursor.moveToNext());
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
				uri = Safebox.Image.CONTENT_URI;
				cursor = null;
				try {
					cursor = context.getContentResolver().query(uri, new String[]{"e_name"}, null, null, null);
					if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0){
						do {
							String image_e_name = cursor.getString(cursor.getColumnIndex("e_name"));
							if (!image_e_name.isEmpty()) {
								encryptFileNamesInDBList.add(image_e_name);
							}
						} while (cursor.moveToNext());
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
				uri = Safebox.Video.CONTENT_URI;
				cursor = null;
				try {
					cursor = context.getContentResolver().query(uri, new String[]{"e_name"}, null, null, null);
					if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0){
						do {
							String video_e_name = cursor.getString(cursor.getColumnIndex("e_name"));
							if (!video_e_name.isEmpty()) {
								encryptFileNamesInDBList.add(video_e_name);
							}
						} while (cursor.moveToNext());
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}

				if (!encryptFileNamesInDBList.isEmpty()) {
					int i;
					int j = 0;
					int count = lostEncryptFileList.size();
					// The loop walks a reversed copy, so removing from lostEncryptFileList inside
					// it does not shift the positions still to be visited. Matching compares file
					// names only, case-insensitively, so a known name is dropped from either
					// folder.
					String[] paths = new String[count];
					// get backup list in reversed order
					for (i = count - 1; i >= 0; i--) {
						paths[j++] = lostEncryptFileList.get(i);
					}
					String fileEName = null;
					for (String name : encryptFileNamesInDBList) {
						fileEName = name;
						// A cancel ends each inner pass early, leaving the unchecked paths in the
						// list.
						for (i = 0; i < count && !mIsCancel; i++) {
							String esrcPath = paths[i];
							File encryptFile = new File(esrcPath);
							if (encryptFile != null) {
								String encryptFileName = encryptFile.getName();
								if (fileEName.equalsIgnoreCase(encryptFileName)) {
									lostEncryptFileList.remove(esrcPath);
								}
							}
						}
					}
				}
			}
		}
		return lostEncryptFileList;
	}

	/**
	 * Runs the scan off the main thread; progress and the final result come back on the main
	 * thread through onProgressUpdate and mDialogHanlder.
	 */
	class ScanTask extends AsyncTask<Void, Long, Boolean> {

		private Context mContext;

		public ScanTask(Context context) {
			mContext = context;
		}

		@Override
		protected void onPreExecute() {
			// State is set before the background work starts; mIsCancel is cleared here so a
			// cancel left over from an earlier run does not stop this one.
			mTaskIsLive = true;
			mErrorCount = 0;
			createProgressDlg(mContext);
			LogUtils.logI(TAG, "onPreExecute");
			mIsCancel = false;
		}

		@Override
		protected void onProgressUpdate(Long... values) {
			super.onProgressUpdate(values);
			int resIdMsg = R.string.setting_scan_summary;

			// Shows progress as "current/total", e.g. "3/10", with the total taken from mCount.
			String num = values[0] + "/" + mCount;
			ProgressDlgFragment.setMessage(mContext.getResources().getString(resIdMsg, num));
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			// A scan that throws reports failure.
			Boolean result = true;
			try {
				result = retoreDataInfoToDB();
			} catch (Exception e) {
				e.printStackTrace();
				result = false;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			LogUtils.logI(TAG, "onPostExecute");
			Message msg = new Message();
			msg.what = TASK_RESULT;
			msg.obj = result;
			// The result is posted to mDialogHanlder with a 10 ms delay rather than handled here.
			mDialogHanlder.sendMessageDelayed(msg, 10);
		}

		/**
		 * For TASK_RESULT it dismisses the progress and wait dialogs, clears the task and the live
		 * flag, reports the outcome, then resets mIsCancel. ENCODE_DIALOG_PROGRESS passes arg1 to
		 * the progress fragment.
		 */
		private Handler mDialogHanlder = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				boolean result;
				switch (msg.what) {
					case TASK_RESULT:
						result = (Boolean) msg.obj;
						ProgressDlgFragment.dismissDlgFragment();
						if (mCancelDialog != null && mCancelDialog.isShowing()) {
							mCancelDialog.dismiss();
							mCancelDialog = null;
						}

						if (mTask != null) {
							mTask = null;
						}
						mTaskIsLive = false;
						// A cancel wins over the result: even a scan that inserted rows before
						// stopping is reported as MSG_DIALOG_CANCEL. A failure carries the mode
						// and the error count.
						if (!mIsCancel) {
							if (!result) {
								FileDialogResult FailResult = new FileDialogResult();
								FailResult.mode = mMode;
								FailResult.eCount = mErrorCount;
								if (mHostActivity != null) {
									mHostActivity.onActivityNotify(Constants.MSG_DIALOG_FAIL, FailResult);
								}
							} else {
								if (mHostActivity != null) {
									mHostActivity.onActivityNotify(Constants.MSG_DIALOG_OK, mMode);
								}
							}
						} else {
							if (mHostActivity != null) {
								mHostActivity.onActivityNotify(Constants.MSG_DIALOG_CANCEL, null);
							}
						}
						mIsCancel = false;
						// EmptyService is stopped after every result, whatever the outcome.
						mContext.stopService(new Intent(mContext, EmptyService.class));
						break;
					case ENCODE_DIALOG_PROGRESS:
						ProgressDlgFragment.setProgress(msg.arg1);
						break;
					default:
						break;
				}
			}
		};

		/**
		 * Returns false when there are no candidates or every candidate failed; 10 candidates with
		 * 3 errors still returns true.
		 */
		private boolean retoreDataInfoToDB() throws Exception {
			int i;
			boolean result = true;
			mCheckedFileEnItems = getEncryptFilesList(mContext);
			if (mCheckedFileEnItems != null && !mCheckedFileEnItems.isEmpty()) {
				int j = 0;
				int count = mCheckedFileEnItems.size();
				mCount = count;
				// Paths are handled from the last found to the first, through a copy, so removing
				// entries from mCheckedFileEnItems does not disturb the loop.
				String paths[] = new String[count];
				// get backup list in reversed order
				for (i = count - 1; i >= 0; i--) {
					paths[j++] = mCheckedFileEnItems.get(i);
				}

				String esrcPath = null;
				FileStoreInfo fileStoreInfo;
				for (i = 0; i < count && !mIsCancel; i++) {
					// Progress counts from 1 and is published before the file is handled.
					publishProgress((i + 1L));
					esrcPath = paths[i];
					if (new File(esrcPath).exists()) {
						// A file that cannot be read, or whose name does not decode, counts as an
						// error and the scan goes on with the next one.
						try {
							fileStoreInfo = getFileInfos(mContext, esrcPath);
						} catch (Exception e) {
							e.printStackTrace();
							fileStoreInfo = null;
						}

						if (fileStoreInfo == null) {
							mErrorCount++;
						} else {
							insertDBs(mContext, fileStoreInfo);
						}
						// Each handled path leaves mCheckedFileEnItems whether or not a row was
						// written.
						mCheckedFileEnItems.remove(esrcPath);
						if (mIsCancel) {
							break;
						}
					} else {
						// A candidate that no longer exists is dropped and counted as an error.
						mCheckedFileEnItems.remove(esrcPath);
						mErrorCount++;
					}
				}

				if (mErrorCount == count) {
					result = false;
				}
			} else {
				result = false;
			}
			return result;
		}
	}

	/**
	 * Payload of MSG_DIALOG_FAIL: the dialog mode and the number of files that failed.
	 */
	public class FileDialogResult {
		int mode;
		int eCount;
	}

	/**
	 * Values decoded from one encrypted file, passed from getFileInfos to insertDBs.
	 */
	private class FileStoreInfo {
		/**
		 * Original size from the header, or the encrypted file's length when that is larger for a
		 * TYPE_DIR entry.
		 */
		long mSrcLen;
		String mEsrcFullPath;
		String mOsrcFullPath;
		String mEnName;
		/**
		 * -2 for tail-layout entries, 0 image, 1 video, -1 for other or not yet set.
		 */
		int type = -1;
		/**
		 * TYPE_DIR or TYPE_FILE for tail-layout entries; stays -1 for head-layout ones, which
		 * insertDBs requires before inserting an image or video row.
		 */
		int isDir = -1;
	}
}
