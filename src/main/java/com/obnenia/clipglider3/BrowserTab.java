/*
 * Builds one WebView tab and answers what its page asks for. The constructor sets scripting, DOM
 * storage, autoplay and text zoom. It then installs a navigation client that switches the app-wide
 * proxy override before main-frame loads, a chrome client for page requests, and a download
 * listener. Camera, microphone and location prompts go to MainActivity.askForPermission with fixed
 * request codes. Their results come back through MainActivity's stored pending request or through
 * onPermissionResult. The location callback and the file chooser callback are static and shared by
 * all tabs, while the full-screen view belongs to each tab.
 */
package com.obnenia.clipglider3;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.ContextCompat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One browser tab: its WebView (laid over the GUI by WebViewManager) and the clients that answer
 * the page: downloads, permission requests, file choosing and full-screen video.
 */
public class BrowserTab {
    // the page waiting for the location permission (request code 1212)
    private static GeolocationPermissions.Callback pendingGeoCallback = null;
    /**
     * Shared by all tabs. A newer location prompt replaces the pending one, and only the latest
     * callback is answered by onPermissionResult.
     */
    private static String pendingGeoOrigin = null;

    /**
     * A decimal string from WebViewManager's counter, matched by findTab when the GUI switches or
     * closes tabs.
     */
    final String id;
    final WebView webView;
    private final MainActivity activity;
    /**
     * Non-null while this tab's full-screen view is attached to the overlay. It lets
     * onShowCustomView refuse a second view and lets onHideCustomView ignore a repeated hide.
     */
    private View customView = null;
    private WebChromeClient.CustomViewCallback customViewCallback = null;

