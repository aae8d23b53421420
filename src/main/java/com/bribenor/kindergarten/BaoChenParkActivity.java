/*
 * Commodity home screen with a title, a back button and category entries. One shared click
 * listener compares the clicked view against the fields and either closes the screen or starts the
 * matching category activity. Only the back and education views get that listener in onCreate.
 */
package com.bribenor.kindergarten;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bribenor.kindergarten.view.AbstractActivity;

/**
 * 宝宝商城首页
 *
 */
public class BaoChenParkActivity extends AbstractActivity {
	private ImageView mBackView;
	private TextView mTitleTextView;

	private TextView mClothTextView;
	private TextView mEducationTextView;
	private TextView mToyTextView;
	private TextView mFoodTextView;

	private ImageView mEducationImageView;
	private ImageView mToyImageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_commodity);

		mTitleTextView = (TextView) findViewById(R.id.title);
		mTitleTextView.setText(R.string.commodity);
		mBackView = (ImageView) findViewById(R.id.back);

		mEducationTextView = (TextView) findViewById(R.id.educationTextView);
		mEducationImageView = (ImageView) findViewById(R.id.education);

		// A single listener instance serves several views, and the identity checks in onClick pick
		// the action.
		OnClickListener listener = new OnClickListener();
		mBackView.setOnClickListener(listener);
		mEducationImageView.setOnClickListener(listener);
	}

	class OnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (v == mBackView) {
				// isFinishing prevents a second finish call if the back view is tapped again while
				// the screen is closing.
				if (!isFinishing()) {
					finish();
				}
			} else if (v == mToyImageView) {
				Intent intent = new Intent(BaoChenParkActivity.this, ToyActivity.class);
				startActivity(intent);
			} else if (v == mEducationImageView){
				Intent intent = new Intent(BaoChenParkActivity.this, EducationActivity.class);
				startActivity(intent);
			}
		}
	}
}
