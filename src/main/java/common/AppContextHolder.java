/*
 * A static holder for the last activity passed to setActivity and its application context, with
 * helpers that find the activity a window can be shown on. getActivity unwraps ContextWrapper
 * layers until it reaches an Activity. resolveActivity then climbs to that activity's top-level
 * parent and falls back to the current activity when the one found is finishing or destroyed.
 */
package common;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.lang.ref.WeakReference;

/**
 * Holds the app's current activity (MainActivity sets itself in onCreate) and its application
 * context, and picks the activity that dialogs, permission requests and ads are shown on.
 */
public class AppContextHolder {

    /**
     * Held weakly so the holder never keeps an activity alive.
     */
    private static WeakReference<Activity> currentActivity = new WeakReference<>(null);
    private static Context appContext;

    public static void setActivity(Activity activity) {
        // Each call replaces the earlier reference, so only the most recent activity is held.
        currentActivity = new WeakReference<>(activity);
        // The application context lives as long as the process, so holding it strongly does not
        // keep the activity alive.
        appContext = activity.getApplicationContext();
    }

    /**
     * The activity set last, or null when none was set or it has been collected.
     */
    public static Activity getCurrentActivity() {
        return currentActivity.get();
    }

    /**
     * The application context of the activity set last; null before any setActivity.
     */
    public static Context getAppContext() {
        return appContext;
    }

    /**
     * The activity behind the context, through any ContextWrapper around it. A context with no
     * activity behind it gives the current activity.
     */
    public static Activity getActivity(Context context) {
        Context c = context;
        // An Activity is itself a ContextWrapper, so it is checked before unwrapping. A null
        // context, or one that is not a wrapper, ends the walk at once.
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) {
                return resolveActivity((Activity) c);
            }
            c = ((ContextWrapper) c).getBaseContext();
        }
        // No activity was found in the chain, so this gives the current activity when it is alive,
        // and null otherwise.
        return resolveActivity(null);
    }

    /**
     * An embedded child activity is replaced by its top-level parent. A null, finishing or
     * destroyed activity is replaced by the current activity while that one is alive; otherwise
     * the given activity is returned as is.
     */
    public static Activity resolveActivity(Activity activity) {
        Activity a = activity;
        // getParent is non-null only for an activity embedded in another one.
        while (a != null && a.getParent() != null) {
            a = a.getParent();
        }
        // When the fallback is also finishing or destroyed, the original activity is still
        // returned, even if it is finishing or null, so callers have to check the result.
        if (a == null || a.isFinishing() || a.isDestroyed()) {
            Activity current = getCurrentActivity();
            if (current != null && !current.isFinishing() && !current.isDestroyed()) {
                return current;
            }
        }
        return a;
    }

    /**
     * Same as resolveActivity.
     */
    public static Activity unwrap(Activity activity) {
        return resolveActivity(activity);
    }
}
