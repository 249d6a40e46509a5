/*
 * Exposes three methods to page JavaScript in a WebActivity: closing the activity, marking the
 * page ready and starting initialization, and forwarding named actions to the activity's listener.
 * Each method casts the stored context, so it must be a WebActivity.
 */
package com.obnenia.clipglider3.PayWall;

import android.content.Context;
import android.webkit.JavascriptInterface;

//JavaScript bridge for WebActivity
class WebActivityBridge {

    Context hostContext;

    WebActivityBridge(Context c) {
        hostContext = c;
    }

    @JavascriptInterface
    public void do_shutdown() {
        WebActivity host = (WebActivity) hostContext;
        host.finish();
    }

    @JavascriptInterface
    public void on_loaded() {
        WebActivity host = (WebActivity) hostContext;
        // pageReady is set before tryInit so that call sees the page as loaded.
        host.pageReady = true;
        host.tryInit();
    }

    @JavascriptInterface
    public void performAction(String name, String data, String notUsed) {
        WebActivity host = (WebActivity) hostContext;
        if (host.listener != null)
            host.listener.onResult(host, name, data, notUsed);
    }
}
