/*
 * Shows a fixed web page in an in-app WebView with zoom, wide viewport and JavaScript enabled.
 * Links open in the same view, and the back row steps through the view's history before closing
 * the screen. onDestroy tears the view down.
 */
package com.bribenor.kindergarten;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bribenor.kindergarten.view.AbstractActivity;

public class StoryActivity extends AbstractActivity {

    private LinearLayout mBackView;
    private TextView mTitleTextView;
    
    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_education);

        mTitleTextView = (TextView) findViewById(R.id.title);
        mTitleTextView.setText(R.string.commodity_story);

        mBackView = (LinearLayout) findViewById(R.id.back);

        mWebView = (WebView) findViewById(R.id.webView);

        WebSettings settings = mWebView.getSettings();
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setJavaScriptEnabled(true);
        mWebView.loadUrl("http://m.4399er.com/");

        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // Loading the URL here and returning true keeps every navigation inside this
                // WebView instead of handing it to another app.
                mWebView.loadUrl(url);
                return true;
            }
        });

        mBackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Walks back through pages visited in the view; the screen finishes only when no
                // history is left.
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                } else {
                    if (!isFinishing()) {
                        StoryActivity.this.finish();
                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Hides the view, detaches its children, destroys it and drops the reference so the
        // WebView is released along with the activity.
        mWebView.setVisibility(View.GONE);
        mWebView.removeAllViews();
        mWebView.destroy();
        mWebView = null;
    }
}
