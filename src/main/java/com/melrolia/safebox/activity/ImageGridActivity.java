/*
 * Keeps the grid in step with the Safebox provider through a CursorLoader. onCreateLoader picks
 * the video table or one album's image rows, and onLoadFinished swaps the cursor into GridAdapter,
 * whose bindView asks ThumbLoader for each cell's thumbnail. Taps and option choices go through
 * startJob, which reads the row at that position and runs a Job on a background thread behind a
 * progress dialog. A viewed item's DecryptUtils stays in mShown until onResume hands it to seal,
 * which deletes the temporary picture or merges the video back. mType is fixed in onCreate and
 * selects the table, menu, strings and decrypt mode throughout.
 */
package com.melrolia.safebox.activity;

import android.app.AlertDialog;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.provider.DocumentFile;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolia.safebox.R;
import com.melrolia.safebox.model.DecryptUtils;
import com.melrolia.safebox.model.FileEncryptUtils;
import com.melrolia.safebox.model.MergeUtils;
import com.melrolia.safebox.provider.Safebox;
import com.melrolia.safebox.util.SmartToast;
import com.melrolia.safebox.util.Utils;
import com.melrolia.safebox.view.CustActionBar;

import java.io.File;

/**
 * Grid of hidden videos (type_fragment 1) or of the hidden images of one album (type_fragment 0,
 * album_id). A tap shows the item (decrypted for the viewer, sealed again on return); a long tap
 * offers restore and delete; the menu adds items through FileSelectActivity.
 */
