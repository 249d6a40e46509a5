/*
 * Checks that app events reach both Firebase Analytics and AppMetrica through the events each SDK
 * records. A GUI action message becomes a Firebase url_view event and an AppMetrica event. A
 * frequent clip event reaches Firebase every time but AppMetrica only once in eight.
 */
package com.obnenia.clipglider3.PayWall;

import static org.junit.Assert.assertEquals;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obnenia.clipglider3.MainActivity;
import com.obnenia.clipglider3.TestApp;

import io.appmetrica.analytics.AppMetrica;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Job 22: events reach the analytics SDKs. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    private static FirebaseAnalytics firebase() {
        return FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Returns the newest entry. It throws on an empty list, so it relies on the call before it
     * having logged something.
     */
    private static <T> T last(List<T> list) {
        return list.get(list.size() - 1);
    }

    @Test
    public void guiActionReachesFirebaseAndAppMetrica() {
        MainActivity activity = TestApp.launch().get();

        // The message's action becomes the screen_name, and its tourl becomes both the item_name
        // and the AppMetrica details.
        TestApp.postMessage(activity, "https://gui.example/?action=log-gui-action&tourl=menu-open");

        FirebaseAnalytics.Event event = last(firebase().getEvents());
        assertEquals("url_view", event.getName());
        assertEquals("gui-action", event.getParams().getString("screen_name"));
        assertEquals("menu-open", event.getParams().getString("item_name"));
        assertEquals("gui-action {details=menu-open}", last(AppMetrica.getReportedEvents()));
    }

    @Test
    public void frequentClipEventReachesAppMetricaOnceInEight() {
        TestApp.launch();
        // The counts are taken after launch, so events logged during startup are not counted.
        int firebaseBefore = firebase().getEvents().size();
        int metricaBefore = AppMetrica.getReportedEvents().size();

        for (int i = 0; i < 8; i++) {
            // The same event name is sent eight times in a row: Firebase gains 8 events and
            // AppMetrica 1, which gives metricaBefore + 1.
            PaywallGateway.logEvent("nextclip/m.youtube.com_0", null);
        }

        assertEquals(firebaseBefore + 8, firebase().getEvents().size());
        assertEquals(metricaBefore + 1, AppMetrica.getReportedEvents().size());
    }
}
