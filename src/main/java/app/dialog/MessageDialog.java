package app.dialog;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.obnenia.clipglider3.R;

/**
 * Title and message dialog that runs a callback after every dismissal, whether by button or by
 * cancel.
 */
public class MessageDialog extends DialogFragment {

    private Runnable onDismiss;

    private void onOkClicked(View v) {
        dismiss();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Runs on each dismiss, including cancel, because onCancel routes here. A dialog that the
        // fragment manager recreated has no callback.
        if (onDismiss != null) onDismiss.run();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        // Routing cancel through dismiss makes the callback fire on back press and outside touches
        // too.
        dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Starts non-cancelable; onViewCreated enables cancel once the view is bound.
        setCancelable(false);

        View rootView = inflater.inflate(R.layout.dialog_message, container, false);

        if(getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            rootView.setBackgroundResource(R.drawable.dialog_background);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView txTitle = view.findViewById(R.id.message_title);
        TextView txMessage = view.findViewById(R.id.message_body);

        txTitle.setText(requireArguments().getString("title"));
        // The message is rendered as HTML; the title is plain text.
        txMessage.setText(Html.fromHtml(requireArguments().getString("message"), 0));
        view.findViewById(R.id.dismiss_button).setOnClickListener(this::onOkClicked);

        setCancelable(true);
    }

    public MessageDialog(String title, String message, Runnable onDismiss)  {
        // Title and message are kept in the arguments, so a dialog recreated after rotation or
        // process death shows them again.
        Bundle arguments = new Bundle();
        arguments.putString("title", title);
        arguments.putString("message", message);
        setArguments(arguments);
        this.onDismiss = onDismiss;
    }

    /**
     * Used by the fragment manager when it recreates the dialog.
     */
    public MessageDialog() {
    }
}
