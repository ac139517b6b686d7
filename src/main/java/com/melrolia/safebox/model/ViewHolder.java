/*
 * Holds one list row's widget references and item values in public fields, with no behaviour of
 * its own.
 */
package com.melrolia.safebox.model;

import android.net.Uri;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ViewHolder {

	/**
	 * Widget fields start null; whoever fills the holder must assign them before use.
	 */
	public TextView textTime;
	public TextView textDate;
	public TextView title;
	public ImageView flip;
	public ImageView check;
	public CheckBox checkBox;
	public ImageView image;
	public ImageView video_icon;
	public LinearLayout allLayout;
	public LinearLayout titleLayout;
	public LinearLayout checkLayout;
	public TextView textSize;

	/**
	 * Item data fields default to null or 0 until another class assigns them.
	 */
	public String strName;
	public String strPath;
	public String strDate;
	public String size;
	public long fileID;
	public int type;
	public long songID;
	public Uri uri;
	public int dir_or_file;
	public String mimeType;  // file mimetype
	public String strAlbumName;
	public String strAlbumCtime;
	public String strAlbumEtime;
	public String strOscrPath;
	public int position;
}
