/*
 * The constructor stores the activity, listener, owner object and product list and derives
 * basePrice. showDialog adds the fragment. onCreateView and onViewCreated build the view, start
 * the countdown, fill the product rows and wire the buttons, and each button reports to
 * PurchaseListener. The resumed flag is written by the lifecycle callbacks and by both policy
 * messages, and it decides whether the countdown advances. dismissSafely stops the tick loop
 * before dismissing.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.obnenia.clipglider3.R;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

/*
 * Purchase prompt that lists the given products with their prices and savings, and shows a
 * countdown before the close button appears. Title, body, default period, countdown and
 * price display are set through the static fields before the dialog is shown.
 */

public class PurchaseDialog extends DialogFragment {

    /**
     * Read when the view is created; a null title or body shows as empty text.
     */
    public static String title;
    public static String body;
    /**
     * Used both by the constructor, to pick basePrice, and by populateProducts, so it must be set
     * before the dialog is constructed.
     */
    public static int defaultPeriodDays = 30;
    /**
     * startCountdown does not reset this. Once one dialog has counted it to zero, the next one
     * offers closing on its first tick unless the value is set again before showing.
     */
    public static int countdownSeconds = 30;
    public static boolean showPrices = true;

    private Activity activity;
    private PurchaseListener listener;
    private Object owner;
    /**
     * Raw list whose elements must be Product, because the constructor and populateProducts cast
     * each one.
     */
    private List products;
    private String termsText;
    private String privacyText;

    private View rootView;
    private boolean resumed = false;
    /**
     * Price, in currency units, of the product whose period equals defaultPeriodDays; it stays 1.0
     * if no product matches.
     */
    private double basePrice = 1.0;
    private Handler handler;
    private Runnable tick;

    public PurchaseDialog() {
    }

    public PurchaseDialog(Activity activity, PurchaseListener listener, Object dataSource, List products, String termsText, String privacyText) {
        this.activity = activity;
        this.listener = listener;
        this.owner = dataSource;
        this.products = products;
        this.termsText = termsText;
        this.privacyText = privacyText;

        // When several products match, the last one wins. Example: a 30-day product at 3990000
        // micros gives a basePrice of 3.99.
        for(Product product: (List<Product>)products) {
            if(product.periodDays == defaultPeriodDays) {
                basePrice = product.priceMicros / 1000000.0;
            }
        }
    }

    /**
     * Dismiss callback of the privacy policy message: shows the view again and resumes counting.
     */
    private void onPrivacyPolicyClosed(View dialogView) {
        dialogView.setAlpha(1);
        resumed = true;
    }

    /**
     * dialogView is the dialog's root view. It is hidden and the countdown paused while the
     * message is open.
     */
    private void showPrivacyPolicy(View dialogView, View link) {
        // Hiding by alpha keeps the dialog attached under the message; clearing resumed holds the
        // countdown until the close callback sets it again.
        dialogView.setAlpha(0);
        resumed = false;
        if(listener != null) {
            listener.onPrivacyPolicy(activity, this);
        }

        DialogFragment dialog = new MessageDialog(getStringOrPlaceholder(R.string.privacy_policy), privacyText,
                () -> onPrivacyPolicyClosed(dialogView));
        try {
            // A failed show is swallowed; onPrivacyPolicyClosed then never runs.
            dialog.show(getActivityFragmentManager(), "");
        } catch (Exception e) {
        }
    }

