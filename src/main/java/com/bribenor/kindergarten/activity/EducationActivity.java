/*
 * Shows a fixed external site in a WebView set up for zoom, wide viewport, overview fit and
 * JavaScript, and routes every followed link back into the same view. The title bar's back control
 * goes back through web history first and closes the activity only from the first page. onDestroy
 * destroys the WebView and asks for garbage collection.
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

public class EducationActivity extends AbstractActivity {
    private LinearLayout mBackView;
    private TextView mTitleTextView;
    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the activity_story layout; it has to provide the title, back and webView ids
        // looked up below.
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
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 使用当前WebView处理跳转
                mWebView.loadUrl(url);//加载新的url
                return true;    //返回false表示由系统处理,true表示由当前WebView加载
            }
        });
        mBackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each press steps back one visited page; only when there is no history left does
                // the screen close.
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                }
                else if(!isFinishing()){
                    finish();
                }
            }
        });
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Release order is hide, remove child views, destroy, then clear the reference, so no
        // later code reaches a destroyed WebView; System.gc is only a hint.
        mWebView.setVisibility(View.GONE);
        mWebView.removeAllViews();
        mWebView.destroy();
        mWebView = null;
        System.gc();
    }

}
