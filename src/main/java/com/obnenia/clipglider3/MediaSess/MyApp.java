/*
 * Runs an inactivity sleep timer on the main looper for the whole app. Activity resume and pause,
 * local SLEEP_TIMER_RESET broadcasts and MediaService's volume receiver restart the countdown
 * through startSleepTimer. When it expires, onSleepTimeout broadcasts MEDIA_PAUSE_FOR_SLEEP, opens
 * the home screen and disables the timer until resumeSleepTimer is called. The static instance,
 * set in onCreate, lets other classes reach these methods, and each activity window also gets a
 * UserActivityCallback wrapper.
 */
package com.obnenia.clipglider3.MediaSess;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obnenia.clipglider3.MainActivity;

import playback.UserActivityCallback;

public class MyApp extends Application {

    /**
     * Null until onCreate runs.
     */
    private static MyApp instance;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable sleepTask;
    /**
     * Gate for every restart path. After pauseSleepTimer, only resumeSleepTimer sets it back to
     * true.
     */
    private boolean sleepEnabled = true;

    public static MyApp getInstance() {
        return instance;
    }

    private void logSleepEvent(String msg) {
    }

    private void wrapWindowCallback(Window window) {
        try {
            // Skips windows that are already wrapped, since onActivityResumed wraps again on each
            // resume. Failures are ignored.
            if (window.getCallback() instanceof UserActivityCallback) return;
            window.setCallback(new UserActivityCallback(window));
        } catch (Exception ignored) {
        }
    }

    public int getSleepSeconds(){
        // 9999 minutes is close enough to "Forever"
        int minutes = MainActivity.sleepTimerSetting.getValue();
        // A setting of 0 means no limit and becomes 9999 minutes. So 30 minutes gives 1800
        // seconds, and 0 gives 599940.
        int mins = minutes==0 ? 9999 : minutes;
        return mins*60; // return seconds
    }

    public boolean isSleepEnabled(){
        return this.sleepEnabled;
    }

    public void onSleepTimeout() {
        if(!sleepEnabled) return;
        // Send broadcast to pause media
        Intent pauseIntent = new Intent("MEDIA_PAUSE_FOR_SLEEP");
        LocalBroadcastManager.getInstance(this).sendBroadcast(pauseIntent);

        // Start Home screen activity
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(homeIntent);

        logSleepEvent("Sleep timer: media paused and home");
        // The activity pausing as home opens must not arm the timer again; media that plays
        // again resumes it.
        pauseSleepTimer();
    }

    public void startSleepTimer(){
        if(!this.sleepEnabled) return;
        if (sleepTask != null) {
            // Removing the pending task first keeps at most one countdown and makes each call
            // start the full delay again.
            handler.removeCallbacks(sleepTask);
        }
        sleepTask = this::onSleepTimeout;
        // Converts seconds to milliseconds in long arithmetic, so 1800 s gives 1800000 ms.
        handler.postDelayed(sleepTask, getSleepSeconds() * 1000L);
        logSleepEvent("sleep timer reset "+getSleepSeconds());
    }

    public void cancelSleepTimer() {
        if (sleepTask != null) {
            handler.removeCallbacks(sleepTask);
            sleepTask = null;
        }
    }

    public void pauseSleepTimer() {
        sleepEnabled = false;
        cancelSleepTimer();
        logSleepEvent("Sleep timer paused");
    }

    public void resumeSleepTimer() {
        sleepEnabled = true;
        logSleepEvent("Sleep timer resumed " + getSleepSeconds());
        startSleepTimer(); // Only starts if sleepEnabled is true
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                wrapWindowCallback(activity.getWindow());
            }

            @Override
            public void onActivityResumed(Activity activity) {
                wrapWindowCallback(activity.getWindow());
                // Resuming and pausing an activity both count as activity and restart the
                // countdown.
                if (sleepEnabled) startSleepTimer();
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (sleepEnabled) startSleepTimer();
            }

            @Override public void onActivityStarted(Activity activity) {}
            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
            @Override public void onActivityDestroyed(Activity activity) {}
        });

        IntentFilter filter = new IntentFilter("SLEEP_TIMER_RESET");
        // Any SLEEP_TIMER_RESET broadcast restarts the countdown; the intent's contents are not
        // read.
        LocalBroadcastManager.getInstance(this).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (sleepEnabled) startSleepTimer();
            }
        }, filter);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        cancelSleepTimer();
    }
}
