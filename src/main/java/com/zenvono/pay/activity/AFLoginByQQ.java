/*
 * Web screen, with its title bar hidden, that opens a QQ OAuth authorize page. It supplies
 * QQLoginJsCallJava as the JavaScript bridge.
 */
package com.zenvono.pay.activity;

import android.view.View;
import android.webkit.WebView;

import com.zenvono.pay.utils.LogUtil;

/** 
 * 用qq号登录
 * 
 */
public class AFLoginByQQ extends BaseWebActivity {

	final static String URL = "https://graph.qq.com/oauth2.0/authorize?response_type=token&client_id=YOUR_QQ_APP_ID&redirect_uri=apl.portal.example/qq/login&scope=get_user_info&display=mobile";
	@Override
	public void loadUrl(WebView webView) {
		webView.loadUrl(URL);
	}

	@Override
	public String getAnfanTitle() {
		return null;
	}

	@Override
	public View onCreateView() {
		setAnfanTitleVisibility(false);
		return super.onCreateView();
	}
	
	@Override
	public JSCallJavaInterface getJsCallJavaInterface() {
		return new QQLoginJsCallJava();
	}
	
	
	class QQLoginJsCallJava implements JSCallJavaInterface {
		
		/**
		 * Only logs that a result arrived; result itself is not used.
		 */
		public void authlogin(String result){
			LogUtil.e(TAG,"result received");
		}
	}

}
