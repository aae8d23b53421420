/*
 * Shows a fixed forum page in an in-app WebView with zoom, wide viewport, overview fit and
 * JavaScript turned on, and keeps every link the page follows inside that same WebView. The title
 * bar's back control walks the WebView's own history first and closes the screen only when no
 * history is left. onDestroy tears the WebView down.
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

public class ConsultingActivity extends AbstractActivity {
    private TextView title;
    private LinearLayout mback;
    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_consulting);

        title = (TextView) findViewById(R.id.title);
        title.setText(R.string.commodity_child);
        mback = (LinearLayout) findViewById(R.id.back);
        mWebView = (WebView) findViewById(R.id.webView);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.loadUrl("http://wap.chnkid.com/forum.php");
        // Loading the URL here and returning true stops the system from handing followed links to
        // an external browser.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 使用当前WebView处理跳转
                mWebView.loadUrl(url);
                return true;
            }
        });
        mback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One press steps back one visited page, so the activity finishes only from the
                // first page loaded.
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
        // Hide the view, drop its children and destroy it to release its native resources, then
        // null the field so nothing later touches the destroyed view; System.gc is only a hint to
        // the runtime.
        mWebView.setVisibility(View.GONE);
        mWebView.removeAllViews();
        mWebView.destroy();
        mWebView = null;
        System.gc();
    }
}
