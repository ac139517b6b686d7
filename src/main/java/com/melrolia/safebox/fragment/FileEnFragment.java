/*
 * Lists encrypted-file records from the Safebox EnFile content provider and drives their actions
 * through a custom action bar and the options menu. The inherited mOptionState (normal, select or
 * detail) is set by menu items, action-bar callbacks and back presses, and is pushed to the
 * adapter, so an item click either opens the file, toggles its selection or shows its properties.
 * In normal mode a click first checks free space and SD-card access, then runs DecryptTask, which
 * calls FileDecryptUtils.init on a worker thread and, on success, opens the temporary decrypted
 * copy with an ACTION_VIEW intent. A cancel from the progress dialog goes through
 * mProcessCancelHandler, which sets mIsCancel and signals the running decrypter. The task's result
 * handler reads that flag to choose between opening the file and posting a message to mHandler.
 */
package com.melrolia.safebox.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolia.safebox.R;
import com.melrolia.safebox.activity.BaseActivity;
import com.melrolia.safebox.activity.FileSelectActivity;
import com.melrolia.safebox.model.FileDecryptUtils;
import com.melrolia.safebox.model.ViewHolder;
import com.melrolia.safebox.provider.Safebox;
import com.melrolia.safebox.service.EmptyService;
import com.melrolia.safebox.util.Constants;
import com.melrolia.safebox.util.FileUtils;
import com.melrolia.safebox.util.MimeTypeMap;
import com.melrolia.safebox.util.SDCardUtils;
import com.melrolia.safebox.util.SmartToast;
import com.melrolia.safebox.util.Utils;
import com.melrolia.safebox.view.CustActionBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

/**
 * Uses inherited fields such as mAdapter, mHandler, mOptionState, mActivity and mContext. Every
 * input path (item clicks, the back key, the action-bar back button, menu items) branches on
 * mOptionState, so whichever code changes that field decides how later clicks behave.
 */
public class FileEnFragment extends CommonListFragment {
    /**
     * Message codes read by DecryptTask's dialog handler. ENCODE_DIALOG_PROGRESS carries a
     * progress value in arg1, which is forwarded to ProgressDlgFragment. TASK_RESULT carries the
     * Boolean result in obj and is posted from onPostExecute.
     */
    public static final int ENCODE_DIALOG_PROGRESS = 1;
    public static final int TASK_RESULT = 0;
    /**
     * Passed as the user argument of setActionBarMode and echoed back in onActionBarModeChange.
     * This lets normal and detail mode share ACTION_CUST_NORMAL and still set different option
     * states and menu visibility.
     */
    private static final int USER_MODE_NORMAL = 11;//normal mode ,nornal_opeartion
    private static final int USER_MODE_DETAIL = 12;//normal mode ,detail_operation

