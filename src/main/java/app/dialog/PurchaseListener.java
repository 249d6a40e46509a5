/*
 * Callbacks that PurchaseDialog makes for each user action. Where present, the dataSource argument
 * is the object passed to the dialog's constructor. isPromoCodeAvailable is asked once per view
 * creation and decides whether the promo code button becomes visible.
 */
package app.dialog;

import android.app.Activity;

public interface PurchaseListener {
    void onPromoCode(Activity activity, PurchaseDialog dialog);
    void onRestore(Activity activity, PurchaseDialog dialog, Object dataSource);
    void onFreeAccess(Activity activity, PurchaseDialog dialog);
    void onPrivacyPolicy(Activity activity, PurchaseDialog dialog);
    void onTermsOfUse(Activity activity, PurchaseDialog dialog);
    void onClose(Activity activity, PurchaseDialog dialog, Object dataSource);
    void onProductSelected(Activity activity, PurchaseDialog dialog, Object dataSource, String productSKU);
    boolean isPromoCodeAvailable(Activity activity, PurchaseDialog dialog, Object dataSource);
}
