/*
 * Displays an announcement page in a WebView, loading the URL passed under the URL_NAME extra with
 * zoom controls and JavaScript enabled. Clicked links are loaded into the same WebView. The back
 * button therefore walks back through those pages first and finishes the activity only when no
 * history is left. onDestroy hides, empties and destroys the WebView.
 */
package com.bribenor.kindergarten.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bribenor.kindergarten.R;
import com.bribenor.kindergarten.view.AbstractActivity;

public class AnnounceDetailActivity extends AbstractActivity {
    /**
     * Intent extra key under which the starting code must put the announcement's address.
     */
    public static final String URL_NAME = "url";
    private static final String TAG = "AnnounceDetailActivity";
    private LinearLayout mBackView;
    private WebView mWebView;
    private TextView mTitleTextView;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_announce_detail);
        
        mTitleTextView = (TextView) findViewById(R.id.title);
        mTitleTextView.setText(R.string.announcement_detail);
        mBackView = (LinearLayout) findViewById(R.id.back);
        mWebView = (WebView) findViewById(R.id.webView);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        // 设置WebView属性,能够执行Javascript脚本
        mWebView.getSettings().setJavaScriptEnabled(true);
        String url = getIntent().getStringExtra(URL_NAME);
        Log.i("---------","-----公告--url--"+url);
        mWebView.loadUrl(url);
        mWebView.setWebViewClient(new WebViewClient() {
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
        // The field is set to null after destroy so that no later call can reach the destroyed
        // WebView.
        super.onDestroy();
        mWebView.setVisibility(View.GONE);
        mWebView.removeAllViews();
        mWebView.destroy();
        mWebView = null;
    }
}
