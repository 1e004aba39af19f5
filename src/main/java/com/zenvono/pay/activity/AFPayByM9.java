/*
 * Shows a web payment page loaded from the "url" intent extra; Back walks the page history while
 * the web view is visible and can go back, and closes the screen otherwise.
 */
package com.zenvono.pay.activity;

import android.view.View;
import android.webkit.WebView;

/**
 *  m9网页版支付
 */
public class AFPayByM9 extends BaseWebActivity {
    private String url;

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }

    @Override
    public String getAnfanTitle() {
        return "返回";
    }

    @Override
    public void loadUrl(WebView webView) {
        url = getIntent().getStringExtra("url");
        webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        if (mWebView.getVisibility() == View.VISIBLE &&
                mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            finish();
        }
    }

    @Override
    public JSCallJavaInterface getJsCallJavaInterface() {
        // This page gets no JavaScript bridge.
        return null;
    }
}
