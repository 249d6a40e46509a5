/*
 * Collects tracker values through setters and writes them, with the session times, as one JSON
 * string in the default shared preferences. Saving only happens after start has been called. Every
 * save replaces the whole record, so a field keeps its default (false, 0 or left out) until its
 * setter runs.
 */
package com.obnenia.clipglider3.Trackers;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.obnenia.clipglider3.GuiController;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the app tracks about its use: whether the user is premium, the default playback rate,
 * TV mode and the store's currency code. saveState writes it, with the session's times, to the
 * preferences under "tracker_state".
 */
public class TrackerState {
    private boolean started;
    private boolean enabled;
    private int rate;
    private boolean tvMode;
    private String currencyCode;

    public void start() {
        started = true;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }

    public void setTvMode(boolean tvMode) {
        this.tvMode = tvMode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public void saveState(long startTime, long elapsed) {
        // A save before start is skipped, so values set earlier are written only by a later save.
        if (!started) return;
        try {
            JSONObject state = new JSONObject();
            state.put("premium", enabled);
            state.put("rate", rate);
            state.put("tv_mode", tvMode);
            // The currency code goes under the "token" key. A null code leaves the key out,
            // because JSONObject.put with a null value removes it.
            state.put("token", currencyCode);
            state.put("session_start", startTime);
            state.put("session_elapsed", elapsed);
            // GuiController.appContext has to be set by the first save made after start.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(GuiController.appContext);
            // apply writes in the background, so this returns before the value is on disk.
            prefs.edit().putString("tracker_state", state.toString()).apply();
        } catch (JSONException ignored) {
        }
    }
}
