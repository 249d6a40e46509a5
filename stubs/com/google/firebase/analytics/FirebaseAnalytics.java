// Stand-in for Firebase Analytics (com.google.firebase.analytics.FirebaseAnalytics), which is not
// served by this machine's registries. It keeps the events and user properties it is given in
// memory, readable through its getters, and sends nothing to any server.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    private final List<Event> events = new ArrayList<Event>();
    private final Map<String, String> userProperties = new LinkedHashMap<String, String>();

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /**
     * Keeps the event with a copy of its parameters (null when none were given).
     */
    public void logEvent(String name, Bundle params) {
        synchronized (events) {
            // Any name is kept, unlike Firebase, which drops events whose names break its naming
            // rules, such as reserved prefixes.
            events.add(new Event(name, params == null ? null : new Bundle(params)));
        }
    }

    /**
     * A null value removes the property.
     */
    public void setUserProperty(String name, String value) {
        synchronized (userProperties) {
            if (value == null) {
                userProperties.remove(name);
            } else {
                // Any name and value length is kept, unlike Firebase, which rejects overlong or
                // reserved property names and overlong values.
                userProperties.put(name, value);
            }
        }
    }

    /** The events logged so far, oldest first. */
    public List<Event> getEvents() {
        synchronized (events) {
            return Collections.unmodifiableList(new ArrayList<Event>(events));
        }
    }

    /** The user properties set so far. */
    public Map<String, String> getUserProperties() {
        synchronized (userProperties) {
            return Collections.unmodifiableMap(new LinkedHashMap<String, String>(userProperties));
        }
    }

    /** One logged event: its name and parameters. */
    public static final class Event {
        private final String name;
        private final Bundle params;

        Event(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }

        public String getName() {
            return name;
        }

        public Bundle getParams() {
            return params;
        }
    }
}
