/*
 * Holds the one-time step run after startup, which refreshes playback for the active tab.
 */
package com.obnenia.clipglider3;

/** Work done once MainActivity has set up its views and handled its start intent. */
public class StartupTasks {
    public static void run(MainActivity activity) {
        // hands the player over the active tab to MainActivity (PiP) and the media service
        activity.refreshPlayback();
    }
}
