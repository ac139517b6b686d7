/*
 * Shows a four-page swipeable tutorial before the draterex setup step. onCreateView builds a
 * ViewPager whose adapter creates one PlaceholderFragment per page index, and each of those picks
 * its picture and text from the index stored in its arguments. A page-change listener keeps four
 * dot indicators and the button label in step with the current page. The button either advances
 * one page or, on the last page, hands control to the host activity through FlowControl. The host
 * must implement FlowControl, since onAttach casts to it.
 */
package com.melrolia.safebox.lock.pwdchecker;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrolia.safebox.R;
import com.melrolia.safebox.draterex.AnimatedGifImageView;

public class DrateRexInstructionFragment extends Fragment implements OnBackPressedCallback{
    private View view;
    private ImageView mImageViewPage0;
    private ImageView mImageViewPage1;
    private ImageView mImageViewPage2;
    private ImageView mImageViewPage3;
    /**
     * The host activity as cast in onAttach; used only when the button is pressed on the last
     * page.
     */
    private FlowControl mFlowControl;
    private Button              mButtonSkip;
    private static final String KEY_STATE        = "mState";

    /**
     * Both start false and are read back in onCreate from saved state; onBackPressed consults only
     * mFakePwd.
     */
    private boolean mFakePwd = false;
    private boolean mNeedSetProtection = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Only a recreated fragment has saved state; a fresh one keeps the false defaults.
        if (savedInstanceState != null) {
            mFakePwd = savedInstanceState.getBoolean("fake_pwd", false);
            mNeedSetProtection = savedInstanceState.getBoolean("need_set_protection", false);
        }
    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);

        // Throws ClassCastException if the host does not implement FlowControl, so a wrong host
        // fails at attach time rather than at the first button press.
        mFlowControl = (FlowControl)activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        PwdChecker.setActivityTitle(getActivity(), R.string.unlock_set_unlock_draterex_title);
        // Inflated with a null parent, so the layout root's layout parameters are not applied; the
        // framework attaches the returned view.
        view = inflater.inflate(R.layout.activity_tutorial, null);
        // The child fragment manager makes the page fragments belong to this fragment rather than
        // to the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());

        mViewPager = (ViewPager)view.findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        mButtonSkip = (Button)view.findViewById(R.id.button_get_started);
        mButtonSkip.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int currentIndex = mViewPager.getCurrentItem();
                // Index 3 is the last of getCount's four pages. From page 1 a press scrolls
                // smoothly to page 2; on page 3 it calls gotoDrateRexSetting(null) instead.
                if (3 == currentIndex) {
                    mFlowControl.gotoDrateRexSetting(null);
                } else {
                    mViewPager.setCurrentItem(currentIndex+1, true);
                }
            }
        });

        mImageViewPage0 = (ImageView) view.findViewById(R.id.imageView_p0);
        mImageViewPage1 = (ImageView) view.findViewById(R.id.imageView_p1);
        mImageViewPage2 = (ImageView) view.findViewById(R.id.imageView_p2);
        mImageViewPage3 = (ImageView) view.findViewById(R.id.imageView_p3);

        // The listener is attached after the adapter and ViewPager does not call it for the
        // starting page, so page 0's dot is lit here by hand.
        mImageViewPage0.setImageDrawable(getResources().getDrawable(R.drawable.dot_indicator_hi));

        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int page) {

                // All four dots are dimmed first and the switch then lights only the selected one,
                // so exactly one is lit for pages 0 to 3.
                mImageViewPage0.setImageDrawable(getResources().getDrawable(R.drawable.dot_indicator_lo));
                mImageViewPage1.setImageDrawable(getResources().getDrawable(R.drawable.dot_indicator_lo));
                mImageViewPage2.setImageDrawable(getResources().getDrawable(R.drawable.dot_indicator_lo));
                mImageViewPage3.setImageDrawable(getResources().getDrawable(R.drawable.dot_indicator_lo));
                 switch(page){
                     case 0:
                          mImageViewPage0.setImageDrawable(getResources().getDrawable(R.drawable.dot_indicator_hi));
                          mButtonSkip.setText(R.string.next_page);
                          break;
                      case 1:
                          mImageViewPage1.setImageDrawable(getResources().getDrawable(R.drawable.dot_indicator_hi));
                          mButtonSkip.setText(R.string.next_page);
                          break;
                      case 2:
                          mImageViewPage2.setImageDrawable(getResources().getDrawable(R.drawable.dot_indicator_hi));
                          mButtonSkip.setText(R.string.next_page);
                          break;
                      // Only the last page changes the label to get_started, matching the click
                      // handler's move to the setting step at index 3.
                      case 3:
                          mImageViewPage3.setImageDrawable(getResources().getDrawable(R.drawable.dot_indicator_hi));
                          mButtonSkip.setText(R.string.get_started);
                          break;
                  }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        return view;
    }

