/*
 * Checks that applyRemoteValues sets flags from JSON and skips locked ones. It returns how many
 * changed flags notify. Values persist in default shared preferences and loadPersisted reads them
 * back.
 */
package com.obnenia.clipglider3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.preference.PreferenceManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RemoteConfigFlagTest {

    @Test
    public void remoteValuesSkipLockedFlagsAndCountOnlyNotifyingOnes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        RemoteConfigFlag notifying = new RemoteConfigFlag("t_notifying", 0, true);
        RemoteConfigFlag silent = new RemoteConfigFlag("t_silent", 0, false);
        RemoteConfigFlag number = new RemoteConfigFlag("t_number", 100, true, true);
        RemoteConfigFlag locked = new RemoteConfigFlag("t_locked", 0, true);
        locked.locked = true;
        RemoteConfigFlag.loadPersisted(app);
        RemoteConfigFlag.applyRemoteValues(new JSONObject()); // every flag back at its default

        JSONObject remote = new JSONObject("{t_notifying:'true', t_silent:true, t_number:150, t_locked:true}");
        // 2 counts t_notifying, whose string 'true' is accepted, and t_number. t_silent changes
        // but does not notify, and t_locked is skipped.
        assertEquals(2, RemoteConfigFlag.applyRemoteValues(remote));
        assertTrue(notifying.isEnabled());
        assertTrue(silent.isEnabled());
        assertEquals(150, number.getValue());
        assertFalse(locked.isEnabled());
        // 0: the same values again change nothing, so nothing is counted.
        assertEquals(0, RemoteConfigFlag.applyRemoteValues(remote));

        // the values are saved and come back on the next start
        assertEquals(150, PreferenceManager.getDefaultSharedPreferences(app).getInt("t_number", 0));
        number.setValue(100);
        number.setValue(120);
        RemoteConfigFlag.loadPersisted(app);
        // 120, the last value set, comes back, so setValue also saves.
        assertEquals(120, number.getValue());
    }
}
