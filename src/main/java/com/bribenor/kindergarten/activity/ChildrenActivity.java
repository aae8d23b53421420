/*
 * Shows a product search page in a zoomable WebView and keeps link clicks inside it. The back view
 * steps through the page history before finishing, and onDestroy tears the view down.
 */
package com.bribenor.kindergarten.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bribenor.kindergarten.R;
import com.bribenor.kindergarten.view.AbstractActivity;

/**
 * 儿童用品
 */
public class ChildrenActivity extends AbstractActivity {

    private TextView mTitleTextView;
    private LinearLayout mBackView;
    private WebView mWebView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_children);

        mTitleTextView = (TextView) findViewById(R.id.title);
        mTitleTextView.setText(R.string.commodity_children);

        mBackView = (LinearLayout) findViewById(R.id.back);

        mWebView = (WebView) findViewById(R.id.children_Product_wv);
        // 让wv可缩放
        mWebView.getSettings().setSupportZoom(true);
        // 启用wv内置的缩放控件
        mWebView.getSettings().setBuiltInZoomControls(true);
        // Wide viewport together with overview mode lays pages out at their own width and zooms
        // out to fit the screen.
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.loadUrl("http://m.etao.com/search/search.php?q=%E5%84%BF%E7%AB%A5%E7%94%A8%E5%93%81");
        // Loading the URL in the same view and returning true keeps link navigation inside the
        // WebView instead of handing it to another app.
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });

        mBackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back goes through the page history first and only finishes once there is nothing
                // left to go back to.
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                } else if (!isFinishing()) {
                    finish();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Hiding the view, removing its children and destroying it before dropping the reference
        // releases the WebView along with the activity; mWebView is null afterwards.
        mWebView.setVisibility(View.GONE);
        mWebView.removeAllViews();
        mWebView.destroy();
        mWebView = null;
        System.gc();
    }
}
