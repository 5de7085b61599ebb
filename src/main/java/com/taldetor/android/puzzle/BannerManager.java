/*
 * Sets up the banner WebView in the given activity and loads a remote banner page into it. The
 * view gets no scrollbars or zoom, a black background and JavaScript; page alerts go to the log
 * through a chrome client, and from API 17 a bridge object is exposed to page scripts as "SINBAN".
 * The unlocked flag is appended to the request as "true" or "false".
 */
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
		WebView webView = (WebView) activity.findViewById(R.id.bannerWebView);
		// Without a banner view in the current layout, nothing is set up or loaded.
		if (webView == null)
		{
			L.w("BannerManager.init() webView:", webView, " skipping..");
			return;
		}

		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		webView.setInitialScale(100);
		webView.setBackgroundColor(Color.BLACK);

		// Set Settings

		WebSettings webSettings = webView.getSettings();
		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(false);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(false);

		webView.setWebChromeClient(new MyWebChromeClient());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			webView.addJavascriptInterface(new SplashJavaScriptInterface(), "SINBAN");
		}
		webView.loadUrl("http://banner.example/ad.php?c=118&unlocked=" + isUnlocked);
	}

	final class MyWebChromeClient extends WebChromeClient
	{
		/**
		 * Confirming and returning true marks the alert as handled, so no dialog appears and the
		 * page script goes on.
		 */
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
