/*
 * Shows one curriculum and food entry in a WebView. onCreate reads the URL passed under URL_NAME
 * and loads it, with zoom and JavaScript enabled. Links followed inside the page load in the same
 * WebView. The back button goes back through the WebView's history and finishes the activity only
 * when there is none. onDestroy hides and destroys the WebView.
 */
package com.bribenor.kindergarten;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bribenor.kindergarten.view.AbstractActivity;

public class CurriculumFoodDetailActivity extends AbstractActivity{

	private final static String TAG = CurriculumFoodDetailActivity.class.getSimpleName();
	/**
	 * Extra key shared with CurriculumFoodActivity, which puts the entry location under it.
	 */
	public final static String URL_NAME = "url";
	private LinearLayout mBackView;
	private TextView mTitleTextView;
	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_curriculum_detail);
		mTitleTextView = (TextView) findViewById(R.id.title);
		mTitleTextView.setText(R.string.title_curriculum_food_view_detail);
		mBackView = (LinearLayout) findViewById(R.id.back);
		mWebView = (WebView) findViewById(R.id.webView);
		mWebView.getSettings().setSupportZoom(true);
		mWebView.getSettings().setJavaScriptEnabled(true);
		String url = getIntent().getStringExtra(URL_NAME);
		Log.d(TAG, "url:" + url);
		mWebView.loadUrl(url);
		mWebView.setWebViewClient(new WebViewClient(){

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				mWebView.loadUrl(url);
				return true;
			}
         });

		mBackView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mWebView.canGoBack()) {
					mWebView.goBack();
				} else {
					if (!isFinishing()) {
						finish();
					}
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Teardown order: hide the view, remove its child views, then destroy it. The field is
		// then nulled so the destroyed WebView is not used again.
		mWebView.setVisibility(View.GONE);
		mWebView.removeAllViews();
		mWebView.destroy();
		mWebView = null;
	}
	

}
