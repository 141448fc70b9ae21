/*
 * Shows a web page inside the app, taking the address and an initial title from Intent extras and
 * rendering the page in a WebView with JavaScript, DOM storage and an app cache turned on.
 * initViews looks up the views and configures the WebView, so it has to run before initData, which
 * calls loadUrl on that WebView. The back icon and the hardware back key both step back through
 * the WebView's history first and close the screen only when there is none. The close icon always
 * closes it.
 */
package com.yzq.rent.base;

import android.graphics.Bitmap;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.yzq.rent.R;

public class WebActivity extends PureActivity {

    private ImageView backIv, closeIv;
    private TextView titleTv;
    private WebView webView;
    /**
     * Both start from the Intent extras and are overwritten after every finished page load with
     * the page's own title and address.
     */
    private String title, url;

    @Override
    public int getLayoutId() {
        return R.layout.activity_web;
    }

    @Override
    public void initViews() {
        backIv = (ImageView) findView(R.id.back_iv);
        closeIv = (ImageView) findView(R.id.close_iv);
        titleTv = (TextView) findView(R.id.web_title_tv);
        webView = (WebView) findView(R.id.webView);
        initWebView();
    }

    @Override
    public void initData() {
        title = getIntent().getStringExtra("title");
        url = getIntent().getStringExtra("url");
        webView.loadUrl(url);
    }

    @Override
    public void initListeners() {
        backIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            }
        });
        closeIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initWebView() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);        //是否支持js,默认false
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);    //缓存模式
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        settings.setDomStorageEnabled(true);
        // 8 * 1024 * 1024 caps the cache at 8388608 bytes, that is 8 MiB.
        settings.setAppCacheMaxSize(8 * 1024 * 1024);   //缓存大小限制
        settings.setAppCachePath(getApplicationContext().getCacheDir().getAbsolutePath()); //缓存路径
        settings.setAllowFileAccess(true);  //是否允许访问文件,默认true
        settings.setAppCacheEnabled(true);  //开启AppCache缓存,默认不开启

        webView.setWebViewClient(new WebViewClient() { //设置WebViewClient监听
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {//加载开始时回调
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {  //页面加载完成时回调
                super.onPageFinished(view, url);
                // The close icon appears only once there is history to go back through; on the
                // first page the back icon already finishes the screen by itself.
                if (webView.canGoBack()) {
                    closeIv.setVisibility(View.VISIBLE);
                } else {
                    closeIv.setVisibility(View.GONE);
                }
                title = view.getTitle();
                titleTv.setText(title);
                WebActivity.this.url = url;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() { //设置WebChromeClient监听
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the key so the activity stays open; other keys, and back with no
        // history left, go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
