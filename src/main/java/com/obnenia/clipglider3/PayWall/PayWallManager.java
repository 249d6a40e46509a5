/*
 * Drives the paywall display: showPaywall initializes once, then checkAndShow asks the gateway
 * whether the user is premium, loads products for a non-premium user and shows the purchase
 * dialog, sometimes after an interstitial ad whose duration is taken off the dialog countdown.
 * Purchase and restore results arrive through gateway callbacks registered in initialize; each
 * starts a fresh premium check before dismissing the dialog and showing thanks or status. Static
 * fields hold the current dialog and the pending close callback, which PayWallCallbacks.onClose
 * and showMessage's OK button run and clear. Regional and premium notices are posted with a 2
 * second delay depending on whether the purchase dialog is showing.
 */
package com.obnenia.clipglider3.PayWall;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.obnenia.clipglider3.GuiController;
import com.obnenia.clipglider3.MainActivity;
import com.obnenia.clipglider3.R;

import java.util.List;

import common.AppContextHolder;
import common.GlobalDebugFlags;
import common.JsCallback;

import app.dialog.PurchaseDialog;

public abstract  class PayWallManager{

	static private InterstitialAdManager adManager = new InterstitialAdManager();; // ad manager
	static private List adContextTags;
	static private boolean initialized;
	static private int pendingCount = 0;
	/**
	 * Set before the premium notice is shown and cleared by its OK button, so repeated showPaywall
	 * calls do not stack notices.
	 */
	static private boolean dialogShowing = false; // is the premium notice dialog visible?
	static private boolean privacyTextBuilt = false;

	static private String eulaKey = "eula";
	static private String privacyText = ""; // the text of the privacy policy

	/**
	 * Set by showPurchaseDialog. Cleared by dismissDialog and by PayWallCallbacks.onClose, so null
	 * means no purchase dialog is current.
	 */
	static PurchaseDialog currentDialog = null; // purchase dialog set after showpaywall
	/**
	 * Overwritten by each checkAndShow that passes its open-dialog and ad checks, before the
	 * premium check decides whether a dialog appears.
	 */
	static public PaymentProvider.Completion pendingCallback = null; // callback run after the dialog closes

