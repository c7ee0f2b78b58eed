package com.beldano.sdk.util;

import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.beldano.sdk.NorviTor;

import app.account.JsBridge;

/**
 * 普通网页（协议、客服菜单）的WebView设置。
 */
public class WebViewConfigUtil {

    public static void setWebViewConfig(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // false: the page loads in this view rather than in a browser.
                return false;
            }
        });
        // Pages call the bridge under the name "norvitor".
        webView.addJavascriptInterface(new JsBridge(NorviTor.mActivity), "norvitor");
    }
}
