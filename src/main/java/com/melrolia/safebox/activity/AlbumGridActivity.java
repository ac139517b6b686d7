package com.melrolia.safebox.activity;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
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

import com.melrolia.safebox.R;
import com.melrolia.safebox.fragment.AlbumChooseDialog;
import com.melrolia.safebox.fragment.AlbumCreateDialog;
import com.melrolia.safebox.provider.Safebox;
import com.melrolia.safebox.view.CustActionBar;

import java.util.HashMap;
import java.util.Map;

/**
 * Grid of photo albums (started with type_fragment 4). Each cell shows the album's newest hidden
 * image from v_album_image; a tap opens ImageGridActivity for that album, a long tap renames it
 * (not album 1). The menu hides photos into a chosen album or creates a new one.
 */
public class AlbumGridActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final int LOADER_ALBUMS = 0;
    private static final int LOADER_COVERS = 1;
    private static final String[] ALBUM_PROJECTION = {Safebox.Album._ID, Safebox.Album.NAME,
            Safebox.Album.IMAGE_NUM};
    private static final String[] COVER_PROJECTION = {Safebox.Album.ALBUM_ID, Safebox.Image.E_PATH,
            Safebox.Image.O_PATH};

    private int mFragmentType;
    private AlbumAdapter mAdapter;
    private View mEmptyView;
    private ImageGridActivity.ThumbLoader mThumbs;
    private final Map<Long, String[]> mCovers = new HashMap<Long, String[]>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mFragmentType = getIntent().getIntExtra("type_fragment", 4);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.grid_list_view);
        mEmptyView = findViewById(R.id.empty_content);
        ((ImageView) findViewById(R.id.empty_image)).setImageResource(R.drawable.ic_safebox_nothing);
        ((TextView) findViewById(R.id.empty_text)).setText(R.string.no_encrypt_photos);
        mThumbs = new ImageGridActivity.ThumbLoader(this);
        mAdapter = new AlbumAdapter(this);
        GridView grid = (GridView) findViewById(R.id.grid_view);
        grid.setAdapter(mAdapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor c = (Cursor) mAdapter.getItem(position);
                Intent intent = new Intent(AlbumGridActivity.this, ImageGridActivity.class);
                intent.putExtra("type_fragment", 0);
                intent.putExtra("album_id", id);
                intent.putExtra("album_name", albumName(c));
                startActivity2(intent);
            }
        });
        grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (id == 1) {
                    return false;
                }
                AlbumCreateDialog.newInstance(AlbumCreateDialog.DIALOG_RENAME, id,
                        ((Cursor) mAdapter.getItem(position)).getString(1)).show(getFragmentManager(), "rename_album");
                return true;
            }
        });
        getLoaderManager().initLoader(LOADER_ALBUMS, null, this);
        getLoaderManager().initLoader(LOADER_COVERS, null, this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Image rows change album counts and covers, which the provider does not report for the
        // album URIs.
        getLoaderManager().restartLoader(LOADER_ALBUMS, null, this);
        getLoaderManager().restartLoader(LOADER_COVERS, null, this);
    }

    private String albumName(Cursor c) {
        return c.getLong(0) == 1 ? getString(R.string.album_default) : c.getString(1);
    }

    @Override
    public void initCustActionBar(CustActionBar actionbar) {
        if (actionbar != null) {
            actionbar.setOnActionBarNotifyListener(mBackOnActionBarListener);
            actionbar.setTitle(R.string.photos);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.album_menu_normal, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_encrypt_photo:
                AlbumChooseDialog.newInstance(mFragmentType).show(getFragmentManager(), "choose_album");
                return true;
            case R.id.add:
                AlbumCreateDialog.newInstance(AlbumCreateDialog.DIALOG_CREATE)
                        .show(getFragmentManager(), "create_album");
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == LOADER_COVERS) {
            return new CursorLoader(this, Safebox.Album.CONTENT_URI_ALBUM_IMAGE, COVER_PROJECTION,
                    null, null, Safebox.Album.IMAGE_ID + " ASC");
        }
        return new CursorLoader(this, Safebox.Album.CONTENT_URI, ALBUM_PROJECTION, null, null,
                Safebox.Album._ID + " ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == LOADER_COVERS) {
            mCovers.clear();
            if (data != null && data.moveToFirst()) {
                do {
                    mCovers.put(data.getLong(0), new String[] {data.getString(1), data.getString(2)});
                } while (data.moveToNext());
            }
            mAdapter.notifyDataSetChanged();
        } else {
            mAdapter.swapCursor(data);
            mEmptyView.setVisibility(data == null || data.getCount() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == LOADER_COVERS) {
            mCovers.clear();
        } else {
            mAdapter.swapCursor(null);
        }
    }

    private class AlbumAdapter extends CursorAdapter {
        AlbumAdapter(Context context) {
            super(context, null, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = LayoutInflater.from(context).inflate(R.layout.grid_item_icon_text, parent, false);
            view.findViewById(R.id.check).setVisibility(View.GONE);
            view.findViewById(R.id.video_icon).setVisibility(View.GONE);
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ((TextView) view.findViewById(R.id.text)).setText(albumName(cursor) + " (" + cursor.getInt(2) + ")");
            String[] cover = mCovers.get(cursor.getLong(0));
            mThumbs.load((ImageView) view.findViewById(R.id.image_view), cover == null ? null : cover[0],
                    cover == null ? null : cover[1], 0);
        }
    }
}
