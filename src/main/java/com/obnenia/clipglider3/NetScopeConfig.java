/*
 * Keeps an ordered, static list of proxy scopes and maps URLs onto them. forUrl scans the scopes
 * in order and returns the first proxied one whose domain rules match the host. apply pushes that
 * scope's config as WebView's proxy override. Changing a scope's domains or proxy re-applies the
 * override for the active tab's current URL.
 */
package com.obnenia.clipglider3;

import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.ProxyController;
import androidx.webkit.WebViewFeature;

import java.util.ArrayList;
import java.util.List;

/**
 * The network scopes configured by the GUI, numbered from 1. Each scope has its own proxy and the
 * domains that go through it (scope 1 starts with the youtube domains). WebView has one proxy
 * override for the whole app, so the override holds the scope of the page being opened; downloads
 * take the scope of their own URL.
 */
public class NetScopeConfig {
    private static final List<ProxySettings> scopes = new ArrayList<>();

    static {
        // Scope 1 exists from class load, so getScope(1) works before the GUI calls setCount.
        scopes.add(new ProxySettings(1));
    }

    /**
     * Trims or grows the list to exactly count scopes, numbering new ones after the last; for
     * example, setCount(3) on one scope adds scopes 2 and 3. Shrinking drops the highest-numbered
     * scopes and their settings, and a count of 0 or less empties the list.
     */
    public static void setCount(int count) {
        while (scopes.size() > count) {
            scopes.remove(scopes.size() - 1);
        }
        while (scopes.size() < count) {
            scopes.add(new ProxySettings(scopes.size() + 1));
        }
    }

    /**
     * Scope numbers out of range are ignored without an error.
     */
    public static void setDomains(int scope, String domains) {
        ProxySettings settings = getScope(scope);
        if (settings == null) {
            return;
        }
        settings.setBypassDomains(domains);
        applyToActiveTab();
    }

    public static void setProxy(int scope, String proxyUrl) {
        ProxySettings settings = getScope(scope);
        if (settings == null) {
            return;
        }
        // The override is re-applied only when setProxyAddress reports a change, so setting the
        // same address again leaves WebView alone.
        if (settings.setProxyAddress(proxyUrl)) {
            applyToActiveTab();
        }
    }

    static ProxySettings getScope(int scope) {
        if (scope < 1 || scope > scopes.size()) {
            return null;
        }
        // Scope n is stored at index n-1.
        return scopes.get(scope - 1);
    }

    /**
     * The first scope with a proxy whose domains match the URL's host, or null when the URL goes
     * direct.
     */
    static ProxySettings forUrl(String url) {
        // A relative or scheme-less string parses to a Uri with no host, which counts as going
        // direct.
        String host = url == null ? null : Uri.parse(url).getHost();
        if (host == null) {
            return null;
        }
        host = host.toLowerCase();
        for (ProxySettings settings : scopes) {
            // A scope without a proxy never claims a URL, even when its domains match.
            if (settings.getProxyAddress() == null) {
                continue;
            }
            for (String rule : settings.getProxyConfig().getBypassRules()) {
                // "*" in a rule stands for any characters, as in WebView's own rules
                String regex = "\\Q" + rule.toLowerCase().replace("*", "\\E.*\\Q") + "\\E";
                // String.matches must match the whole host, so a rule without * matches only that
                // exact host.
                if (host.matches(regex)) {
                    return settings;
                }
            }
        }
        return null;
    }

    /**
     * Puts the scope of the URL into WebView's proxy override. The scope's rules proxy only its
     * own domains (reverse bypass), so a WebView without reverse bypass support gets no override.
     */
    static void apply(String url) {
        ProxySettings settings = forUrl(url);
        // A URL with no proxied scope returns here, which leaves the previous override in place.
        if (settings == null) {
            return;
        }
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)
                || !WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE_REVERSE_BYPASS)) {
            return;
        }
        // The executor runs the completion on the calling thread and the listener is empty, so
        // nothing waits for the override to take effect.
        ProxyController.getInstance().setProxyOverride(settings.getProxyConfig(), command -> command.run(), () -> {
        });
    }

    private static void applyToActiveTab() {
        // The GUI has not created the manager yet, so there is no tab to re-apply the override
        // for.
        if (GuiController.webViewManager == null) {
            return;
        }
        WebView active = GuiController.webViewManager.getActiveView();
        if (active != null) {
            apply(active.getUrl());
        }
    }
}
