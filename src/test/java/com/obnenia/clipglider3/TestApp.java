/*
 * Test helpers around MainActivity. start() runs the androidx.startup initializers, builds and
 * sets up the activity with the given intent, and advances the main looper by one second.
 * postMessage finds the GUI WebView's "Android" JavaScript interface and calls its postMessage by
 * reflection. It then drains the main looper so the message's effects are visible to the test.
 */
package com.obnenia.clipglider3;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import androidx.startup.InitializationProvider;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** Starts the app as its host does, and plays the GUI page's part through the bridge. */
public final class TestApp {
    private TestApp() {
    }

    public static ActivityController<MainActivity> start(Intent intent) {
        // Registers InitializationProvider so the androidx.startup initializers run before the
        // activity, as they would in an app process.
        Robolectric.setupContentProvider(InitializationProvider.class);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle(1);
        return controller;
    }

    public static ActivityController<MainActivity> launch() {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    public static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    public static WebView gui(MainActivity activity) {
        return activity.findViewById(R.id.gui_webview);
    }

    /** Sends a message from the GUI page through its "Android" bridge, as the page's script would. */
    public static void postMessage(MainActivity activity, String message) {
        Object bridge = shadowOf(gui(activity)).getJavascriptInterface("Android");
        try {
            java.lang.reflect.Method post = bridge.getClass().getMethod("postMessage", String.class);
            // The bridge class need not be public, so the method is made accessible before invoke.
            post.setAccessible(true);
            post.invoke(bridge, message);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
