/*
 * Base class for screens built around one WebView. onCreateView inflates the web layout, enables
 * JavaScript, installs the page and chrome clients, and exposes the subclass's JSCallJavaInterface
 * to scripts under the name PaySDK. onCreate then hands the configured view to the subclass's
 * loadUrl. The clients drive the top progress bar and forward JavaScript alert, confirm and prompt
 * to overridable methods that return false by default, leaving WebView to show its own dialogs.
 * Back presses step through WebView history before closing the screen.
 */
package com.zenvono.pay.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.zenvono.pay.utils.LogUtil;

/**
 * BaseActivity的子类，管理所有包含webview的Activity的基类
 *
 */
public abstract class BaseWebActivity extends BaseActivity {
    protected static final String TAG = BaseWebActivity.class.getSimpleName();

    /**
     * Built during activity construction on the main thread, so posted work runs there; it also
     * delays hiding the progress bar.
     */
    protected Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            onHandleMessage(msg);
        }
    };
    WebView mWebView;
    private ProgressBar mPB;

    /**
     * Empty by default; subclasses override it to receive messages sent to mHandler.
     */
    protected void onHandleMessage(Message msg) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // WebView在父类onCreate中通过onCreateView创建，之后才能加载
        loadUrl(mWebView);
    }

    /**
     * Called once, after super.onCreate has built and configured the view; subclasses start their
     * first page here.
     */
    public abstract void loadUrl(WebView webView);

    /**
     * Called twice in onCreateView, once for the null test and once to register, so an
     * implementation that creates a new object per call registers a different instance from the
     * one tested.
     */
    public abstract JSCallJavaInterface getJsCallJavaInterface();

    /**
     * Scripts reach the exposed object under this global name, as window.PaySDK.
     */
    private static final String INTERFACE_NAME = "PaySDK";

    public interface JSCallJavaInterface {

    }

    @Override
    public View onCreateView() {
        View mainView = inflateViewByXML("zenvono_webview");
        mPB = (ProgressBar) findViewByName(mainView, "progressBar_top");
        mWebView = (WebView) findViewByName(mainView, "webView");

        WebSettings ws = mWebView.getSettings();
        ws.setJavaScriptEnabled(true);
        // 允许JS自动打开窗口
        ws.setJavaScriptCanOpenWindowsAutomatically(true);
        // 使用默认缓存模式
        ws.setCacheMode(WebSettings.LOAD_DEFAULT);
        // 设置编码
        ws.setDefaultTextEncodingName("UTF-8");
        // Installed before onCreate calls loadUrl, so the first page load already reports to these
        // clients.
        mWebView.setWebViewClient(mWebViewClient);
        mWebView.setWebChromeClient(mChromeClient);
        if (getJsCallJavaInterface() != null) {
            // JS与 java交互的接口方法。通过一个java对象对外暴露，该java对象的方法，可以在js中调用。
            mWebView.addJavascriptInterface(getJsCallJavaInterface(), INTERFACE_NAME);
        }
        return mainView;
    }

    /**
     * 页面加载过程的回调
     */
    WebViewClient mWebViewClient = new WebViewClient() {
        @Override
        // 在当前WebView内打开链接
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true cancels WebView's own navigation, leaving this explicit load to
            // replace it.
            mWebView.loadUrl(url);
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // On error the bar is hidden at once rather than after the delay used on success.
            mPB.setVisibility(View.GONE);
            LogUtil.e(TAG, "页面加载失败");
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            LogUtil.e(TAG, "页面加载完成");
            // The bar is hidden 500 ms after the page finishes, posted through mHandler on the
            // main thread.
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    mPB.setVisibility(View.GONE);
                }
            }, 500);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            LogUtil.e(TAG, "页面加载开始");
        }
    };
    /**
     * 处理加载进度和js对话框
     */
    WebChromeClient mChromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            LogUtil.e(TAG, "当前加载进度:" + newProgress);
            // WebView reports progress from 0 to 100, which the bar shows directly.
            mPB.setProgress(newProgress);
        }

        @Override
        public void onCloseWindow(WebView window) {
            super.onCloseWindow(window);
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);

        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, android.webkit.JsResult result) {
            // Delegates to the activity method so subclasses override that method instead of
            // replacing the client.
            return BaseWebActivity.this.onJsAlert(view, url, message, result);
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, android.webkit.JsResult result) {
            return BaseWebActivity.this.onJsConfirm(view, url, message, result);
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, android.webkit
                .JsPromptResult result) {
            return BaseWebActivity.this.onJsPrompt(view, url, message, defaultValue, result);
        }

        @Override
        public boolean onJsTimeout() {
            return true;
        }
    };

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }

    /**
     * js 中的消息通道，当js 执行alert时由 {@link #mChromeClient} 调用该方法
     * <p/>
     * view -> 当前的WebView
     * <p/>
     * url -> 当前WebView的url
     * <p/>
     * message -> js 中通过alert 提出的提示信息
     * <p/>
     * 返回值为true时表示已自行处理，false时由WebView显示默认对话框
     */
    public boolean onJsAlert(WebView view, String url, String message, android.webkit.JsResult result) {
        return false;
    }

    /**
     * 同 {@link #onJsAlert(WebView, String, String, android.webkit.JsResult)}, 也是一种js的消息
     * <p/>
     * {@link #mChromeClient}影响此方法
     */
    public boolean onJsConfirm(WebView view, String url, String message, android.webkit.JsResult result) {
        return false;
    }

    /**
     * 与 {@link #onJsAlert(WebView, String, String, android.webkit.JsResult)} 对比扩展，可以输入文字
     * <p/>
     * callback 需要返回用户输入的文字
     * <p/>
     * {@link #mChromeClient}影响此方法
     */
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, android.webkit.JsPromptResult result) {
        return false;
    }

    @Override
    public void onBackPressed() {
        // While the view is shown and has history, a press goes back one page; otherwise, as on
        // the first page, it closes the screen.
        if (mWebView.getVisibility() == View.VISIBLE && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            finish();
        }
    }
}
