/*
 * Checks ProxySettings in mode 1. With no address it gives a direct config that bypasses video
 * hosts and no Java proxy. Once an address is set, it switches to reverse bypass with a Java proxy
 * on that port. Mode 0 has no bypass rules at all.
 */
package com.obnenia.clipglider3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.webkit.ProxyConfig;

import org.junit.Test;

public class ProxySettingsTest {

    @Test
    public void modeOneBypassesVideoHostsAndReverseBypassNeedsAnAddress() {
        ProxySettings settings = new ProxySettings(1);
        ProxyConfig direct = settings.getProxyConfig();
        assertFalse(direct.isReverseBypassEnabled());
        assertTrue(direct.getBypassRules().contains("*youtube.com"));
        assertEquals(12, direct.getBypassRules().size());
        assertNull(settings.toJavaProxy());

        // true: the address changed, so the config and Java proxy are rebuilt for it.
        assertTrue(settings.setProxyAddress("127.0.0.1:8080"));
        ProxyConfig proxied = settings.getProxyConfig();
        assertTrue(proxied.isReverseBypassEnabled());
        assertEquals("127.0.0.1:8080", proxied.getProxyRules().get(0).getUrl());
        assertEquals(8080, ((java.net.InetSocketAddress) settings.toJavaProxy().address()).getPort());
        // The same address again reports no change.
        assertFalse(settings.setProxyAddress("127.0.0.1:8080"));
        // a new address replaces the proxy built for the old one
        assertTrue(settings.setProxyAddress("127.0.0.1:3128"));
        assertEquals(3128, ((java.net.InetSocketAddress) settings.toJavaProxy().address()).getPort());
        assertTrue(new ProxySettings(0).getProxyConfig().getBypassRules().isEmpty());
    }
}
