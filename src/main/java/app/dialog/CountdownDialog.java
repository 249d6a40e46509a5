/*
 * Modal dialog that shows an HTML message with a per-second countdown and reveals its close
 * controls only when the count reaches zero. message and countdownSeconds are static, so all
 * instances share them, and the two-argument constructor overwrites message. onCreateView inflates
 * the root and blocks cancelling, onViewCreated starts the countdown and fills the body, and
 * onPause/onResume toggle resumed, which decides whether a tick counts down.
 */
package app.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.obnenia.clipglider3.R;

public class CountdownDialog extends DialogFragment {

    public static String message;
    public static int countdownSeconds = 18;

    private Activity activity;
    private FragmentManager fragmentManager;

    private View rootView;
    private boolean resumed = false;
    private Handler handler;
    private Runnable tick;

    private void onDismissClicked(View v) {
        dismiss();
    }

    private void startCountdown() {
        // Resets the shared count on every start, so each shown dialog waits 18 resumed seconds
        // whatever an earlier instance left behind.
        countdownSeconds = 18;
        handler = new Handler(Looper.getMainLooper());
        tick = new Runnable() {

            // Both views are looked up once, when the runnable is built; rootView is already
            // inflated because startCountdown is only called from onViewCreated.
            final TextView tickView = rootView.findViewById(R.id.countdown_text);
            final TextView dismissView = rootView.findViewById(R.id.close_text);

            @Override
            public void run() {
                // Each run reposts itself one second later until the count hits zero, then stops.
                // Starting from 18 while resumed: run 1 shows 18 and drops to 17, run 18 shows 1
                // and drops to 0, and run 19, about 18 s after the first, swaps in the close
                // controls.
                if(countdownSeconds > 0) {
                    tickView.setText(getStringOrPlaceholder(R.string.countdown_close_in) + " " + countdownSeconds);
                    // While paused the label keeps refreshing but the number holds.
                    if(resumed) {
                        countdownSeconds--;
                    }
                    handler.postDelayed(this, 1000);
                } else {
                    setCancelable(true);
                    tickView.setVisibility(View.INVISIBLE);
                    dismissView.setVisibility(View.VISIBLE);
                    tickView.setElevation(1.0f);
                    dismissView.setElevation(2.0f);
                    dismissView.setOnClickListener(CountdownDialog.this::onDismissClicked);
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

    public void showDialog() {
        try {
            // show commits a transaction, which throws IllegalStateException once the activity has
            // saved its state; that case is ignored and nothing is shown.
            show(fragmentManager, "");
        } catch(IllegalStateException ignored) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dialog_countdown, container, false);

        // Window changes apply only when a dialog window exists: a transparent background so
        // dialog_background is what shows, and no title bar.
        if(getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            rootView.setBackgroundResource(R.drawable.dialog_background);
        }

        setCancelable(false);
        return rootView;
    }


    @Override
    public void onPause() {
        super.onPause();
        onPauseHook();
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
        startCountdown();

        TextView txTitle = view.findViewById(R.id.dialog_title);
        TextView txMessage = view.findViewById(R.id.dialog_body);

        // Mode 0 is legacy HTML parsing; if the static message is null, placeholder text is shown
        // instead.
        txMessage.setText(Html.fromHtml(message != null ? message : "(data not loaded)", 0));
        view.findViewById(R.id.dismiss_button).setOnClickListener(this::onDismissClicked);
    }

    public CountdownDialog(Activity activity, String message) {
        this.activity = activity;
        // The activity must be an AppCompatActivity, or this cast throws.
        fragmentManager = ((AppCompatActivity) activity).getSupportFragmentManager();
        this.message = message;
    }

    public CountdownDialog()
    { }

    /**
     * getResources needs the fragment attached, so "?" is returned while it is not added.
     */
    public String getStringOrPlaceholder(int resourceId) {
        return isAdded() ? getResources().getString(resourceId) : "?";
    }

}
