/*
 * Confirms and then runs a bulk delete or restore over encrypted-file rows, one row id at a time,
 * on an AsyncTask. The ids and the mode are kept on the fragment and go through the instance-state
 * bundle, so the dialog survives re-creation. The handler is not kept in that bundle, so a
 * re-created dialog has none and sends no final message. The task looks up each row through the
 * content resolver, then either decrypts the file to its recorded original path or removes the
 * file and the row. Progress and cancel pass between the task and ProgressDlgFragment through two
 * Handlers, and EmptyService runs from onPreExecute until onPostExecute.
 */
package com.melrolia.safebox.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.provider.DocumentFile;
import android.widget.Toast;

import com.melrolia.safebox.R;
import com.melrolia.safebox.model.FileDecryptUtils;
import com.melrolia.safebox.model.FileEncryptUtils;
import com.melrolia.safebox.provider.Safebox;
import com.melrolia.safebox.service.EmptyService;
import com.melrolia.safebox.util.SmartToast;
import com.melrolia.safebox.util.Utils;

import java.io.File;
import java.util.ArrayList;

/**
 * Confirm-then-run dialog over rows of the encrypted-file table: mode 0 deletes the encrypted
 * files and their rows, mode 1 restores them to their original paths. When the task ends,
 * finished or cancelled, the handler gets 100.
 */
public class TaskFileDialog extends DialogFragment {
    public static final int MODE_DELETE = 0;
    public static final int MODE_RESTORE = 1;

    private ArrayList<Long> mFileIds;
    private Handler mHandler;
    private int mMode;

    public TaskFileDialog() {
    }

    /**
     * Copies the ids, so later changes to the caller's list do not reach the task.
     */
    public TaskFileDialog(ArrayList<Long> fileIds, Handler handler, int mode) {
        mFileIds = fileIds == null ? null : new ArrayList<Long>(fileIds);
        mHandler = handler;
        mMode = mode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a re-created fragment has saved state; if no ids were saved, mFileIds stays null
        // and OK does nothing.
        if (savedInstanceState != null) {
            mMode = savedInstanceState.getInt("mode");
            long[] ids = savedInstanceState.getLongArray("ids");
            if (ids != null) {
                mFileIds = new ArrayList<Long>();
                for (long id : ids) {
                    mFileIds.add(id);
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("mode", mMode);
        // Bundle stores primitive long arrays, so the boxed list is unboxed one element at a time;
        // a null list writes no key.
        if (mFileIds != null) {
            long[] ids = new long[mFileIds.size()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = mFileIds.get(i);
            }
            outState.putLongArray("ids", ids);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        boolean restore = mMode == MODE_RESTORE;
        return new AlertDialog.Builder(getActivity())
                .setTitle(restore ? R.string.restore_title_confirm : R.string.delete_title_confirm)
                .setMessage(restore ? R.string.restore_msg_confirm : R.string.delete_msg_confirm)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With no activity or no ids no task starts, so the handler gets no 100
                        // either.
                        if (getActivity() != null && mFileIds != null && !mFileIds.isEmpty()) {
                            new FileTask(getActivity()).execute();
                        }
                    }
                }).create();
    }

    private class FileTask extends AsyncTask<Void, Integer, Integer> {
        private final Activity mActivity;
        private final ArrayList<Long> mTaskIds;
        /**
         * Volatile because mCancelHandler writes it on the main thread while doInBackground reads
         * it on the worker thread.
         */
        private volatile boolean mCancel = false;
        /**
         * Holds the decryptor only while one row is being restored, so a cancel can reach that
         * work; between rows it is null.
         */
        private volatile FileDecryptUtils mDecrypt;

        /**
         * Passed to the progress dialog as its cancel target; any message counts as a cancel, sets
         * the flag and stops a decrypt in progress.
         */
        private final Handler mCancelHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                mCancel = true;
                FileDecryptUtils decrypt = mDecrypt;
                if (decrypt != null) {
                    decrypt.setCancel();
                }
            }
        };

