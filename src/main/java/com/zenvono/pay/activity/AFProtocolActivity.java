/*
 * Shows a fixed notice page full-screen in a transparent WebView, with JavaScript on, zoom off,
 * and saving of passwords and form data disabled.
 */
package com.zenvono.pay.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.zenvono.pay.utils.AFResourceUtil;

public class AFProtocolActivity extends Activity {

	WebView wv;
	int w;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(AFResourceUtil.getLayoutId(this,"anfan_protocol"));

		wv = (WebView) findViewById(AFResourceUtil.getId(this,"anfan_protocol_wv"));
		// The transparent background lets the layout's own background show behind the page.
		wv.setBackgroundColor(Color.TRANSPARENT);

		WebSettings settings = wv.getSettings();
		
		settings.setSavePassword(false);
		settings.setSaveFormData(false);
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(false);

		wv.loadUrl("http://www.gameportal.example/about/notice.html");
	}

	final String mimetype = "text/html";
	final String encoding = "utf-8";
}
