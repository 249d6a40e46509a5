/*
 * Test helpers for a video page in the app's active tab. start() creates MediaService, makes the
 * app's binding to it return that service's binder, and opens MainActivity on a video link.
 * active() returns this shadow for the active tab's WebView. The shadow records every script
 * evaluated in it, so ran() can search all of them, while answer() replies only to the most recent
 * one. start() must run before active(), and answer() works only while the last script was the
 * player-state query.
 */
package com.obnenia.clipglider3;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import com.obnenia.clipglider3.MediaSess.MediaService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays a video page in the active tab: keeps every script the app runs in a WebView (Robolectric's
 * own shadow keeps only the last) and answers the app's requests for the player state.
 * Used with @Config(shadows = PlayerPage.class).
 */
@Implements(WebView.class)
public class PlayerPage extends ShadowWebView {
    /**
     * Both constants are the player-state JSON the app asks for. PAUSED is made from PLAYING by
     * string replacement, so the two differ only in isPlaying and the other fields stay in step.
     */
    static final String PLAYING = "{\"isMediaAvailable\":true,\"isPlaying\":true,\"currentSpeed\":1.0,"
            + "\"duration\":90.5,\"currentPosition\":12.5,\"canSwitchMedia\":false}";
    static final String PAUSED = PLAYING.replace("\"isPlaying\":true", "\"isPlaying\":false");

    /**
     * Static so that start() and tests can share it; each start() replaces it with a newly created
     * service.
     */
    static MediaService service;
    final List<String> scripts = new ArrayList<>();

    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        // The super call keeps Robolectric's record of the last script and last callback, which
        // answer() reads.
        super.evaluateJavascript(script, callback);
    }

    /**
     * Starts the app from a link to a video page, so the page opens in a tab, with the media
     * service bound as MainActivity binds it and notifications allowed.
     */
    static ActivityController<MainActivity> start() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        service = Robolectric.buildService(MediaService.class).create().get();
        // From here on, the app's bindService for MediaService connects to this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaService.class), service.binder);
        return TestApp.start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://video.example/watch")));
    }

    /** The page in the active tab. */
    static PlayerPage active() {
        return Shadow.extract(GuiController.webViewManager.getActiveView());
    }

    /** Answers the app's last request for the player state with the given JSON. */
    void answer(String state) {
        // Fails at once if the last script was not the state query, so the callback below is never
        // fed to an unrelated script.
        assertTrue(getLastEvaluatedJavascript().contains("isMediaAvailable"));
        getLastEvaluatedJavascriptCallback().onReceiveValue(state);
    }

    /** Whether a script the app ran in the page contains the given command. */
    boolean ran(String command) {
        for (String script : scripts) {
            if (script.contains(command)) {
                return true;
            }
        }
        return false;
    }
}
