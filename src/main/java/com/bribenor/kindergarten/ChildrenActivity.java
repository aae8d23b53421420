/*
 * Shows a web search page for children's products inside a WebView with zoom and JavaScript
 * enabled. Links keep opening inside the view. The back button steps through page history before
 * closing the screen, and the WebView is released when the activity is destroyed.
 */
package com.bribenor.kindergarten;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bribenor.kindergarten.view.AbstractActivity;

/**
 * 宝宝亲子
 *
 */
public class ChildrenActivity extends AbstractActivity {
	private TextView mTitleTextView;
	private WebView mWebView;
	private LinearLayout mBackView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_children);
		mTitleTextView = (TextView) findViewById(R.id.title);
		mTitleTextView.setText(R.string.commodity_education);
		mBackView = (LinearLayout) findViewById(R.id.back);
		// 确定webView
		mWebView = (WebView) findViewById(R.id.children_Product_wv);
		mWebView.getSettings().setSupportZoom(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
		// Wide viewport together with overview mode lays the page out at its own width and then
		// zooms out to fit the screen.
		mWebView.getSettings().setUseWideViewPort(true);//关键点
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.loadUrl("http://m.etao.com/search/search.php?q=%E5%84%BF%E7%AB%A5%E7%94%A8%E5%93%81");

		mWebView.setWebViewClient(new WebViewClient() {
			// 点击超链接仍用本页面打开
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true after loading the address here keeps navigation in this WebView
				// instead of handing it to an external browser.
				view.loadUrl(url);
				return true;
			}
		});

		mBackView.setOnClickListener(new View.OnClickListener() {
			// 返回
			@Override
			public void onClick(View v) {
				// Back walks the WebView history first; the activity only finishes when there is
				// no earlier page.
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
		// The WebView is hidden and its children removed before destroy, and the reference is then
		// dropped, so its resources can be freed along with the activity.
		mWebView.setVisibility(View.GONE);
		mWebView.removeAllViews();
		mWebView.destroy();
		mWebView = null;
	}
}
