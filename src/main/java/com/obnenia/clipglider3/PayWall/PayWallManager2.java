/*
 * Routes purchases, restores, subscription checks and the earn, promo-code and account-page flows
 * either to the inherited billing or, when useExternalPayments() holds, to a browser-based flow
 * that needs a Google account. When store has no account, each flow records its intent in
 * pendingAction, along with the product or callback it needs, and launches the Google sign-in
 * intent. The result handler installed by setActivity then resumes that action. With an account
 * present, a silent sign-in runs first and its completion starts the flow. Browser flows open a
 * URL through a chooser that skips this app, then poll every 100 ms on the main thread until the
 * activity has window focus again, and ask store whether premium is active. setActivity reads the
 * signInOptions built in initialize, and the flows launch sign-in through the launcher and client
 * that setActivity sets up.
 */
package com.obnenia.clipglider3.PayWall;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.obnenia.clipglider3.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import common.AppContextHolder;
import common.ExternalPayments;
import common.JsCallback;
import app.dialog.CountdownDialog;
import app.dialog.PurchaseDialog;

//Google sign-in based external payment flows; falls back to the superclass when useExternalPayments() is false
public class PayWallManager2 extends ApphudBilling {
    static String logTag = "AHEB";

    /**
     * Static because the static onSignInTaskComplete signs accounts into it; created only on the
     * first initialize call.
     */
    static BillingManager store;
    /**
     * Guards the one-time creation of store and the ExternalPayments.init call, so repeated
     * initialize calls keep the same store.
     */
    private boolean initialized = false;

    /**
     * Character codes for the server client id used when the package name does not contain
     * "clipglider"; initialize turns each entry into one character by shifting it right by three
     * bits.
     */
    private final static int[] defaultClientIdCodes = {
        432, 416, 416, 400, 416, 400, 456, 448, 408, 432, 424, 400, 360, 432, 920, 784, 432,
        848, 848, 904, 776, 816, 808, 400, 448, 912, 384, 888, 840, 424, 384, 824, 448, 928, 880, 800, 424, 800,
        880, 824, 448, 432, 784, 424, 440, 368, 776, 896, 896, 920, 368, 824, 888, 888, 824, 864, 808, 936, 920,
        808, 912, 792, 888, 880, 928, 808, 880, 928, 368, 792, 888, 872
    };

    /**
     * Client id codes chosen when the package name contains "clipglider"; they are turned into
     * characters the same way as the default table.
     */
    private final static int[] clipgliderClientIdCodes = {
        424, 440, 408, 384, 424, 416, 392, 448, 440, 424, 408, 384, 360, 776, 896, 448, 928,
        872, 848, 808, 944, 400, 448, 928, 840, 840, 424, 928, 784, 408, 440, 904, 944, 392, 936, 776, 872, 416,
        424, 880, 776, 928, 792, 848, 776, 368, 776, 896, 896, 920, 368, 824, 888, 888, 824, 864, 808, 936, 920,
        808, 912, 792, 888, 880, 928, 808, 880, 928, 368, 792, 888, 872
    };

    /**
     * Set by setActivity; getStringResource and the sign-in result handler read resources and show
     * dialogs through it, so setActivity must run before either.
     */
    private Activity activity;
	/**
	 * Written by openEarnFlow and openPromoCodeFlow and cleared by openAccountPage; the delayed
	 * earn dialog appears only when it is null or "newtab".
	 */
	private String placement;

