/*
 * Makes every http(s) request in the JVM answer with a fixed body, then launches the app. It
 * checks that the fetched paywall config sets the init delay and both ad flags, and that the
 * payload fetched afterwards leaves deviceToken null. After each test, restore() takes the network
 * down and puts the static fields back.
 */
package com.obnenia.clipglider3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obnenia.clipglider3.PayWall.InterstitialAdManager;
import com.obnenia.clipglider3.PayWall.PayWallInit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/** Job 20: the paywall config and the hidden payloads fetched at start. */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {
    /** What every http(s) URL answers in this JVM once installed; null: the network is down. */
    private static volatile byte[] served;
    /**
     * URL.setURLStreamHandlerFactory may be called only once per JVM and throws an Error on a
     * second call, hence this guard; later calls only swap served.
     */
    private static boolean installed;

    private static synchronized void serve(String body) {
        if (!installed) {
            installed = true;
            // Other protocols get null, so the JVM's own handlers still serve them.
            URL.setURLStreamHandlerFactory(protocol -> protocol.startsWith("http") ? new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) {
                    return new URLConnection(u) {
                        @Override
                        public void connect() {
                        }

                        @Override
                        public InputStream getInputStream() throws IOException {
                            // Read once into a local, so a concurrent serve(null) cannot clear it
                            // between the check and the stream.
                            byte[] body = served;
                            if (body == null) throw new IOException("no network");
                            return new ByteArrayInputStream(body);
                        }
                    };
                }
            } : null);
        }
        served = body == null ? null : body.getBytes();
    }

    /**
     * Captured when the test instance is built, before the test runs, so restore() can put back
     * the values other tests expect.
     */
    private final int delay = PayWallInit.initDelayMs;
    private final boolean blocked = AppOpenAdManager.isBlocked;
    private final boolean adVisible = InterstitialAdManager.adVisible;

    @After
    public void restore() {
        serve(null);
        PayWallInit.initDelayMs = delay;
        AppOpenAdManager.isBlocked = blocked;
        InterstitialAdManager.adVisible = adVisible;
    }

    @Test
    public void paywallConfigIsAppliedAndUndecodablePayloadsAreSkipped() throws Exception {
        serve("{\"logentries_size\":7,\"try_http3\":true,\"try_quic\":true}");
        GuiController.deviceToken = null;

        TestApp.launch();
        // The config is applied asynchronously, so this polls up to 100 × 50 ms, about 5 s, for
        // the delay to reach 7012.
        for (int i = 0; i < 100 && PayWallInit.initDelayMs != 7012; i++) Thread.sleep(50);

        assertEquals(7012, PayWallInit.initDelayMs);
        assertTrue(AppOpenAdManager.isBlocked);
        assertTrue(InterstitialAdManager.adVisible);
        // Gives the later payload fetch time to finish before deviceToken is checked.
        Thread.sleep(200);
        // the payload was fetched, and the native decoder (a stand-in here) refused it
        assertNull(GuiController.deviceToken);
    }
}