public class ImageGridActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Job kinds passed to startJob; each Job branches on these in doInBackground and
     * onPostExecute.
     */
    private static final int OP_VIEW = 0;
    private static final int OP_RESTORE = 1;
    private static final int OP_DELETE = 2;
    /**
     * Column order matters: code reads index 0 as the row id, 1 as the encrypted path and 2 as the
     * original path.
     */
    private static final String[] PROJECTION = {"_id", "e_path", "o_path"};

    /**
     * 0 for images, 1 for videos; onCreate maps any other extra value to 0.
     */
    private int mType;
    /**
     * Album whose images are listed. Defaults to 1 when the extra is missing; for videos it is
     * only passed on to FileSelectActivity.
     */
    private long mAlbumId;
    private View mEmptyView;
    private GridAdapter mAdapter;
    private ThumbLoader mThumbs;
    /**
     * Decrypted item currently handed to the viewer, with its original path in mShownOPath; it
     * stays non-null until the next onResume seals it.
     */
    private DecryptUtils mShown;
    private String mShownOPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both extras are read before super.onCreate, so any override the base class calls during
        // its own onCreate already sees the right type.
        mType = getIntent().getIntExtra("type_fragment", 0) == 1 ? 1 : 0;
        mAlbumId = getIntent().getLongExtra("album_id", 1);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.grid_list_view);
        mEmptyView = findViewById(R.id.empty_content);
        ImageView emptyImage = (ImageView) findViewById(R.id.empty_image);
        emptyImage.setImageResource(R.drawable.ic_safebox_nothing);
        emptyImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addItems();
            }
        });
        ((TextView) findViewById(R.id.empty_text)).setText(mType == 1
                ? R.string.no_encrypt_videos : R.string.no_encrypt_photos);
        mThumbs = new ThumbLoader(this);
        mAdapter = new GridAdapter(this);
        GridView grid = (GridView) findViewById(R.id.grid_view);
        grid.setAdapter(mAdapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startJob(OP_VIEW, position);
            }
        });
        grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showItemOptions(position);
                return true;
            }
        });
        // Loader id 0 is the only loader, and this activity receives its callbacks.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void initCustActionBar(CustActionBar actionbar) {
        if (actionbar != null) {
            actionbar.setOnActionBarNotifyListener(mBackOnActionBarListener);
            String albumName = getIntent().getStringExtra("album_name");
            // The album name is used only for images; videos, or an image grid opened without a
            // name, get the generic title.
            if (mType == 0 && albumName != null) {
                actionbar.setTitle(albumName);
            } else {
                actionbar.setTitle(mType == 1 ? R.string.videos : R.string.photos);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(mType == 1 ? R.menu.video_menu_normal : R.menu.image_menu_normal, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_pick) {
            addItems();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning from the viewer lands here: the decrypted copy is resealed once and then
        // cleared, so later resumes do nothing.
        if (mShown != null) {
            seal(mShown, mShownOPath);
            mShown = null;
        }
    }

    private void addItems() {
        // Opens the picker with the current type as both the file type and the source type, plus
        // the album id.
        Intent intent = new Intent(this, FileSelectActivity.class);
        intent.putExtra("file_type", mType);
        intent.putExtra("from_fragment_type", mType);
        intent.putExtra("album_id", mAlbumId);
        startActivity2(intent);
    }

    /**
     * Runs on the main thread. Images only need their temporary decrypted picture removed. For
     * videos the play path is merged back: a file that needs the SD card document URI always goes
     * through doMergeOnSDCard, while an internal file is merged only when init reported it ready.
     */
    private void seal(DecryptUtils shown, String oPath) {
        if (mType == 0) {
            shown.deleteTmpPic();
            return;
        }
        String playPath = shown.getPlayVideoPath();
        MergeUtils merge = new MergeUtils();
        boolean ready = merge.init(getApplicationContext(), playPath);
        if (Utils.isNeedSDCardURI(this, oPath)) {
            merge.doMergeOnSDCard(getApplicationContext(), playPath);
        } else if (ready) {
            merge.doMerge();
        }
    }

    /**
     * Index 0 of the dialog list restores at once; index 1 asks for confirmation before deleting.
     */
    private void showItemOptions(final int position) {
        new AlertDialog.Builder(this)
                .setItems(new CharSequence[] {getString(R.string.menu_restore), getString(R.string.menu_delete)},
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    startJob(OP_RESTORE, position);
                                } else {
                                    confirmDelete(position);
                                }
                            }
                        }).show();
    }

    private void confirmDelete(final int position) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.delete_title_confirm)
                .setMessage(R.string.delete_msg_confirm)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startJob(OP_DELETE, position);
                    }
                }).show();
    }

    private void startJob(int op, int position) {
        // CursorAdapter.getItem moves the adapter's cursor to the position and returns it, or
        // returns null when no cursor is set. The three PROJECTION columns are copied out before
        // the job starts, so the background thread never touches the cursor.
        Cursor c = (Cursor) mAdapter.getItem(position);
        if (c != null) {
            new Job(op, c.getLong(0), c.getString(1), c.getString(2)).execute();
        }
    }

    private Uri contentUri() {
        return mType == 1 ? Safebox.Video.CONTENT_URI : Safebox.Image.CONTENT_URI;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Videos list every row. Images list only rows whose album column equals mAlbumId; for
        // example, album_id 3 gives the selection argument "3". Both sort by _id descending, so
        // the newest item comes first.
        if (mType == 1) {
            return new CursorLoader(this, contentUri(), PROJECTION, null, null, "_id DESC");
        }
        return new CursorLoader(this, contentUri(), PROJECTION, Safebox.Image.E_ALBUM_ID + "=?",
                new String[] {String.valueOf(mAlbumId)}, "_id DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mAdapter.swapCursor(data);
        // The empty placeholder shows for a null cursor or for zero rows, and hides otherwise.
        mEmptyView.setVisibility(data == null || data.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the cursor the loader is about to close, so the adapter never reads it afterwards.
        mAdapter.swapCursor(null);
    }

    /**
     * Restores, deletes or views a single row. The fields are captured at construction, so the
     * background work does not depend on the adapter's cursor; mDecrypt is written in
     * doInBackground and read in onPostExecute.
     */
    private class Job extends AsyncTask<Void, Void, Boolean> {
        private final int mOp;
        private final long mId;
        private final String mEPath;
        private final String mOPath;
        private DecryptUtils mDecrypt;
        private ProgressDialog mDialog;

        Job(int op, long id, String ePath, String oPath) {
            mOp = op;
            mId = id;
            mEPath = ePath;
            mOPath = oPath;
        }

        @Override
        protected void onPreExecute() {
            // Indeterminate and not cancelable, so back cannot dismiss the dialog while the file
            // is being processed.
            mDialog = ProgressDialog.show(ImageGridActivity.this, null,
                    getString(R.string.progress_wait_message), true, false);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Context context = getApplicationContext();
            // Whether the original path needs the SD card document API decides both the delete
            // route and which decrypt call is used.
            boolean onSdCard = Utils.isNeedSDCardURI(context, mOPath);
            if (mOp == OP_DELETE) {
                boolean gone;
                if (onSdCard) {
                    DocumentFile file = FileEncryptUtils.getDocumentFilePath(context, mEPath);
                    // A missing file counts as already deleted, so a row whose file is gone can
                    // still be removed from the list.
                    gone = file == null || !file.exists() || file.delete();
                } else {
                    File file = new File(mEPath);
                    gone = !file.exists() || file.delete();
                }
                // The row is removed only after the file is gone, so a failed delete leaves the
                // item visible.
                if (gone) {
                    deleteRow(context);
                }
                return gone;
            }
            // Viewing uses the play mode for the current type; restoring uses RESTORE.
            int doType = mOp == OP_RESTORE ? DecryptUtils.RESTORE
                    : (mType == 1 ? DecryptUtils.PLAY_VIDEO : DecryptUtils.PLAY_PIC);
            DecryptUtils decrypt = new DecryptUtils();
            if (!decrypt.init(context, mEPath, mType, doType, mOPath)) {
                return false;
            }
            // Stored before decrypting, so onPostExecute can seal a half-finished view if
            // decryption fails.
            mDecrypt = decrypt;
            boolean ok = onSdCard ? decrypt.doDecryptOnSDCard() : decrypt.doDecrypt();
            // After a successful restore, the row is removed and the media scanner is told about
            // the restored file at its original path.
            if (ok && mOp == OP_RESTORE) {
                deleteRow(context);
                MediaScannerConnection.scanFile(context, new String[] {mOPath}, null, null);
            }
            return ok;
        }

        private void deleteRow(Context context) {
            context.getContentResolver().delete(contentUri(), "_id=?", new String[] {String.valueOf(mId)});
        }

        @Override
        protected void onPostExecute(Boolean ok) {
            // The activity may be finishing by the time the task ends, so the dialog is dismissed
            // only while the activity is alive and the dialog is still shown.
            if (!isFinishing() && mDialog.isShowing()) {
                mDialog.dismiss();
            }
            // On a failed view, the partial output is sealed again. Restore failures show
            // restore_fail; view and delete failures share toast_load_error.
            if (!ok) {
                if (mOp == OP_VIEW && mDecrypt != null) {
                    seal(mDecrypt, mOPath);
                }
                SmartToast.makeText(ImageGridActivity.this,
                        mOp == OP_RESTORE ? R.string.restore_fail : R.string.toast_load_error,
                        Toast.LENGTH_SHORT).show();
                return;
            }
            // Restore and delete need no further work here.
            if (mOp != OP_VIEW) {
                return;
            }
            // Kept so onResume can seal it when the user comes back from the viewer.
            mShown = mDecrypt;
            mShownOPath = mOPath;
            // Images open in an external viewer on the decrypted temporary file. If no viewer is
            // installed, the copy is sealed straight away and mShown is cleared.
            if (mType == 0) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(new File(mDecrypt.getTmpPicPath())), "image/*");
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    SmartToast.makeText(ImageGridActivity.this,
                            R.string.fih_file_browser_application_not_available_txt, Toast.LENGTH_SHORT).show();
                    seal(mDecrypt, mOPath);
                    mShown = null;
                }
            }
        }
    }

    private class GridAdapter extends CursorAdapter {
        GridAdapter(Context context) {
            // Starts with no cursor and flags 0, so the adapter does no requery of its own;
            // onLoadFinished supplies each cursor.
            super(context, null, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = LayoutInflater.from(context).inflate(R.layout.grid_item_icon_text, parent, false);
            // Text and checkbox are hidden in this grid; the play badge appears only on video
            // cells.
            view.findViewById(R.id.text).setVisibility(View.GONE);
            view.findViewById(R.id.check).setVisibility(View.GONE);
            view.findViewById(R.id.video_icon).setVisibility(mType == 1 ? View.VISIBLE : View.GONE);
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Columns 1 and 2 are the encrypted and original paths from PROJECTION.
            mThumbs.load((ImageView) view.findViewById(R.id.image_view), cursor.getString(1),
                    cursor.getString(2), mType);
        }
    }

    /**
     * Loads the thumbnails stored inside hidden files off the main thread, keyed by encrypted path.
     */
    static class ThumbLoader {
        /**
         * Holds the application context, so the static loader and its tasks do not keep a
         * reference to the activity.
         */
        private final Context mContext;
        /**
         * LruCache counts entries by default, so at most 60 thumbnails are kept, and the least
         * recently used one is evicted first.
         */
        private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(60);

        ThumbLoader(Context context) {
            mContext = context.getApplicationContext();
        }

        void load(final ImageView view, final String ePath, final String oPath, final int type) {
            // The tag marks which path the view currently shows. It is set before any early
            // return, so a task that finishes for a recycled view's older path sees a mismatch and
            // leaves the view alone.
            view.setTag(ePath);
            Bitmap cached = ePath == null ? null : mCache.get(ePath);
            if (cached != null) {
                view.setImageBitmap(cached);
                return;
            }
            // A placeholder is shown until the thumbnail arrives, and it stays if either path is
            // null.
            view.setImageResource(type == 1 ? R.drawable.image_safebox_photo_novideo
                    : R.drawable.image_safebox_photo_nopicture);
            if (ePath == null || oPath == null) {
                return;
            }
            // Each bind of an uncached path starts its own task. execute() queues it on
            // AsyncTask's shared serial executor, the same one Job uses.
            new AsyncTask<Void, Void, Bitmap>() {
                @Override
                protected Bitmap doInBackground(Void... params) {
                    DecryptUtils decrypt = new DecryptUtils();
                    // PLAY_PIC mode is used for both types, only to read the thumbnail stored in
                    // the hidden file.
                    if (!decrypt.init(mContext, ePath, type, DecryptUtils.PLAY_PIC, oPath)) {
                        return null;
                    }
                    return Utils.isNeedSDCardURI(mContext, oPath) ? decrypt.getThumnailBitmapOnSDCard()
                            : decrypt.getThumnailBitmap();
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    // Null results are not cached, so a later bind tries again. Example: if a cell
                    // is rebound to another row before this task finishes, its tag differs, so the
                    // bitmap is cached but not drawn.
                    if (bitmap != null) {
                        mCache.put(ePath, bitmap);
                        if (ePath.equals(view.getTag())) {
                            view.setImageBitmap(bitmap);
                        }
                    }
                }
            }.execute();
        }
    }
}
