/*
 * Shows a confirm dialog and, on OK, either starts the identity password setting or runs
 * EncodeTask over the stored ids. Mode, file type, album and ids are saved in the instance state
 * and read back in onCreate; the handler is kept only in its field. EncodeTask owns the progress
 * dialog from onPreExecute to onPostExecute and processes one id at a time in the background. A
 * Cancel press on the progress dialog sets a flag that stops the loop before the next file, and
 * outcome codes go to the host after the dialog is dismissed and the service stopped.
 */
package com.melrolia.safebox.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.widget.Toast;

import com.melrolia.safebox.R;
import com.melrolia.safebox.activity.BaseActivity;
import com.melrolia.safebox.model.EncryptUtils;
import com.melrolia.safebox.service.EmptyService;
import com.melrolia.safebox.util.Constants;
import com.melrolia.safebox.util.SmartToast;

import java.io.File;
import java.util.ArrayList;

/**
 * Confirm-then-run dialog. Mode 2 encrypts the given MediaStore file ids into the safe (file type
 * 0 image, 1 video, images into albumId) and tells the host 101 (done, Integer mode), 102 (every
 * file failed, Integer failures) or 100 (cancelled); the handler then gets 100. Mode 5 asks to
 * change the identity authentication and opens the identitycheck app's password setting.
 */
public class TaskDialog extends DialogFragment {
    public static final int MODE_ENCODE = 2;
    public static final int MODE_ID_AUTH_MODIFY = 5;
    private static final String ACTION_SET_PASSWORD = "com.melrolia.identitycheck.set_password";
    private static final int REQUEST_AUTHENTICATION = 100;

    private ArrayList<Long> mIds;
    private Handler mHandler;
    private int mMode;
    private int mFileType;
    /**
     * Defaults to 1, the album used when no album id is given.
     */
    private long mAlbumId = 1;

    public TaskDialog() {
    }

    public TaskDialog(FragmentManager fm, ArrayList<Long> ids, Handler handler, int mode,
            int fileType, long albumId) {
        // Copies the list, so later changes by the caller do not alter which files are encoded; a
        // null list stays null.
        mIds = ids == null ? null : new ArrayList<Long>(ids);
        mHandler = handler;
        mMode = mode;
        mFileType = fileType;
        mAlbumId = albumId;
    }

    public TaskDialog(FragmentManager fm, ArrayList<Long> ids, int mode, int type) {
        // No handler, and album 1.
        this(fm, ids, null, mode, type, 1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mMode = savedInstanceState.getInt("mode");
            mFileType = savedInstanceState.getInt("file_type");
            mAlbumId = savedInstanceState.getLong("album_id", 1);
            long[] ids = savedInstanceState.getLongArray("ids");
            // ids are absent from the state when the list was null, which leaves mIds null.
            if (ids != null) {
                mIds = new ArrayList<Long>();
                for (long id : ids) {
                    mIds.add(id);
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("mode", mMode);
        outState.putInt("file_type", mFileType);
        outState.putLong("album_id", mAlbumId);
        if (mIds != null) {
            // Stored as a long[]; onCreate boxes the values back into a list.
            long[] ids = new long[mIds.size()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = mIds.get(i);
            }
            outState.putLongArray("ids", ids);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (mMode == MODE_ID_AUTH_MODIFY) {
            builder.setTitle(R.string.setting_dialog_id_auth_title)
                    .setMessage(R.string.setting_dialog_id_auth_msg);
        } else {
            builder.setTitle(R.string.encode_title_confirm)
                    .setMessage(R.string.encode_msg_confirm);
        }
        return builder.setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Activity activity = getActivity();
                        // The button can fire after the fragment has left its activity; in that
                        // case nothing runs.
                        if (activity == null) {
                            return;
                        }
                        if (mMode == MODE_ID_AUTH_MODIFY) {
                            modifyIdAuth(activity);
                        } else if (mMode == MODE_ENCODE && mIds != null && !mIds.isEmpty()) {
                            new EncodeTask(activity).execute();
                        }
                    }
                }).create();
    }

    private void modifyIdAuth(Activity activity) {
        // Implicit intent: when no app handles the action, the catch shows a load-error toast
        // instead of crashing.
        Intent intent = new Intent(ACTION_SET_PASSWORD);
        try {
            if (activity instanceof BaseActivity) {
                ((BaseActivity) activity).startActivityForResult2(intent, REQUEST_AUTHENTICATION);
            } else {
                activity.startActivityForResult(intent, REQUEST_AUTHENTICATION);
            }
        } catch (ActivityNotFoundException e) {
            SmartToast.makeText(activity, R.string.toast_load_error, Toast.LENGTH_SHORT).show();
        }
    }

    private class EncodeTask extends AsyncTask<Void, Integer, Integer> {
        private final Activity mActivity;
        private final ArrayList<Long> mTaskIds;
        /**
         * Written on the UI thread by mCancelHandler and read by the background loop; volatile
         * makes the write visible there.
         */
        private volatile boolean mCancel = false;

        /**
         * Created while EncodeTask is constructed in the OK click, so it runs on the UI thread's
         * looper; any message from the progress dialog's Cancel sets the flag.
         */
        private final Handler mCancelHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                mCancel = true;
            }
        };

