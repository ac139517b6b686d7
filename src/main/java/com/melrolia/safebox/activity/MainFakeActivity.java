/*
 * Builds the main page layout with the real home's tile icons and labels, wires every tile and the
 * image entry to one listener that only shows fake_main_toast, and hides the extra tiles. Entering
 * the real password here replaces the screen with MainActivity; the fake password is ignored.
 */
package com.melrolia.safebox.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolia.safebox.R;
import com.melrolia.safebox.util.SmartToast;
import com.melrolia.safebox.view.CustActionBar;

/**
 * Decoy home shown after the fake password: the main page tiles, but every tile reports an empty
 * safe and nothing hidden is reachable. Back closes the whole task so the real screens that may
 * lie underneath are never shown.
 */
public class MainFakeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        findViewById(R.id.main_page_image).setOnClickListener(mEmptyListener);
        setupTile(R.id.main_page_video, R.drawable.mainpage_video_select_drawable, R.string.videos);
        setupTile(R.id.main_page_folder, R.drawable.mainpage_folder_select_drawable, R.string.files);
        setupTile(R.id.main_page_passsword, R.drawable.mainpage_codebook_select_drawable, R.string.passwordbook);
        setupTile(R.id.main_page_lock, R.drawable.mainpage_lock_select_drawable, R.string.lock);
        // INVISIBLE keeps the slot's space so the layout keeps its shape, while GONE removes the
        // friend tile from the layout.
        findViewById(R.id.main_invisible).setVisibility(View.INVISIBLE);
        findViewById(R.id.main_page_friend).setVisibility(View.GONE);
    }

    /**
     * Finds the tile, sets its icon and label from the given resources, and gives it the toast
     * listener.
     */
    private void setupTile(int tileId, int iconRes, int textRes) {
        LinearLayout tile = (LinearLayout) findViewById(tileId);
        ((ImageView) tile.findViewById(R.id.main_page_item_imageview)).setImageResource(iconRes);
        ((TextView) tile.findViewById(R.id.main_page_item_TextView)).setText(textRes);
        tile.setOnClickListener(mEmptyListener);
    }

    /**
     * This is a field initialiser, so it is already set when onCreate runs even though it is
     * declared below onCreate.
     */
    private final View.OnClickListener mEmptyListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SmartToast.makeText(MainFakeActivity.this, R.string.fake_main_toast, Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    public void initCustActionBar(CustActionBar actionbar) {
        if (actionbar != null) {
            actionbar.setActionBarMode(CustActionBar.ACTION_CUST_MAINPAGE);
        }
    }

    @Override
    protected void onUnlockPass() {
        // Finishes before starting MainActivity, so the decoy does not stay under the real home.
        finish();
        startActivity2(new Intent(this, MainActivity.class));
    }

    @Override
    protected void onUnlockFakePass() {
    }

    @Override
    public void onBackPressed() {
        finishAffinity();
    }
}
