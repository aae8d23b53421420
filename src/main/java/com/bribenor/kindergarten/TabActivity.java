/*
 * Base activity for a five-page weekday pager: a subclass supplies the pages through fillFragment,
 * which onCreate calls after inflating the layout and before attaching the adapter. The adapter
 * serves pages straight from mFragmentList, and the page listener rewrites three date labels as a
 * three-day window over WEEK with the selected day in red. The layout comes from the saved state
 * when there is one.
 */
package com.bribenor.kindergarten;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public abstract class TabActivity extends FragmentActivity {
	private static final String TAG = "TabActivity";

	protected TextView mLeftTextView;
	protected TextView mCenterTextView;
	protected TextView mRightTextView;

	protected ViewPager mViewPager;
	/**
	 * Filled by the subclass in onCreate; the adapter reads it by position, so list order is page
	 * order.
	 */
	protected List<Fragment> mFragmentList = new ArrayList<Fragment>(7);
	public static final String LAYOUT_NAME = "special_layout";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A restored state supplies the layout id under LAYOUT_NAME; getInt returns 0 when the key
		// is absent.
		if(savedInstanceState != null){
			int special_layout = savedInstanceState.getInt(LAYOUT_NAME);
			setContentView(special_layout);
		}else{
			setContentView(R.layout.activity_tab);
		}

		mLeftTextView = (TextView) findViewById(R.id.date_left);
		mCenterTextView = (TextView) findViewById(R.id.date_center);
		mRightTextView = (TextView) findViewById(R.id.date_right);
		mViewPager = (ViewPager) findViewById(R.id.viewPager);

		// Must run before setAdapter below, because getCount reads the size of this list.
		fillFragment(mFragmentList);
		
		// Only logged: five pages line up with the five WEEK entries that switchTo indexes by page
		// position.
		if(mFragmentList.size() != 5)
			Log.e(TAG, "mFragmentList not equals 5");
		

		mViewPager.setAdapter(new FragmentAdapter(getSupportFragmentManager()));
		mViewPager.setOnPageChangeListener(new OnPageChangeListener());
		mViewPager.setCurrentItem(0);
		mLeftTextView.setTextColor(Color.RED);

	}

	class OnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int pos) {
			Log.d(TAG, "onPageSelected" + pos);
			switchTo(pos);
		}

		/**
		 * Slides a three-label window over WEEK so that it never leaves the array. Page 0 shows
		 * Monday to Wednesday with the left label red. Page 4 (WEEK.length - 1) shows Wednesday to
		 * Friday with the right label red. Page 2 shows Tuesday to Thursday with the centre label
		 * red.
		 */
		private void switchTo(int pos) {
			if (pos == 0) {
				mLeftTextView.setText(WEEK[pos]);
				mCenterTextView.setText(WEEK[pos + 1]);
				mRightTextView.setText(WEEK[pos + 2]);
				mLeftTextView.setTextColor(Color.RED);
				mCenterTextView.setTextColor(Color.BLACK);
				mRightTextView.setTextColor(Color.BLACK);
			} else if (pos == WEEK.length - 1) {
				mLeftTextView.setText(WEEK[pos - 2]);
				mCenterTextView.setText(WEEK[pos - 1]);
				mRightTextView.setText(WEEK[pos]);
				mLeftTextView.setTextColor(Color.BLACK);
				mCenterTextView.setTextColor(Color.BLACK);
				mRightTextView.setTextColor(Color.RED);
			} else {
				mLeftTextView.setText(WEEK[pos - 1]);
				mCenterTextView.setText(WEEK[pos]);
				mRightTextView.setText(WEEK[pos + 1]);
				mLeftTextView.setTextColor(Color.BLACK);
				mCenterTextView.setTextColor(Color.RED);
				mRightTextView.setTextColor(Color.BLACK);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}
	}

	class FragmentAdapter extends FragmentPagerAdapter {

		public FragmentAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int pos) {
			return mFragmentList.get(pos);
		}

		@Override
		public int getCount() {
			return mFragmentList.size();
		}

	}

	protected abstract void fillFragment(List<Fragment> fragmentList2);

	/**
	 * String resource ids for the five weekdays, one per pager page.
	 */
	private static final int[] WEEK = { R.string.monday, R.string.tuesday,
			R.string.wednesday, R.string.thursday, R.string.friday };
}
