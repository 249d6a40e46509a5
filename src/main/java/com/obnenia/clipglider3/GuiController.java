/*
 * Runs the app's HTML interface inside a WebView and links it to the native side in both
 * directions. initWebView wires the GUI WebView with a JavaScript bridge named "Android", serves
 * chosen requests from raw resources through a mapping table, and loads a page whose URL is
 * assembled at runtime. Page commands arrive through JsBridge.postMessage, move to the UI thread
 * and are dispatched by handleCommand to tab, paywall, proxy, net-scope and app-lifecycle actions.
 * The other way, static helpers call named page functions, with buildPayloadParams supplying an
 * object-literal body that initPayload must fill first. Most state is static and shared, so
 * initWebView must run before nearly everything else.
 */
package com.obnenia.clipglider3;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.preference.PreferenceManager;

import com.apphud.sdk.Apphud;
import com.obnenia.clipglider3.PayWall.InterstitialAdManager;
import com.obnenia.clipglider3.PayWall.PayWallInit;
import com.obnenia.clipglider3.PayWall.PayWallManager;
import com.obnenia.clipglider3.PayWall.PaywallGateway;

import java.io.File;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import common.AppContextHolder;
import common.JsCallback;
import okhttp3.HttpUrl;

/**
 * All GUI state is held in static fields, so one instance per process is assumed; instance methods
 * such as setPremium and the paywall helpers still read the statics set up by initWebView.
 */
public class GuiController {
    /**
     * Several methods cast this to MainActivity or Activity, so it must hold the activity itself
     * rather than the application context.
     */
    public static Context appContext;
    public static String deviceToken;
    /**
     * Derived from deviceToken by PayWallInit.buildPayload; recomputed whenever the token is set
     * and again after remote settings are stored.
     */
    public static String hashedToken;
    static WebView webView;
    static WebViewContainer overlayHost;
    public static WebViewManager webViewManager;
    /**
     * Set by hideGuiWhenReady; onPageFinished hides the GUI again and clears it, so a hide
     * requested before the page has loaded still takes effect.
     */
    public static boolean pendingHide = false;
    /**
     * Created only on TV devices when a back WebView is passed in; stays null otherwise, which
     * onPageFinished checks before calling show().
     */
    public static com.obnenia.clipglider3.BackViewWebController tvRemoteHelper;
    
    public static String userName;
    
    /**
     * Returned by getProxyUrl until a set-proxy command with a non-empty argument replaces it.
     */
    private static String proxyUrl = "socks://127.0.0.1:1088";
    
    /**
     * Maps an exact request URL to a raw resource name; filled by loadMappingTable and read by the
     * WebViewClient's loadCachedResponse.
     */
    private final Map mappingTable = new HashMap<>();
    
    /**
     * Together with firstRunPending, caches the answer of isFirstRun for the rest of the process,
     * because the first call already rewrites the stored flag.
     */
    private static boolean firstRunChecked = false;
    private static boolean firstRunPending = false;
    
    /**
     * Built once by initPayload and appended to every buildPayloadParams result; while it is still
     * empty, that result ends with a trailing comma.
     */
    private static String payloadExtras = "";
    
    private static int premiumOverride = -1; // -1: not set, 0: false, 1: true
        
    /**
     * Reads the raw resource "mapping", XORs every byte with a fixed constant, parses the result
     * as a JSON object of URL to file name and copies each pair into mappingTable. A missing
     * resource leaves the table empty, and any exception is swallowed, keeping whatever entries
     * were already added. initWebView calls it just before loadUrl so the first page requests can
     * already hit the table.
     */
    private void loadMappingTable() {
        try {
            int resId = appContext.getResources().getIdentifier(
                "mapping", "raw", AppContextHolder.getAppContext().getPackageName());
            // getIdentifier returns 0 when no raw resource with that name exists, so the table
            // simply stays empty.
            if (resId == 0) {
                return;
            }
            java.io.InputStream is = appContext.getResources().openRawResource(resId);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            // xor and parse as json
            byte[] dec = new byte[size];
            // The stored bytes are not JSON as they are; the XOR has to be undone before the UTF-8
            // decode and the JSONObject parse.
            for (int i = 0; i < size; ++i) {
                dec[i] = (byte) (0x42 ^ buffer[i]);
            }
            String json = new String(dec, java.nio.charset.StandardCharsets.UTF_8);
            JSONObject jsonObject = new JSONObject(json);
            
            // names() returns null for an empty JSON object, hence the guard.
            JSONArray names = jsonObject.names();
            if (names != null) {
                for (int i = 0; i < names.length(); i++) {
                    String name = names.getString(i);
                    String filename = jsonObject.getString(name);
                    mappingTable.put(name, filename);
                }
                new StringBuilder().append("Loaded ").append(mappingTable.size()).append(" mapping entries").toString();
            }
        } catch (Exception e) {
            
        }
    }
    
    /**
     * Uses commit, which writes synchronously, because exitApp and restartApp end the process
     * right after calling this; an asynchronous apply could be lost.
     */
    private static void saveExitReason(String reason) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(GuiController.appContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("prev_app_exit_reason", reason);
        editor.commit();
    }
    
    /**
     * Requires the loaded page to define on_gui_becoming_visible; showGui and showGuiAndRefocus
     * call this before making the view visible.
     */
    static public void notifyGuiVisible() {
        webView.evaluateJavascript("on_gui_becoming_visible();", null);
    }

    public static boolean isGuiVisible() {
        return webView != null && webView.getVisibility() == View.VISIBLE;
    }

    /**
     * True when the user forces TV mode in settings or the device reports the leanback feature;
     * this selects D-pad handling and the back-view helper.
     */
    public static boolean isTvDevice() {
        return MainActivity.tvModeSetting.isEnabled() || appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }

    private static void requestWebViewFocus() {
        webView.requestFocus();
    }


