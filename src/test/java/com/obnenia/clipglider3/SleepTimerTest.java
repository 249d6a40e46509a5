/*
 * Sets the sleep timer to one minute, starts the app on a video page, and feeds player states
 * through PlayerPage. The countdown runs only while the page reports playing, and a key event
 * restarts it. When it runs out, the page is paused and the home screen is launched, but only
 * once.
 */
package com.obnenia.clipglider3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import androidx.preference.PreferenceManager;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerPage.class)
public class SleepTimerTest {

    @Test
    public void afterTheFlagMinutesThePlayerPausesAndHomeOpensUnlessTheUserActs() {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("sleep_timer_mins", 1).commit();
        ActivityController<MainActivity> controller = PlayerPage.start();
        MainActivity activity = controller.get();
        PlayerPage page = PlayerPage.active();
        page.answer(PlayerPage.PAUSED);

        // MainActivity pauses the timer when it starts, and it stays paused while nothing plays
        TestApp.idle(61);
        assertFalse(page.ran("v.pause();"));
        assertFalse(wentHome(app));

        // the video plays: the countdown starts
        page.answer(PlayerPage.PLAYING);
        // 59 s of the 60 s minute: one second short of firing.
        TestApp.idle(59);
        // a key pressed in the window restarts the countdown and still reaches the activity
        activity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.VISIBLE, TestApp.gui(activity).getVisibility());
        // Another 59 s: 118 s since playing began but only 59 s since the key, so nothing fires.
        TestApp.idle(59);
        assertFalse(page.ran("v.pause();"));
        assertFalse(wentHome(app));

        // 2 more seconds reach 61 s after the key, past the one-minute limit.
        TestApp.idle(2);
        assertTrue(page.ran("v.pause();"));
        assertTrue(wentHome(app));

        // the activity pauses as home opens: that does not send the user home once more
        controller.pause();
        TestApp.idle(61);
        assertFalse(wentHome(app));
    }

    /**
     * Drains every recorded activity start, so each call sees only starts made since the previous
     * call; that is why the last check sees no second home launch.
     */
    private static boolean wentHome(Application app) {
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            if (started.hasCategory(Intent.CATEGORY_HOME)) {
                return true;
            }
        }
        return false;
    }
}
