/*
 * The target WebView is static and set through configure, so every instance drives the same page
 * while each keeps its own last state. Commands are one-way: run drops the script's result, so the
 * getters show a change only after the next requestState. PLAYER records the chosen video on the
 * page's window, and skip moves that record. That is how the next command finds the same video.
 */
package playback;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.json.JSONObject;

/**
 * Drives the video player of the page in the active tab. Every command is a script run in that
 * page; the state comes back from the page as JSON through evaluateJavascript and is kept, so the
 * getters answer from the last state.
 */
public class PlaybackController implements PlayerControl {

    /**
     * Opens a script that finds the page's current video as v (the one playing, else the one last
     * driven, else the first) among all of its videos. A page without video makes it return null.
     */
    private static final String PLAYER = "(function(){"
            + "var all=document.querySelectorAll('video'),v=null,i;"
            + "for(i=0;i<all.length&&!v;i++)if(!all[i].paused)v=all[i];"
            + "var last=window.obnenia_clipglider_video;"
            + "if(!v&&last&&last.isConnected)v=last;"
            + "if(!v)v=document.querySelector('video');"
            + "if(!v)return null;"
            + "window.obnenia_clipglider_video=v;";
    /**
     * Closes the function that PLAYER opens and calls it at once; every script needs both parts.
     */
    private static final String END = "})();";

    /**
     * The page answers with the object itself, which evaluateJavascript hands back as JSON. A live
     * stream has no finite duration and reports 0.
     */
    private static final String STATE = PLAYER
            + "return {isMediaAvailable:v.readyState>0,"
            + "isPlaying:!v.paused,"
            + "currentSpeed:v.playbackRate,"
            + "duration:isFinite(v.duration)?v.duration:0,"
            + "currentPosition:v.currentTime,"
            + "canSwitchMedia:all.length>1};"
            + END;

    private static WebView activeView;
    /**
     * Null until a requestState answer with media arrives, and again after any answer that cannot
     * be parsed.
     */
    private JSONObject state;

    /**
     * Sets the page that the commands go to; null when no tab is open.
     */
    public static void configure(WebView view) {
        activeView = view;
    }

    private void run(String command) {
        if (activeView != null) {
            // The null callback discards the script's result, so the stored state does not change
            // here.
            activeView.evaluateJavascript(PLAYER + command + END, null);
        }
    }

    /**
     * Anything but a JSON object, "null" included, means the page has no media.
     */
    private void keepState(String result) {
        try {
            // evaluateJavascript hands back the string "null" when the script returns null, as
            // PLAYER does on a page without video.
            state = "null".equals(result) ? null : new JSONObject(result);
        } catch (Exception e) {
            state = null;
        }
    }

    @Override
    public boolean isLoaded() {
        return state != null && state.optBoolean("isMediaAvailable");
    }

    @Override
    public boolean hasPlaylist() {
        return isLoaded() && state.optBoolean("canSwitchMedia");
    }

    @Override
    public boolean isPlaying() {
        return isLoaded() && state.optBoolean("isPlaying");
    }

    @Override
    public boolean isReady() {
        // isLoaded alone can still be true after configure(null) drops the page, so the view is
        // checked too.
        return activeView != null && isLoaded();
    }

    @Override
    public void play() {
        run("v.play();");
    }

    @Override
    public void pause() {
        run("v.pause();");
    }

    /**
     * A rate that would drop to 0 or below is not set, so the slowest step keeps playing.
     */
    @Override
    public void changeSpeed(double delta) {
        // Example: a rate of 0.25 with delta -0.25 gives 0, so the rate stays 0.25; a delta of
        // 0.25 makes it 0.5.
        run("var r=v.playbackRate+(" + delta + ");if(r>0)v.playbackRate=r;");
    }

    @Override
    public boolean canSkip() {
        return hasPlaylist();
    }

    /**
     * Pauses the current video and plays the one after (or before) it on the page; at either end
     * nothing changes.
     */
    @Override
    public void skip(boolean forward) {
        // The neighbour is found by its position in the page's list of videos. The record on the
        // window moves to it, so later commands drive it.
        run("var n=all[Array.prototype.indexOf.call(all,v)+(" + (forward ? 1 : -1) + ")];"
                + "if(n){v.pause();window.obnenia_clipglider_video=n;n.scrollIntoView();n.play();}");
    }

    /**
     * The page keeps the position within the video, so a seek past either end stops there.
     */
    @Override
    public void seek(double seconds) {
        run("v.currentTime+=(" + seconds + ");");
    }

    @Override
    public void seekTo(long seconds) {
        // Takes whole seconds only, since the value is a long; seek takes fractions and moves
        // relative to the current position.
        run("v.currentTime=" + seconds + ";");
    }

    @Override
    public double getSpeed() {
        // 1.0 is the default speed when no state is loaded or the key is missing.
        return isLoaded() ? state.optDouble("currentSpeed", 1.0) : 1.0;
    }

    @Override
    public double getPosition() {
        return isLoaded() ? state.optDouble("currentPosition", 0) : 0;
    }

    @Override
    public double duration() {
        // A live stream reads 0 here, the same as when nothing is loaded.
        return isLoaded() ? state.optDouble("duration", 0) : 0;
    }

    /**
     * The title of the page in the active tab, "" when there is none.
     */
    @Override
    public String getTitle() {
        String title = activeView == null ? null : activeView.getTitle();
        return title == null ? "" : title;
    }

    /**
     * Without a page the answer is "null" at once. Otherwise the page's answer is kept before the
     * callback gets it, so the callback already sees the getters on the new state.
     */
    @Override
    public void requestState(ValueCallback<String> callback) {
        // The view is read once, so a configure call made meanwhile does not change which page
        // answers.
        WebView view = activeView;
        if (view == null) {
            keepState("null");
            // In this case the answer comes at once; otherwise the callback comes later from the
            // WebView.
            callback.onReceiveValue("null");
            return;
        }
        view.evaluateJavascript(STATE, result -> {
            keepState(result);
            callback.onReceiveValue(result);
        });
    }
}
