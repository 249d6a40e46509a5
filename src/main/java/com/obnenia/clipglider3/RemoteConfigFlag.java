/*
 * Keeps integer feature flags that persist in the default shared preferences and can be
 * overwritten from a remote JSON config. Each constructor adds its flag to a static registry.
 * loadPersisted stores the preferences and reloads every registered flag. It must run before
 * setValue or applyRemoteValues, since both write through prefs, which is null until then.
 */
package com.obnenia.clipglider3;

import android.app.Application;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class RemoteConfigFlag {

    RemoteConfigFlag(String flagID, int defVal, boolean triggersReset){
        this.key = flagID;
        this.defaultValue = defVal;
        this.value = defVal;
        this.notifiesChange = triggersReset;
        registry.add(this);
    }
    RemoteConfigFlag(String flagID, int defVal, boolean triggersReset, boolean isNumber){
        this.key = flagID;
        this.defaultValue = defVal;
        this.value = defVal;
        this.notifiesChange = triggersReset;
        this.numeric = isNumber;
        registry.add(this);
    }

    private String key;
    private int defaultValue;

    protected boolean numeric = false;

    private int value;  // value is:
    // 0     - disabled
    // 1     - enabled
    // any other value - if numeric

    public boolean isEnabled(){
        return value != 0;
    }

    public int getValue(){
        return this.value;
    }

    public void setValue(int newVal){
        // Only a changed value is written. locked is not checked here, so a local change persists
        // even for a locked flag.
        if (newVal != this.value) {
            this.value = newVal;
            // save to Prefs
            SharedPreferences.Editor ed = prefs.edit();
            ed.putInt(this.key, newVal);
            ed.apply();
        }
    }

    private boolean notifiesChange;


    public static void loadPersisted(Application app){
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        for (RemoteConfigFlag flag : registry){
            // Flags constructed after this call keep their defaults until loadPersisted runs
            // again, because only registered flags are read.
            flag.value = prefs.getInt(flag.key, flag.defaultValue);
        }
    }

    // Applying new values and returns number of changes in flags with notifiesChange==true
    public static int applyRemoteValues(JSONObject remoteConfig){
        int changesCount = 0;
        SharedPreferences.Editor editor = prefs.edit();
        for (RemoteConfigFlag flag : registry){
            if (flag.locked) continue;// do not update locked value of flag
            // Both reads fall back to the default when the key is absent, so a flag that differs
            // from its default is reset when the remote config omits it. Booleans accept JSON
            // true/false or the strings "true"/"false"; a number such as 1 yields the default.
            int numericValue = remoteConfig.optInt(flag.key, flag.defaultValue);
            boolean boolValue = remoteConfig.optBoolean(flag.key, flag.defaultValue != 0);
            if (!flag.numeric){
                // Example: default 0, value 0, remote true. The value becomes 1, 1 is saved, and
                // if notifiesChange is set the count rises by one.
                if (boolValue != (flag.value != 0)){
                    flag.value = boolValue? 1 : 0;
                    if (flag.notifiesChange)
                        changesCount++;
                    editor.putInt(flag.key, boolValue? 1 : 0);
                }
            }
            else {
                if (numericValue != flag.value){
                    flag.value = numericValue;
                    if (flag.notifiesChange) changesCount++;
                    editor.putInt(flag.key, numericValue);
                }
            }
        }
        editor.apply();
        return changesCount;
    }

    protected boolean locked = false; // this config value is not updated from remote data

    private static List<RemoteConfigFlag> registry = new ArrayList<>(); // all flags are here
    private static SharedPreferences prefs = null;


}
