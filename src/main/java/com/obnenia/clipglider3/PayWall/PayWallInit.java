/*
 * One-time paywall startup: restores and re-saves the affiliate tracking state, checks the launch
 * intent's deep link for a referral, registers an activity-result launcher, and starts a repeating
 * main-thread timer. Each timer tick re-requests the default paywall JSON and, when the GUI has
 * cached mappings, shows the paywall, recording WEB_PAYWALL_WAS_ACTIVE in preferences before the
 * dialog and clearing it after close. If the previous run left that flag set, a return notice is
 * shown and the first tick comes sooner. buildPayload splices stored settings and GUI parameters
 * into a prepared JSON string in place of a derived key.
 */
package com.obnenia.clipglider3.PayWall;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.obnenia.clipglider3.GuiController;
import com.obnenia.clipglider3.MainActivity;
import com.obnenia.clipglider3.R;

import j2.ReferrerSetup;

import common.AnalyticsParams;
import common.JsCallback;

import q2.LinkData;
import q2.LinkResolver;

public abstract class PayWallInit {
	/**
	 * Default shared preferences, assigned by initPaywallSettings and again by saveWasActive;
	 * payloadSettings reads it, so it is null until one of those has run.
	 */
	private static SharedPreferences prefs;

	/**
	 * Serves both as the first tick delay, unless the return notice shortens it, and as the repeat
	 * period of the timer.
	 */
	public static int initDelayMs = 61200012;; // main delay between checks and iteractions

	private static boolean encodingActive = false; // set while a payload is being built

	/**
	 * Registered once in initPaywallSettings; every result is forwarded to activityResultCallback,
	 * which is reset to null at registration and must be set by the caller before launching.
	 */
	public static ActivityResultLauncher activityResultLauncher;
	public static ActivityResultCallback activityResultCallback;

	private static boolean initialized = false;

	public static void initPaywallSettings(final AppCompatActivity activity) {
		// The guard makes the whole setup run once per process, so the launcher is registered and
		// the timer started only once.
		if (initialized)
			return;
		initialized = true;
		prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor edit= prefs.edit();
		AnalyticsParams analyticsParams = PaymentProvider.analyticsParams;
		// Tracking state is restored before the referrer handling and written back after it; an
		// exception from handleReferrer is only printed, so the re-save still happens.
		String afftracking_state = prefs.getString("WEB_PAYWALL_AFFTRACKING_STATE", "");
		analyticsParams.restoreState(afftracking_state);
		try {
			handleReferrer(activity);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		edit.putString("WEB_PAYWALL_AFFTRACKING_STATE", analyticsParams.toString());
		edit.apply();

		activityResultCallback = null;
		// Android requires result launchers to be registered before the activity reaches STARTED,
		// so this setup has to be called early in the activity's life.
		activityResultLauncher = activity.registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
					@Override
					public void onActivityResult(ActivityResult ar) {
						new StringBuilder().append("SE.onActivityResult called, cb is ")
								.append(activityResultCallback != null ? "nonnullcb" : "cb=null").append(" result ").append(ar);
						if (activityResultCallback != null)
							activityResultCallback.onActivityResult(ar);
					}
				});
		// Lifts StrictMode checks for the calling thread, so later main-thread disk or network
		// calls are not flagged.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		int checkPremWebPeriod = initDelayMs;
		PaywallGateway.setApplication(activity.getApplication());
		PayWallManager.initialize(activity);
		// This first request fills PaywallGateway.preparedJson, or an error text, well before the
		// first timer tick.
		PaywallGateway.requestDefaultPaywall((_prepared_json,_pos)->onPayloadPrepared(_prepared_json,_pos));
		int first_delay = checkPremWebPeriod;
		boolean was_active = prefs.getBoolean("WEB_PAYWALL_WAS_ACTIVE", false);
		// A set flag means the paywall was shown last run without the close callback clearing it;
		// the flag is cleared, the notice is queued and the first tick moves to 18000 ms.
		if(was_active)
		{
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("WEB_PAYWALL_WAS_ACTIVE", false);
			editor.apply();
			MainActivity.showDelayedDialog(activity, PayWallManager.getString(R.string.web_paywall_return_notice), 12);
			first_delay = 18000;
		}

