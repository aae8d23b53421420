/*
 * Base screen for a five-day week pager. Subclasses fill the fragment list, and a ViewPager shows
 * one fragment per weekday. Three header labels show a sliding window of day names, with the
 * current day in red. onCreate picks the layout, binds the views, calls fillFragment, and then
 * installs the adapter and page listener. The adapter reads mFragmentList directly, and each page
 * change recomputes the header from the selected index.
 */
package com.bribenor.kindergarten.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.widget.TextView;

import com.bribenor.kindergarten.R;

import java.util.ArrayList;
import java.util.List;

public abstract class TabActivity extends FragmentActivity {

    /**
     * Bundle key for a layout resource id. When the activity is recreated from a saved state,
     * onCreate uses that id instead of activity_tab.
     */
    public static final String LAYOUT_NAME = "special_layout";
    private static final String TAG = "TabActivity";

    /**
     * Monday to Friday string ids. switchTo indexes this array by page position, so pages must be
     * numbered 0 to 4.
     */
    private static final int[] WEEK = {R.string.monday, R.string.tuesday,
            R.string.wednesday, R.string.thursday, R.string.friday};

    protected ViewPager mViewPager;
    protected TextView mLeftTextView;
    protected TextView mCenterTextView;
    protected TextView mRightTextView;
    /**
     * Subclasses fill this in fillFragment; it is expected to hold exactly five fragments, one per
     * entry of WEEK.
     */
    protected List<Fragment> mFragmentList = new ArrayList<Fragment>(7);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            int layout = savedInstanceState.getInt(LAYOUT_NAME);
            setContentView(layout);
        } else {
            setContentView(R.layout.activity_tab);
        }

        mLeftTextView = (TextView) findViewById(R.id.date_left);
        mCenterTextView = (TextView) findViewById(R.id.date_center);
        mRightTextView = (TextView) findViewById(R.id.date_right);
        mViewPager = (ViewPager) findViewById(R.id.viewPager);

        fillFragment(mFragmentList);

        // A wrong count is only logged, and setup continues regardless.
        if (mFragmentList.size() != 5) {
            Log.e(TAG, "mFragmentList not equals 5");
        }

        mViewPager.setAdapter(new FragmentAdapter(getSupportFragmentManager()));
        mViewPager.setOnPageChangeListener(new OnPageChangeListener());
        // Only the left label is colored here, which matches what switchTo(0) would color.
        mViewPager.setCurrentItem(0);
        mLeftTextView.setTextColor(Color.RED);
    }

    /**
     * Called once in onCreate before the adapter is attached; fragments should be added in weekday
     * order.
     */
    protected abstract void fillFragment(List<Fragment> fragmentList);

    /**
     * Serves fragments straight from mFragmentList by position, so the list order is the page
     * order.
     */
    class FragmentAdapter extends FragmentPagerAdapter {
        public FragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }
    }

    class OnPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int index) {
            Log.d(TAG, "onPageSelected" + index);
            switchTo(index);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        /**
         * Keeps a three-day window on screen. Index 0 shows Mon/Tue/Wed with left red. Index 4
         * shows Wed/Thu/Fri with right red. Index 2 shows Tue/Wed/Thu with center red.
         */
        private void switchTo(int index) {
            if (index == 0) {
                mLeftTextView.setText(WEEK[index]);
                mCenterTextView.setText(WEEK[index + 1]);
                mRightTextView.setText(WEEK[index + 2]);

                mLeftTextView.setTextColor(Color.RED);
                mCenterTextView.setTextColor(Color.BLACK);
                mRightTextView.setTextColor(Color.BLACK);
                return;
            }

            // WEEK.length - 1 is 4, the last page, which is Friday.
            if (index == WEEK.length - 1) {
                mLeftTextView.setText(WEEK[index - 2]);
                mCenterTextView.setText(WEEK[index - 1]);
                mRightTextView.setText(WEEK[index]);

                mLeftTextView.setTextColor(Color.BLACK);
                mCenterTextView.setTextColor(Color.BLACK);
                mRightTextView.setTextColor(Color.RED);
                return;
            }

            // For the middle pages (1 to 3), the selected day sits in the center with one neighbor
            // on each side.
            mLeftTextView.setText(WEEK[index - 1]);
            mCenterTextView.setText(WEEK[index]);
            mRightTextView.setText(WEEK[index + 1]);

            mLeftTextView.setTextColor(Color.BLACK);
            mCenterTextView.setTextColor(Color.RED);
            mRightTextView.setTextColor(Color.BLACK);
        }
    }
}