        /**
         * Passes arg1 of what 1 straight to the bar, so in restore mode the bar follows the
         * decryptor's progress for the current file while the message shows the row count.
         */
        private final Handler mProgressHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    ProgressDlgFragment.setProgress(msg.arg1);
                }
            }
        };

        FileTask(Activity activity) {
            mActivity = activity;
            // Shares the fragment's list instead of copying it.
            mTaskIds = mFileIds;
        }

        @Override
        protected void onPreExecute() {
            // Started before any work and stopped in onPostExecute, so it spans the whole task.
            mActivity.startService(new Intent(mActivity, EmptyService.class));
            ProgressDlgFragment.showCustPrgDlg(mActivity,
                    mMode == MODE_RESTORE ? R.string.restore_title : R.string.delete_title, 0L,
                    mCancelHandler, 0);
            // Called directly on the UI thread to show 0/total before the first row; onClick made
            // sure total is at least 1.
            onProgressUpdate(0);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            ContentResolver resolver = mActivity.getContentResolver();
            int failed = 0;
            // Cancel is checked only before each row, so a delete already under way finishes its
            // row.
            for (int i = 0; i < mTaskIds.size() && !mCancel; i++) {
                Uri rowUri = ContentUris.withAppendedId(Safebox.EnFile.CONTENT_URI, mTaskIds.get(i));
                Cursor c = resolver.query(rowUri, null, null, null, null);
                String ePath = null;
                String oPath = null;
                int isDir = 1;
                if (c != null) {
                    try {
                        if (c.moveToFirst()) {
                            ePath = c.getString(c.getColumnIndexOrThrow(Safebox.EnFile.E_PATH));
                            oPath = c.getString(c.getColumnIndexOrThrow(Safebox.EnFile.O_PATH));
                            isDir = c.getInt(c.getColumnIndexOrThrow(Safebox.EnFile.Is_Dir));
                        }
                    } finally {
                        c.close();
                    }
                }
                boolean ok;
                // A missing row or a null encrypted path counts as a failure, but the count still
                // moves on.
                if (ePath == null) {
                    ok = false;
                } else if (mMode == MODE_RESTORE) {
                    // Stored before init runs, so a cancel during the call reaches this decryptor.
                    mDecrypt = new FileDecryptUtils();
                    ok = mDecrypt.init(mActivity, ePath, isDir, FileDecryptUtils.FILE_DORESTORE,
                            oPath, mProgressHandler);
                    mDecrypt = null;
                } else {
                    deleteFile(mActivity, ePath);
                    // The file delete's result is ignored; the row counts as done when the
                    // provider removed at least one row.
                    ok = resolver.delete(rowUri, null, null) > 0;
                }
                if (!ok) {
                    failed++;
                }
                // Publishes the number of rows handled so far, e.g. after the third of four rows
                // the message reads 3/4.
                publishProgress(i + 1);
            }
            return failed;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            int total = mTaskIds.size();
            if (mMode == MODE_DELETE) {
                // Integer division, e.g. 1 of 3 rows gives 33 and 3 of 3 gives 100.
                ProgressDlgFragment.setProgress(values[0] * 100 / total);
            }
            ProgressDlgFragment.setMessage(mActivity.getString(
                    mMode == MODE_RESTORE ? R.string.restore_msg : R.string.delete_msg,
                    values[0] + "/" + total));
        }

        @Override
        protected void onPostExecute(Integer failed) {
            ProgressDlgFragment.dismissDlgFragment();
            mActivity.stopService(new Intent(mActivity, EmptyService.class));
            // Only a restore that was not cancelled warns about failures; failed deletes show
            // nothing.
            if (failed > 0 && mMode == MODE_RESTORE && !mCancel) {
                SmartToast.makeText(mActivity, R.string.restore_fail, Toast.LENGTH_SHORT).show();
            }
            // 100 is sent whether or not any row failed.
            if (mHandler != null) {
                mHandler.sendEmptyMessage(100);
            }
        }
    }

    /**
     * Uses DocumentFile when Utils says the path needs an SD-card URI, else a plain File; both
     * check existence first and ignore the delete result.
     */
    private static void deleteFile(Context context, String path) {
        if (Utils.isNeedSDCardURI(context, path)) {
            DocumentFile doc = FileEncryptUtils.getDocumentFilePath(context, path);
            if (doc != null && doc.exists()) {
                doc.delete();
            }
        } else {
            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }
        }
    }
}