	/**
	 * Main action method: shows the purchase dialog and, when applicable, the regional and premium notices
	 */
	public static void showPaywall(Activity context, final PaymentProvider.Completion cb_before_dialog_shown,
			final PaymentProvider.Completion cb_after_dialog_closed) {
		// initialize returns at once after the first call, so calling it here and again in
		// checkAndShow costs only the flag check.
		initialize(context);
		checkAndShow(context, cb_before_dialog_shown, cb_after_dialog_closed); // delegate
		// The regional notice is scheduled on every call; its own conditions decide whether it
		// appears.
		showRussianNotice(context);
		// The check runs right after checkAndShow returns, while the premium and product requests
		// it started may still be pending.
		if (isDialogShowing()) {
			if (PaywallGateway.isPremiumCached()) { // premium users get a notice while the dialog is showing
				(new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
					public void run() {
						// A notice already open blocks another one.
						if (dialogShowing)
							return;
						dialogShowing = true;
						// AlertDialog needs an Activity, so the context is unwrapped first.
						Activity act = AppContextHolder.unwrap(context);
						AlertDialog.Builder builder = new AlertDialog.Builder(act);
						builder.setMessage(getString(R.string.premium_active_notice));
						builder.setCancelable(true);
						// add the button
						builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								dialogShowing = false;
							}
						});
						// create and show the alert dialog
						AlertDialog dialog = builder.create();
						dialog.show();
					}
				}, 2000);
			}
		}
	}

	public static void setAdContextTags(List tags) {
		adContextTags = tags;
	}

	static public void setTrackingId(String tracking_id) {
		PaywallGateway.setUtmSource(tracking_id);
	}

	/**
	 * premium_status_user is formatted with the user id; with no id the no-user text is used
	 * instead, and the mobile-data note is appended only when mobile data and anti-slowdown are
	 * both active.
	 */
	public static void showPremiumStatus(Activity act) {
		String msg = getString(R.string.premium_status_user);
		String userId = PaywallGateway.getUserId();
		if (userId != null)
			msg = String.format(msg, userId);
		else
			msg = getString(R.string.premium_status_no_user);

		if (MainActivity.isMobileDataConnected() && MainActivity.isAntiSlowdownActive())
			msg = (msg + " " + getString(R.string.premium_status_mobile_data));
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		builder.setMessage(msg);
		builder.setCancelable(true);
		// add the button
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		// create and show the alert dialog
		builder.create().show();
	}

	/**
	 * OK also runs and clears pendingCallback, so thanks shown after a purchase completes the
	 * pending close callback.
	 */
	public static void showMessage(Activity act, String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		builder.setMessage(msg);
		builder.setCancelable(true);
		// add the button
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				if (pendingCallback != null) {
					pendingCallback.complete();
				}
				pendingCallback = null;
			}
		});
		// create and show the alert dialog
		builder.create().show();
	}

	public static void showThanks(Activity act) {
		showMessage(act, getString(R.string.restore_thanks));
	}

	/**
	 * Scheduled only when the debug flag is off, the first configured locale's language is ru and
	 * the currency code is neither RUB nor BYN, e.g. ru with USD schedules it, ru with RUB does
	 * not.
	 */
	private static void showRussianNotice(final Activity act) {
		String code = PaymentProvider.getCurrentCode();
		boolean rubles = code != null && (code.equals("RUB") || code.equals("BYN"));
		boolean internationalized = GlobalDebugFlags.isEnabled();
		if (!internationalized && (PaywallGateway.getApplication().getResources().getConfiguration().getLocales().get(0).getLanguage().equals("ru") && !rubles)) {
			(new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
				public void run() {
					// Checked after the delay, so the notice appears only if the purchase dialog
					// is showing then.
					if (!isDialogShowing()) // no one is watching, so we don't need a notification
					{
						return;
					}
					Activity a = AppContextHolder.unwrap(act);
					AlertDialog.Builder builder = new AlertDialog.Builder(a);
					builder.setMessage(getString(R.string.regional_notice));
					builder.setCancelable(true);
					// add the button
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
					// create and show the alert dialog
					AlertDialog dialog = builder.create();
					dialog.show();
				}
			}, 2000);
		}
	}

	/**
	 * The answer comes from PayWallManager2.useExternalPayments, not from a gateway premium check.
	 */
	public static boolean isPremium() {
		return PayWallManager2.useExternalPayments();
	}

	/**
	 * Clearing currentDialog lets the next checkAndShow pass its open-dialog check.
	 */
	private static void dismissDialog() {
		// dismiss the purchase dialog

		if (currentDialog != null) {
			currentDialog.dismissSafely();
			currentDialog = null;
		}
	}

	/**
	 * Returns without action while a purchase dialog is showing or an interstitial ad is on
	 * screen; otherwise continues asynchronously through the premium check, product loading and
	 * dialog display.
	 */
	public static void checkAndShow(final Activity c, final PaymentProvider.Completion cb_before_dialog_shown,
			final PaymentProvider.Completion cb_after_dialog_closed) {
		initialize(c);
		if (currentDialog != null && currentDialog.getDialog() != null) {
			if (currentDialog.getDialog().isShowing())
				return;
		}
		if (InterstitialAdManager.isAdShowing())
			return;
		pendingCallback = cb_after_dialog_closed;
		// Countdown is 20 seconds when either callback is given, e.g. timer-driven shows with
		// both; with neither it becomes 0.
		PurchaseDialog.countdownSeconds = 20;
		if (cb_before_dialog_shown == null && cb_after_dialog_closed == null) // no callbacks, no countdown
			PurchaseDialog.countdownSeconds = 0;
		PaywallGateway.checkPremium((_is_prem, _pos) -> onPremiumChecked(cb_before_dialog_shown, c, cb_after_dialog_closed, _is_prem, _pos));
	}

	public static Context getContext() {
		return PaywallGateway.getContext();
	}

	/**
	 * Runs once per process; the purchase and restore callbacks capture the first activity passed
	 * in and keep it for every later result.
	 */
	public static void initialize(Activity c) {
		if (initialized)
			return;
		initialized = true;
		BillingManager.loadResources();
		final Activity context = c;
		PaywallGateway.setApplication(c.getApplication());
		PaywallGateway.setBackend(new PayWallManager2());
		PaywallGateway.initialize(c);
		PaywallGateway.buyCallback = (_prod_info, _pos) -> onPurchaseResult(context, _prod_info, _pos);
		PaywallGateway.restoreCallback = (_prod_info, _pos) -> onRestoreResult(context, _prod_info, _pos);
		// Placed after the PaywallGateway setup, because getString and adManager.init read the
		// context through PaywallGateway.
		initPrivacyText();
		// adContextTags is whatever setAdContextTags stored before the first initialize, or null.
		adManager.init(getContext(), adContextTags);
		adManager.requestAd();
	}

	/**
	 * The title, body and price flag are static on PurchaseDialog, so they apply to every dialog
	 * created afterwards.
	 */
	private static void initPrivacyText() {
		if (privacyTextBuilt)
			return;
		privacyTextBuilt = true;

		PurchaseDialog.showPrices = true;
		PurchaseDialog.title = getString(R.string.paywall_title);
		PurchaseDialog.body = getString(R.string.paywall_body);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 55; i++)
			sb.append("privacy policy text example ");
		privacyText = sb.toString();
	}

	/**
	 * Reads through the gateway's context, so it works only after initialize has set the
	 * application.
	 */
	public static String getString(int resource) {
		return getContext().getResources().getString(resource);
	}

	/**
	 * The dialog is registered with the gateway before it is shown; PayWallCallbacks handles its
	 * buttons and close.
	 */
	private static void showPurchaseDialog(Activity context, List products) {
		currentDialog = new PurchaseDialog(context, new PayWallCallbacks(), null, products, BillingManager.getTermsText(),
				BillingManager.getPrivacyText());
		PaywallGateway.setPurchaseDialog(currentDialog);
		currentDialog.showDialog();
	}

	/**
	 * Subtracts whole seconds spent on the ad from the countdown, floored at 0: countdown 20 and
	 * an ad closed after 7.9 s gives 7 paused seconds and 13 left; after 25 s it gives 0.
	 */
	private static void adjustAdCooldown(long time_started, Runnable show_dialog_runnable) {
		long paused_seconds = (System.currentTimeMillis() - time_started) / 1000;
		int left_countdown = PurchaseDialog.countdownSeconds;
		if (paused_seconds > left_countdown) {
			PurchaseDialog.countdownSeconds = 0;
		} else
			PurchaseDialog.countdownSeconds = (int) (left_countdown - paused_seconds);

		// The dialog is shown only after the countdown is reduced, so it starts from the shortened
		// value.
		show_dialog_runnable.run();

		adManager.requestAd(); // request new ad instantly
	}

	/**
	 * A null _pos means success: the before-callback runs and the gateway is told the paywall is
	 * shown before any ad or dialog.
	 */
	private static void onProductsLoaded(PaymentProvider.Completion cb_before_dialog_shown, Activity c,
			final PaymentProvider.Completion cb_after_dialog_closed, List _plist, JsCallback _pos) {
		final Activity context = c;
		final List fin_plist = _plist;
		if (_pos == null) { // = success
			if (cb_before_dialog_shown != null)
				cb_before_dialog_shown.complete();
			PaywallGateway.notifyPaywallShown();
			Runnable show_dialog_runnable = () -> showPurchaseDialog(context, fin_plist);
			;
			new StringBuilder().append("about to show interad - cb_before_dialog_shown=").append(cb_before_dialog_shown)
					.append(" _cb_after_dialog_closed=").append(cb_after_dialog_closed);
			// The ad comes first only on non-TV devices, with a loaded and not visible ad, and
			// when both callbacks were given; otherwise the dialog appears at once.
			if (!GuiController.isTvDevice() && adManager.isLoaded() && !InterstitialAdManager.adVisible && cb_before_dialog_shown != null
					&& cb_after_dialog_closed != null) {
				long time_started = System.currentTimeMillis();
				// time_started is captured so the ad's screen time can be taken off the countdown
				// once it is dismissed.
				adManager.onDismissed = () -> adjustAdCooldown(time_started, show_dialog_runnable);
				adManager.show();
			} else {
				show_dialog_runnable.run();
				adManager.requestAd(); // request new ad instantly
			}

		} else {
			// On a product-list error no dialog is shown and neither callback runs.
			new StringBuilder().append("got some error with prodlist").append(_pos);
		}
	}

	/**
	 * Products are requested only for a non-premium user; a premium user or a check error ends the
	 * flow without a dialog.
	 */
	private static void onPremiumChecked(PaymentProvider.Completion cb_before_dialog_shown, Activity c,
			final PaymentProvider.Completion cb_after_dialog_closed, boolean _is_prem, JsCallback _pos) {
		new StringBuilder().append("got result from check_is_prem ").append(_pos);
		final Activity context = c;
		final PaymentProvider.Completion fin_cb_after_closed = cb_after_dialog_closed;
		final PaymentProvider.Completion fin_cb_before_shown = cb_before_dialog_shown;
		if (_pos == null) { // success
			if (!_is_prem) {
				PaywallGateway.requestProducts((_plist, _prod_pos) -> onProductsLoaded(fin_cb_before_shown, context, fin_cb_after_closed, _plist, _prod_pos));
			}
		} else {
			new StringBuilder().append("got some error ").append(_pos);
		}
	}

	/**
	 * After a successful check the dialog is dismissed whether or not the user is premium; thanks
	 * appear only when premium.
	 */
	private static void onPurchaseChecked(Activity c, boolean _is_prem, JsCallback _pos) {
		final Activity context = c;
		new StringBuilder().append("checking is prem after purchasing: ").append(_pos).append(" is_prem=").append(_is_prem);
		if (_pos == null) { // success
			dismissDialog();
			if (_is_prem) {
				showMessage(context, getString(R.string.purchase_thanks));

			}
		}
	}

	/**
	 * An error shows a long toast with its message; success starts another premium check handled
	 * by onPurchaseChecked.
	 */
	private static void onPurchaseResult(Activity c, Object _prod_info, JsCallback _pos) {
		final Activity context = AppContextHolder.unwrap(c);
		if (_pos != null) { // purchasing error
			new StringBuilder().append("got some error purchasing: ").append(_pos);
			Toast.makeText(getContext(), "got some error purchasing: " + _pos.message, Toast.LENGTH_LONG).show();
		} else { // purchasing success
			new StringBuilder().append("purchasing succeeded: ").append(_prod_info);
			// check premium status once more
			PaywallGateway.checkPremium((_is_prem, _cp_pos) -> onPurchaseChecked(context, _is_prem, _cp_pos));
		}
	}

	/**
	 * Premium dismisses the dialog and shows thanks; otherwise the status dialog appears and the
	 * purchase dialog stays open.
	 */
	private static void onRestoreChecked(Activity c, boolean _is_prem, JsCallback _pos) {
		final Activity context = c;
		new StringBuilder().append("checking is prem after purchases restoring succeeded: ").append(_pos)
				.append(" is_prem=").append(_is_prem);
		if (_pos == null) { // success
			if (_is_prem) {
				dismissDialog();
				showThanks(context);
			} else {
				showPremiumStatus(context);
			}
		}
	}

	/**
	 * Same error handling as purchases; success is re-checked by onRestoreChecked.
	 */
	private static void onRestoreResult(Activity c, Object _prod_info, JsCallback _pos) {
		final Activity context = AppContextHolder.unwrap(c);
		if (_pos != null) { // purchasing error
			new StringBuilder().append("got some error purchasing: ").append(_pos);
			Toast.makeText(getContext(), "got some error purchasing: " + _pos.message, Toast.LENGTH_LONG).show();
		} else { // purchasing success
			new StringBuilder().append("purchases restoring succeeded: ").append(_prod_info);
			// check premium status once more
			PaywallGateway.checkPremium((_is_prem, _cp_pos) -> onRestoreChecked(context, _is_prem, _cp_pos));
		}
	}

	/**
	 * False when there is no current dialog or its underlying Dialog has not been created yet.
	 */
	public static boolean isDialogShowing() {
		if (currentDialog == null || currentDialog.getDialog() == null)
			return false;
		return currentDialog.getDialog().isShowing();
	}

}