		Handler handler = new Handler(Looper.getMainLooper());
		// The runnable re-posts itself at the end of run, so after the first delay it repeats on
		// the main looper every initDelayMs.
		handler.postDelayed(new Runnable() {
			final int timeout=447230;
			// A null pos means success and stores the JSON; otherwise preparedJson holds an error
			// text that names pos.
			private static void onPrepared(String prepared_json, JsCallback pos) {
				if (pos == null) {
					PaywallGateway.preparedJson = prepared_json;
				} else {
					PaywallGateway.preparedJson = "prepare_json failed: " + pos;
				}

			}

			// Run just before the purchase dialog appears, so a later start can detect a paywall
			// that was never closed; the GUI is notified with false.
			private static void saveActive(SharedPreferences.Editor editor) {
				editor.putBoolean("WEB_PAYWALL_WAS_ACTIVE", true);
				editor.apply();
				GuiController.notifyPaywallState(false);
			}

			// Run after the purchase dialog closes; clears the flag and notifies the GUI with
			// true.
			private static void saveInactive(SharedPreferences.Editor editor) {
				editor.putBoolean("WEB_PAYWALL_WAS_ACTIVE", false);
				editor.apply();
				GuiController.notifyPaywallState(true);
			}

			public void run() {
				PaywallGateway.requestDefaultPaywall((_prepared_json, _pos) -> {
					onPrepared(_prepared_json, _pos);
				});
				// The paywall is shown only while the GUI has cached mappings; the timer keeps
				// rescheduling either way.
				if (GuiController.getCachedMappingCount() > 0)
				{

					// Both helpers reuse the editor created at setup; each apply writes the one
					// changed boolean.
					PayWallManager.showPaywall(activity, () -> saveActive(edit), () -> saveInactive(edit));

				}

				handler.postDelayed(this, initDelayMs);
			}
		}, first_delay);

	}



	/**
	 * Joins the stored payload_settings_json fragment, or its fixed default, with the GUI's
	 * payload parameters using a comma; the result is the replacement text for buildPayload.
	 */
	private static String payloadSettings() {
		String s = prefs.getString("payload_settings_json", "'foo':1") + "," + GuiController.buildPayloadParams();
		return s;
	}


	/**
	 * Replaces only the last occurrence, e.g. replaceLast("a-b-c", "-", "+") gives "a-b+c"; input
	 * without a match is returned unchanged.
	 */
	private static String replaceLast(String string, String toReplace, String replacement) {
		int pos = string.lastIndexOf(toReplace);
		if (pos > -1) {
			return string.substring(0, pos)
					+ replacement
					+ string.substring(pos + toReplace.length(), string.length());
		} else {
			return string;
		}
	}

	/**
	 * Builds a key string from codeHex, wraps it in single quotes and replaces its last occurrence
	 * in f with an empty quoted string, a comma and payloadSettings(); returns null for a null f.
	 */
	public static String buildPayload(String f) {
		encodingActive = true;
		int codeHex[] = {0x280, 0x208, 0x2c8, 0x260, 0x278, 0x208, 0x220, 0x2f8, 0x298, 0x228, 0x2a0, 0x2a0, 0x248, 0x270, 0x238, 0x298
				, 0x2f8, 0x2b8, 0x248, 0x260, 0x260, 0x2f8, 0x210, 0x228, 0x2f8, 0x280, 0x208, 0x298, 0x2a0, 0x228, 0x220, 0x2f8, 0x240, 0x228, 0x290, 0x228
		};
		StringBuffer s_buf = new StringBuffer();
		for (int part : codeHex
		) {
			// Each table entry shifted right by 3 bits gives one character code of the key.
			s_buf.append((char) (((int) part) >> 3));
		}
		String retkey = s_buf.toString();
		if (f != null) {
			String key = "'" + retkey + "'";
			encodingActive = false;
			String ret = replaceLast(f, key, "''," + payloadSettings());
			String test = ret.substring(ret.length() - 150);
			return ret;
		}
		return null;
	}

	/**
	 * The returned completion does nothing until run; then it stores result as
	 * WEB_PAYWALL_WAS_ACTIVE through saveWasActive using the captured activity.
	 */
	public static PaymentProvider.Completion createResultSetter(final Activity activity, final boolean result) {
		return () -> {
			saveWasActive(activity, result);
		};
	}

	/**
	 * Sets up referrer tracking, then resolves the launch intent's link asynchronously; the
	 * outcome arrives later through the listeners.
	 */
	private static void handleReferrer(final AppCompatActivity activity) {
		ReferrerSetup.setup(activity);

		LinkResolver.instance().
				resolve(activity.getIntent())
				.addOnSuccessListener(activity, new OnSuccessListener<LinkData>() {
					@Override
					public void onSuccess(LinkData linkData) {
						Uri deepLink = null;
						if (linkData != null) {
							deepLink = linkData.getLink();
						}
						// Only a non-null link that analyticsParams classifies as a referral sets
						// the user property; a failed resolution is ignored.
						if(deepLink != null && PaymentProvider.analyticsParams.isReferral(deepLink) )
						{
							PaywallGateway.setUserProperty("refererred_by_somebody", "1");
						}
					}
				})
				.addOnFailureListener(activity, new OnFailureListener() {
					@Override
					public void onFailure(Exception e) {

					}});
	}


	/**
	 * Callback of the first default-paywall request: null pos stores the JSON, otherwise an error
	 * text naming pos.
	 */
	private static void onPayloadPrepared(String prepared_json, JsCallback pos) {
		if (pos == null) {
			PaywallGateway.preparedJson = prepared_json;
		} else {
			PaywallGateway.preparedJson = "prepare_json failed: " + pos;
		}

	}

	/**
	 * Also refreshes the cached prefs; true notifies the GUI with false, while false notifies with
	 * true and also asks the GUI to hide when ready.
	 */
	private static void saveWasActive(Activity activity, boolean value) {
		SharedPreferences preferences;
		preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		prefs = preferences;
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("WEB_PAYWALL_WAS_ACTIVE", value);
		editor.apply();
		GuiController.notifyPaywallState(!value);
		if(!value)
			GuiController.hideGuiWhenReady();
	}

}
