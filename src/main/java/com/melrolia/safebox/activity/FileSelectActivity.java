package com.melrolia.safebox.activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolia.safebox.R;
import com.melrolia.safebox.fragment.FileSelectGridFragment;
import com.melrolia.safebox.fragment.FolderSelectFragment;
import com.melrolia.safebox.model.FileEncryptUtils;
import com.melrolia.safebox.util.Constants;
import com.melrolia.safebox.util.FileUtils;
import com.melrolia.safebox.util.SDCardUtils;
import com.melrolia.safebox.util.SmartToast;
import com.melrolia.safebox.util.Utils;
import com.melrolia.safebox.view.CustActionBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Picks items to hide. file_type 0 (images) or 1 (videos): FolderSelectFragment, then
 * FileSelectGridFragment for one folder (showFileFragment). file_type 3: a browser of the storage
 * given by storage_type (0 phone, 1 SD card) whose checked files and folders are hidden with
 * FileEncryptUtils.
 */
public class FileSelectActivity extends BaseActivity {
    private int mFileType;
    private int mStorageType;

    private File mRoot;
    private File mDir;
    private final List<File> mEntries = new ArrayList<File>();
    private final List<File> mChecked = new ArrayList<File>();
    private FileListAdapter mListAdapter;
    private CustActionBar mBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mFileType = getIntent().getIntExtra("file_type", 0);
        mStorageType = getIntent().getIntExtra("storage_type", 0);
        super.onCreate(savedInstanceState);
        if (mFileType == 3) {
            initFileBrowser();
        } else {
            Fragment fragment = getFragmentManager().findFragmentById(android.R.id.content);
            if (fragment == null) {
                FolderSelectFragment folders = new FolderSelectFragment();
                Bundle args = new Bundle();
                args.putInt("type_fragment", mFileType);
                folders.setArguments(args);
                folders.setContext(this);
                getFragmentManager().beginTransaction().add(android.R.id.content, folders).commit();
            } else if (fragment instanceof FolderSelectFragment) {
                ((FolderSelectFragment) fragment).setContext(this);
            }
        }
    }

    public long getAlbumID() {
        return getIntent().getLongExtra("album_id", 1);
    }

    public void showFileFragment(int parentId, String name, int locationType) {
        FileSelectGridFragment files = FileSelectGridFragment.newInstance(this, parentId, name,
                mFileType, locationType);
        files.setContext(this);
        getFragmentManager().beginTransaction().replace(android.R.id.content, files)
                .addToBackStack(null).commit();
    }

    @Override
    public void onBackPressed() {
        if (mFileType == 3) {
            if (mDir != null && !mDir.equals(mRoot) && mDir.getParentFile() != null) {
                openDir(mDir.getParentFile());
            } else {
                finish();
            }
        } else if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStackImmediate();
            Fragment fragment = getFragmentManager().findFragmentById(android.R.id.content);
            if (fragment instanceof FolderSelectFragment && getCustActionBar() != null) {
                ((FolderSelectFragment) fragment).initCustActionBar(getCustActionBar());
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onActivityNotify(int cmd, Object obj) {
        // 101: TaskDialog hid the selected items.
        if (cmd == Constants.MSG_DIALOG_OK) {
            setResult(RESULT_OK);
            finish();
        }
        super.onActivityNotify(cmd, obj);
    }

    private void initFileBrowser() {
        setContentView(R.layout.list_view);
        String rootPath = SDCardUtils.getStoragePath(this, mStorageType);
        mRoot = rootPath == null ? null : new File(rootPath);
        ListView list = (ListView) findViewById(R.id.list);
        ((ImageView) findViewById(R.id.empty_image)).setImageResource(R.drawable.ic_safebox_nothing);
        ((TextView) findViewById(R.id.empty_text)).setText(R.string.no_files);
        list.setEmptyView(findViewById(R.id.empty_content));
        mListAdapter = new FileListAdapter();
        list.setAdapter(mListAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File file = mEntries.get(position);
                if (file.isDirectory() && !mChecked.contains(file)) {
                    openDir(file);
                } else {
                    toggle(file);
                }
            }
        });
        mBar = getCustActionBar();
        if (mBar != null) {
            mBar.setOnActionBarNotifyListener(mBrowserBarListener);
            mBar.setActionBarMode(CustActionBar.ACTION_CUST_EDITOR);
            mBar.setActionImageResource(CustActionBar.ACTION_CUST_ITEM_ID_ACTION1, R.drawable.menu_encrypt);
            mBar.setActionVisibility(CustActionBar.ACTION_CUST_ITEM_ID_ACTION1, true);
            mBar.setActionVisibility(CustActionBar.ACTION_CUST_ITEM_ID_SELECT_ALL, true);
        }
        if (mRoot == null) {
            finish();
            return;
        }
        openDir(mRoot);
    }

    private void openDir(File dir) {
        mDir = dir;
        mChecked.clear();
        mEntries.clear();
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (!f.getName().startsWith(".")) {
                    mEntries.add(f);
                }
            }
        }
        File[] sorted = mEntries.toArray(new File[mEntries.size()]);
        Arrays.sort(sorted, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                if (a.isDirectory() != b.isDirectory()) {
                    return a.isDirectory() ? -1 : 1;
                }
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        mEntries.clear();
        mEntries.addAll(Arrays.asList(sorted));
        mListAdapter.notifyDataSetChanged();
        if (mBar != null) {
            mBar.setTitle(dir.equals(mRoot) ? SDCardUtils.getStorageFromType(this, mStorageType).getName()
                    : dir.getName());
        }
        updateSelection();
    }

    private void toggle(File file) {
        if (!mChecked.remove(file)) {
            mChecked.add(file);
        }
        mListAdapter.notifyDataSetChanged();
        updateSelection();
    }

    private void updateSelection() {
        if (mBar != null) {
            mBar.setActionNum(mChecked.size());
            mBar.setSelectionText(mChecked.isEmpty() || mChecked.size() < mEntries.size());
        }
    }

    private final CustActionBar.OnActionBarNotifyListener mBrowserBarListener =
            new CustActionBar.OnActionBarNotifyListener() {
        @Override
        public void onActionBarModeChange(int mode, int userMode) {
        }

        @Override
        public void onActionBarClick(int id) {
            switch (id) {
                case CustActionBar.ACTION_CUST_ITEM_ID_BACK:
                    finish();
                    break;
                case CustActionBar.ACTION_CUST_ITEM_ID_SELECT:
                case CustActionBar.ACTION_CUST_ITEM_ID_SELECT_ALL:
                    boolean all = !mEntries.isEmpty() && mChecked.size() == mEntries.size();
                    mChecked.clear();
                    if (!all) {
                        mChecked.addAll(mEntries);
                    }
                    mListAdapter.notifyDataSetChanged();
                    updateSelection();
                    break;
                case CustActionBar.ACTION_CUST_ITEM_ID_ACTION1:
                    encryptChecked();
                    break;
                default:
                    break;
            }
        }
    };

    private void encryptChecked() {
        if (mChecked.isEmpty()) {
            SmartToast.makeText_2(this, getString(R.string.no_select), Toast.LENGTH_SHORT).show();
        } else if (Utils.isNeedSdCardTipDialog(this, mStorageType)) {
            Utils.getSdCardUriDialog(this, this, false);
        } else {
            new EncryptTask(new ArrayList<File>(mChecked)).execute();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == Constants.REQ_PICK_SDCARD_PATH && resultCode == Activity.RESULT_OK && data != null) {
            Uri uri = data.getData();
            String path = uri.getPath();
            if (path != null && path.endsWith(":") && !path.contains("primary")) {
                Utils.setSDCardURIPreference(this, uri.toString());
            } else {
                Utils.getSdCardUriDialog(this, this, false);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private class EncryptTask extends AsyncTask<Void, Integer, Integer> {
        private final List<File> mFiles;
        private ProgressDialog mDialog;
        private final Handler mProgressHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1 && mDialog != null) {
                    mDialog.setProgress(msg.arg1);
                }
            }
        };

        EncryptTask(List<File> files) {
            mFiles = files;
        }

        @Override
        protected void onPreExecute() {
            mDialog = new ProgressDialog(FileSelectActivity.this);
            mDialog.setTitle(R.string.encode_title);
            mDialog.setMessage(getString(R.string.progress_wait_message));
            mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mDialog.setCancelable(false);
            mDialog.show();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            Context context = getApplicationContext();
            int failed = 0;
            List<String> paths = new ArrayList<String>();
            for (File file : mFiles) {
                publishProgress(0);
                FileEncryptUtils encrypt = new FileEncryptUtils();
                encrypt.init(context, file.getAbsolutePath(),
                        file.isDirectory() ? FileEncryptUtils.TYPE_DIR : FileEncryptUtils.TYPE_FILE,
                        mProgressHandler);
                if (encrypt.onEnd()) {
                    paths.add(file.getAbsolutePath());
                } else {
                    failed++;
                }
            }
            if (!paths.isEmpty()) {
                MediaScannerConnection.scanFile(context, paths.toArray(new String[paths.size()]), null, null);
            }
            return failed;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            mDialog.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Integer failed) {
            if (!isFinishing() && mDialog.isShowing()) {
                mDialog.dismiss();
            }
            SmartToast.makeText(FileSelectActivity.this,
                    failed == 0 ? R.string.encode_success : R.string.encode_fail, Toast.LENGTH_SHORT).show();
            setResult(RESULT_OK);
            finish();
        }
    }

    private class FileListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mEntries.size();
        }

        @Override
        public Object getItem(int position) {
            return mEntries.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView != null ? convertView
                    : getLayoutInflater().inflate(R.layout.list_file_item2, parent, false);
            final File file = mEntries.get(position);
            ((ImageView) view.findViewById(R.id.file_icon)).setImageResource(file.isDirectory()
                    ? R.drawable.ic_safebox_list_folder : R.drawable.ic_safebox_list_file);
            ((TextView) view.findViewById(R.id.file_name)).setText(file.getName());
            ((TextView) view.findViewById(R.id.secondary_text)).setText(file.isDirectory() ? ""
                    : FileUtils.formatSize(file.length(), FileSelectActivity.this));
            ImageView check = (ImageView) view.findViewById(R.id.check);
            check.setVisibility(View.VISIBLE);
            check.setImageResource(mChecked.contains(file) ? R.drawable.check_on : R.drawable.check_off);
            check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggle(file);
                }
            });
            return view;
        }
    }
}
