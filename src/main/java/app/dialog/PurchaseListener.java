package app.dialog;

import android.app.Activity;

/**
 * PurchaseDialog events. The dialog null-checks its listener, and dataSource is the object given
 * to the dialog's constructor.
 */
public interface PurchaseListener {
    void onContact(Activity activity, PurchaseDialog dialog);
    void onSkip(Activity activity, PurchaseDialog dialog, Object dataSource);
    void onRestore(Activity activity, PurchaseDialog dialog);
    void onTrialStart(Activity activity, PurchaseDialog dialog);
    void onTrialDismiss(Activity activity, PurchaseDialog dialog);
    void onClose(Activity activity, PurchaseDialog dialog, Object dataSource);
    void onProductSelected(Activity activity, PurchaseDialog dialog, Object dataSource, String productSKU);
    boolean isSupportAvailable(Activity activity, PurchaseDialog dialog, Object dataSource);
}
