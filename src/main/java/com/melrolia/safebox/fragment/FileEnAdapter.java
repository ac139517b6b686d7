/*
 * Builds one row per encrypted-file record. newView inflates the row and caches its views in a
 * ViewHolder tag, and bindView copies the record's id, type, size, time and both paths into that
 * holder before filling the views. The selection key is the row id, matching CommonAdapter's
 * default, so checks follow the same ids the adapter selects.
 */
package com.melrolia.safebox.fragment;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrolia.safebox.R;
import com.melrolia.safebox.model.ViewHolder;
import com.melrolia.safebox.provider.Safebox;
import com.melrolia.safebox.util.FileUtils;

import java.io.File;
import java.util.Date;

/**
 * Rows of the encrypted-file table. is_dir 0 is a folder, 1 a file.
 */
public class FileEnAdapter extends CommonAdapter {

    public FileEnAdapter(Context context, Cursor c, Object ap, Object custView, int fileType,
            boolean flag, Handler handler, boolean folderMode) {
        super(context, c, ap, custView, fileType, flag, handler, folderMode);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflated with attachToRoot false because the adapter view attaches the row itself.
        View view = LayoutInflater.from(context).inflate(R.layout.list_file_item2, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.image = (ImageView) view.findViewById(R.id.file_icon);
        holder.title = (TextView) view.findViewById(R.id.file_name);
        holder.textSize = (TextView) view.findViewById(R.id.secondary_text);
        holder.check = (ImageView) view.findViewById(R.id.check);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        long size = cursor.getLong(cursor.getColumnIndexOrThrow(Safebox.EnFile.O_SIZE));
        // The time is passed straight to new Date, so it is read as milliseconds since the epoch.
        long time = cursor.getLong(cursor.getColumnIndexOrThrow(Safebox.EnFile.O_TIME));
        holder.fileID = cursor.getLong(cursor.getColumnIndexOrThrow(Safebox.EnFile._ID));
        holder.dir_or_file = cursor.getInt(cursor.getColumnIndexOrThrow(Safebox.EnFile.Is_Dir));
        // The size and time are also kept in the holder as decimal strings, so 2048 becomes
        // "2048".
        holder.size = String.valueOf(size);
        holder.strDate = String.valueOf(time);
        holder.strPath = cursor.getString(cursor.getColumnIndexOrThrow(Safebox.EnFile.E_PATH));
        holder.strOscrPath = cursor.getString(cursor.getColumnIndexOrThrow(Safebox.EnFile.O_PATH));
        // The title is the last segment of the original path, so /sdcard/a/b.jpg shows b.jpg, and
        // a null path shows an empty title.
        holder.strName = holder.strOscrPath == null ? "" : new File(holder.strOscrPath).getName();
        holder.position = cursor.getPosition();

        holder.title.setText(holder.strName);
        String date = DateFormat.getDateFormat(context).format(new Date(time));
        // Folders show only the date, while files show the formatted size and the date joined by
        // two spaces.
        if (holder.dir_or_file == 0) {
            holder.image.setImageResource(R.drawable.ic_safebox_list_folder);
            holder.textSize.setText(date);
        } else {
            holder.image.setImageResource(R.drawable.ic_safebox_list_file);
            holder.textSize.setText(FileUtils.formatSize(size, context) + "  " + date);
        }
        // Keys the check on the _id just read, which is the same column CommonAdapter's selectAll
        // collects.
        bindCheck(holder.check, holder.fileID);
    }
}
