/*
 * Web screen titled game forum; it loads the fixed forum address URL and provides no JavaScript
 * bridge.
 */
package com.zenvono.pay.activity;

import android.webkit.WebView;

/** 
 * 游戏论坛
 * 
 */
public class AFGameBBS extends BaseWebActivity {

	final static String URL = "http://bbs.gamesite.example";
	@Override
	public void loadUrl(WebView webView) {
		webView.loadUrl(URL);
	}

	@Override
	public String getAnfanTitle() {
		return "游戏论坛";
	}

	@Override
	public JSCallJavaInterface getJsCallJavaInterface() {
		return null;
	}
}