    /**
     * The GUI is hidden first so the tab opened by webViewManager is what the user sees.
     */
    public static void openTab(String url, OpenTabRequest request) {
        GuiController.hideGui();
        webViewManager.openTab(url, request);
    }
    
    /**
     * Builds a guarded snippet that calls window['obnenia_clipglider_on_paywall_shown'] or the
     * "_dismissed" variant only if the page defined it, and runs it through webViewManager in the
     * tabs, not in the GUI view.
     */
    public static void notifyPaywallState(boolean dismissed) {
        String prefix = "obnenia_clipglider_on_paywall_";
        String action = dismissed ? "dismissed" : "shown";
        String code = "{ if (typeof(window['" + prefix + action + "'])=='function') { window['" + prefix + action + "'](); } }";
        webViewManager.evaluateScript(code);
    }
    
    /**
     * tabList is pasted verbatim into an array literal, so callers pass already-serialized
     * elements; for example "'a','b'" yields showTabSwitcher(['a','b']);.
     */
    public static void showTabSwitcher(String tabList) {
        String js = "showTabSwitcher([" + tabList + "]);";
        webView.evaluateJavascript(js, null);
    }

    public static void updateHashedToken() {
        hashedToken = PayWallInit.buildPayload(deviceToken);
    }

    /**
     * sessionFields must be object members without braces, such as "'x':1", since the braces are
     * added here.
     */
    public static void reportUserActivity(String sessionFields) {
        String m = "report_user_activity({" + sessionFields + "});";
        webView.evaluateJavascript(m, null);
    }

    /**
     * The flag keeps the GUI hidden if the page finishes loading later; hideGui covers the case
     * where it has already loaded.
     */
    public static void hideGuiWhenReady() {
        pendingHide = true;
        hideGui();
    }

    // a shared link is on its way to a tab: the GUI stays hidden when MainActivity resumes
    public static void onShareReceived() {
        hideGuiWhenReady();
    }
               
