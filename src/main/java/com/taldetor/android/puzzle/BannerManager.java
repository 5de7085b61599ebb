package com.taldetor.android.puzzle;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.taldetor.android.L;
import com.taldetor.android.R;

public class BannerManager
{
	public void initBanner(Activity activity, boolean isUnlocked)
	{
		WebView mWebView = (WebView) activity.findViewById(R.id.bannerWebView);
		if (mWebView == null)
		{
			L.w("BannerManager.init() webView:", mWebView, " skipping..");
			return;
		}

		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setInitialScale(100);
		mWebView.setBackgroundColor(Color.BLACK);

		// Set Settings

		WebSettings webSettings = mWebView.getSettings();
		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(false);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(false);

		mWebView.setWebChromeClient(new MyWebChromeClient());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			mWebView.addJavascriptInterface(new SplashJavaScriptInterface(), "SINBAN");
		}
		mWebView.loadUrl("http://banner.example/ad.php?c=118&unlocked=" + isUnlocked);
	}

	final class MyWebChromeClient extends WebChromeClient
	{
		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
		{
			L.d(message);
			result.confirm();
			return true;
		}
	}

	final class SplashJavaScriptInterface
	{
		@JavascriptInterface
		public void testJs2Java()
		{
			L.d("testJs2Java() called!!");
		}
	}

	
}
