/*
 * A ViewPager shows four pages built from the parallel IMAGES, TITLES and DESCS arrays, and
 * showPage keeps the dot row and the Get started button in step with the selected page. Finishing
 * writes the first_tutorial flag and, only for a first launch, starts AppLoader before closing.
 * isFirstShow, read from the intent each time, drives both that restart and onPrepareKickoff.
 */
package com.melrolia.safebox.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrolia.safebox.R;
import com.melrolia.safebox.util.Utils;
import com.melrolia.safebox.view.CustActionBar;

/**
 * Four guide pages. "Get started" on the last page marks the tutorial as seen; on the first launch
 * (extra first_show_tutorial) it then goes back to AppLoader, which continues to the lock screen.
 */
public class TutorialActivity extends BaseActivity {
    private static final String EXTRA_FIRST_SHOW = "first_show_tutorial";
    /**
     * The three arrays are indexed by page and must have the same length as each other and as
     * mDots; IMAGES.length sets the page count.
     */
    private static final int[] IMAGES = {R.drawable.img_tutorial_01, R.drawable.img_tutorial_02,
            R.drawable.img_tutorial_03, R.drawable.img_tutorial_04};
    private static final int[] TITLES = {R.string.tutorial_title_p0, R.string.tutorial_title_p1,
            R.string.tutorial_title_p2, R.string.tutorial_title_p3};
    private static final int[] DESCS = {R.string.tutorial_desc_p0, R.string.tutorial_desc_p1,
            R.string.tutorial_desc_p2, R.string.tutorial_desc_p3};

    private ImageView[] mDots;
    private Button mGetStarted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        mDots = new ImageView[] {(ImageView) findViewById(R.id.imageView_p0),
                (ImageView) findViewById(R.id.imageView_p1), (ImageView) findViewById(R.id.imageView_p2),
                (ImageView) findViewById(R.id.imageView_p3)};
        mGetStarted = (Button) findViewById(R.id.button_get_started);
        mGetStarted.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTutorialDone();
            }
        });
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new TutorialAdapter());
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showPage(position);
            }
        });
        // Applies the initial state here, since onPageSelected does not fire for the page shown
        // first.
        showPage(pager.getCurrentItem());
    }

    private void showPage(int position) {
        for (int i = 0; i < mDots.length; i++) {
            mDots[i].setImageResource(i == position ? R.drawable.dot_indicator_hi : R.drawable.dot_indicator_lo);
        }
        // With four pages, the button shows only at position 3; INVISIBLE keeps its space, so the
        // layout does not shift between pages.
        mGetStarted.setVisibility(position == IMAGES.length - 1 ? View.VISIBLE : View.INVISIBLE);
    }

    private void onTutorialDone() {
        SharedPreferences prefs = getSharedPreferences("first_tutorial", MODE_PRIVATE);
        // commit is synchronous, so the flag is stored before AppLoader is started.
        prefs.edit().putBoolean("first_tutorial", true).commit();
        if (isFirstShow()) {
            Intent intent = new Intent(this, AppLoader.class);
            // When the hide-start switch is on, starting AppLoader is wrapped in
            // Utils.setActivityEnable and Utils.setActivityDisabled calls for that component;
            // otherwise AppLoader is started directly.
            if (getSharedPreferences(HideStartActivity.HIDE_START_DATA, MODE_PRIVATE)
                    .getBoolean(HideStartActivity.SWITCH_STATE, false)) {
                Utils.setActivityEnable(this, AppLoader.class);
                startActivity(intent);
                Utils.setActivityDisabled(this, AppLoader.class);
            } else {
                startActivity(intent);
            }
        }
        // Finishes in every case, whether or not AppLoader was started.
        finish();
    }

    private boolean isFirstShow() {
        // A missing extra counts as a later visit.
        return getIntent().getBooleanExtra(EXTRA_FIRST_SHOW, false);
    }

    @Override
    protected boolean onPrepareKickoff() {
        // Before the first unlock the tutorial runs ahead of the lock screen.
        return !isFirstShow();
    }

    @Override
    public void initCustActionBar(CustActionBar actionbar) {
        if (actionbar != null) {
            actionbar.setOnActionBarNotifyListener(mBackOnActionBarListener);
            actionbar.setTitle(R.string.guide);
        }
    }

    /**
     * Builds each page on demand; the pager keeps only nearby pages and calls destroyItem for the
     * rest.
     */
    private class TutorialAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return IMAGES.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself, so the key and the view are the same
            // object.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated with attachToRoot false and added by hand, matching the removeView in
            // destroyItem.
            View page = getLayoutInflater().inflate(R.layout.fragment_tutorial, container, false);
            ((ImageView) page.findViewById(R.id.imageView_image)).setImageResource(IMAGES[position]);
            ((TextView) page.findViewById(R.id.textView_title)).setText(TITLES[position]);
            ((TextView) page.findViewById(R.id.textView_description)).setText(DESCS[position]);
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
