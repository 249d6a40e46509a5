/*
 * Wraps a ViewGroup so WebViews can be attached and detached; adding appends the view at the end
 * and gives it focus.
 */
package com.obnenia.clipglider3;

import android.view.ViewGroup;
import android.webkit.WebView;

public class WebViewContainer {
    ViewGroup container;
    WebViewContainer(ViewGroup viewGroup) {
        container = viewGroup;
    }

    public void addWebView(WebView webView) {
        container.addView(webView, -1);
        webView.requestFocus();
    }

    public void removeWebView(WebView webView) { container.removeView(webView); }

}
