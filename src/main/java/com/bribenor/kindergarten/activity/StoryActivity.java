/*
 * Shows a fixed web page in an in-app WebView with zoom and JavaScript enabled, and keeps link
 * navigation inside that view. The back row first walks the WebView's history and closes the
 * screen only when no history is left. onDestroy tears the WebView down. testMethod calls the
 * page's getMonitor script with the camera address and user fields.
 */
package com.bribenor.kindergarten.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bribenor.kindergarten.R;
import com.bribenor.kindergarten.view.AbstractActivity;

public class StoryActivity extends AbstractActivity {
    private TextView mTitleTextView;
    private LinearLayout mBackView;

    private WebView mWebView;
    private String camera_ip="203.0.113.103";
    private String camera_user="demo_user";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_education);

        mTitleTextView = (TextView) findViewById(R.id.title);
        mTitleTextView.setText(R.string.commodity_story);

        mBackView = (LinearLayout) findViewById(R.id.back);

        mWebView = (WebView) findViewById(R.id.webView);
        mWebView.getSettings().setSupportZoom(true);//设置WebView是否支持多点触控（支持缩放）

        mWebView.getSettings().setBuiltInZoomControls(true);//启用内置缩放装置

        // Wide viewport together with overview mode scales the page to fit the screen width.
        mWebView.getSettings().setUseWideViewPort(true);

        mWebView.getSettings().setLoadWithOverviewMode(true);
        // 支持js
        mWebView.getSettings().setJavaScriptEnabled(true);

        // 设置setWebChromeClient对象
        mWebView.setWebChromeClient(new WebChromeClient() {
        });
        mWebView.loadUrl("http://m.4399er.com/");

        // Loading the URL here and returning true keeps every clicked link inside this WebView
        // instead of handing it to a browser.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                //在当前WebView中打开链接，而不是调用系统默认的浏览器
                mWebView.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });
        mBackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back walks the page history first; the activity finishes only once the WebView
                // cannot go back any further.
                if (mWebView.canGoBack()) {
                    mWebView.goBack(); // goBack()表示返回WebView的上一页面
                }else{
                    if (!StoryActivity.this.isFinishing()) {
                        finish();
                    }
                }
            }
        });
    }

    /**
     * 调用页面中的getMonitor脚本，传入摄像头地址和用户
     */
    private void testMethod(){
        // Loading a javascript: URL runs the script in the currently loaded page, so that page
        // must define getMonitor.
        String call = "javascript:getMonitor(\""+camera_ip+"\",\""+camera_user+"\")";
        mWebView.loadUrl(call);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The view is hidden and its children detached before destroy. The field is then nulled so
        // the destroyed WebView is not reused.
        mWebView.setVisibility(View.GONE); // 先隐藏控件
        mWebView.removeAllViews();
        mWebView.destroy();
        mWebView = null;
        System.gc(); // 提醒系统及时回收
    }
}