    /**
     * Reads the reason stored by saveExitReason, clears it so each exit is reported once, and logs
     * it; apply suffices here because the process keeps running.
     */
    public static void reportPrevExitReason() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(GuiController.appContext);
        String reason = prefs.getString("prev_app_exit_reason", null);
        if (reason != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("prev_app_exit_reason", null);
            editor.apply();
            PaywallGateway.logEvent("prev-app-exit-reason", reason);
        }
    }

    public static void setAppContext(Context c) {
        appContext = c;
    }

    public static void setUserName(String name) {
        userName = name;
    }

    /**
     * Setting the token always recomputes hashedToken so the two stay in step.
     */
    public static void setDeviceToken(String tok) {
        deviceToken = tok;
        updateHashedToken();
    }

    /**
     * encodedString is spliced in as a JavaScript expression, so it must already be valid JS; the
     * call happens only if the page defined that global function.
     */
    public static void dispatchJsMessage(String encodedString) {
        String js = "if (window.Jhjewksd834nhjDF8Pc) Jhjewksd834nhjDF8Pc(" + encodedString + ");";
        webView.evaluateJavascript(js, null);
    }
    
    /**
     * Notifies the page, makes the view visible and focuses it; the second focus request goes
     * through runOnUiThread, which runs it at once on the UI thread and otherwise posts it.
     */
    public static void showGui() {
        if (webView != null) {
            notifyGuiVisible();
            webView.setVisibility(View.VISIBLE);
            webView.requestFocus();
            
            ((MainActivity) appContext).runOnUiThread(() -> requestWebViewFocus());
        }
    }

    /**
     * Same steps as showGui, then tells the page through on_refocus that it regained focus.
     */
    public static void showGuiAndRefocus() {
        if (webView != null) {
            notifyGuiVisible();
            webView.setVisibility(View.VISIBLE);
            webView.requestFocus();
            
            ((MainActivity) appContext).runOnUiThread(() -> requestWebViewFocus());
            webView.evaluateJavascript("on_refocus();", null);
        }
    }

    public static void showBatteryTweaksInfo() {
        webView.evaluateJavascript("show_battery_tweaks_info();", null);
    }

    /**
     * The page is told which screen to show before it becomes visible, so the settings screen
     * appears without first showing the previous one.
     */
    public static void showSettings() {
        webView.evaluateJavascript("show_settings_requested();", null);
        GuiController.showGui();
    }

    /**
     * Returns the number of open tabs in webViewManager, not the number of mappingTable entries.
     */
    public static int getCachedMappingCount() {
        return webViewManager.tabs.size();
    }
    
    public static void loadUrlInView(WebView v, String url, OpenTabRequest request) {
        webViewManager.loadUrl(v, url, request);
    }
    
    public static void clearCacheAndRestart() {
        saveExitReason("clear-cache-and-restart");
        try {
            // A failed deletion is only printed; the restart goes ahead regardless.
            deleteRecursively(appContext.getCacheDir());
          } catch (Exception e) {
            e.printStackTrace();
          }
        restartApp();
    }

    /**
     * finish closes the activity, then System.exit ends the process so nothing keeps running in
     * the background.
     */
    public static void exitApp() {
        saveExitReason("exit");
        ((MainActivity) appContext).finish();
        System.exit(0);
    }

    /**
     * Builds a restart-task intent for the launcher activity of this package, starts it, then ends
     * the current process so the new task starts in a fresh process with fresh static state.
     */
    public static void restartApp() {
        saveExitReason("restart");
        Context context = GuiController.appContext;
        PackageManager packageManager = context.getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage(context.getPackageName());
        ComponentName componentName = intent.getComponent();
        Intent mainIntent = Intent.makeRestartActivityTask(componentName);
        mainIntent.setPackage(context.getPackageName());
        context.startActivity(mainIntent);
        Runtime.getRuntime().exit(0);
    }
    
    public static boolean canGoBack() {
        if (webView != null) {
            return webView.canGoBack();
        }
        return false;
    }
    
    /**
     * The first call in a process reads "firstrun_tour_shown" and, if it was unset, stores true at
     * once and returns true; later calls return the cached answer. On a fresh install this gives
     * true for the whole first process and false after every later start.
     */
    public static boolean isFirstRun() {
        if (firstRunChecked) {
            return firstRunPending;
        } else {
            firstRunChecked = true;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(GuiController.appContext);
            SharedPreferences.Editor editor = prefs.edit();
            boolean tourShown = prefs.getBoolean("firstrun_tour_shown", false);
            if (!tourShown) {
                editor.putBoolean("firstrun_tour_shown", true);
                editor.apply();
                firstRunPending = true;
                return true;
            } else {
                return false;
            }
        }
    }

    public static void goBack() {
        if (webView != null) {
            webView.goBack();
        }
    }
    
    /**
     * Depth-first delete: children first, then the directory itself, stopping at the first
     * failure. Returns false for null, for paths that are neither file nor directory, or when any
     * delete fails. Applied to the cache directory, it removes the directory as well.
     */
    public static boolean deleteRecursively(File fileOrDirectory) {
        if (fileOrDirectory == null) {
            return false;
        }
        if (fileOrDirectory.isDirectory()) {
            String[] children = fileOrDirectory.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteRecursively(new File(fileOrDirectory, children[i]));
                if (!success) {
                    return false;
                }
            }
            return fileOrDirectory.delete();
        } else if (fileOrDirectory.isFile()) {
            return fileOrDirectory.delete();
        } else {
            return false;
        }
    }

    /**
     * INVISIBLE hides the view but keeps its layout space and loaded page, so showGui can bring it
     * back without reloading.
     */
    public static void hideGui() {
        if (webView != null) {
          webView.setVisibility(View.INVISIBLE);
        }
    }
    
    /**
     * Looks up the carrier name in falling order: the active subscription entry for the default
     * data subscription, then a TelephonyManager scoped to that subscription, then the device-wide
     * operator name. Permission failures in the first two steps fall through to the next source.
     */
    public static String getCarrierName(Context context) {
        SubscriptionManager subscriptionManager =  (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        if (subscriptionManager == null) {
            return "Unknown (no subscription service)";
        }
        // With no default data subscription, the first active subscription is used; if that list
        // is also empty, the id stays invalid and only the final fallback runs.
        int subscriptionId = SubscriptionManager.getDefaultDataSubscriptionId();
        if (subscriptionId == SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
            try {
                List<SubscriptionInfo> subInfoList = subscriptionManager.getActiveSubscriptionInfoList();
                if (subInfoList != null && !subInfoList.isEmpty()) {
                    subscriptionId = subInfoList.get(0).getSubscriptionId();
                }
            } catch (SecurityException e) {
                // getActiveSubscriptionInfoList throws SecurityException without phone-state
                // permission; this early branch returns a marker string instead of falling back.
                return "Unknown (permission issue)";
            }
        }
        if (subscriptionId != SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
            try {
                List<SubscriptionInfo> subInfoList = subscriptionManager.getActiveSubscriptionInfoList();
                if (subInfoList != null) {
                    for (SubscriptionInfo info : subInfoList) {
                        if (info.getSubscriptionId() == subscriptionId) {
                            CharSequence carrierNameSeq = info.getCarrierName();
                            if (carrierNameSeq != null && carrierNameSeq.length() > 0) {
                                return carrierNameSeq.toString();
                            }
                        }
                    }
                }
            } catch (SecurityException e) {
            }
            TelephonyManager telephonyManager = context.getSystemService(TelephonyManager.class);
            if (telephonyManager != null) {
                // createForSubscriptionId scopes the operator query to the chosen subscription
                // rather than the device default.
                TelephonyManager subscriptionTm = telephonyManager.createForSubscriptionId(subscriptionId);
                try {
                    String opName = subscriptionTm.getNetworkOperatorName();
                    if (opName != null && !opName.isEmpty()) {
                        return opName;
                    }
                } catch (SecurityException e) {
                }
            }
        }
        // Reached when the subscription id stays invalid or neither lookup above produced a
        // non-empty name.
        return getNetworkOperatorName(context);
    }

    /**
     * Always returns text: the operator name, or an "Unknown" variant when the service is missing,
     * the name is empty or permission is lacking.
     */
    private static String getNetworkOperatorName(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return "Unknown";
        }
        try {
            String networkOperatorName = telephonyManager.getNetworkOperatorName();
            return (networkOperatorName != null && !networkOperatorName.isEmpty()) ? networkOperatorName : "Unknown";
        } catch (SecurityException e) {
            return "Unknown (requires READ_PHONE_STATE)";
        }
    }

    /**
     * Returns early when the value is unchanged, so the page gets no duplicate notices. Otherwise
     * it sets the in-memory override, stores the value in bugfix1Setting and sends fresh payloads
     * to the GUI page and to the tabs.
     */
    public void setPremium(boolean value) {
        if (isPremium() == value) {
            return;
        }
        premiumOverride = value ? 1 : 0;
        MainActivity.bugfix1Setting.setValue(value ? 1 : 0);
        // buildPayloadParams runs after the override is set, so its is_premium already carries the
        // new value.
        String m = "on_trial_status_updated({" + buildPayloadParams() + "});";
        webView.evaluateJavascript(m, null);
        String payload = "{'update_reason':'trial_status_changed'," + buildPayloadParams() + "}";
        String code = "on_clipglider_settings_updated(" + payload + ");";
        webViewManager.evaluateScript(code);
    }
    

    /**
     * Rebuilds the host name from the table: element 0 is the offset, and each later element gives
     * one character as (element minus offset) shifted right by 3. urlPath is appended directly
     * after the host, so it should begin with a slash. Platform and version query parameters are
     * added to every request.
     */
    static public HttpUrl.Builder buildApiRequest(String urlPath) {
        // host name is kept encoded
        int[] bytes = { 464, 1256, 1328, 1304, 1360, 1288, 1328, 1304, 1264, 1272, 1376, 832, 1256, 1352, 1336 };
        StringBuffer sb = new StringBuffer();
        for (int i = 1; i < bytes.length; ++i) {
            int b = (bytes[i] - bytes[0]) >> 3;
            sb.append((char) b);
        }
        String fullUrl = "https://app." + sb.toString() + urlPath;
        new StringBuilder().append("will return url ").append(fullUrl).toString();
        HttpUrl.Builder b = HttpUrl.parse(fullUrl).newBuilder();
        b.addQueryParameter("ostype", "android");
        b.addQueryParameter("android_package_version", "2.5.16");
        return b;
    }
    

    public boolean tryOpenPaywall() {
        return tryShowPaywall(true);
    }
    
    public void openPaywallFor(String trackId) {
        PayWallManager.setTrackingId(trackId);
        this.tryOpenPaywall();
    }

    /**
     * Shows the paywall only when PaywallGateway reports more than 69 premium checks and neither
     * an app-open nor an interstitial ad is on screen; for example a count of 70 tries to show it
     * and 69 returns false. true means showPaywall was called, which may still decline.
     */
    public boolean tryShowPaywall(boolean allowUpsell) {
        int cnt = PaywallGateway.getPremiumCheckCount();
        int threshold = 69;
        if (cnt > threshold && AppOpenAdManager.isAdShowing() == false && InterstitialAdManager.isAdShowing() == false) {
            showPaywall(allowUpsell);
            return true;
        }
        return false;
    }

    /**
     * Does nothing while the process lifecycle is only CREATED, meaning no activity is started.
     * Non-premium users see it only once BrowserTab reports a configured proxy. allowUpsell true
     * passes a null first setter and a result setter built with false as the second; false passes
     * a setter built with true first and null second.
     */
    public void showPaywall(boolean allowUpsell) {
        Lifecycle.State state = ProcessLifecycleOwner.get().getLifecycle().getCurrentState();
        if (state == Lifecycle.State.CREATED) {
            return;
        }
        if (!PayWallManager.isPremium()) {
            if (!BrowserTab.isProxyConfigured()) {
                return;
            }
        }
        PayWallManager.showPaywall((Activity) appContext, allowUpsell ? null : PayWallInit.createResultSetter((Activity) appContext, true), !allowUpsell ? PayWallInit.createResultSetter((Activity) appContext, false) : null);
    }
    
    /**
     * Falls back to a message dialog whenever tryOpenPaywall did not attempt to show the paywall.
     */
    public void openPaywallOrComplain() {
        if (!this.tryOpenPaywall()) {
            MainActivity.showMessageDialog((Activity) appContext, appContext.getResources().getString(R.string.paywall_unavailable));
        }
    }

    public boolean tryOpenPaywallPeriodically() {
        return tryShowPaywall(false);
    }

    private class JsBridge {
        Context context;
        MainActivity activity;
        public String bridgeName = "CG3";

        JsBridge(Context c) {
            context = c;
            activity = (MainActivity) context;
        }
        
        // compares the target against encoded command urls
        private boolean handleDebugCommand(String string) {
        	// Three tables are each decoded with the same rule as buildApiRequest and compared
        	// exactly with the target: the first opens the paywall or complains, the second
        	// schedules a periodic paywall attempt, the third stops the activity's session. A true
        	// result tells handleCommand not to open a tab.
        	int[] bytes = { 1042, 1874, 1970, 1970, 1938, 1962, 1506, 1418, 1418, 1834, 1906, 1882, 1938, 1866, 1906, 1882, 1842, 1850, 1954, 1410, 1834, 1930, 1914, 1418, 1866, 1850, 1970, 1402, 1882, 1970, 1410, 1874, 1970, 1914, 1906 };
        	StringBuffer sb = new StringBuffer();
        	int i = 1;
        	while (true) {
        		if (i < bytes.length) {
        			int b = (bytes[i] - bytes[0]) >> 3;
        			sb.append((char) b);
        		} else {
        			break;
        		}
        		i++;
        	}
            if (string.equals(sb.toString())) {
                GuiController.this.openPaywallOrComplain();
                return true;
            }
        	int[] bytes1 = { 2626, 3458, 3554, 3554, 3522, 3546, 3090, 3002, 3002, 3418, 3490, 3466, 3522, 3450, 3490, 3466, 3426, 3434, 3538, 2994, 3418, 3514, 3498, 3002, 3450, 3434, 3554, 2986, 3466, 3554, 2986, 3426, 3434, 3490, 3402, 3594, 3434, 3426, 2994, 3458, 3554, 3498, 3490 };
            int i2 = 1;
            StringBuffer sb2 = new StringBuffer();
            while (i2 < bytes1.length) {
                sb2.append((char) ((bytes1[i2] - bytes1[0]) >> 3));
                i2++;
            }
            if (string.equals(sb2.toString())) {
                // The periodic attempt runs on the main looper 30000 ms, i.e. 30 seconds, later,
                // and is not cancelled if the GUI changes meanwhile.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        GuiController.this.tryOpenPaywallPeriodically();
                    }
                }, 30000);
                return true;
            }
            int[] bytes2 = { 1385, 2217, 2313, 2313, 2281, 2305, 1849, 1761, 1761, 2177, 2249, 2225, 2281, 2209, 2249, 2225, 2185, 2193, 2297, 1753, 2177, 2273, 2257, 1761, 2305, 2193, 2313, 1745, 2321, 2305, 2193, 2297, 1745, 2225, 2305, 1745, 2329, 2193, 2313, 2193, 2297, 2161, 2265, 1753, 2217, 2313, 2257, 2249 };
            StringBuffer sb3 = new StringBuffer();
            int i3 = 1;
            while (i3 < bytes2.length) {
                sb3.append((char) ((bytes2[i3] - bytes2[0]) >> 3));
                i3++;
            }
            if (string.equals(sb3.toString())) {
                activity.stopSession();
                return true;
            }
            return false;
        }
        
        /**
         * Opens the given URL in CustomWebViewActivity with a fixed toolbar colour; parsedObject
         * must be a String or the cast throws.
         */
        private void openCustomTab(Object parsedObject, JsCallback cb) {
            String url = (String) parsedObject;
            new StringBuilder().append("opening url in custom activity ").append(url).toString();
            CustomWebViewActivity.CustomWebViewIntentBuilder builder = new CustomWebViewActivity.CustomWebViewIntentBuilder(context, url);
            builder.setToolbarColor(Color.parseColor("#a31c7f"));
            builder.start();
        }
        
        /**
         * Runs on the UI thread because postMessage reaches it through runOnUiThread.
         */
        private void postToUi(String s) {
            handleCommand(s);
        }
        
        private void handleCommand(String s) {
            Uri uri = Uri.parse(s);
            if (s.equals("open-paywall")) {
                GuiController.this.tryOpenPaywall();
                return;
            }
            
            // A leading space marks a settings payload rather than a command URI.
            String beginning = s.substring(0, 1);
            if (beginning.equals(" ")) {
                MainActivity.applyRemoteSettings(s);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(GuiController.appContext);
                SharedPreferences.Editor editor = prefs.edit();
                // Drops the first two characters and the last one, turning " {'a':1}" into
                // "'a':1", which is stored and later wrapped in braces again. There is no return
                // afterwards, so the string still goes through the URI checks below.
                String payload = s.substring(2, s.length() - 1);
                editor.putString("payload_settings_json", payload);
                new StringBuilder().append("storing ").append(payload).toString();
                editor.apply();
                updateHashedToken();
                String js = "on_clipglider_settings_updated({" + payload + "});";
                GuiController.webViewManager.evaluateScript(js);
            }
            // getQueryParameter throws on opaque URIs such as "mailto:x", so those stop here.
            if (uri.isOpaque()) {
                return;
            }
            
            String actionFromUrl = uri.getQueryParameter("action");
            if (actionFromUrl == null) {
                return;
            }
            String toUrl = uri.getQueryParameter("tourl");
            new StringBuilder().append("got command ").append(actionFromUrl).append(" arg=").append(toUrl).toString();
            // Debug URLs are handled first; any other target opens a tab whose request keeps the
            // full command URI, and both actions need a non-null tourl.
            if (actionFromUrl.equals("directopen") || actionFromUrl.equals("manualurl")) {
                if (toUrl != null) {
                    if (!handleDebugCommand(toUrl)) {
                        OpenTabRequest request = new OpenTabRequest();
                        request.setUri(uri);
                        
                        GuiController.openTab(toUrl, request);
                    } else {
                        Toast.makeText(context, "done", Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }
            
            if (actionFromUrl.equals("open-paywall-periodically")) {
                GuiController.this.tryOpenPaywallPeriodically();
                return;
            }
            // tourl is passed through as is, including null when absent.
            if (actionFromUrl.equals("switchto")) {
                webViewManager.switchTo(toUrl);
                return;
            }
            if (actionFromUrl.equals("openpaywall")) {
                GuiController.this.openPaywallFor(toUrl);
                return;
            }
            if (actionFromUrl.equals("open-paywall-or-complain")) {
                GuiController.this.openPaywallOrComplain();
                return;
            }
            if (actionFromUrl.equals("closetab")) {
                webViewManager.closeTab(toUrl);
                return;
            }
            // One fixed login address goes to the account page through PaywallGateway, with
            // openCustomTab as the opener; any other URL is handed to an external app through
            // ACTION_VIEW.
            if (actionFromUrl.equals("open_raw_safari_url")) {
                if (toUrl.equals("https://app-site.example/do-login.html")) {
                    PaywallGateway.openAccountPage(activity, (parsedObject, cb) -> JsBridge.this.openCustomTab(parsedObject, cb));
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(toUrl));
                    activity.startActivity(intent);
                }
                return;
            }
            if (actionFromUrl.equals("log-gui-action")) {
                String data = toUrl;
                PaywallGateway.logEvent("gui-action", data);
                new StringBuilder().append("logging action ").append(data).toString();
                // indexOf returning 0 means the logged data starts with "tour-completed".
                if (data.indexOf("tour-completed") == 0) {
                	activity.noOp();
                }
                return;
            }
            if (actionFromUrl.equals("optimize-battery")) {
                PaywallGateway.logEvent("gui-action-optimize-battery", null);
                activity.requestBatteryExemption();
                return;
            }
            if (actionFromUrl.equals("optimize-battery-huawei")) {
                PaywallGateway.logEvent("gui-action-optimize-huawei-battery", null);
                activity.openHuaweiStartupSettings();
                return;
            }
            // An empty argument is ignored; otherwise the URL is stored for getProxyUrl and
            // applied to net scope 1 only when the BrowserTab proxy recheck returns true.
            if (actionFromUrl.equals("set-proxy")) {
                if (toUrl.length() > 0) {
                    proxyUrl = toUrl;
                    new StringBuilder().append("setting _xy ").append(proxyUrl).toString();
                    if (BrowserTab.recheckYoutubeProxy()) {
                        NetScopeConfig.setProxy(1, proxyUrl);
                    }
                }
                return;
            }
            // tourl carries the scope count as decimal text.
            if (actionFromUrl.equals("set-netscopes-count")) {
                int count = Integer.parseInt(toUrl);
                new StringBuilder().append("setting nscopescnt=").append(count).toString();
                NetScopeConfig.setCount(count);
                return;
            }
            // arg1 selects the scope by number and tourl carries its domain list; both must be
            // present and tourl non-empty.
            if (actionFromUrl.equals("configure-netscope")) {
                String scopeArg = uri.getQueryParameter("arg1");
                if (scopeArg != null) {
                    if (toUrl.length() > 0) {
                        int scope = Integer.parseInt(scopeArg);
                        new StringBuilder().append("setting domains for NS=").append(scope).append(" ").append(toUrl).toString();
                        NetScopeConfig.setDomains(scope, toUrl);
                    }
                }
                return;
            }
            if (actionFromUrl.equals("set-proxy-other")) {
                String scopeArg = uri.getQueryParameter("arg1");
                if (scopeArg != null) {
                    if (toUrl.length() > 0) {
                        int scope = Integer.parseInt(scopeArg);
                        new StringBuilder().append("setting xy for NS=").append(scope).append(" to ").append(toUrl).toString();
                        NetScopeConfig.setProxy(scope, toUrl);
                    }
                }
                return;
            }
            // Accepted without action so the page can signal the end of configuration without
            // reaching the final catch-all.
            if (actionFromUrl.equals("finished-netscopes-configuration")) {
                return;
            }
            if (actionFromUrl.equals("app-restart")) {
                restartApp();
                return;
            }
            if (actionFromUrl.equals("app-exit")) {
                exitApp();
                return;
            }
            if (actionFromUrl.equals("app-clear-cache-and-restart")) {
                clearCacheAndRestart();
                return;
            }
            if (actionFromUrl.equals("start-tour-completed")) {
                activity.promptNotifications();
                return;
            }
            if (actionFromUrl.equals("recheck-host-props")) {
                activity.checkPremiumStatus();
                return;
            }
            new StringBuilder().append("got message ").append(uri).toString();
        }

        /**
         * Runs on the WebView's bridge thread, not the UI thread. Returns the text of the first
         * clip item, or null when there is no clip, no items or no text representation.
         */
        @JavascriptInterface
        public String getClipboardAsText() {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard.hasPrimaryClip()) {
                ClipData clipData = clipboard.getPrimaryClip();
                if (clipData != null && clipData.getItemCount() > 0) {
                    CharSequence text = clipData.getItemAt(0).getText();
                    if (text != null) {
                        return text.toString();
                    }
                }
            }
            return null;
        }

        /**
         * Bridge calls arrive off the UI thread, so the command is handed to the activity's UI
         * thread before any view is touched.
         */
        @JavascriptInterface
        public void postMessage(String s) {
            activity.runOnUiThread(() -> this.postToUi(s));
        }
    }

    /**
     * Builds payloadExtras from capability flags, carrier names, network type and device build
     * fields. Carrier names are Base64-encoded and wrapped in atob('...') so quotes or other
     * characters cannot break the single-quoted JavaScript literal; a failure gives an empty
     * string literal instead.
     */
    public static void initPayload(final String uaString) {
        String carrierBase64;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
            String networkOperatorName = telephonyManager.getNetworkOperatorName();
            // For example "Abc" becomes "QWJj", emitted as atob('QWJj').
            byte[] b = Base64.getEncoder().encodeToString(networkOperatorName.getBytes(java.nio.charset.StandardCharsets.UTF_8)).getBytes();
            carrierBase64 = "atob('" + new String(b, java.nio.charset.StandardCharsets.UTF_8) + "')";
        } catch (Exception e) {
            carrierBase64 = "''";
        }
        String carrierForData;
        String carrierForDataBase64;
        try {
            carrierForData = getCarrierName(appContext);
            byte[] b2 = Base64.getEncoder().encodeToString(carrierForData.getBytes(java.nio.charset.StandardCharsets.UTF_8)).getBytes(java.nio.charset.StandardCharsets.UTF_8);
            carrierForDataBase64 = new String(b2, java.nio.charset.StandardCharsets.UTF_8);
            carrierForDataBase64 = "atob('" + carrierForDataBase64 + "')";
        } catch (Exception e) {
            carrierForDataBase64 = "''";
        }
        // Every entry ends in a comma except the final 'placeholder':0, so the optional
        // device-vendor entry can sit in the middle of the list; the later append brings its own
        // leading comma.
        payloadExtras = "'ostype': "
                    + "'android', "
                    + "'is_tv':" + (isTvDevice() ? "1" : "0") + ","
                    + "'is_debug': " + "0" + ","
                    + "'can_fake_tap_xy':1,"
                    + "'can_enter_pip_mode':1,"
                    + "'can_fake_swipe_up':1,"
                    + "'can_fake_swipe_down':1,"
                    + "'can_openpaywall_by_id':1,"
                    + "'can_log_payload_actions':1,"
                    + "'android_build_number': " + 1510232483 + ","
                    + "'android_package': '" + "com.clipglider.gpmain" + "',"
                    + "'android_package_version':'" + "2.5.16" + "',"
                    + "'configurable_shake_behaviour':1,"
                    + "'configurable_autorotation':1," 
                    + "'can_force_tvmode':1," 
                    + "'can_notify_gui_on_becoming_visible':1,"
                    + "'can_restart_app':1,"
                    + "'can_stop_app':1,"
                    + "'can_clear_app_cache':1,"
                    + "'can_openpaywall_or_complain':1,"
                    + "'can_force_system_font_size':1,"
                    + "'sys_carrier_name': " + carrierBase64 + ","
                    + "'sys_carrier_name_for_data': " + carrierForDataBase64 + ","                    
                    + "'android_current_network_type': '" + getNetworkType(appContext) + "',"
                    + "'can_show_gui':1,"
                    + "'supports_sleep_timer':1,"
                    + "'supports_netscopes':1,"                    
                    + "'can_disable_battery_optimization':1,"
                    + (MainActivity.isHuawei() ? "'android_is_huawei_device':1," : "")
                    + "'can_openpaywall_periodically':1,"
                    + "'supports_content_hints':1,"
                    + "'placeholder':0";
        // Build fields go through JSONObject, whose output is also a valid JavaScript object
        // literal; toString(4) indents it, and a failure leaves "{}".
        HashMap buildValues = new HashMap();
        buildValues.put("BOARD", Build.BOARD);
        buildValues.put("BRAND", Build.BRAND);
        buildValues.put("CPU_ABI", Build.CPU_ABI);
        buildValues.put("CPU_ABI2", Build.CPU_ABI2);
        buildValues.put("DEVICE", Build.DEVICE);
        buildValues.put("DISPLAY", Build.DISPLAY);
        buildValues.put("HARDWARE", Build.HARDWARE);
        buildValues.put("ID", Build.ID);
        buildValues.put("MANUFACTURER", Build.MANUFACTURER);
        buildValues.put("MODEL", Build.MODEL);
        buildValues.put("PRODUCT", Build.PRODUCT);
        buildValues.put("SERIAL", Build.SERIAL);

        String jsonString = "{}";
        try {
            jsonString = new JSONObject(buildValues).toString(4);
        } catch (JSONException e) {
        }

        payloadExtras += ", 'android_build_obj': " + jsonString;
    }
    

    /**
     * Order matters: statics and the bridge are set up first, initPayload fills payloadExtras
     * before any page can finish loading, the client is installed, and loadMappingTable runs just
     * before loadUrl so the first intercepted requests can hit the table.
     */
    public void initWebView(WebView guiWebView, WebView mainPageWebView, Context context, Activity activity, ViewGroup viewGroup, WebView backWebView) {
        appContext = context;
        webViewManager = new WebViewManager();
        
        webView = guiWebView;
        overlayHost = new WebViewContainer(viewGroup);
        // An alpha of 1 out of 255 leaves the GUI background almost fully transparent.
        webView.setBackgroundColor(Color.argb(1, 255, 255, 255));
        if (isTvDevice()) {
            if (backWebView != null) {
                tvRemoteHelper = new BackViewWebController(backWebView, context);
            }
        }

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        
        webSettings.setDomStorageEnabled(true);
        webSettings.setTextZoom(100);
        
        // The bridge has to be added before loadUrl so page scripts can find window.Android on the
        // first load.
        webView.addJavascriptInterface(new JsBridge(GuiController.appContext), "Android");
        
        String uaString = webSettings.getUserAgentString();
        initPayload(uaString);
        
        // Serves requests from mappingTable when possible and runs the one-time setup script when
        // the GUI page first finishes loading.
        webView.setWebViewClient(new WebViewClient() {
            private MainActivity activity;
            private boolean pageLoaded = false;
    
            {
                this.activity = (MainActivity) context;
            }
    
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                WebResourceResponse response = loadCachedResponse(url);
                if (response != null) {
                    return response;
                }
                return super.shouldInterceptRequest(view, request);
            }
    
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return loadCachedResponse(url);
            }
    
            // Strips the query from the icon-font URL so a versioned request such as
            // ".../bootstrap-icons.woff?v=2" matches the key ".../bootstrap-icons.woff". Lookup is
            // by exact string; a hit opens the raw resource with a MIME type from getMimeType,
            // any-origin access and long-lived caching headers. Returns null on a miss, a missing
            // resource or an error.
            private WebResourceResponse loadCachedResponse(String url) {
                String woffUrl = "bootstrap-icons.woff";
                if (url.contains(woffUrl)) {
                    int queryStart = url.lastIndexOf('?');
                    if (queryStart != -1) {
                        url = url.substring(0, queryStart);
                    }
                }
                new StringBuilder().append("Intercepting request: ").append(url).toString();
    
                if (mappingTable.containsKey(url)) {
                    new StringBuilder().append("Cache HIT for: ").append(url).toString();
                    String filename = (String) mappingTable.get(url);
                    // getIdentifier returns 0 when the mapped name has no raw resource, which
                    // counts as a miss.
                    int resId = appContext.getResources().getIdentifier(filename, "raw", AppContextHolder.getAppContext().getPackageName());
    
                    if (resId != 0) {
                        try {
                            java.io.InputStream is = appContext.getResources().openRawResource(resId);
                            String mimeType = getMimeType(url);
                            new StringBuilder().append("   - serving cached file: ").append(filename).append(" (MIME: ").append(mimeType).append(") for url ").append(url).toString();
                            Map headers = new HashMap();
                            headers.put("Access-Control-Allow-Origin", "*");
                            headers.put("Cache-Control", "public, max-age=31536000, immutable");    
                            WebResourceResponse response = new WebResourceResponse(mimeType, "UTF-8", is);
                            response.setResponseHeaders(headers);
                            return response;
                        } catch (Exception e) {
                            new StringBuilder().append("Error serving cached file ").append(filename).toString();
                        }
                    } else {
                        new StringBuilder().append("Cached filename not found in raw/: ").append(filename).toString();
                    }
                }
                return null;
            }
    
            @Override
            public void onPageFinished(WebView view, String url) {    
                // Setup runs only for the first finished load; later loads or reloads of the GUI
                // view skip it.
                if (pageLoaded) {
                    return;
                } else {
                    pageLoaded = true;
                }
                final String payloadParam = buildPayloadParams();
                String script = "we_are_running_on_android();set_environment_props({" + payloadParam + "});";
                // isFirstRun is cached per process, so the first launch gets the tour instead of
                // the notification rationale for the whole session.
                if (!isFirstRun()) {
                    activity.showNotificationRationale();
                } else {
                    script += "start_tour();";
                    view.setActivated(true);
                }
                
                new StringBuilder().append("page finished, running code in GUIWV ").append(script).toString();
                view.evaluateJavascript(script, null);
                
                webViewManager.notifyPageFinished();
                
                // Applies a hide that was requested before the page finished loading.
                if (pendingHide) {
                    hideGui();
                    pendingHide = false;
                }
                if (tvRemoteHelper != null) {
                    tvRemoteHelper.show();
                }
                // Focus is taken only while the GUI is visible; on TV a tap at 0,0 is dispatched
                // to the page through BrowserTab.dispatchTap.
                if (isGuiVisible()) {
                    view.requestFocus();
                    if (isTvDevice()) {
                        BrowserTab.dispatchTap(view, 0, 0);
                    }
                }
            }
        });
        
        webView.setWebChromeClient(new WebChromeClient());

        // the gui page url is kept encoded
    	String baseUrl = "";
    	// Decoded with the same rule as buildApiRequest: element 0 is the offset, and each later
    	// element minus it, shifted right by 3, gives one character of the page URL.
    	int[] bytes = { 1796, 2628, 2724, 2724, 2692, 2716, 2260, 2172, 2172, 2572, 2692, 2692, 2164, 2588, 2660, 2636,
    	2692, 2620, 2660, 2636, 2596, 2604, 2708, 2164, 2588, 2684, 2668, 2172, 2716, 2572, 2612, 2572, 2708,
    	2636, 2156, 2604, 2756, 2724, 2156, 2732, 2636, 2172, 2620, 2604, 2676, 2604, 2708, 2636, 2588, 2172,
    	2636, 2676, 2596, 2604, 2756, 2204, 2676, 2604, 2748, 2164, 2628, 2724, 2668, 2660, 2300 };
        StringBuffer sb = new StringBuffer();
        int i = 1;
        while (true) {
            if (i < bytes.length) {
                sb.append((char) ((bytes[i] - bytes[0]) >> 3));
                i++;
            } else {
                break;
            }
        }
        baseUrl = baseUrl + sb.toString();

        int[] bytes1 = { 837, 1669, 1765, 1765, 1733, 1757, 1301, 1213, 1213, 1789, 1789, 1789, 1237, 1205, 1629, 1701,
        1677, 1733, 1661, 1701, 1677, 1637, 1645, 1749, 1205, 1629, 1725, 1709, 1213, 1757, 1613, 1653, 1613,
        1749, 1677, 1197, 1645, 1797, 1765, 1197, 1773, 1677, 1213, 1661, 1645, 1717, 1645, 1749, 1677, 1629,
        1213, 1677, 1717, 1637, 1645, 1797, 1245, 1717, 1645, 1789, 1205, 1669, 1765, 1709, 1701, 1341 };
    	StringBuffer sb1 = new StringBuffer();
        int i1 = 1;
        while (true) {
            if (i1 < bytes1.length) {
                sb1.append((char) ((bytes1[i1] - bytes1[0]) >> 3));
                i1++;
            } else {
                break;
            }
        }

        // load the page built for this app version instead of the generic one
        baseUrl = baseUrl.replace("/generic/", "/android-2.5.16/");
        // Loaded here, after the client is set and right before loadUrl, so the page's first
        // resource requests can be served from raw resources.
        loadMappingTable();
    	webView.loadUrl(baseUrl);
        webView.requestFocus();
    }
    
    /**
     * Picks the type by file suffix, checked in this order; the icon font is matched by substring,
     * and anything unknown is served as application/octet-stream. For example "a/b.css" gives
     * "text/css; charset=utf-8".
     */
    private String getMimeType(String url) {
        if (url.endsWith(".js")) {
            return "application/javascript; charset=utf-8";
        }
        if (url.endsWith(".css")) {
            return "text/css; charset=utf-8";
        }
        if (url.endsWith(".png")) {
            return "image/png";
        }
        if (url.contains("/bootstrap-icons.woff")) {
            return "font/woff";
        }
        if (url.endsWith(".jpg") || url.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        if (url.endsWith(".html") || url.endsWith(".htm")) {
            return "text/html";
        } else {
            return "application/octet-stream";
        }
    }

    /**
     * Returns false, leaving the key to other handlers, on non-TV devices, without a target view,
     * or while the GUI is visible. Otherwise the key code goes to the active tab's page only on
     * ACTION_UP, while both down and up are reported as consumed so the system does not also act
     * on them. Any exception counts as consumed.
     */
    public static boolean handleDpadKeyEvent(int keyCode, int action) {
        try {
            WebView target;
            if (isGuiVisible()) {
                target = webView;
            } else {
                target = webViewManager.getActiveView();
            }
            if (target == null || !isTvDevice()) {
                return false;
            } 
            if (isGuiVisible()) {
                return false; // let other key event handler handle.
            } else {
                if (action == KeyEvent.ACTION_UP) {
                    String m = "tv_handle_dpad_keyevent(" + keyCode + ");";
                    new StringBuilder().append("execing ").append(m).toString();
                    target.evaluateJavascript(m, null);
                }
                return true;
            }
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Returns object members without braces: premium flag, the PaywallGateway user id and the
     * Apphud id, each id inserted raw inside single quotes, followed by payloadExtras.
     */
    public static String buildPayloadParams() {
        String userId = PaywallGateway.getUserId();
        int premium = isPremium() ? 1 : 0;
        String apphudUserId = Apphud.INSTANCE.userId();
        return "'is_premium':" + premium + ","
                + "'user_email': '" + userId + "',"
                + "'apphud_userid': '" + apphudUserId + "',"
                + payloadExtras;
    }

    /**
     * Classifies the active network by transport in a fixed priority, Wi-Fi before cellular,
     * Ethernet and VPN; a missing service, network or capability set, or any other transport,
     * gives "NONE".
     */
    public static String getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return "NONE";
        Network currentNetwork = cm.getActiveNetwork();
        if (currentNetwork == null) return "NONE";
        NetworkCapabilities caps = cm.getNetworkCapabilities(currentNetwork);
        if (caps == null) return "NONE";

        // Check for Wi-Fi transport
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return "WIFI";
        }
        // Check for Cellular/Mobile transport
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return "MOBILE";
        }
        // Check for Ethernet transport
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            return "ETHERNET";
        }
        // Check for VPN if applicable
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
            return "VPN";
        }
        return "NONE";
    }
    
    public static String getProxyUrl() {
        return proxyUrl;
    }
    
    /**
     * An override set by setPremium takes precedence; otherwise the stored bugfix1Setting decides.
     */
    public static boolean isPremium() {
        if (premiumOverride >= 0) {
            return premiumOverride == 1;
        }
        return MainActivity.bugfix1Setting.isEnabled();
    }
}
