/*
 * Opens the URL passed in the "url" extra, which CurriculumFoodActivity fills from a list row, in
 * a WebView with zoom and JavaScript turned on. Every link the page follows stays in the same
 * view. The back control goes back through web history before finishing, and onDestroy destroys
 * the WebView.
 */
package com.bribenor.kindergarten.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bribenor.kindergarten.R;
import com.bribenor.kindergarten.view.AbstractActivity;

public class CurriculumFoodDetailActivity extends AbstractActivity {
    /**
     * Extra key read in onCreate; CurriculumFoodActivity puts the same literal "url" into its
     * intent.
     */
    public static final String URL_NAME = "url";
    private static final String TAG = CurriculumFoodDetailActivity.class.getSimpleName();
    private LinearLayout mBackView;
    private TextView mTitleTextView;
    private WebView mWebView;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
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
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 使用当前WebView处理跳转
                mWebView.loadUrl(url);
                // Returning true after loading the URL here keeps navigation in this WebView
                // instead of an external browser.
                return true;
            }
        });
        mBackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each press steps back one page; the screen closes only when no history is left.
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
        // Destroying the WebView frees its native resources, and nulling the field keeps later
        // code from using the destroyed view.
        mWebView.setVisibility(View.GONE);
        mWebView.removeAllViews();
        mWebView.destroy();
        mWebView = null;
    }
}
