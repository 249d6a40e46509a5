/*
 * One private static flag that starts false and is read through isEnabled; the class offers no way
 * to change it.
 */
package common;

/**
 * App-wide debug switch. It is off in this app and nothing turns it on; PayWallManager shows the
 * regional notice only while it is off.
 */
public class GlobalDebugFlags {

    private static boolean enabled = false;

    public static boolean isEnabled() {
        return enabled;
    }
}
