/*
 * Shows a web page whose address arrives in the intent extra named by theADUrl, with zoom, a wide
 * viewport, overview mode and JavaScript turned on. Clicked links load in the same WebView. The
 * back button steps back through that history before closing the activity, and onDestroy tears the
 * WebView down.
 */
package com.bribenor.kindergarten.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bribenor.kindergarten.R;
import com.bribenor.kindergarten.view.AbstractActivity;

public class AdvertisementActivity extends AbstractActivity
{

	private LinearLayout mBackView;
	private WebView mWebView;
	private TextView mTitleTextView;
	/**
	 * Key of the intent extra that holds the page address; the starting code must put the URL
	 * under this name.
	 */
	public static  String theADUrl="adurl";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rdvertisement);
		Intent intent=getIntent();
    	String adurl=intent.getStringExtra(theADUrl);
     
		mTitleTextView = (TextView) findViewById(R.id.title);
		mTitleTextView.setText(R.string.commodity_adver);
		mBackView = (LinearLayout) findViewById(R.id.back);
		mWebView = (WebView) findViewById(R.id.rdvertisement_Product_wv);
		mWebView.getSettings().setSupportZoom(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
		// 将图片调整到适合WebView的大小
		mWebView.getSettings().setUseWideViewPort(true);
		// 缩放至屏幕的大小
		mWebView.getSettings().setLoadWithOverviewMode(true);
		// 设置WebView属性,能够执行Javascript脚本
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.loadUrl(adurl);
		mWebView.setWebViewClient(new HelloWebViewClient());
		mBackView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (mWebView.canGoBack())
				{
					mWebView.goBack();
				}
				else
				{
					if (!isFinishing())
					{
						finish();
					}
				}
			}
		});
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The WebView is hidden and emptied before destroy, and the field is cleared afterwards so
		// no later code reaches the destroyed view.
		mWebView.setVisibility(View.GONE);
		mWebView.removeAllViews();
		mWebView.destroy();
		mWebView = null;
	}
	
	private class HelloWebViewClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Loading the URL here and returning true keeps navigation inside this WebView instead
			// of passing it to another app.
			view.loadUrl(url);
			return true;
		}
	}
	
	
}
