/*
 * Shows the about screen: a titled page whose back control closes the activity, and a line with
 * the installed package's version name and code. If the package lookup fails, the error is logged
 * and the version text keeps whatever the layout gave it.
 */
package com.bribenor.kindergarten.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bribenor.kindergarten.R;
import com.bribenor.kindergarten.view.AbstractActivity;

public class AboutActivity extends AbstractActivity {

	class OnClickListener implements android.view.View.OnClickListener {
		@Override
		public void onClick(View view) {
		
			// Only the back control is handled; clicks from any other view do nothing.
			if (view == mBackButton) {
				
				// Skips finish() while the activity is already closing, so repeated taps do not
				// ask twice.
				if (!isFinishing()) {
					finish();
				}
			}
		}
	}
	
	private static final String TAG = AboutActivity.class.getSimpleName();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		
		TextView title = (TextView)findViewById(R.id.title);
		title.setText(R.string.about);

		mBackButton = (LinearLayout) findViewById(R.id.back);

  	  	OnClickListener onClickListener = new OnClickListener();
  	  	mBackButton.setOnClickListener(onClickListener);

  	  	TextView versionText = (TextView)findViewById(R.id.versionText);
  	  	try {
  	  		PackageInfo packageInfo;
			packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
  	  		// For versionName "1.2" and versionCode 5 this gives the title_version text followed
  	  		// by "1.2(5)".
  	  		String version = getText(R.string.title_version) + packageInfo.versionName + "(" + packageInfo.versionCode + ")"; 
  	  		versionText.setText(version);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Failed to get package info", e);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

	}
	
	private LinearLayout mBackButton;
}
