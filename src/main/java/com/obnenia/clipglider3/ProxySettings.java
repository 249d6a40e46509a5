package com.obnenia.clipglider3;

import androidx.webkit.ProxyConfig;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.Arrays;

public class ProxySettings {
    //Объект - формирует настройки прокси

    ProxySettings(int scope){
        this.scope = scope;

        // Bypass rules for all youtube requests, so youtube links never go through the proxy.
        if(scope == 1) {
            // The list is split on single spaces. Any other scope starts with no bypass rules.
            setBypassDomains("*youtube.com play.google.com *youtu.be *ggpht.com *googlevideo.com *youtube-nocookie.com *youtube.googleapis.com *ytimg.com *ytimg.l.google.com *youtubei.googleapis.com *gvt1.com *youtubekids.com");
        }
    }

    private int scope;
    private String proxyAddress = null;
    private ArrayList<String> bypassDomains = new ArrayList<>();
    private ProxyConfig proxyConfig = null;
    private Proxy javaProxy = null;

    public ProxyConfig buildProxyConfig() {
        ProxyConfig.Builder builder = new ProxyConfig.Builder();
        // With reverse bypass on, only hosts matching the bypass rules use the proxy, and all
        // other traffic takes the trailing direct rule. Without an address, only the bypass rules
        // and the direct rule remain.
        if (proxyAddress != null) builder = builder.addProxyRule(proxyAddress).setReverseBypassEnabled(true);
        for (String domain : bypassDomains) {
            builder = builder.addBypassRule(domain);
        }
        return builder.addDirect().build();
    }

    public Proxy toJavaProxy() {
        if(proxyAddress == null) {
            return null;
        }
        if (javaProxy == null){
            String[] parts =  proxyAddress.split(":");
            String host = parts[0];
            int port = Integer.parseInt(parts[1]);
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

    public void setBypassDomains(String domains) {
        bypassDomains = new ArrayList<>(Arrays.asList(domains.split(" ")));
        proxyConfig = null;
    }


    /*
     * Sets a new proxy address. It will cause a reset of proxyConfig and javaProxy
     * so they can be rebuilt on next request.
     *
     * returns false if it had the same address.
     */
    public boolean setProxyAddress(String address) {
        // A null current address never counts as unchanged, so setting null while null still
        // returns true.
        if (proxyAddress!=null && proxyAddress.equals(address)) return false;     // Already have it cached.

        proxyAddress = address;
        proxyConfig = null;
        javaProxy = null;

        return true;
    }
}
