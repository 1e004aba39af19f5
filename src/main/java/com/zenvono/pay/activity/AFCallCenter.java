/*
 * Web screen titled customer service center; it loads a fixed service-list page into the supplied
 * WebView and provides no JavaScript bridge.
 */
package com.zenvono.pay.activity;

import android.webkit.WebView;

/**
 * 关于:
 * 
 * 客服中心
 * 
 */
public class AFCallCenter extends BaseWebActivity {

	@Override
	public void loadUrl(WebView webView) {
		final String url = "http://m.gamesite.example/index.php?m=content&c=index&a=servicelists&catid=574";
		webView.loadUrl(url);
	}

	@Override
	public String getAnfanTitle() {
		return "客服中心";
	}

	@Override
	public JSCallJavaInterface getJsCallJavaInterface() {
		return null;
	}
}