    private void startCountdown() {
        handler = new Handler(Looper.getMainLooper());
        tick = new Runnable() {

            final TextView tickView = rootView.findViewById(R.id.countdown_text);
            final TextView dismissView = rootView.findViewById(R.id.close_text);

            // Same effect as onCloseClicked: report onClose with the owner object, then dismiss.
            private void onDismissClicked(PurchaseDialog dialog, View view) {
                if(listener != null) {
                    listener.onClose(activity, dialog, owner);
                }
                dismiss();
            }

            @Override
            public void run() {
                // Starting at 30 with the dialog resumed, runs 1 to 30 show 30 down to 1, and run
                // 31, about 30 s after the first, replaces the label with the close text.
                if(countdownSeconds > 0) {
                    tickView.setText(getStringOrPlaceholder(R.string.purchase_close_in) + " " + countdownSeconds);
                    // Only counts while resumed. Pausing and both policy messages clear resumed.
                    if(resumed) {
                        countdownSeconds--;
                    }
                    handler.postDelayed(this, 1000);
                } else {
                    // Back and outside touches can cancel the dialog only from here on, because
                    // onCreateView turned that off. The close text is raised above the countdown
                    // label and gets its click handler.
                    setCancelable(true);
                    tickView.setVisibility(View.INVISIBLE);
                    dismissView.setVisibility(View.VISIBLE);
                    tickView.setElevation(1.0f);
                    dismissView.setElevation(2.0f);

                    PurchaseDialog dialog = PurchaseDialog.this;
                    dismissView.setOnClickListener(view -> this.onDismissClicked(dialog, view));
                    rootView.findViewById(R.id.dismiss_button).setVisibility(View.VISIBLE);
                }
            }
        };
        handler.post(tick);
    }

    public void onResumeHook() {
    }

    public void onPauseHook() {
    }

    @SuppressLint("SetTextI18n")
    private void populateProducts() {
        // products is null after the no-argument constructor, so a recreated dialog shows no rows.
        if(products == null) {
            return;
        }

        for(int ii = 0; ii < products.size(); ii++) {
            LinearLayout parent = rootView.findViewById(R.id.product_list);
            View childView = getLayoutInflater().inflate(R.layout.item_product, null);
            TextView titleView = childView.findViewById(R.id.product_title);
            TextView savingsView = childView.findViewById(R.id.product_savings);
            TextView priceView = childView.findViewById(R.id.product_price);
            TextView monthlyPriceView = childView.findViewById(R.id.product_monthly_price);

            Product product = (Product)products.get(ii);
            titleView.setText(product.title);
            priceView.setText(product.price);

            if(showPrices) {
                // Example with defaultPeriodDays 30 and basePrice 3.99: a 365-day product at
                // 29990000 micros gives adjustedPeriod 12.17 and monthlyAmount about 2.46. Savings
                // are (3.99 - 2.46) * 100 / 3.99 = 38.2, truncated to 38.
                double adjustedPeriod = product.periodDays * 1.0 / defaultPeriodDays;
                double monthlyAmount = (product.priceMicros / adjustedPeriod / 1000000.0);
                double percentSavings = (int)((basePrice - monthlyAmount) * 100.0 / basePrice);
                savingsView.setText(getStringOrPlaceholder(R.string.save) + " " + (int)percentSavings + getStringOrPlaceholder(R.string.percent_sign));
                monthlyPriceView.setText(NumberFormat.getCurrencyInstance(Locale.getDefault()).format(monthlyAmount) + " " + getStringOrPlaceholder(R.string.per_month));

                // Savings and monthly price stay visible only for periods longer than the default.
                // A period of 0 gives an infinite monthly amount in double arithmetic, but such
                // rows are hidden here.
                if(product.periodDays == defaultPeriodDays || product.periodDays == 0 || product.periodDays < defaultPeriodDays) {
                    monthlyPriceView.setVisibility(View.GONE);
                    savingsView.setVisibility(View.GONE);
                }
            } else {
                monthlyPriceView.setVisibility(View.GONE);
                savingsView.setVisibility(View.GONE);
            }

            // A row click only reports the SKU; the dialog stays open.
            childView.setOnClickListener(view -> onProductClicked(product, view));
            parent.addView(childView);

            // The item was inflated without a parent, so addView gave it default LinearLayout
            // params, which makes the cast hold. Margins are in pixels: 10 on each side, and a
            // bottom margin only on the last row, so rows are spaced by their top margins.
            LinearLayout.LayoutParams p = (LinearLayout.LayoutParams)childView.getLayoutParams();
            p.rightMargin = 10;
            p.leftMargin = 10;
            p.topMargin = 10;
            p.bottomMargin = ii == products.size() -1 ? 10 : 0;
        }
    }

    private void onProductClicked(Product product, View view) {
        if(listener != null) {
            listener.onProductSelected(activity, this, owner, product.sku);
        }
    }

    private void onCloseClicked(View v) {
        if(listener != null) {
            listener.onClose(activity, this, owner);
        }
        dismiss();
    }