        EncodeTask(Activity activity) {
            mActivity = activity;
            // Shares the fragment's list; the click only starts the task when that list holds at
            // least one id.
            mTaskIds = mIds;
        }

        @Override
        protected void onPreExecute() {
            // EmptyService runs for the whole task and is stopped in onPostExecute.
            mActivity.startService(new Intent(mActivity, EmptyService.class));
            // Max 0 makes the progress dialog use 100, so the progress set below is a percentage.
            ProgressDlgFragment.showCustPrgDlg(mActivity, R.string.encode_title, 0L,
                    mCancelHandler, 0);
            ProgressDlgFragment.setMessage(
                    mActivity.getString(R.string.encode_msg, "0/" + mTaskIds.size()));
        }

        @Override
        protected Integer doInBackground(Void... params) {
            ContentResolver resolver = mActivity.getContentResolver();
            Uri filesUri = MediaStore.Files.getContentUri("external");
            int failed = 0;
            // Checked before each file, so a cancel lets the current file finish and skips the
            // rest.
            for (int i = 0; i < mTaskIds.size() && !mCancel; i++) {
                String[] args = new String[] { String.valueOf(mTaskIds.get(i)) };
                String path = null;
                Cursor c = resolver.query(filesUri,
                        new String[] { MediaStore.Files.FileColumns.DATA },
                        MediaStore.Files.FileColumns._ID + "=?", args, null);
                if (c != null) {
                    try {
                        if (c.moveToFirst()) {
                            path = c.getString(0);
                        }
                    } finally {
                        c.close();
                    }
                }
                EncryptUtils encrypt = new EncryptUtils(mAlbumId);
                // Short-circuit order: a missing row, or a path that is not a regular file, never
                // reaches init, and onEnd runs only after init succeeds.
                if (path != null && new File(path).isFile()
                        && encrypt.init(mActivity, path, mFileType) && encrypt.onEnd()) {
                    // The MediaStore row is deleted only when both steps succeed; a failed file
                    // stays listed and counts as failed.
                    resolver.delete(filesUri, MediaStore.Files.FileColumns._ID + "=?", args);
                } else {
                    failed++;
                }
                // Sent for each file, failed or not, so the count reaches the processed total.
                publishProgress(i + 1);
            }
            return failed;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            int total = mTaskIds.size();
            // Integer percent: 1 of 3 gives 33 and 3 of 3 gives 100. total is never 0, since the
            // task starts only with ids.
            ProgressDlgFragment.setProgress(values[0] * 100 / total);
            ProgressDlgFragment.setMessage(
                    mActivity.getString(R.string.encode_msg, values[0] + "/" + total));
        }

        @Override
        protected void onPostExecute(Integer failed) {
            ProgressDlgFragment.dismissDlgFragment();
            mActivity.stopService(new Intent(mActivity, EmptyService.class));
            if (mActivity instanceof FragmentListener) {
                FragmentListener host = (FragmentListener) mActivity;
                // Cancel wins even if all files ran. Otherwise failure is reported only when every
                // file failed, as with 5 of 5; with 2 of 5 failing, OK is still reported with the
                // mode.
                if (mCancel) {
                    host.onActivityNotify(Constants.MSG_DIALOG_CANCEL, null);
                } else if (failed == mTaskIds.size()) {
                    host.onActivityNotify(Constants.MSG_DIALOG_FAIL, failed);
                } else {
                    host.onActivityNotify(Constants.MSG_DIALOG_OK, mMode);
                }
            }
            // The handler gets 100 whatever the outcome, including when the host is not a
            // FragmentListener.
            if (mHandler != null) {
                mHandler.sendEmptyMessage(100);
            }
        }
    }
}
