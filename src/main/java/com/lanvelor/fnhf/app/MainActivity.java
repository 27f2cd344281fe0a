/*
 * Shows the page passed as the Intent's data in a WebView whose every resource request is offered
 * to a WebViewCacheControl; a null answer lets the WebView load the request itself. The cache is
 * checked or cleared before the view exists, and the page host is saved before loading, so
 * requests from the first load already see it.
 */
package com.lanvelor.fnhf.app;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 启动入口：显示 Intent 中的网页，资源请求交给 WebViewCacheControl
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final WebViewCacheControl cacheControl = new WebViewCacheControl(this);
        cacheControl.checkOrClearCache();

        WebView webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return cacheControl.getCustomResponse(Uri.parse(url).getHost(), url);
            }
        });
        setContentView(webView);

        // With no data URI nothing is loaded and the view stays blank.
        Uri page = getIntent().getData();
        if (page != null) {
            cacheControl.saveMainHost(true, page.getHost());
            webView.loadUrl(page.toString());
        }
    }
}
