/*
 * Routes the purchase dialog's buttons to the paywall gateway: promo code, restore, free access
 * and product choice become named web actions, the two legal links only log a screen, and the
 * promo-code option is offered only when external payment is enabled. Closing the dialog clears
 * PayWallManager's current dialog, runs and then clears its pending close callback, and notifies
 * the gateway.
 */
package com.obnenia.clipglider3.PayWall;

import android.app.Activity;

import app.dialog.PurchaseDialog;
import app.dialog.PurchaseListener;

class PayWallCallbacks implements PurchaseListener
	{
		@Override
		public void onPromoCode(Activity a, PurchaseDialog d) {
			PaywallGateway.dispatchWebAction(a,"promocodedialog",null,null);
		}
		@Override
		public void onRestore(Activity a, PurchaseDialog d,Object param) {
			PaywallGateway.dispatchWebAction(a,"restorepurchases",null,null);
		}
		@Override
		public void onFreeAccess(Activity a, PurchaseDialog d) {
			PaywallGateway.dispatchWebAction(a,"earndialog",null,null);
		}
		@Override
		public void onPrivacyPolicy(Activity a, PurchaseDialog d) {
			PaywallGateway.logScreen("INTERNAL/legal/privacy");
		}
		@Override
		public void onTermsOfUse(Activity a, PurchaseDialog d) {
			PaywallGateway.logScreen("INTERNAL/legal/eula");
		}
		@Override
		public void onClose(Activity a, PurchaseDialog d,Object param) {
			// Cleared before the callback runs, so isDialogShowing and checkAndShow already see no
			// current dialog while it executes.
			PayWallManager.currentDialog = null;
			if (PayWallManager.pendingCallback != null)
				PayWallManager.pendingCallback.complete();
			PaywallGateway.notifyPaywallClosed();
			PayWallManager.pendingCallback = null;
		}
		@Override
		public void onProductSelected(Activity a, PurchaseDialog d, Object param,String sku) {
			PaywallGateway.dispatchWebAction(a,"buy",sku,null);
		}
		@Override
		public boolean isPromoCodeAvailable(Activity a, PurchaseDialog d, Object param) {
			return PaywallGateway.isExternalPaymentEnabled(a);
		}
	}
