/*
 * Holds one process-wide boolean that can be set before or after init. init reads the stored
 * value, using the in-memory one as the default. setForceOptBilling writes to preferences only
 * once init has run, so a change made before init lives only in memory until then.
 */
package common;

import android.app.Application;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

/**
 * The "force external billing" flag (remote setting force_optbilling). When it is on,
 * PayWallManager2 uses the external (signed-in, browser) payments whatever the currency. The value
 * is kept in the default preferences so it survives a restart.
 */
public class ExternalPayments {

    private static final String PREF_KEY = "force_optbilling";

    private static boolean forced = false;
    private static SharedPreferences prefs = null;

    /**
     * Loads the saved value. A value set before this call is kept when nothing was saved.
     */
    public static void init(Application app) {
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // For example, a flag set to true before init, with no saved key, stays true, while a
        // saved false switches it back to false.
        forced = prefs.getBoolean(PREF_KEY, forced);
    }

    public static boolean isForced() {
        return forced;
    }

    /**
     * Returns true when the value changed. It is saved only once init has given the preferences.
     */
    public static boolean setForceOptBilling(boolean value) {
        // An unchanged value skips the preference write and returns false, so callers can act only
        // on real changes.
        if (value == forced) {
            return false;
        }
        forced = value;
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(PREF_KEY, value);
            // apply saves in the background; the in-memory flag has already been updated.
            editor.apply();
        }
        return true;
    }
}