/**
 * A placeholder fragment containing a simple view.
 */
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * The framework re-creates fragments through this empty public constructor, so the section
         * number has to travel in the arguments.
         */
        public PlaceholderFragment() {
        }

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            // Arguments survive fragment re-creation, so onCreateView can still read the index
            // after a restore.
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_tutorial, container, false);
            Bundle args = getArguments();
            ImageView image = (ImageView) rootView.findViewById(R.id.imageView_image);
            TextView  title = (TextView) rootView.findViewById(R.id.textView_title);
            TextView  description = (TextView) rootView.findViewById(R.id.textView_description);
            AnimatedGifImageView animatedGifImageView = (AnimatedGifImageView) rootView.findViewById(R.id.GifImageView);
            // The GIF is loaded on every page, but only page 0 shows it; pages 1 to 3 set it GONE.
            animatedGifImageView.setAnimatedGif(
                    R.raw.draterex,
                    AnimatedGifImageView.TYPE.FIT_CENTER );
            // Skips all page content if any of these three views is missing from the layout.
            boolean bInited = (image != null) &&
                    (title != null) &&
                    (description != null);

            if (bInited && args != null) {
                // -1 marks a missing argument, and any index outside 0 to 3 falls to default;
                // either way the page keeps its layout defaults.
                int i = args.getInt(ARG_SECTION_NUMBER, -1);
                if (-1 != i) {
                    switch (i) {
                        case 0:
                            animatedGifImageView.setVisibility(View.VISIBLE);
                            image.setImageDrawable(getResources().getDrawable(R.drawable.img_tutorial_01));
                            title.setText(R.string.tutorial_title_p0);
                            description.setText(R.string.tutorial_desc_p0);
                            break;
                        case 1:
                            animatedGifImageView.setVisibility(View.GONE);
                            image.setImageDrawable(getResources().getDrawable(R.drawable.img_tutorial_02));
                            title.setText(R.string.tutorial_title_p1);
                            description.setText(R.string.tutorial_desc_p1);
                            break;
                        case 2:
                            animatedGifImageView.setVisibility(View.GONE);
                            image.setImageDrawable(getResources().getDrawable(R.drawable.img_tutorial_03));
                            title.setText(R.string.tutorial_title_p2);
                            description.setText(R.string.tutorial_desc_p2);
                            break;
                        case 3:
                            animatedGifImageView.setVisibility(View.GONE);
                            image.setImageDrawable(getResources().getDrawable(R.drawable.img_tutorial_04));
                            title.setText(R.string.tutorial_title_p3);
                            description.setText(R.string.tutorial_desc_p3);
                            break;
                        default:
                            break;
                    }
                }
            }

            return rootView;
        }
    }

    /**
     * Both are created in onCreateView, and the button handler and page listener read mViewPager
     * from there.
     */
    SectionsPagerAdapter mSectionsPagerAdapter;

    ViewPager mViewPager;

    /**
     * A {@link android.support.v13.app.FragmentStatePagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentStatePagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns a new fragment on each request; FragmentStatePagerAdapter may destroy
            // off-screen pages and ask again, keeping only their saved state.
            return PlaceholderFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            // Show 4 total pages.
            return 4;
        }

        /**
         * No page has a title; the dot indicators show the position instead.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            return null;
        }
    }

    @Override
    public boolean onBackPressed() {

        // When mFakePwd is false, back finishes the whole host activity and true is returned; when
        // it is true, nothing is done and false is returned.
        if (!mFakePwd) {
            getActivity().finish();
        } else {
            return false;
        }
        return true;
    }
}
