package com.obnenia.clipglider3;

import androidx.webkit.ProxyConfig;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.Arrays;

public class ProxySettings {
    //Объект - формирует настройки прокси

    ProxySettings(int testMode){
        this.mode = testMode;

        // Bypass rules for all youtube requests, so youtube links never go through the proxy.
        if(testMode == 1) {
            // The list is split on single spaces. Any other mode starts with no bypass rules.
            setBypassDomains("*youtube.com play.google.com *youtu.be *ggpht.com *googlevideo.com *youtube-nocookie.com *youtube.googleapis.com *ytimg.com *ytimg.l.google.com *youtubei.googleapis.com *gvt1.com *youtubekids.com");
        }
    }

    private int mode;
    private String proxyAddress = null;
    private ArrayList<String> bypassDomains = new ArrayList<>();
    private ProxyConfig proxyConfig = null;
    private Proxy javaProxy = null;

    public ProxyConfig buildProxyConfig() {
        ProxyConfig.Builder proxySettingsBuilder = new ProxyConfig.Builder();
        // With reverse bypass on, only hosts matching the bypass rules use the proxy, and all
        // other traffic takes the trailing direct rule. Without an address, only the bypass rules
        // and the direct rule remain.
        if (proxyAddress != null) proxySettingsBuilder = proxySettingsBuilder.addProxyRule(proxyAddress).setReverseBypassEnabled(true);
        for (String aDomain : bypassDomains) {
            proxySettingsBuilder = proxySettingsBuilder.addBypassRule(aDomain);
        }
        return proxySettingsBuilder.addDirect().build();
    }

    public Proxy toJavaProxy() {
        if(proxyAddress == null) {
            return null;
        }
        if (javaProxy == null){
            String[] s =  proxyAddress.split(":");
            String host = s[0];
            int port = Integer.parseInt(s[1]);
            javaProxy = new Proxy(Proxy.Type.HTTP,new InetSocketAddress(host,port));
        }
        return javaProxy;
    }

    public ProxyConfig getProxyConfig() {
        if (proxyConfig == null) proxyConfig = buildProxyConfig();
        return proxyConfig;
    }

    public String getProxyAddress() {
        return proxyAddress;
    }

    public void setBypassDomains(String domainrecscanstr) {
        bypassDomains = new ArrayList<>(Arrays.asList(domainrecscanstr.split(" ")));
        proxyConfig = null;
    }


    /*
     * Sets a new proxy address. It will cause a reset of proxyConfig and javaProxy
     * so they can be rebuilt on next request.
     *
     * returns false if it had the same address.
     */
    public boolean setProxyAddress(String s) {
        // A null current address never counts as unchanged, so setting null while null still
        // returns true.
        if (proxyAddress!=null && proxyAddress.equals(s)) return false;     // Already have it cached.

        proxyAddress = s;
        proxyConfig = null;
        javaProxy = null;

        return true;
    }
}
