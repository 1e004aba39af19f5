/*
 * Web screen titled game gift bag; its loadUrl loads nothing and it provides no JavaScript bridge.
 */
package com.zenvono.pay.activity;

import android.webkit.WebView;

/**
 * 游戏礼包
 * 
 */
public class AFGameGiftBag extends BaseWebActivity {

	@Override
	public void loadUrl(WebView webView) {
	}
	
	@Override
	public String getAnfanTitle() {
		return "游戏礼包";
	}
	@Override
	public JSCallJavaInterface getJsCallJavaInterface() {
		return null;
	}
}
