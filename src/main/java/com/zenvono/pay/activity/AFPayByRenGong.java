/*
 * Shows the manual top-up page in a web view and exposes a bridge named "myjavascript", whose call
 * method starts a phone call to the number the page passes.
 */
package com.zenvono.pay.activity;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * 人工充值界面
 * 
 */
public class AFPayByRenGong extends BaseWebActivity {
    protected static final String TAG = "AnFanPayByRenGong";
    private static final String URL = "https://www.paycenter.example/about/paycustom.html";

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }

    @Override
    public String getAnfanTitle() {
        return "返回";
    }

    @Override
    public View onCreateView() {
        // The base view is built first so that mWebView exists before the bridge is attached.
        View mainView = super.onCreateView();
        mWebView.addJavascriptInterface(getJsCallJavaInterface(), "myjavascript");
        return mainView;
    }

    @Override
    public void loadUrl(WebView webView) {
        webView.loadUrl(URL);
    }

    @Override
    public JSCallJavaInterface getJsCallJavaInterface() {
        return new MyJavaScript();
    }

    private class MyJavaScript implements JSCallJavaInterface {
        @JavascriptInterface
        public void call(String phone) {
            // ACTION_CALL dials directly instead of opening the dialer, so the app needs the
            // CALL_PHONE permission.
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
            startActivity(intent);
        }
    }
}