    BrowserTab(MainActivity activity, String id) {
        this.activity = activity;
        this.id = id;
        webView = new WebView(activity);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // the player is driven by scripts from the app, not by taps on the page
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        // setTextZoom takes a percentage of the default text size, and the setting is read once,
        // when the tab is built.
        webSettings.setTextZoom(MainActivity.textScaleSetting.getValue());

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // the page stays in the tab; its scope's proxy is put in place before it loads
                if (request.isForMainFrame()) {
                    NetScopeConfig.apply(request.getUrl().toString());
                }
                // Returning false lets the WebView load the request itself. Subframe navigations
                // skip apply, so they go through whatever override the main page set.
                return false;
            }
        });
        webView.setWebChromeClient(new TabChromeClient());
        // The content length is dropped. FileDownloader gets the page URL together with the target
        // URL, disposition and MIME type.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> download(url, userAgent, contentDisposition, mimeType));
    }

    /**
     * Routes a download by scheme. data: URLs are decoded locally, and http(s) URLs are fetched
     * with their scope's proxy and the cookies WebView holds for that URL. Any other scheme only
     * shows a warning.
     */
    private void download(String url, String userAgent, String contentDisposition, String mimeType) {
        String pageUrl = webView.getUrl();
        if (url.startsWith("data:")) {
            new FileDownloader(pageUrl, activity, null, url, contentDisposition, mimeType).saveBase64Data(url);
        } else if (url.startsWith("http://") || url.startsWith("https://")) {
            ProxySettings scope = NetScopeConfig.forUrl(url);
            String proxyUrl = scope == null ? null : scope.getProxyAddress();
            // Passed along so the request made outside WebView carries the same session cookies as
            // the page.
            String cookies = CookieManager.getInstance().getCookie(url);
            new FileDownloader(pageUrl, activity, proxyUrl, url, contentDisposition, mimeType).startDownload(url, userAgent, contentDisposition, mimeType, cookies);
        } else {
            // blob: and other URLs made by the page can't be fetched outside of it
            new FileDownloader(pageUrl, activity, null, url, contentDisposition, mimeType).showNeuroBlockedWarning();
        }
    }

    /**
     * One entry for the GUI's tab switcher, with active sent as 1 or 0. The url or title can be
     * null before the first load, and JSONObject.put with a null value leaves that key out.
     */
    JSONObject describe(boolean active) throws JSONException {
        return new JSONObject()
                .put("id", id)
                .put("url", webView.getUrl())
                .put("title", webView.getTitle())
                .put("active", active ? 1 : 0);
    }

    private class TabChromeClient extends WebChromeClient {
        @Override
        public void onPermissionRequest(PermissionRequest request) {
            // MainActivity grants the whole request once the permission asked for is granted
            activity.pendingPermissionRequest = request;
            String origin = request.getOrigin().toString();
            // The first video or audio resource in the array decides the single system permission
            // asked for; for example, [audio, video] asks only for RECORD_AUDIO with code 1889.
            for (String resource : request.getResources()) {
                if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
                    activity.askForPermission(origin, Manifest.permission.CAMERA, 1888);
                    return;
                }
                if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                    activity.askForPermission(origin, Manifest.permission.RECORD_AUDIO, 1889);
                    return;
                }
            }
            // Nothing this client handles was requested, so the stored request is cleared and
            // denied at once.
            activity.pendingPermissionRequest = null;
            request.deny();
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // With the permission already held, the origin is allowed without a prompt.
            // retain=false means the grant is not remembered for later visits.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
                return;
            }
            // Otherwise the callback waits in the static fields until MainActivity reports the
            // result through onPermissionResult.
            pendingGeoOrigin = origin;
            pendingGeoCallback = callback;
            activity.askForPermission(origin, Manifest.permission.ACCESS_FINE_LOCATION, 1212);
        }

        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // MainActivity.onActivityResult hands the chosen files to the page
            if (MainActivity.fileChooserCallback != null) {
                // A chooser still pending from an earlier request is answered with null, which
                // cancels it, so that page is not left waiting when the new callback replaces it.
                MainActivity.fileChooserCallback.onReceiveValue(null);
            }
            MainActivity.fileChooserCallback = filePathCallback;
            try {
                activity.startActivityForResult(fileChooserParams.createIntent(), MainActivity.fileChooserRequestCode);
            } catch (ActivityNotFoundException e) {
                MainActivity.fileChooserCallback = null;
                // No app can handle the chooser intent, so the callback is dropped and false tells
                // WebView this client will not invoke it.
                return false;
            }
            return true;
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // A tab shows only one full-screen view at a time, so a second request is refused at
            // once by reporting it hidden.
            if (customView != null) {
                callback.onCustomViewHidden();
                return;
            }
            customView = view;
            customViewCallback = callback;
            GuiController.overlayHost.container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            if (activity.isInPictureInPictureMode()) {
                // the full-screen video fills the picture-in-picture window
                activity.enterPip(16, 9);
            } else {
                // Outside picture-in-picture, full-screen video locks the screen to landscape
                // until onHideCustomView releases the lock.
                MainActivity.setLandscapeLock(true);
            }
        }

        @Override
        public void onHideCustomView() {
            // Hide calls that arrive after the view is gone do nothing.
            if (customView == null) {
                return;
            }
            GuiController.overlayHost.container.removeView(customView);
            customView = null;
            MainActivity.setLandscapeLock(false);
            // The page's callback is told last, after the view is detached and the lock released.
            customViewCallback.onCustomViewHidden();
            customViewCallback = null;
        }
    }

    /**
     * Answers the pending location prompt, if there is one, then clears it so that each prompt is
     * answered at most once. It does nothing when no location prompt is waiting.
     */
    public static void onPermissionResult(boolean granted) {
        if (pendingGeoCallback != null) {
            pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        }
    }

    /**
     * The paywall is offered only once the GUI has set the youtube proxy (scope 1).
     */
    public static boolean isProxyConfigured() {
        // getScope returns null when setCount has reduced the list to zero, and this then reports
        // false.
        ProxySettings youtubeScope = NetScopeConfig.getScope(1);
        return youtubeScope != null && youtubeScope.getProxyAddress() != null;
    }

    /**
     * Whether the youtube proxy is to be used: the anti-slowdown setting is on and the paywall
     * config has not turned it off.
     */
    public static boolean recheckYoutubeProxy() {
        return MainActivity.isAntiSlowdownActive();
    }

    /**
     * Sends a DOWN and then an UP at (x, y) in the view's own coordinates, sharing one downTime as
     * a real tap does. Both events come from the pool and are recycled after dispatch.
     */
    public static void dispatchTap(WebView view, int x, int y) {
        long downTime = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0);
        // The UP takes a fresh event time, so it is never earlier than the DOWN.
        MotionEvent up = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
    }
}
