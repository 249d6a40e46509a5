/*
 * Remembers in default shared preferences whether the user has ever been premium, mirroring the
 * flag in a static field.
 */
package com.obnenia.clipglider3.PayWall;

import android.app.Activity;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

class PremiumStore
{
    private static boolean wasPremium = false;
    private static SharedPreferences prefs = null;

    public static boolean getWasPremium(){
        return wasPremium;
    }

    public static void loadPrefs( Activity ctx ){
        prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // A missing key reads as false.
        wasPremium = prefs.getBoolean("was_premium_someday", false);
    }

    public static void markPremium(){
        // Only the first transition to true is written.
        if (wasPremium) return;
        wasPremium = true;
        // Before loadPrefs runs, the flag is kept in memory only and is lost with the process.
        if (prefs!=null){
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("was_premium_someday", wasPremium);
            editor.apply();
        }
    }

}
