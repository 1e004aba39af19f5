/*
 * Shows a web page that opens a fixed OAuth2 authorize address. The title bar is hidden and there
 * is no JavaScript bridge, and the back key closes the screen.
 */
package com.zenvono.pay.activity;

import android.view.View;
import android.webkit.WebView;

public class AFLoginByWeiBo extends BaseWebActivity{

	final static String URL = "https://api.weibo.com/oauth2/authorize?"
			+"client_id=YOUR_WEIBO_APP_KEY&redirect_uri=&response_type=code&state=&scope=all";

	@Override
	public String getAnfanTitle() {
		return null;
	}
	
	public View onCreateView() {
		setAnfanTitleVisibility(false);
		return super.onCreateView();
	}
	
	/**
	 * Finishes the activity directly and does not call the base back handling.
	 */
	public void onBackPressed() {
		this.finish();
	}

	@Override
	public void loadUrl(WebView webView) {
		webView.loadUrl(URL);
	}

	@Override
	public JSCallJavaInterface getJsCallJavaInterface() {
		return null;
	}

}