    /**
     * Restore, free access and promo code only notify the listener and leave the dialog open; only
     * close dismisses.
     */
    private void onRestoreClicked(View v) {
        if(listener != null) {
            listener.onRestore(activity, this, owner);
        }
    }

    private void onTermsOfUseClosed(View dialogView) {
        dialogView.setAlpha(1);
        resumed = true;
    }
    /**
     * Same sequence as showPrivacyPolicy, applied to the terms text.
     */
    private void showTermsOfUse(View dialogView, View link) {
        dialogView.setAlpha(0);
        resumed = false;
        if(listener != null) {
            listener.onTermsOfUse(activity, this);
        }
        DialogFragment dialog = new MessageDialog(getStringOrPlaceholder(R.string.terms_of_use), termsText, () -> onTermsOfUseClosed(dialogView));
        try {
            dialog.show(getActivityFragmentManager(), "");
        } catch (Exception e) {
        }
    }

    private void onFreeAccessClicked(View v) {
        if(listener != null) {
            listener.onFreeAccess(activity, this);
        }
    }

    private void onPromoCodeClicked(View v) {
        if(listener != null) {
            listener.onPromoCode(activity, this);
        }
    }

    public void showDialog() {
        // Skips the show when there is no activity or the activity is finishing or destroyed. The
        // show can still fail after state is saved, and that failure is ignored.
        if(activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            try {
                show(getActivityFragmentManager(), "");
            } catch(IllegalStateException ignored) {
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dialog_purchase, container, false);

        if(getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            rootView.setBackgroundResource(R.drawable.dialog_background);
        }

        // Not cancellable until the countdown reaches zero.
        setCancelable(false);
        return rootView;
    }


    @Override
    public void onPause() {
        super.onPause();
        onPauseHook();
        // While resumed is false, ticks keep posting but the count does not change.
        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        onResumeHook();
        resumed = true;
    }

    /**
     * Saves nothing and does not call super.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // noop
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both calls need rootView from onCreateView; the countdown starts before the product rows
        // are added.
        startCountdown();
        populateProducts();

        TextView txTitle = view.findViewById(R.id.dialog_title);
        TextView txMessage = view.findViewById(R.id.dialog_body);

        txTitle.setText(title);
        txMessage.setText(body);
        view.findViewById(R.id.dismiss_button).setOnClickListener(this::onCloseClicked);
        view.findViewById(R.id.restore_button).setOnClickListener(this::onRestoreClicked);
        // Both policy links pass the root view, which is hidden until the matching message is
        // dismissed.
        view.findViewById(R.id.terms_link).setOnClickListener(w -> showTermsOfUse(view, w));
        view.findViewById(R.id.free_access_button).setOnClickListener(this::onFreeAccessClicked);

        // The promo code view gets its handler whenever a listener exists, but becomes visible only
        // if promo codes are available.
        if(listener != null) {
            view.findViewById(R.id.promo_code_button).setOnClickListener(this::onPromoCodeClicked);
            // Asked once per view creation, so a later change in availability shows only when the
            // view is rebuilt.
            if(listener != null && listener.isPromoCodeAvailable(activity, this, owner)) {
                view.findViewById(R.id.promo_code_button).setVisibility(View.VISIBLE);
            }
        }

        view.findViewById(R.id.privacy_link).setOnClickListener(w -> showPrivacyPolicy(view, w));
    }

    /**
     * Removing the pending tick ends the self-reposting loop, and nulling handler makes a second
     * call skip this block. Any exception from dismiss is ignored.
     */
    public void dismissSafely() {
        if(handler != null) {
            handler.removeCallbacks(tick);
            tick = null;
            handler = null;
        }

        try {
            dismiss();
        } catch(Exception ignored) { }
    }

    public FragmentManager getActivityFragmentManager() {
        // Null when there is no activity, as after the no-argument constructor; an activity that
        // is not an AppCompatActivity makes the cast throw.
        return activity == null ? null : ((AppCompatActivity) activity).getSupportFragmentManager();
    }

    /**
     * getResources needs the fragment attached, so "?" is used while it is not added.
     */
    public String getStringOrPlaceholder(int resourceId) {
        return isAdded() ? getResources().getString(resourceId) : "?";
    }
}
