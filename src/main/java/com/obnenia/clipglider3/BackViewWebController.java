/*
 * Sets up a WebView that hosts a fixed remote page and links it to the app in both directions. The
 * constructor gives the view an almost transparent background, enables JavaScript and DOM storage,
 * and exposes JsMessageBridge to page scripts as "AndroidPW". After every finished page load it
 * calls the page's set_environment_props with GuiController.buildPayloadParams. evaluateScript and
 * setGamepadAvailable push further calls later. Messages from the page are shown as a toast and
 * parsed as a URI on the UI thread.
 */
package com.obnenia.clipglider3;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

// Настройка HTML-контента для WebView
public class BackViewWebController {

    private WebView webView;
    private Context context;
    public static final int DEFAULT_FLAGS = 0;

    BackViewWebController(WebView webView, Context context){
        this.webView = webView;
        this.context = context;

        // почти прозрачный фон
        webView.setBackgroundColor(Color.argb(1, 255, 255, 255));


        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // A text zoom fixed at 100 keeps the system font size setting from rescaling the page.
        webSettings.setTextZoom(100);

        // Связываем JavaScript с методом postMessage в Android
        webView.addJavascriptInterface(new JsMessageBridge(context), "AndroidPW");

        // The props are injected on every page finish, so any reload or navigation gets them
        // again.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // настраиваем свойства окружения после загрузки страницы
                String code =
                        "set_environment_props({"  +
                        GuiController.buildPayloadParams()+
                        "});";
                view.evaluateJavascript(
                        code,
                        null);
            }
        });

        webView.setWebChromeClient(new WebChromeClient());
        String pageUrl = "https://" + "app" + ".webui.example/safari-ext-ui/generic/backview2.html?bundleId=com.cg3";
        webView.loadUrl(pageUrl);
    }

    /**
     * WebView expects this call on the UI thread. No callback is passed, so the script's result is
     * dropped.
     */
    public void evaluateScript(String script){
        webView.evaluateJavascript(script,null);
    }

    public void setGamepadAvailable(boolean available){
        // Example: true produces the script on_gamepad_availablility_changed(1);.
        evaluateScript("on_gamepad_availablility_changed("+(available?1:0)+");");
    }

// Класс для обработки сообщений из JavaScript
    private class JsMessageBridge {
        public String bridgeName = "CG3-BWJS";
        Context context;
        MainActivity activity;

        JsMessageBridge(Context c) {
            context = c;
            // The cast throws ClassCastException unless the context is a MainActivity, so the
            // controller can only be built from one.
            activity = (MainActivity)c;
        }

        @JavascriptInterface
        public void postMessage(String message) {
            Toast.makeText(context, message,Toast.LENGTH_SHORT).show();
            // Methods marked @JavascriptInterface run on a WebView background thread, so URI
            // handling is posted to the UI thread.
            activity.runOnUiThread(() -> dispatchMessage(message));
        }

        private void dispatchMessage(String message) {
            handleUrl(message);
        }

        private void handleUrl(String message){
            Uri uri;
            // Uri.getQueryParameter throws on opaque URIs such as "foo:bar", so these are dropped
            // before the query is read. A message without an action parameter is dropped too.
            if ((uri = Uri.parse(message)).isOpaque()){
                return;
            }
            String action;
            if ((action = uri.getQueryParameter("action")) == null){
                return;
            }
            String to;
            to = uri.getQueryParameter("tourl");
            switch (action){
                case "openurl":
                    break;
                default:
                    break;
            }
        }
    }

    public void show(){
        if (this.webView != null) this.webView.setVisibility(View.VISIBLE);
    }
}
