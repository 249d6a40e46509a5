/*
 * Sends settings messages through the GUI page's bridge. A changed flag is saved to preferences
 * along with the raw JSON body, a restart dialog is shown, and the settings are forwarded to the
 * active tab. A message marked as booting applies its values without a dialog and leaves flags for
 * a later message.
 */
package com.obnenia.clipglider3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 5: settings sent by the GUI page as JSON through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Scans every dialog shown so far and matches its message text against the restart string.
     */
    private static boolean restartDialogShown(MainActivity activity) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView message = d.findViewById(android.R.id.message);
            if (message != null && activity.getString(R.string.settings_changed_restart).contentEquals(message.getText())) return true;
        }
        return false;
    }

    @Test
    public void changedFlagIsSavedAskedToRestartAndSentToTabs() {
        MainActivity activity = TestApp.launch().get();
        // Opens a tab first, so there is an active WebView to receive
        // on_clipglider_settings_updated.
        TestApp.postMessage(activity, "cg3://command?action=directopen&tourl=https://example.com/");
        assertFalse(MainActivity.shakeMenuSetting.isEnabled());

        // The saved payload_settings_json below is this body without the leading space and braces.
        TestApp.postMessage(activity, " {'enable_shake_for_menu':true}");

        assertTrue(MainActivity.shakeMenuSetting.isEnabled());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // The boolean is stored as an int, 1 for true.
        assertEquals(1, prefs.getInt("enable_shake_for_menu", 0));
        assertEquals("'enable_shake_for_menu':true", prefs.getString("payload_settings_json", null));
        assertTrue(restartDialogShown(activity));
        String tabScript = shadowOf(GuiController.webViewManager.getActiveView()).getLastEvaluatedJavascript();
        assertTrue(tabScript, tabScript.startsWith("on_clipglider_settings_updated({'enable_shake_for_menu':true"));
    }

    @Test
    public void settingsWhileBootingApplyWithoutRestartDialog() {
        MainActivity activity = TestApp.launch().get();

        TestApp.postMessage(activity, " {'is_booting':1,'youtube_antislowdown':false,'enable_shake_for_menu':true,"
                + "'youtube_workaround_method':'booting-" + System.nanoTime() + "'}");

        assertFalse(MainActivity.isAntiSlowdownActive());
        assertFalse(MainActivity.shakeMenuSetting.isEnabled()); // flags wait for a settings message after boot
        assertFalse(restartDialogShown(activity));
        // After boot, a plain settings message applies its value at once.
        TestApp.postMessage(activity, " {'youtube_antislowdown':true}");
        assertTrue(MainActivity.isAntiSlowdownActive());
    }
}