    /**
     * The decrypt task that is running, if any. It is set in onItemClick and cleared when
     * TASK_RESULT is handled. mProcessCancelHandler shows the wait dialog only while it is
     * non-null.
     */
    private DecryptTask mTask;
    private BaseActivity mHostActivity;
    /**
     * Holds the property dialog most recently built by showDetail. Each call replaces it.
     */
    private AlertDialog details_dialog;
    /**
     * Receives mode changes and button presses from the custom action bar. initCustActionBar
     * registers it, and onBackPressed registers it again.
     */
    private CustActionBar.OnActionBarNotifyListener mOnActionBarNotifyListener =
            new CustActionBar.OnActionBarNotifyListener() {
                @Override
                public void onActionBarModeChange(int mode, int user) {
                    // Within ACTION_CUST_NORMAL the user code picks both the options-menu
                    // visibility and the option state. An unknown user code leaves mOptionState as
                    // it was, but the adapter is still updated with it.
                    switch (mode) {
                        case CustActionBar.ACTION_CUST_NORMAL:
                            if (user == USER_MODE_NORMAL) {
                                setHasOptionsMenu(true);
                                mOptionState = CommonGridFragment.OptionState.OPTION_NORMAL;
                            }
                            else if (user == USER_MODE_DETAIL) {
                                setHasOptionsMenu(false);
                                mOptionState = CommonGridFragment.OptionState.OPTION_DETAIL;
                            }
                            if (mAdapter != null) {
                                mAdapter.setMode(mOptionState);
                            }
                            break;
                        // Editor mode only hides the options menu. mOptionState stays as the
                        // caller set it, which is OPTION_SELECT when switchMode enters this mode.
                        case CustActionBar.ACTION_CUST_EDITOR:
                            setHasOptionsMenu(false);
                            break;
                        default:
                            break;
                    }
                }

                @Override
                public void onActionBarClick(int id) {
                    switch (id) {
                        // back
                        case CustActionBar.ACTION_CUST_ITEM_ID_BACK:
                            // From normal mode the button closes the host activity. From select or
                            // detail mode it returns the bar to normal mode, restores the files
                            // title and empties the selection, so a later select mode starts with
                            // nothing chosen.
                            if (mOptionState == CommonGridFragment.OptionState.OPTION_NORMAL) {
                                getActivity().finish();
                            } else {
                                mActivity.getCustActionBar().setActionBarMode(CustActionBar.ACTION_CUST_NORMAL,
                                        USER_MODE_NORMAL);
                                setActionBarTitle();
                                if (mAdapter != null) {
                                    if (mAdapter.getSelectedList() != null) {
                                        mAdapter.getSelectedList().clear();
                                    }
                                }
                            }
                            break;
                        // toggle select all
                        case CustActionBar.ACTION_CUST_ITEM_ID_SELECT:
                            if (mAdapter != null) {
                                // Toggles between selecting every row and none. The adapter mode
                                // is re-applied before each change, and the matching message code
                                // (10002 after select-all, 10001 after clearing) goes to mHandler.
                                if (!mAdapter.isSelecAll()) {
                                    mAdapter.setMode(mOptionState);
                                    mAdapter.selectAll();
                                    mHandler.sendEmptyMessage(10002);
                                } else {
                                    mAdapter.setMode(mOptionState);
                                    mAdapter.unSelecAll();
                                    mHandler.sendEmptyMessage(10001);
                                }
                            }
                            break;
                        // delete
                        case CustActionBar.ACTION_CUST_ITEM_ID_ACTION1:
                            // Delete needs at least one selected id. The live selected list and
                            // mHandler are handed to TaskFileDialog in MODE_DELETE, and with no
                            // selection a no_select toast is shown instead.
                            if (mAdapter != null
                                    && mAdapter.getSelectedList().size() > 0) {
                                TaskFileDialog dialogDelete = new TaskFileDialog(
                                        mAdapter.getSelectedList(), mHandler,
                                        TaskFileDialog.MODE_DELETE);
                                dialogDelete.show(getFragmentManager(), "DELETE");
                            } else {
                                SmartToast.makeText_2(getActivity(),
                                        getActivity().getString(R.string.no_select),
                                        Toast.LENGTH_SHORT).show();
                            }
                            break;
                        // restore
                        case CustActionBar.ACTION_CUST_ITEM_ID_ACTION2:
                            if (mAdapter != null
                                    && mAdapter.getSelectedList().size() > 0) {
                                // Restore first decides whether any selected file involves the SD
                                // card, because that decides which storage the access prompt is
                                // checked for.
                                Uri uri = Safebox.EnFile.CONTENT_URI;
                                int size = mAdapter.getSelectedList().size();
                                boolean isSdcard = false;
                                // Copies the selected ids in reverse order. For a list [a, b, c]
                                // the array becomes [c, b, a], so the scan starts from the most
                                // recently added id.
                                long[] _ids = new long[size];
                                for (int k = 0, i = size - 1; i >= 0; i--, ++k) {
                                    _ids[k] = mAdapter.getSelectedList().get(i);
                                }
                                for (int n = 0; n < size; n++) {
                                    long fileId = _ids[n];
                                    Uri ur = ContentUris.withAppendedId(uri, fileId);
                                    // Each id is queried on its own row URI. If either the
                                    // original path (o_path) or the encrypted path (e_path) lies
                                    // on the SD card, isSdcard is set and the scan stops early.
                                    Cursor c = mContext.getContentResolver().query(ur, null,
                                            null, null, null);
                                    try {
                                        // An id with no matching row gives an empty cursor.
                                        // moveToPosition(0) then leaves it unpositioned, and
                                        // getString throws CursorIndexOutOfBoundsException, which
                                        // is logged, so that id is skipped. The finally block
                                        // closes each cursor, including on that path.
                                        c.moveToPosition(0);
                                        String oPath = c.getString(c
                                                .getColumnIndex("o_path"));
                                        String ePath = c.getString(c
                                                .getColumnIndex("e_path"));
                                        if (SDCardUtils.checkIsSDPath(getActivity(), oPath)
                                                || SDCardUtils.checkIsSDPath(getActivity(), ePath)) {
                                            isSdcard = true;
                                            break;
                                        }
                                    } catch (CursorIndexOutOfBoundsException e) {
                                        e.printStackTrace();
                                    } finally {
                                        if (c != null)
                                            c.close();
                                    }
                                }
                                // When the SD-card access prompt is needed for the chosen storage
                                // type, the dialog is shown and the restore stops. The user has to
                                // press restore again after the tree URI is stored in
                                // onActivityResult.
                                if (Utils.isNeedSdCardTipDialog(getActivity(), isSdcard ? SDCardUtils.TYPE_SDCARD : SDCardUtils.TYPE_INTERNAL)) {
                                    Utils.getSdCardUriDialog(getActivity(), FileEnFragment.this);
                                    return;
                                }
                                // checkRestoreRoom has an empty body in this class, so the restore
                                // dialog opens straight away. Subclasses may override it.
                                checkRestoreRoom();
                                TaskFileDialog dialogRestore = new TaskFileDialog(
                                        mAdapter.getSelectedList(), mHandler,
                                        TaskFileDialog.MODE_RESTORE);
                                dialogRestore.show(getFragmentManager(), "RESTORE");
                            } else {
                                SmartToast.makeText_2(getActivity(),
                                        getActivity().getString(R.string.no_select),
                                        Toast.LENGTH_SHORT).show();
                            }
                            break;
                        // With a non-empty selection this case ends with no action. Only an empty
                        // selection produces output, the no_select toast.
                        case CustActionBar.ACTION_CUST_ITEM_ID_ACTION3:
                            if (mAdapter != null
                                    && mAdapter.getSelectedList().size() > 0) {
                                break;
                            }
                            SmartToast.makeText_2(getActivity(),
                                    getActivity().getString(R.string.no_select),
                                    Toast.LENGTH_SHORT).show();
                            break;
                        // toggle select all
                        case CustActionBar.ACTION_CUST_ITEM_ID_SELECT_ALL:
                            if (mAdapter != null) {
                                if (!mAdapter.isSelecAll()) {
                                    mAdapter.setMode(mOptionState);
                                    mAdapter.selectAll();
                                    mHandler.sendEmptyMessage(10002);
                                } else {
                                    mAdapter.setMode(mOptionState);
                                    mAdapter.unSelecAll();
                                    mHandler.sendEmptyMessage(10001);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            };
    /**
     * Written by the worker thread in doInBackground and read on the handler thread in
     * mProcessCancelHandler. Marking it volatile makes the worker's assignment visible to the
     * cancel handler without locking.
     */
    private volatile FileDecryptUtils mFileDecrypt = null;
    /**
     * Set to true by mProcessCancelHandler and reset to false in onPreExecute and after
     * TASK_RESULT. When TASK_RESULT arrives, this flag decides between opening the decrypted file
     * and notifying mHandler.
     */
    private boolean mIsCancel = false;
    /**
     * The wait dialog shown once the user cancels a running task. It is dismissed and nulled when
     * TASK_RESULT is handled, so the next cancel builds a fresh one.
     */
    private ProgressDialog mCancelDialog;
    /**
     * Given to ProgressDlgFragment in createProgressDlg as its cancel target, so each message it
     * receives is treated as a cancel request.
     */
    private Handler mProcessCancelHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Shows at most one wait dialog, and only while a task exists. A cancel that arrives
            // after TASK_RESULT has cleared mTask therefore shows nothing.
            if (mCancelDialog == null && mTask != null) {
                mCancelDialog = createCancelDlg(getActivity());
                mCancelDialog.show();
            }

            mIsCancel = true;
            // mFileDecrypt is non-null only while doInBackground runs init. A cancel outside that
            // window only sets the flag. It is read once, as the worker may clear it meanwhile.
            FileDecryptUtils fileDecrypt = mFileDecrypt;
            if (fileDecrypt != null) {
                fileDecrypt.setCancel();
            }
            mIsCancel = true;
        }
    };

    @Override
    public void setContext(Context context) {
        super.setContext(context);
    }

    @Override
    protected void setLoader() {
        // Directs the inherited loader at every row of the EnFile URI. There is no selection, and
        // rows are ordered by is_dir ascending, with ties broken by ascending _id.
        sortOrder = "is_dir ASC , _id ASC";
        projection = Safebox.EnFile.Projection;
        mSelection = null;
        mSelectionArgs = null;
        uri = Safebox.EnFile.CONTENT_URI;
    }

    @Override
    protected FileEnAdapter getAdapter(Cursor cursor) {
        // The adapter is built once and kept. Later calls return the same instance and do not use
        // the cursor passed to them.
        if (mAdapter == null) {
            mAdapter = new FileEnAdapter(getActivity(), cursor, mAP,
                    mCustView, 3, true, mHandler, false);
        }

        return mAdapter;
    }

    @Override
    protected void setEmptyView() {
        // Picture and text shown while the encrypted-file list is empty.
        mEmptyImage.setImageResource(R.drawable.ic_safebox_nothing);
        mEmptyText.setText(R.string.no_encrypt_files);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The host is cast to BaseActivity here, before super.onCreate. This cast requires the
        // fragment to be attached to a BaseActivity.
        mHostActivity = (BaseActivity) getActivity();

        if (savedInstanceState != null) {
            // Selected ids saved under "selectlist" are copied back into the adapter's live list,
            // and only when an adapter already exists at this point. Otherwise the saved ids are
            // dropped.
            long[] tempArray = savedInstanceState.getLongArray("selectlist");

            if (tempArray != null) {
                ArrayList<Long> tmpList = new ArrayList<Long>();

                for (int i = 0; i < tempArray.length; i++) {
                    tmpList.add(tempArray[i]);
                }

                if (mAdapter != null && mAdapter.getSelectedList() != null) {
                    mAdapter.getSelectedList().clear();
                    mAdapter.getSelectedList().addAll(tmpList);
                }
            }
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the selected ids as a long array under the same "selectlist" key that onCreate
        // reads. Nothing is stored when there is no adapter or list.
        if (mAdapter != null && mAdapter.getSelectedList() != null) {
            long[] tempArray = new long[mAdapter.getSelectedList().size()];

            for (int i = 0; i < mAdapter.getSelectedList().size(); i++) {
                tempArray[i] = mAdapter.getSelectedList().get(i);
            }

            outState.putLongArray("selectlist", tempArray);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (mEmptyImage != null) {
            // Tapping the empty-state picture opens the file picker with storage_type 0, the same
            // extras the internal-storage menu item sends.
            mEmptyImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(),
                            FileSelectActivity.class);
                    intent.putExtra("file_type", 3);
                    intent.putExtra("storage_type", 0);
                    ((BaseActivity) getActivity()).startActivity2(intent);
                }
            });
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.file_menu_normal, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item0 = menu.findItem(R.id.sdcard0);
        MenuItem item1 = menu.findItem(R.id.sdcard1);
        // Both storage items take their titles from the storage names SDCardUtils reports.
        String internal = SDCardUtils.getStorageFromType(getActivity(),
                SDCardUtils.TYPE_INTERNAL).getName();
        item0.setTitle(internal);

        String path = SDCardUtils.getStoragePath(getActivity(),
                SDCardUtils.TYPE_SDCARD);

        // The SD-card item is hidden when no SD path exists.
        if (path == null) {
            menu.findItem(R.id.sdcard1).setVisible(false);
        } else {
            String sdcard = SDCardUtils.getStorageFromType(getActivity(),
                    SDCardUtils.TYPE_SDCARD).getName();
            item1.setTitle(sdcard);
            menu.findItem(R.id.sdcard1).setVisible(true);
        }
        
        // Runs after the path check, so a missing SD write permission hides the SD item even when
        // a card path was found.
        if (!Utils.hasSDWritePermission(mContext.getApplicationContext())) {
        	menu.findItem(R.id.sdcard1).setVisible(false);
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Mode items set mOptionState and let switchMode apply it. Storage items launch the
        // picker. Failed checks return false early, so neither switchMode nor super runs for them.
        boolean result = false;
        switch (item.getItemId()) {
        case R.id.menu_takephoto:
            mOptionState = CommonGridFragment.OptionState.OPTION_NORMAL;
            break;

        // Select and detail modes are refused with the fake_main_toast message when the adapter's
        // cursor is missing or has no rows.
        case R.id.menu_select:
            if (mAdapter != null && mAdapter.getCursor() != null
                    && mAdapter.getCursor().getCount() > 0) {
                mOptionState = CommonGridFragment.OptionState.OPTION_SELECT;
            } else {
                SmartToast.makeText_2(getActivity(),
                        getActivity().getString(R.string.fake_main_toast),
                        Toast.LENGTH_SHORT).show();
                return false;

            }
            break;

        // storage_type 0 pairs with TYPE_INTERNAL here and 1 with TYPE_SDCARD below. A missing
        // internal path returns false without a toast, while a missing SD path shows
        // backup_sd_card_not_install.
        case R.id.sdcard0:
            String path = SDCardUtils.getStoragePath(getActivity(),
                    SDCardUtils.TYPE_INTERNAL);

            if (path != null) {
                Intent intent = new Intent(getActivity(), FileSelectActivity.class);
                intent.putExtra("file_type", 3);
                intent.putExtra("storage_type", 0);
                ((BaseActivity) getActivity()).startActivity2(intent);
            } else {
                return false;
            }
            break;

        case R.id.sdcard1:
            String path1 = SDCardUtils.getStoragePath(getActivity(),
                    SDCardUtils.TYPE_SDCARD);
            if (path1 != null) {
                Intent intent = new Intent(getActivity(), FileSelectActivity.class);
                intent.putExtra("file_type", 3);
                intent.putExtra("storage_type", 1);
                ((BaseActivity) getActivity()).startActivity2(intent);
            } else {
                SmartToast.makeText_2(getActivity(),
                        getActivity().getString(R.string.backup_sd_card_not_install),
                        Toast.LENGTH_SHORT).show();
                return false;
            }

            break;

        case R.id.menu_detail:
            if (mAdapter != null && mAdapter.getCursor() != null
                    && mAdapter.getCursor().getCount() > 0) {
                mOptionState = CommonGridFragment.OptionState.OPTION_DETAIL;
            } else {
                SmartToast.makeText_2(getActivity(),
                        getActivity().getString(R.string.fake_main_toast),
                        Toast.LENGTH_SHORT).show();
                return false;
            }
            break;
        // This picker launch sends no storage_type extra, unlike the two storage items.
        case R.id.menu_pickvideo:
            Intent intent = new Intent(getActivity(), FileSelectActivity.class);
            intent.putExtra("file_type", 3);
            ((BaseActivity) getActivity()).startActivity2(intent);

            break;
        default:
            break;
        }

        // Runs for every item that reaches this point, including picker launches, so the current
        // mOptionState is applied again each time.
        switchMode();
        result = super.onOptionsItemSelected(item);
        return result;
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    /**
     * Applies mOptionState to the bar and the adapter. Select mode switches the bar to editor mode
     * and sends message code 10001. Detail mode keeps the normal bar with USER_MODE_DETAIL and the
     * detail title.
     */
    private void switchMode() {
        switch (mOptionState) {
        case OPTION_NORMAL:
            if (mAdapter != null) {
                mAdapter.setMode(mOptionState);
            }

            break;

        case OPTION_SELECT:
            change2SelectMode();
            mHandler.sendEmptyMessage(10001);

            if (mAdapter != null) {
                mAdapter.setMode(mOptionState);
            }

            break;

        case OPTION_DETAIL:
            getCustActionBar().setActionBarMode(
                    CustActionBar.ACTION_CUST_NORMAL, USER_MODE_DETAIL);
            getCustActionBar().setTitle(
                    getString(R.string.detail_title_file));
            break;

        default:
            break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CommonGridFragment.OptionState ret = mOptionState;

        switch (ret) {
        case OPTION_NORMAL:
            if (view != null) {
                ViewHolder holder = (ViewHolder) view.getTag();
                // Rows whose dir_or_file is 0 are refused with the dir_no_open toast before any
                // file access.
                if (holder.dir_or_file == 0) {
                    SmartToast.makeText_2(getActivity(),
                            getActivity().getString(R.string.dir_no_open),
                            Toast.LENGTH_SHORT).show();
                    break;
                }
                // The stored size stands in for the space the decrypted copy needs. If the
                // encrypted file at strPath is gone, message code 10003 is sent and nothing is
                // decrypted.
                long Osize = Long.valueOf(holder.size);
                File f = new File(holder.strPath);
                if (!f.exists()) {
                    // encrypted file is missing
                    mHandler.sendEmptyMessage(10003);
                    break;
                }
                // Free space is checked on the storage that holds the encrypted file. Available
                // space equal to the size also fails: with 100 bytes free and a size of 100, the
                // no-room toast is shown.
                int cardType = SDCardUtils.initSDcardType(getActivity(), holder.strPath);
                switch (cardType) {
                    case SDCardUtils.TYPE_INTERNAL:
                        if (SDCardUtils.getAvailableSize(SDCardUtils.getStoragePath(
                                getActivity(),
                                SDCardUtils.TYPE_INTERNAL)) <= Osize) {
                            SmartToast.makeText_2(getActivity(),
                                    getActivity().getString(R.string.no_room_internal),
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        break;
                    case SDCardUtils.TYPE_SDCARD:
                        if (SDCardUtils.getAvailableSize(SDCardUtils.getStoragePath(
                                getActivity(),
                                SDCardUtils.TYPE_SDCARD)) <= Osize) {
                            SmartToast.makeText_2(getActivity(),
                                    getActivity().getString(R.string.no_room_sd),
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        break;
                    default:
                        break;
                }
                // If the SD-card access prompt is needed for this storage, the dialog is shown and
                // decryption does not start.
                if (Utils.isNeedSdCardTipDialog(getActivity(), cardType)) {
                    Utils.getSdCardUriDialog(getActivity(), FileEnFragment.this);
                    break;
                }
                // A new task is made for each click and replaces mTask. strPath is passed as the
                // encrypted path and strOscrPath as the original path.
                mTask = new DecryptTask(getActivity(), holder.strPath, holder.strOscrPath);
                mTask.execute();
            }

            break;

        case OPTION_SELECT:
            if (mAdapter != null) {
                ViewHolder holder = (ViewHolder) view.getTag();
                long fileId = holder.fileID;

                // Toggles the clicked id. The message code then depends on the totals: with 5 rows
                // and 5 selected, 10002 is sent, and after removing one, 10001 is sent. Emptying
                // the list sends 10001 from both checks.
                if (mAdapter.isContainInSelectedList(fileId)) {
                    mAdapter.removeSelectedItem(fileId);

                    if (mAdapter.isSelectedListEmpty()) {
                        mHandler.sendEmptyMessage(10001);
                    }
                } else {
                    mAdapter.add2SelectedList(fileId);
                }
                if (mAdapter.getCount() == mAdapter.getSelectedList().size()) {
                    mHandler.sendEmptyMessage(10002);
                } else {

                    mHandler.sendEmptyMessage(10001);

                }
                mAdapter.notifyDataSetChanged();
            }
            break;

        case OPTION_DETAIL:
            if (view != null) {
                ViewHolder holder = (ViewHolder) view.getTag();
                String srcPath = holder.strPath;
                File f = new File(srcPath);
                // A missing or non-regular file only sends message code 10003. The property dialog
                // is still built from the values held in the row's holder.
                if (!f.exists() || !f.isFile()) {
                    mHandler.sendEmptyMessage(10003);
                }
                showDetail(holder);
            }
            break;

        default:
            break;
        }
    }

    @Override
    public void initCustActionBar(CustActionBar actionbar) {
        // The listener is registered before the mode is set, so the action bar holds this
        // fragment's listener when setActionBarMode runs.
        getCustActionBar().setOnActionBarNotifyListener(mOnActionBarNotifyListener);
        getCustActionBar().setActionBarMode(
                CustActionBar.ACTION_CUST_NORMAL, USER_MODE_NORMAL);
        setActionBarTitle();

        super.initCustActionBar(actionbar);
    }

    /**
     * Hook run just before the restore dialog opens.
     */
    protected void checkRestoreRoom() {
    }

    /**
     * Uses mHostActivity, cached in onCreate, to load the title string.
     */
    private void setActionBarTitle() {
        getCustActionBar().setTitle(
                mHostActivity.getString(R.string.files));
    }

    public void showDetail(ViewHolder holder) {
        // Builds the property dialog only from the holder's stored values, so it opens even when
        // the file on disk is gone.
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        View details = View.inflate(mContext,
                R.layout.property,
                null);
        TextView path_result = (TextView) details
                .findViewById(R.id.path_result);
        TextView size_result = (TextView) details
                .findViewById(R.id.size_result);
        TextView lastmodify_result = (TextView) details
                .findViewById(R.id.lastmodify_result);
        long temp = Long.valueOf(holder.size);
        size_result.setText(FileUtils.formatSize(temp, mContext));
        // strDate is read as milliseconds since the epoch and shown as locale date, a space, then
        // locale time. For example, a value of 0 shows the epoch start in the device time zone.
        long modified = Long.valueOf(holder.strDate);
        Date d = new Date(modified);
        String strDateTime = new StringBuilder(DateFormat.getDateFormat(
                mContext)
                .format(d))
                .append(" ")
                .append(DateFormat.getTimeFormat(mContext)
                        .format(d)).toString();
        lastmodify_result.setText(strDateTime);

        // Shows the original path (strOscrPath), not the path of the encrypted file.
        path_result.setText(holder.strOscrPath);

        details_dialog = builder
                .setTitle(R.string.fih_file_browser_property_menu_txt)
                .setView(details)
                .setPositiveButton(R.string.fih_file_browser_okbtn_txt,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).create();

        details_dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning false leaves every key to the dialog's default handling, so the back
                // key still cancels it.
                return false;
            }

        });
        details_dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {

            }

        });

        details_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {

            }

        });

        details_dialog.show();
    }

    @Override
    public void onBackPressed() {
        // From normal mode the activity closes. From select or detail mode the bar is reset and
        // the selection emptied, and the activity stays open.
        switch (mOptionState) {
        case OPTION_NORMAL:
            getActivity().finish();
            break;
        case OPTION_SELECT:
        case OPTION_DETAIL:
            // Re-running initCustActionBar puts the bar back in normal mode with USER_MODE_NORMAL and
            // re-registers the listener.
            initCustActionBar(getCustActionBar());

            if (mAdapter != null) {
                if (mAdapter.getSelectedList() != null) {
                    mAdapter.getSelectedList().clear();
                }
            }

            break;

        default:
            break;
        }
    }

    /**
     * Editor mode shows delete (ACTION1), restore (ACTION2) and select-all. ACTION3 is not made
     * visible here.
     */
    private void change2SelectMode() {
        getCustActionBar().setActionBarMode(
                CustActionBar.ACTION_CUST_EDITOR);
        getCustActionBar().setActionImageResource(
                CustActionBar.ACTION_CUST_ITEM_ID_ACTION1, R.drawable.menu_delete);
        getCustActionBar().setActionImageResource(
                CustActionBar.ACTION_CUST_ITEM_ID_ACTION2, R.drawable.menu_restore);
        getCustActionBar().setActionVisibility(
                CustActionBar.ACTION_CUST_ITEM_ID_ACTION1, true);
        getCustActionBar().setActionVisibility(
                CustActionBar.ACTION_CUST_ITEM_ID_ACTION2, true);
        getCustActionBar().setActionVisibility(
                CustActionBar.ACTION_CUST_ITEM_ID_SELECT_ALL, true);

        setActionBarTitle();
    }

    /**
     * Decrypts one file and opens the result. It shares mFileDecrypt, mIsCancel and mTask with the
     * fragment, which is how cancel requests reach the running work.
     */
    class DecryptTask extends
            AsyncTask<Void, Long, Boolean> {

        private Context mContext;
        private String mEPath;
        private String mOPath;

        public DecryptTask(Context context, String ePath, String oPath) {
            mContext = context;
            mEPath = ePath;
            mOPath = oPath;
        }

        @Override
        protected void onPreExecute() {
            // EmptyService is started here and stopped only when TASK_RESULT is handled. The
            // progress dialog's cancel events go to mProcessCancelHandler. The flag is cleared
            // before the worker begins.
            mContext.startService(new Intent(mContext, EmptyService.class));
            createProgressDlg(mContext);
            mIsCancel = false;
        }

        @Override
        protected void onProgressUpdate(Long... values) {

            // No progress is shown from here. Progress reaches the dialog through
            // ENCODE_DIALOG_PROGRESS messages on mDialogHanlder.
            super.onProgressUpdate(values);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = true;
            // The decrypter is published in mFileDecrypt so mProcessCancelHandler can signal it
            // while init runs. It is cleared again right after init returns.
            mFileDecrypt = new FileDecryptUtils();

            // The result is true unless init returns false. The dialog handler is passed so init
            // can post messages to it.
            if (!mFileDecrypt.init(mContext, mEPath,
                    1, FileDecryptUtils.FILE_DOPLAY,
                    mOPath,
                    mDialogHanlder)) {
                result = false;
            }
            mFileDecrypt = null;

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Result handling is posted to mDialogHanlder with a 10 ms delay, so messages already
            // queued on it, such as progress updates, are handled first.
            Message msg = new Message();
            msg.what = TASK_RESULT;
            msg.obj = result;
            mDialogHanlder.sendMessageDelayed(msg, 10);
        }

        /**
         * Handler() binds to the looper of the thread that builds DecryptTask, which is the UI thread
         * in onItemClick, so this code may touch dialogs.
         */
        private Handler mDialogHanlder = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Dispatches on what: progress messages update the dialog, and TASK_RESULT
                // finishes the task.
                switch (msg.what) {
                    case ENCODE_DIALOG_PROGRESS:
                        ProgressDlgFragment.setProgress(msg.arg1);
                        break;
                    case TASK_RESULT:
                        // Closes the progress and wait dialogs and clears mTask before acting on
                        // the result. Once this handler runs, a new click may start another task.
                        boolean result = (Boolean) msg.obj;
                        ProgressDlgFragment.dismissDlgFragment();
                        if (mCancelDialog != null && mCancelDialog.isShowing()) {
                            mCancelDialog.dismiss();
                            mCancelDialog = null;
                        }
                        if (mTask != null) {
                            mTask = null;
                        }

                        // The decrypted file is opened only when the task was not cancelled and
                        // init succeeded. A cancelled task sends message code 100 to mHandler
                        // instead.
                        if (mIsCancel == false) {
                            if (result == true) {
                                File efile = new File(mEPath);
                                if (efile.exists()) {
                                    // For an encrypted file "/x/y/enc", the temporary path becomes
                                    // "/x/y/tmpfile". The viewer starts only if that file exists.
                                    String eDir = efile.getParent();
                                    // decrypted copy is written next to the encrypted file
                                    String tempPath = new StringBuilder(String.valueOf(eDir)).append("/")
                                            .append("tmpfile")
                                            .toString();

                                    File tempFile = new File(tempPath);
                                    if (tempFile.exists()) {
                                        String extension = FileUtils.getExtFromFilename(mOPath);
                                        String mime_type = MimeTypeMap.getSingleton()
                                                .getMimeTypeFromExtension(
                                                        extension.toLowerCase());
                                        try {
                                            Intent intent = new Intent(
                                                    Intent.ACTION_VIEW);
                                            // The intent is started with FLAG_ACTIVITY_NEW_TASK
                                            // through the host activity.
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                            if (mime_type.equals("*/*")) {
                                                intent.setDataAndType(Uri.fromFile(tempFile),
                                                        "unknown");
                                            } else {

                                                intent.setDataAndType(Uri.fromFile(tempFile),
                                                        mime_type);
                                            }
                                            mHostActivity.startActivity(intent);
                                        } catch (Exception e) {
                                            SmartToast.makeText(getActivity(),
                                                    R.string.fih_file_browser_application_not_available_txt,
                                                    Toast.LENGTH_SHORT)
                                                    .show();
                                        } catch (UnsatisfiedLinkError e) {
                                            SmartToast.makeText(getActivity(),
                                                    R.string.fih_file_browser_application_not_available_txt,
                                                    Toast.LENGTH_SHORT)
                                                    .show();
                                        }
                                    }
                                }
                            }
                        } else {
                            mHandler.sendMessage(mHandler.obtainMessage(100));
                        }
                        // The flag is reset after each result so the next task starts uncancelled,
                        // and the service started in onPreExecute is stopped.
                        mIsCancel = false;

                        mContext.stopService(new Intent(mContext, EmptyService.class));
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Builds the wait dialog on the host activity once and reuses it. It cannot be dismissed by
     * the user and stays until TASK_RESULT dismisses it.
     */
    private ProgressDialog createCancelDlg(Context context) {
        if (mCancelDialog == null) {
            mCancelDialog = new ProgressDialog(mHostActivity);
            mCancelDialog.setMessage(mHostActivity
                    .getString(R.string.progress_wait_message));
            mCancelDialog.setCancelable(false);
        }
        return mCancelDialog;
    }

    /**
     * Always returns null. The progress dialog is owned by ProgressDlgFragment and reports cancel
     * through mProcessCancelHandler.
     */
    private ProgressDialog createProgressDlg(Context c) {
        int resIdTitle = R.string.dencrypt_file;

        // The progress dialog is shown on getActivity().
        ProgressDlgFragment.showCustPrgDlg(getActivity(), resIdTitle, 0L,
                mProcessCancelHandler,
                0);

        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        // SD-card tree URI handling runs only when the picker returns RESULT_OK.
        switch (requestCode) {
            // SD card tree uri request
            case Constants.REQ_PICK_SDCARD_PATH:
                if (resultCode == Activity.RESULT_OK) {
                    Uri treeUri = result.getData();
                    // A tree URI is stored only when its path ends with ":" and does not contain
                    // "primary". For example, "/tree/ABCD-1234:" is saved, while "/tree/primary:"
                    // or "/tree/ABCD-1234:Music" reopens the picker dialog.
                    if (":".equals(treeUri.getPath().substring(treeUri.getPath().length() - 1))
                            && !treeUri.getPath().contains("primary")) {
                        Utils.setSDCardURIPreference(mActivity, treeUri.toString());
                    } else {
                        Utils.getSdCardUriDialog(mActivity, this);
                    }
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, result);
    }

}
