package com.obnenia.clipglider3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.obnenia.clipglider3.MediaSess.MediaService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job 1: the app starts from its launcher intent. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherIntentSetsUpGuiAdsTrackerAndMediaService() {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("enable_autorotation", 1).commit();

        MainActivity activity = TestApp.launch().get();

        assertNotNull(activity.findViewById(R.id.a));
        assertNotNull(shadowOf(TestApp.gui(activity)).getJavascriptInterface("Android"));
        assertTrue(shadowOf(TestApp.gui(activity)).getLastLoadedUrl().startsWith("https://"));
        // the saved flag was loaded before the screen was set up
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
        assertNotNull(activity.adController);
        assertNotNull(MainActivity.analytics);
        assertTrue(shadowOf(app).getAllStartedServices().stream().anyMatch(
                i -> i.getComponent() != null && MediaService.class.getName().equals(i.getComponent().getClassName())));
        assertTrue(shadowOf(app).getBoundServiceConnections().size() > 0);
    }

    @Test
    public void withoutNetworkTheFatalExitDialogShows() {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);

        MainActivity activity = TestApp.launch().get();

        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.P), message.getText().toString());
        assertEquals(null, activity.findViewById(R.id.m));
    }
}
