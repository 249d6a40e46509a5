/*
 * Registers a shadow accelerometer and sets the shake-menu preference to 1. It then starts the app
 * on a video link, which hides the GUI WebView. The test checks that the GUI comes back only after
 * the second strong shake, not after the first.
 */
package com.obnenia.clipglider3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import androidx.preference.PreferenceManager;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class ShakeMenuTest {

    @Test
    public void twoShakesBringTheGuiBackWhenTheFlagIsOn() {
        Application app = RuntimeEnvironment.getApplication();
        // Set before start, so the activity finds the flag on when it is created.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("enable_shake_for_menu", 1).commit();
        SensorManager sensors = app.getSystemService(SensorManager.class);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);

        MainActivity activity = TestApp.start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://video.example/watch"))).get();
        WebView gui = TestApp.gui(activity);
        // Opening a video link leaves the GUI hidden, which the shakes must undo.
        assertNotEquals(View.VISIBLE, gui.getVisibility());

        move(sensors, accelerometer, 30f); // about 3 g
        // Back to rest, so the next reading of 30 is a fresh peak.
        move(sensors, accelerometer, 0f);
        assertNotEquals(View.VISIBLE, gui.getVisibility());
        move(sensors, accelerometer, 30f);
        assertEquals(View.VISIBLE, gui.getVisibility());
    }

    private static void move(SensorManager sensors, Sensor accelerometer, float x) {
        // Delivers one reading to every listener the app registered with the shadow SensorManager.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[]{x, 0f, 0f}).build());
    }
}
