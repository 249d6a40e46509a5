/*
 * Owns the tab list and tracks which tab is active. openTab numbers a new tab, attaches it, makes
 * it active and loads it. switchTo and closeTab find tabs by id, and activate shows only the
 * active tab and points the proxy override at its URL. Every change to the list is sent to the GUI
 * as JSON entries, held back until notifyPageFinished reports that the GUI page has loaded.
 */
package com.obnenia.clipglider3;

import android.view.View;
import android.webkit.WebView;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the browser tabs laid over the GUI. One tab is active: it is the one shown when the GUI
 * hides and the one that back, D-pad and playback act on. The GUI learns the tab list through
 * showTabSwitcher once its page has loaded.
 */
public class WebViewManager {
    public final List<BrowserTab> tabs = new ArrayList<>();
    private BrowserTab activeTab = null;
    /**
     * Ids only grow, so a closed tab's id is never reused; for example, after opening 1 and 2 and
     * closing 2, the next tab is 3.
     */
    private int lastTabId = 0;
    private boolean guiLoaded = false;

    /**
     * Opens the URL in a new tab and makes it the active one.
     */
    public void openTab(String url, OpenTabRequest request) {
        lastTabId++;
        // GuiController.appContext must be the MainActivity instance, since BrowserTab uses it for
        // permissions, file choosing and picture-in-picture.
        BrowserTab tab = new BrowserTab((MainActivity) GuiController.appContext, String.valueOf(lastTabId));
        tabs.add(tab);
        GuiController.overlayHost.addWebView(tab.webView);
        // The tab is activated before it loads, so it shows at once. Its URL is still null then,
        // so apply does nothing until loadUrl sets the right scope.
        activate(tab);
        loadUrl(tab.webView, url, request);
        sendTabList();
    }

    public void loadUrl(WebView view, String url, OpenTabRequest request) {
        // The proxy is switched before the load starts, because shouldOverrideUrlLoading is not
        // called for loads started through loadUrl.
        NetScopeConfig.apply(url);
        view.loadUrl(url);
    }

    public void switchTo(String id) {
        BrowserTab tab = findTab(id);
        if (tab == null) {
            return;
        }
        activate(tab);
        // Switching also hides the GUI, so the chosen tab is on screen and can take focus.
        GuiController.hideGui();
        tab.webView.requestFocus();
    }

    public void closeTab(String id) {
        BrowserTab tab = findTab(id);
        if (tab == null) {
            return;
        }
        tabs.remove(tab);
        GuiController.overlayHost.removeWebView(tab.webView);
        // destroy comes after the WebView has been detached from the overlay.
        tab.webView.destroy();
        if (tab == activeTab) {
            activeTab = null;
            if (!tabs.isEmpty()) {
                // The last tab in the list, which is the most recently opened one still open,
                // becomes active. Closing the only tab leaves none active, and getActiveView then
                // returns null.
                activate(tabs.get(tabs.size() - 1));
            }
        }
        sendTabList();
    }

    public WebView getActiveView() {
        return activeTab == null ? null : activeTab.webView;
    }

    /**
     * Runs the script in every tab's page.
     */
    public void evaluate(String script) {
        for (BrowserTab tab : tabs) {
            // Results are discarded through the null callback, and each page runs the script
            // asynchronously.
            tab.webView.evaluateJavascript(script, null);
        }
    }

    public void evaluateScript(String script) {
        evaluate(script);
    }

    /**
     * The GUI page has loaded: tabs opened before it (a link given at start) can be listed now.
     */
    public void notifyPageFinished() {
        guiLoaded = true;
        // An empty list is not sent; the GUI gets its first list from the next openTab.
        if (!tabs.isEmpty()) {
            sendTabList();
        }
    }

    private BrowserTab findTab(String id) {
        for (BrowserTab tab : tabs) {
            if (tab.id.equals(id)) {
                return tab;
            }
        }
        return null;
    }

    private void activate(BrowserTab tab) {
        activeTab = tab;
        for (BrowserTab t : tabs) {
            t.webView.setVisibility(t == tab ? View.VISIBLE : View.INVISIBLE);
        }
        NetScopeConfig.apply(tab.webView.getUrl());
    }

    private void sendTabList() {
        if (!guiLoaded) {
            return;
        }
        StringBuilder list = new StringBuilder();
        try {
            for (BrowserTab tab : tabs) {
                // Entries are joined with commas and no brackets; for example, two tabs give
                // {"id":"1",...},{"id":"2",...}, and showTabSwitcher receives that string.
                if (list.length() > 0) {
                    list.append(",");
                }
                list.append(tab.describe(tab == activeTab));
            }
        } catch (JSONException e) {
            // One failing entry drops the whole update rather than sending part of the list.
            return;
        }
        GuiController.showTabSwitcher(list.toString());
    }
}