    //PayWall2 specific:
    private void showEarnDialog(Activity context) {
        String url = store.buildPurchaseUrl();
        PaywallGateway.logScreen("INTERNAL/earn-dialog/");
        Handler h = new Handler(Looper.getMainLooper());
        // Posted 100 ms later on the main looper, so the check reads placement as it is at that
        // moment, not as it was when this method was called.
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (placement == null || placement.equals("newtab"))
                    new CountdownDialog(activity, BillingManager.getFreeAccessText()).showDialog();
            }
        },
        100);
    }

    //starts the intent, offering a chooser that leaves out this app
    void startIntentExcludingSelf(Context context, Intent intent, String title) {
        PackageManager pm = context.getPackageManager();

        final List<Intent> targetedShareIntents = new ArrayList<>();

        // On a TV device (leanback feature) the own package name is replaced by a single space,
        // which matches no package, so this app is not filtered out there.
        Set<String> packageNames = new HashSet();
        String sourcePackageName = context.getPackageName();
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK)) {
            sourcePackageName = " ";
        }

        int count = 0;
        // Makes one copy of the intent for each resolving package other than this app and pins the
        // copy to that package; count and packageNames track how many copies were kept.
        for (ResolveInfo resInfo : pm.queryIntentActivities(intent, 0)) {
            if (resInfo.activityInfo.packageName.equals(sourcePackageName)) {
                continue;
            }
            Intent targetedShareIntent = new Intent(intent);
            targetedShareIntent.setPackage(resInfo.activityInfo.packageName);
            packageNames.add(resInfo.activityInfo.packageName);
            count++;
            targetedShareIntents.add(targetedShareIntent);
        }

        // If no default handler is set, resolveActivity typically returns the system resolver,
        // whose package is not in the set, so the chooser branch is taken. When nothing resolves
        // or nothing was kept, the plain intent is started.
        ResolveInfo defaultApp = pm.resolveActivity(intent, 0);
        if (defaultApp != null && !packageNames.isEmpty()) {
            if (packageNames.contains(defaultApp.activityInfo.packageName)) {
                context.startActivity(intent);
            } else if (count == 1 && packageNames.iterator().next().equals("com.android.tv.frameworkpackagestubs")) {
                PayWallManager.showMessage((Activity)context, getStringResource(R.string.no_browser_on_tv));
            } else {
                // The first targeted intent heads the chooser and the rest are passed as initial
                // intents; remove(0) cannot fail because a non-empty packageNames means at least
                // one intent was added.
                Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
                context.startActivity(chooserIntent);
            }
        } else {
            context.startActivity(intent);
        }
    }

	/**
	 * Opens the promo-code page and, through openUrlAndAwaitResult, checks premium once the user
	 * comes back.
	 */
	private void showPromoCodeDialog(Activity context) {
		String promoCodeUrl = store.buildPromoCodeUrl();
        PaywallGateway.logScreen("INTERNAL/promocode-dialog/");
        openUrlAndAwaitResult(context, promoCodeUrl, "promocode");
	}
    //end PayWall2 specific

    //helper functions
    private static void ignoreResult(Object result, JsCallback js) {
        //no-op, do nothing
    }

    private void openUrlAndAwaitResult(Activity activity, String url, String action) {
        final Activity target = AppContextHolder.resolveActivity(activity);

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // This local shadows the accountCallback field and discards every result, so this flow
        // reports only through messages and the paywall.
        ResultCallback accountCallback = new ResultCallback() { //no-op
            public void onResult(Object object, JsCallback js) {
                ignoreResult(object, js);
            }
        };
        startIntentExcludingSelf(target, intent, getStringResource(R.string.chooser_title));

        //poll until the user comes back to the app, then check the premium status
        Handler h = new Handler(Looper.getMainLooper());
        h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The target having window focus again is taken as the user returning
                            // from the browser; until then the runnable reposts itself every 100
                            // ms.
                            if (target.hasWindowFocus()) {
                                BoolCallback checkPremiumCallback = new BoolCallback() {
                                    public void onResult(boolean ok, JsCallback js) {
                                        handleResult(target, ok, js);
                                    }

                                    private void handleResult(Activity activity, boolean ok, JsCallback js) {
                                        // True with a null js means premium is confirmed. False,
                                        // or any non-null js, shows a toast and reopens the
                                        // paywall with PayWallManager's pending callback.
                                        if (ok == true && js == null) {
                                            PayWallManager.showMessage(activity, getStringResource(R.string.purchase_confirmed));
                                            accountCallback.onResult(ok, null);
                                        } else if (ok == false && js == null) {
                                            accountCallback.onResult(ok, null);
                                            Toast.makeText(getAppContext(), getStringResource(R.string.purchase_not_confirmed), Toast.LENGTH_LONG).show();
                                            PayWallManager.showPaywall(activity, null, PayWallManager.pendingCallback);
                                        } else {
                                            accountCallback.onResult(null, js);
                                            Toast.makeText(getAppContext(), getStringResource(R.string.purchase_not_confirmed), Toast.LENGTH_LONG).show();
                                            PayWallManager.showPaywall(activity, null, PayWallManager.pendingCallback);
                                        }
                                    }
                                };
                                store.checkPremium(checkPremiumCallback);
                            } else {
                                h.postDelayed(this, 100);
                            }
                        }
                },
                100);
    }

    private void runEarnFlow(Activity activity) {
        showEarnDialog(activity);
    }

	private void runPromoCodeFlow(Activity activity) {
        showPromoCodeDialog(activity);
	}

    private void startExternalPurchase(String productId, Activity activity, ResultCallback callback) {
		final String url = store.buildProductUrl(productId);
		final Activity target = activity;

		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        PaywallGateway.logEvent("INTERNAL/buyAttempt/external/", productId);
		// Errors while starting the browser are swallowed, so polling still starts and the premium
		// check runs as soon as the activity has focus.
		try {
			startIntentExcludingSelf(target, intent, getStringResource(R.string.chooser_title));
		} catch (Exception e) {
			//ignored
		}

        //poll until the user comes back to the app, then check the premium status
        Handler h = new Handler(Looper.getMainLooper());
		h.postDelayed(new Runnable() {
						  @Override
						  public void run() {
							  if (target.hasWindowFocus()) {
                                  // Reports to the caller's callback: true with null js on
                                  // success, false on failure, or a null object plus js when a js
                                  // value comes back; failure also reopens the paywall.
                                  BoolCallback callback2 = new BoolCallback() {
                                      public void onResult(boolean ok, JsCallback js) {
                                          handleResult(activity, ok, js);

                                      }

                                      private void handleResult(Activity activity, boolean ok, JsCallback js) {
                                          if (ok == true && js == null) {
                                              PayWallManager.showMessage(activity, getStringResource(R.string.purchase_confirmed));
                                              callback.onResult(ok, null);
                                          } else if (ok == false && js == null) {
                                              callback.onResult(ok, null);
                                              Toast.makeText(getAppContext(), getStringResource(R.string.purchase_not_confirmed), Toast.LENGTH_LONG).show();
                                              PayWallManager.showPaywall(activity, null, PayWallManager.pendingCallback);
                                          } else {
                                              callback.onResult(null, js);
                                              Toast.makeText(getAppContext(), getStringResource(R.string.purchase_not_confirmed), Toast.LENGTH_LONG).show();
                                              PayWallManager.showPaywall(activity, null, PayWallManager.pendingCallback);
                                          }
                                      }
                                  };

								  store.checkPremium(callback2);
							  } else {
								  h.postDelayed(this, 100);
							  }
						  }
					  },
                100);
    }

    private void runAccountFlow(Activity activity, ResultCallback callback) {
        reportAccountStatus(activity, callback);
    }
   // end helper functions

    @Override
    public void openEarnFlow(Activity activity, String placement) {
		this.placement = placement;
        // Without an account, EARN is parked in pendingAction and sign-in is launched; the result
        // handler from setActivity then shows the earn dialog. Launch errors are dropped and
        // pendingAction stays set.
        if (store.getAccount() == null) {
            pendingAction = EARN;
            Intent signInIntent = signInClient.getSignInIntent();
            try {
                signInLauncher.launch(signInIntent);
            } catch (Exception e) {
                //sign-in could not be launched; ignored
            }
        } else {
            silentSignIn(activity, () -> runEarnFlow(activity)); //already signed in
        }
    }

	@Override
	public void openPromoCodeFlow(Activity activity, String placement) {
		this.placement = placement;
		// Same sign-in-or-silent pattern as openEarnFlow, resuming with the promo-code page.
		if (store.getAccount() == null) {
			pendingAction = PROMOCODE;
			Intent signInIntent = signInClient.getSignInIntent();
			try {
				signInLauncher.launch(signInIntent);
			} catch (Exception e) {
				//sign-in could not be launched; ignored
			}
		} else {
			silentSignIn(activity, () -> runPromoCodeFlow(activity)); //already signed in
		}
	}

    @Override
    public void purchaseProduct(Activity activity, String productId, ResultCallback callback) {
        activity = AppContextHolder.resolveActivity(activity);
        if (!useExternalPayments()) {
            PaywallGateway.logEvent("INTERNAL/buyAttempt/native/", productId);
            super.purchaseProduct(activity, productId, callback);
        } else if (store.getAccount() == null) {
	        pendingProductId = productId; //save this state so it can be consumed once the intent launcher gets an account
	        pendingCallback = callback;
            pendingAction = PURCHASE;
            Intent signInIntent = signInClient.getSignInIntent();
            try {
                signInLauncher.launch(signInIntent);
            } catch (Exception e) {
                //sign-in could not be launched; ignored
            }
        } else {
            if (pendingDialog != null)
            	pendingDialog.dismissSafely();
            // Copied into a final local because activity was reassigned above, and lambdas capture
            // only effectively final variables.
            final Activity activity2 = activity;
        	silentSignIn(activity, () -> startExternalPurchase(productId, activity2, callback)); //already signed in
        }
    }

    @Override
    public void restorePurchases(Activity activity, ResultCallback callback) {
    	if (!useExternalPayments()) {
            PaywallGateway.logScreen("INTERNAL/restorePurchases/native");
            super.restorePurchases(activity, callback);
        } else {
            PaywallGateway.logScreen("INTERNAL/restorePurchases/external");
            // Without an account, sign-in runs and the result handler checks the subscription; if
            // it is not active, restorePurchases is called again and this time reaches the
            // signed-in branch. With an account, the callback gets (null, null) right away.
            if (store.getAccount() == null) {
                restoreCallback = callback;
                pendingAction = RESTORE;
                Intent signInIntent = signInClient.getSignInIntent();
                try {
                    signInLauncher.launch(signInIntent);
                } catch (Exception e) {
                    //sign-in could not be launched; ignored
                }
            } else {
                callback.onResult(null, null);
            }
        }
    }

    /**
     * Taken from PayWallInit in setActivity; every flow that lacks an account launches the sign-in
     * intent through it.
     */
    private ActivityResultLauncher signInLauncher;

	/**
	 * Built in initialize, requesting an id token for the client id derived from the code table
	 * plus the email.
	 */
	GoogleSignInOptions signInOptions;
	/**
	 * Replaced on each silentSignIn call; the flows use it to create the interactive sign-in
	 * intent.
	 */
	GoogleSignInClient signInClient;

    private String pendingAction; //"purchase", "restore", "earn", "promocode", "accountpage", or null
    private String pendingProductId; //a postponed state saved when switching to the Google login activity
    /**
     * Callback for the deferred purchase; cleared together with pendingProductId once the retry
     * has been issued.
     */
    private ResultCallback pendingCallback;
    private ResultCallback restoreCallback;
	/**
	 * Set through setDialog; dismissed when an external purchase starts and when a purchase or
	 * restore is confirmed.
	 */
	private PurchaseDialog pendingDialog;
	/**
	 * Callback for an account page deferred by sign-in; after sign-in it receives the token URL.
	 */
	private ResultCallback accountCallback;

	@Override
	public void setDialog(PurchaseDialog d) {
		pendingDialog = d;
	}

	private static final String PURCHASE = "purchase";
	private static final String RESTORE = "restore";
	private static final String EARN = "earn";
	private static final String PROMOCODE = "promocode";

    /**
     * The completion runs only on a successful task; a failed sign-in ends without any callback.
     */
    private static void onSignInTaskComplete(Completion completion, Task<GoogleSignInAccount> task) {
            if (task.isSuccessful()) {
            	GoogleSignInAccount acc = task.getResult();
            	store.signIn(acc);
            	acc.getEmail();
    			completion.complete();
            }
	}


	private static void doNothing() {

	}

	/**
	 * Silently signs in to the Google account with no user input required
	 */
	private void silentSignIn(Activity activity, Completion completion) {
		// Rebuilds the client from the given activity on every call. A task that has already
		// succeeded completes synchronously; otherwise the completion waits on a listener scoped
		// to the activity. Exceptions are printed, and the completion then never runs.
		signInClient = GoogleSignIn.getClient(activity, signInOptions);
		
		try {
	    	Task<GoogleSignInAccount> task = signInClient.silentSignIn();
			if (task.isSuccessful()) {
	        	GoogleSignInAccount acc = task.getResult();
	        	store.signIn(acc);
				acc.getEmail();
				completion.complete();
			} else {
				task.addOnCompleteListener(activity, (t) -> onSignInTaskComplete(completion, t));
	    	}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * External mode holds when it is forced, or when the current code is RUB or BYN. A null code
	 * gives false because equals is called on the literals; for example, "USD" without forcing
	 * gives false.
	 */
	public static boolean useExternalPayments() {
    	if (ExternalPayments.isForced())
    		return true;
    	String code = PaymentProvider.getCurrentCode();
    	return "RUB".equals(code) || "BYN".equals(code);
    }

	@Override
    public void checkSubscription(BoolCallback callback) {
    	if (!useExternalPayments())
    		super.checkSubscription(callback);
        else if (!store.isSignedIn()) {
            callback.onResult(false, null);
        } else {
            store.checkPremium(callback);
        }
    }

    @Override
    public void openAccountPage(Activity activity, ResultCallback callback) {
        placement = null;
        // In native mode this returns without calling the callback.
        if (!useExternalPayments())
            return;
        else if (store.getAccount() == null) {
            // After sign-in, the result handler calls reportAccountStatus with this saved
            // accountCallback.
            pendingAction = ACCOUNTPAGE;
            accountCallback = callback;
            Intent signInIntent = signInClient.getSignInIntent();
            try {
                signInLauncher.launch(signInIntent);
            } catch (Exception e) {
                //sign-in could not be launched; ignored
            }
        } else {
            silentSignIn(activity, () -> runAccountFlow(activity, callback)); //already signed in
        }
    }

    @Override
    public boolean isExternalPaymentEnabled(Activity activity) {
        return useExternalPayments();
    }

    private static final String ACCOUNTPAGE = "accountpage";

    /**
     * Passes the URL built by store as the result object, with a null js; the activity argument is
     * not used.
     */
    public void reportAccountStatus(Activity context, ResultCallback callback) {
        callback.onResult(store.buildTokenUrl(), null);
    }

    /**
     * Reads through the activity field, so it throws if setActivity has not run yet.
     */
    public String getStringResource(int id) {
        return activity.getResources().getString(id);
    }

    @Override
    public String consumePendingCode() {
        // In external mode this returns the email held by store; otherwise null.
        if (!useExternalPayments())
            return null;
        return store.getEmail();
    }

    @Override
    public void initialize(Application app) {
        super.initialize(app);
        // Only the first call sets up store and ExternalPayments; the client id and sign-in
        // options are rebuilt on every call.
        if (!initialized) {
            initialized = true;
            ExternalPayments.init(app);
            store = new BillingManager();
        }
        int[] idc;
        if (app.getPackageName().indexOf("clipglider") == -1)
            idc = defaultClientIdCodes;
        else
            idc = clipgliderClientIdCodes;
        StringBuffer sb2 = new StringBuffer();
        // Each code shifted right by three bits (divided by eight) gives one character of the
        // client id.
        for (int i = 0; i < idc.length; i++) {
            sb2.append((char)(idc[i] >> 3));
        }
        String serverClientId = sb2.toString();

        signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(serverClientId)
            .requestEmail()
            .build();
    }

    @Override
    public void setActivity(Activity a) {
        super.setActivity(a);
        this.activity = a;
        // A silent sign-in with an empty completion puts a cached account into store when one
        // exists.
        silentSignIn(activity, () -> doNothing());
        // Handler for the sign-in activity's result; it resumes whichever pendingAction was
        // recorded before the launch.
        PayWallInit.activityResultCallback = new ActivityResultCallback() {
            public boolean handled = false;
            public void onProfileResult(ActivityResult result) {
                // Only RESULT_OK is handled; a cancelled sign-in leaves the pending state as it
                // was.
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent data = result.getData();
                    Task<GoogleSignInAccount> signInAccountTask = GoogleSignIn.getSignedInAccountFromIntent(data);
                    try {
                        // getResult throws ApiException when sign-in failed; the exception is
                        // swallowed, so nothing resumes.
                        GoogleSignInAccount googleSignInAccount = signInAccountTask.getResult(ApiException.class);
                        store.signIn(googleSignInAccount);
                        String name = googleSignInAccount.getDisplayName();
                        String email = googleSignInAccount.getEmail();
                        // Purchase and restore both begin with a subscription check, whose result
                        // goes to handleResult below.
                        if (pendingAction.equals(PURCHASE) || pendingAction.equals(RESTORE))
                            checkSubscription((r, msg) -> handleResult(a, r, msg));
                        if (pendingAction.equals(EARN))
                            showEarnDialog(activity);
                        if (pendingAction.equals(PROMOCODE))
                            showPromoCodeDialog(activity);
                        if (pendingAction.equals(ACCOUNTPAGE))
                            reportAccountStatus(activity, accountCallback);
                    } catch (ApiException apiException) {
                        //sign-in failed; ignored
                    }
                }
            }
            @Override
            public void onActivityResult(Object result) {
                onProfileResult((ActivityResult) result);
            }

            private void handleResult(Activity activity, boolean ok, JsCallback js) {
                // Not subscribed: reruns the deferred purchase, now on the signed-in path, and
                // consumes the saved product and callback; for a restore, calls restorePurchases
                // again.
                if (js == null && ok == false) {
                    if (pendingAction.equals(PURCHASE) && pendingCallback != null && pendingProductId != null) {
                        purchaseProduct(activity, pendingProductId, pendingCallback);
                        pendingCallback = null; //consume it
                        pendingProductId = null;
                    } else if (pendingAction.equals(RESTORE)) {
                        restorePurchases(activity, restoreCallback);
                    } else if (pendingAction.equals(EARN)) {
                        //nothing to do for earn
                    }
                }
                // Subscribed: closes the purchase dialog and shows the restore success text, the
                // purchase thanks text, or a fixed thank-you for other actions.
                if (js == null && ok == true) {
                    if (pendingDialog != null)
                        pendingDialog.dismissSafely();
                    String msg = pendingAction.equals(PURCHASE)
                            ? getStringResource(R.string.purchase_thanks)
                            : "Thank you!";
                    PayWallManager.showMessage(activity, pendingAction.equals(RESTORE)
                            ? getStringResource(R.string.restore_success)
                            : msg);
                }

            }
        };
        // The launcher is read from PayWallInit again on each setActivity call, pairing it with
        // the callback installed above.
        signInLauncher = PayWallInit.activityResultLauncher;
    }
}
