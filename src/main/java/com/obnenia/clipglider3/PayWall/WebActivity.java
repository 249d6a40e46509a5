/*
 * Hosts a WebView page and hands it JSON through its init_with_data function once both the page
 * and the data are ready. The two flags make this work whichever arrives first. The page can call
 * back through a bridge object exposed as "Android", and for the "billing2" kind the activity also
 * sets up PaywallGateway and its web view.
 */
package com.obnenia.clipglider3.PayWall;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.obnenia.clipglider3.R;

public class WebActivity extends Activity {
    public boolean dataReady = false;
    public boolean pageReady = false;
    public ResultCallback listener = null;
    public String jsonData;


    public interface ResultCallback {
        public void onResult(WebActivity webActivity, String name, String data, String notUsed);
    };
    public WebView webView;
    private void initPage(  ){
        // jsonData is pasted into the script as-is, so it must be a valid JavaScript expression
        // such as a JSON object.
        webView.evaluateJavascript("init_with_data("+jsonData+");", null);
    }

    // passes the json data to the page once both the page and the data are ready
    public void tryInit(  ){
        // pageReady must be true first; then dataReady decides whether the call goes ahead.
        if (!this.pageReady) return;
        if (this.dataReady) {
            // Posting runs the script on the WebView's own thread even when tryInit is called from
            // another thread.
            webView.post(()->initPage());
        }
    }
    public void setJsonData( String json ){
        dataReady = true;
        this.jsonData=json;
        if(pageReady) tryInit();
    }


    public void setListener( ResultCallback resultCallback ){
        listener = resultCallback;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        Bundle extras = getIntent().getExtras();
        String jsonData = extras.getString("json");
        // This runs before webView is assigned, but pageReady is still false then, so initPage
        // cannot touch a null view.
        if (jsonData!=null) setJsonData(jsonData);

        webView = findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        // Page scripts reach the bridge as the global object named "Android".
        webView.addJavascriptInterface(new WebActivityBridge(WebActivity.this), "Android");
        webView.loadUrl("https://webpay.example/tmp/test-java/1.htm");
        WebView.setWebContentsDebuggingEnabled(true);

        // The "kind" extra must be present, because a missing value makes equals throw.
        if (extras.getString("kind").equals("billing2")) {
            PaywallGateway.setApplication(getApplication());
            PaywallGateway.initialize(this);

            PaywallGateway.initWebView(this, extras);
        }

    }
}
