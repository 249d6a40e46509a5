/*
 * Robolectric tests of the main activity's life from launch. The first test checks what a launcher
 * start builds and that no repeating task outlives destroy. The second checks that a missing
 * network ends in a dialog instead of the GUI, and the others check what is saved to default
 * preferences on pause and on exit. The exit test turns System.exit into an exception so the JVM
 * keeps running, then launches again to see the saved reason reported once as an analytics event
 * and cleared.
 */
package com.obnenia.clipglider3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import com.obnenia.clipglider3.MediaSess.MediaService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Job 1: the app starts from its launcher intent; what it keeps when it pauses and exits. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherIntentSetsUpGuiAdsTrackerAndMediaService() {
        Application app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the flag is stored before the activity reads it at
        // launch; the value 1 is expected to come out as sensor orientation below.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("enable_autorotation", 1).commit();

        ActivityController<MainActivity> controller = TestApp.launch();
        MainActivity activity = controller.get();

        assertNotNull(activity.findViewById(R.id.tab_container));
        assertNotNull(shadowOf(TestApp.gui(activity)).getJavascriptInterface("Android"));
        assertTrue(shadowOf(TestApp.gui(activity)).getLastLoadedUrl().startsWith("https://"));
        // the saved flag was loaded before the screen was set up
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
        assertNotNull(activity.adController);
        assertNotNull(MainActivity.analytics);
        assertTrue(shadowOf(app).getAllStartedServices().stream().anyMatch(
                i -> i.getComponent() != null && MediaService.class.getName().equals(i.getComponent().getClassName())));
        // At least one bound connection shows the activity binds to a service as well as starting
        // MediaService.
        assertTrue(shadowOf(app).getBoundServiceConnections().size() > 0);

        // once the activity is destroyed its repeating tasks stop: nothing is due within the hour
        controller.pause().stop().destroy();
        TestApp.idle(100);
        // The limit is current uptime plus one hour, e.g. uptime 5000 ms gives 3 605 000 ms; the
        // check passes when nothing is queued or the next task falls after that.
        Duration inAnHour = Duration.ofMillis(SystemClock.uptimeMillis()).plusHours(1);
        Duration next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime(); // zero: nothing scheduled
        assertTrue(next.isZero() || next.compareTo(inAnHour) > 0);
    }

    @Test
    public void withoutNetworkTheFatalExitDialogShows() {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline when the activity checks
        // connectivity at start.
        shadowOf(cm).setActiveNetworkInfo(null);

        MainActivity activity = TestApp.launch().get();

        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.no_internet), message.getText().toString());
        assertEquals(null, activity.findViewById(R.id.gui_webview));
    }

    @Test
    public void pauseSavesTheTrackerStateWithTheSessionTimes() throws Exception {
        MainActivity activity = TestApp.launch().pause().get();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // The default "{}" has no session_start, so getLong throws JSONException and the test
        // fails if pause saved nothing.
        JSONObject state = new JSONObject(prefs.getString("tracker_state", "{}"));
        assertTrue(state.getLong("session_start") > 0);
        assertTrue(state.has("session_elapsed"));
        assertEquals(false, state.getBoolean("premium"));
    }

    @Test
    public void appExitSavesItsReasonAndTheNextStartReportsIt() {
        MainActivity activity = TestApp.launch().get();
        SecurityManager previous = System.getSecurityManager();
        // Turns every System.exit into a SecurityException so the test JVM survives; the empty
        // checkPermission lets all other checks through, including the restoring call in finally.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(java.security.Permission perm) {
            }
        });
        try {
            BrowserTabsTest.command(activity, "action=app-exit");
            // Reached only when the command returned without trying to exit; IllegalStateException
            // is not an AssertionError, so it escapes the catch and fails the test.
            throw new IllegalStateException("the app did not exit");
        } catch (AssertionError exitRefused) {
            // The refused exit arrives as an AssertionError whose cause's cause is the
            // SecurityException thrown above.
            assertTrue(exitRefused.getCause().getCause() instanceof SecurityException);
        } finally {
            System.setSecurityManager(previous);
        }
        assertTrue(activity.isFinishing());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals("exit", prefs.getString("prev_app_exit_reason", null));

        // A second launch reads the saved reason, reports it and removes it from preferences.
        TestApp.launch();
        assertEquals(null, prefs.getString("prev_app_exit_reason", null));
        // Keeps the last matching event; if none matches, last stays null and the assertion below
        // fails with a NullPointerException.
        FirebaseAnalytics.Event last = null;
        for (FirebaseAnalytics.Event e : FirebaseAnalytics.getInstance(activity).getEvents()) {
            if ("prev-app-exit-reason".equals(e.getParams().getString("screen_name"))) last = e;
        }
        assertEquals("exit", last.getParams().getString("item_name"));
    }
}
