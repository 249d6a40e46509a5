// Stand-in for AppMetrica (io.appmetrica.analytics): the app activates the real SDK with a
// placeholder API key, which the SDK refuses, and its modules are not usable from this build.
// This one keeps what it is given in memory and sends nothing anywhere.
package io.appmetrica.analytics;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class AppMetrica {
    private static AppMetricaConfig config;
    private static String userProfileId;
    private static final List<String> events = new ArrayList<>();

    private AppMetrica() {
    }

    public static void activate(Context context, AppMetricaConfig config) {
        AppMetrica.config = config;
    }

    /**
     * Does nothing here, unlike AppMetrica, where it starts tracking sessions from the
     * application's activity lifecycle.
     */
    public static void enableActivityAutoTracking(Application application) {
    }

    public static void reportEvent(String name) {
        reportEvent(name, null);
    }

    public static void reportEvent(String name, Map<String, Object> attributes) {
        if (config == null) return; // not activated: the SDK drops events
        synchronized (events) {
            events.add(attributes == null ? name : name + " " + attributes);
        }
    }

    public static void setUserProfileID(String id) {
        userProfileId = id;
    }

    /** The events reported since activation, each as "name" or "name {attributes}". */
    public static List<String> getReportedEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    public static String getUserProfileID() {
        return userProfileId;
    }
}
