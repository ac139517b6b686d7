/*
 * Binds MediaStore image or video rows into the grid cells of a checkable picker, on top of
 * CommonAdapter's selection list. Each cell's selection key comes from getSelectionKey: the PARENT
 * folder id in folder mode, the base class's key otherwise. bindView stores that key as the
 * checkmark's tag, so the click listener can toggle it without a cursor. Thumbnails load off the
 * UI thread on every bind, and the image view's tag decides whether a finished load may still
 * draw. After a folder toggle the grid is redrawn, and the handler gets 10002 when isSelecAll()
 * holds, 10001 otherwise.
 */
package com.melrolia.safebox.fragment;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrolia.safebox.R;
import com.melrolia.safebox.model.ViewHolder;

import java.io.File;

/**
 * MediaStore images (file type 0) or videos (1) with their thumbnails. In folder mode each cell
 * is one folder (one row per PARENT), the selection holds PARENT ids and a tap on the checkmark
 * toggles the folder.
 */
public class FileSelectAdapter extends CommonAdapter {

    public FileSelectAdapter(Context context, Cursor c, Object ap, Object custView, int fileType,
            boolean flag, Handler handler, boolean folderMode) {
        super(context, c, ap, custView, fileType, flag, handler, folderMode);
    }

    @Override
    protected long getSelectionKey(Cursor cursor) {
        // In folder mode the key is the folder, so every file row that shares a PARENT maps to the
        // same selection entry.
        if (mFolderMode) {
            return cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.PARENT));
        }
        return super.getSelectionKey(cursor);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.grid_item_icon_text, parent,
                false);
        ViewHolder holder = new ViewHolder();
        holder.image = (ImageView) view.findViewById(R.id.image_view);
        holder.video_icon = (ImageView) view.findViewById(R.id.video_icon);
        holder.title = (TextView) view.findViewById(R.id.text);
        holder.check = (ImageView) view.findViewById(R.id.check);
        // The checkmark gets its own listener only in folder mode; in file mode this adapter
        // attaches no click handling to it.
        if (mFolderMode) {
            holder.check.setOnClickListener(mCheckClickListener);
        }
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.fileID = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID));
        holder.strOscrPath = cursor.getString(
                cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA));
        holder.strPath = holder.strOscrPath;
        holder.type = mFileType;
        holder.position = cursor.getPosition();

        long key = getSelectionKey(cursor);
        if (mFolderMode) {
            // The title is the name of the file's directory: for /storage/DCIM/Camera/a.jpg it
            // shows Camera. A null path, or one with no parent part, shows an empty title.
            File parent = holder.strOscrPath == null ? null
                    : new File(holder.strOscrPath).getParentFile();
            holder.title.setText(parent == null ? "" : parent.getName());
            holder.title.setVisibility(View.VISIBLE);
        } else {
            holder.title.setVisibility(View.GONE);
        }
        // The video overlay icon shows only for file type 1.
        holder.video_icon.setVisibility(mFileType == 1 ? View.VISIBLE : View.GONE);
        // Stored as a boxed Long; the check listener unboxes it with a cast, so the tag must stay
        // a Long.
        holder.check.setTag(key);
        bindCheck(holder.check, key);
        loadThumbnail(context.getContentResolver(), holder.image, holder.fileID);
    }

    private void loadThumbnail(final ContentResolver resolver, final ImageView imageView,
            final long id) {
        // The id tag marks which load this view currently wants. Rebinding a recycled view
        // overwrites it, so an older task that finishes late sees a different tag and leaves the
        // image alone.
        imageView.setTag(id);
        // Clears the previous row's picture so a recycled cell does not show it while the new
        // thumbnail loads.
        imageView.setImageDrawable(null);
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                // Type 1 asks the video thumbnail store and any other type asks the image store,
                // both at MINI_KIND size.
                if (mFileType == 1) {
                    return MediaStore.Video.Thumbnails.getThumbnail(resolver, id,
                            MediaStore.Video.Thumbnails.MINI_KIND, null);
                }
                return MediaStore.Images.Thumbnails.getThumbnail(resolver, id,
                        MediaStore.Images.Thumbnails.MINI_KIND, null);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // Both sides are Longs made from the same long, so equals compares values. A null
                // bitmap from a failed lookup is still set, which leaves the cell empty.
                if (Long.valueOf(id).equals(imageView.getTag())) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }.execute();
    }

    private final View.OnClickListener mCheckClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Carries the PARENT key of the row this checkmark was last bound to.
            long key = (Long) v.getTag();
            if (isContainInSelectedList(key)) {
                removeSelectedItem(key);
            } else {
                add2SelectedList(key);
            }
            // Redraws every cell so that all checkmarks reflect the changed selection.
            notifyDataSetChanged();
            if (mHandler != null) {
                mHandler.sendEmptyMessage(isSelecAll() ? 10002 : 10001);
            }
        }
    };
}
