/*
 * Shows a fixed mobile web search page for toys inside a WebView with zoom and JavaScript enabled.
 * Followed links stay in the WebView, the back icon walks its history before closing the screen,
 * and onDestroy tears the WebView down.
 */
package com.bribenor.kindergarten.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.bribenor.kindergarten.R;
import com.bribenor.kindergarten.view.AbstractActivity;

/**
 * 玩具
 * 
 */
public class ToyActivity extends AbstractActivity {

    private ImageView mBackView;
    private TextView mTitleTextView;
    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toy);
        mTitleTextView = (TextView) findViewById(R.id.title);
        mTitleTextView.setText(R.string.commodity_toy);
        mBackView = (ImageView) findViewById(R.id.back);
        mWebView = (WebView) findViewById(R.id.webView);
        mWebView.getSettings().setSupportZoom(true); // 设置是否支持缩放。
        mWebView.getSettings().setBuiltInZoomControls(true); // 设置网页放大缩小，默认为true。
        mWebView.getSettings().setUseWideViewPort(true); // 将图片调整到适合WebView的大小。
        mWebView.getSettings().setLoadWithOverviewMode(true); // 缩小至屏幕的大小。
        mWebView.getSettings().setJavaScriptEnabled(true);
        //加载需要显示的网页
        mWebView.loadUrl("http://s.m.taobao.com/h5?q=%E7%8E%A9%E5%85%B7");

        // Loading the URL here and returning true keeps every clicked link inside this WebView
        // instead of handing it to another app.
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
                // Back goes one page back while history exists, and only on the first page does it
                // close the screen; the isFinishing check keeps finish from being called a second
                // time.
                if(mWebView.canGoBack()){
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
        
        // The WebView is hidden, emptied and destroyed after the activity's own teardown; the
        // field is null afterwards, so nothing may touch it later.
        mWebView.setVisibility(View.GONE);
        mWebView.removeAllViews();
        mWebView.destroy();
        mWebView = null;
    }
}
