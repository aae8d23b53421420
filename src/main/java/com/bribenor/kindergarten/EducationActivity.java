/*
 * Opens a fixed external web page in an embedded WebView, reusing the story layout. Zoom controls,
 * a wide viewport and overview mode let a full-width page fit the screen, and JavaScript is
 * enabled. Clicked links stay in the same WebView. The back button goes back through the history
 * and finishes the activity only when there is none, and onDestroy releases the WebView.
 */
package com.bribenor.kindergarten;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bribenor.kindergarten.view.AbstractActivity;

public class EducationActivity extends AbstractActivity{

	private TextView mTitleTextView;
	private LinearLayout mBackView;
	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_story);
		mTitleTextView = (TextView) findViewById(R.id.title);
		mTitleTextView.setText(R.string.commodity_education);
		mBackView = (LinearLayout) findViewById(R.id.back);
		mWebView = (WebView) findViewById(R.id.webView);
		mWebView.getSettings().setSupportZoom(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.loadUrl("http://m.tom61.com/");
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
		mWebView.setVisibility(View.GONE);
		mWebView.removeAllViews();
		mWebView.destroy();
		mWebView = null;
	}

}
