package com.briratec.app.android.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.briratec.app.android.BriratecApplication;
import com.briratec.app.android.R;

/**
 * The app's message dialog: an optional header, a message and an OK button that closes it.
 * A cancel button shows in optional mode or once a negative listener is set. The other app
 * dialogs build on it with their own layouts, which hold the same header, message and buttons.
 */
public class BriratecInfoDialog extends Dialog {

    private final TextView header;
    private final TextView message;
    private final View positiveButton;
    private final View negativeButton;
    private final View buttonDivider;

    private final View.OnClickListener dismissListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    public BriratecInfoDialog(Context context) {
        this(context, R.layout.briratec_info_dialog_layout);
    }

    protected BriratecInfoDialog(Context context, int layoutId) {
        super(context);
        // Must come before setContentView, which fixes the window's features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(layoutId);
        // A transparent window background, so only the layout's own background draws.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));

        // Every layout passed in must hold all five of these ids. A missing one makes the
        // constructor fail in the setup below.
        header = (TextView) findViewById(R.id.dialog_header);
        message = (TextView) findViewById(R.id.message);
        positiveButton = findViewById(R.id.positive_button);
        negativeButton = findViewById(R.id.negative_button);
        buttonDivider = findViewById(R.id.button_divider);

        // Hidden until setTitle or a message setter shows them.
        header.setVisibility(View.GONE);
        message.setVisibility(View.GONE);
        // By default both buttons close the dialog, so a dialog given no listeners can still be
        // closed.
        positiveButton.setOnClickListener(dismissListener);
        negativeButton.setOnClickListener(dismissListener);
        // Hidden until setNegativeButton or setOptionalMode shows it.
        setNegativeButtonVisible(false);
    }

    /**
     * Shows an error with the given title (none when 0). A debug-only error shows only while the
     * app is in debug mode.
     */
    public static void showErrorDialog(Context context, int titleId, String errorMessage, boolean isDebugOnly) {
        // In a non-debug build a debug-only error is dropped without a word.
        if (isDebugOnly && !BriratecApplication.isDebugMode()) {
            return;
        }
        final BriratecInfoDialog dialog = new BriratecInfoDialog(context);
        dialog.setWarningMode();
        // With 0, the "Error" header set by warning mode stays.
        if (titleId != 0) {
            dialog.setTitle(titleId);
        }
        dialog.setUntranslateableMessage(errorMessage);
        dialog.show();
    }

    public static void showNumberFormatExceptionErrorDialog(Context context) {
        final BriratecInfoDialog dialog = new BriratecInfoDialog(context);
        dialog.setWarningMode();
        dialog.setMessage(R.string.number_format_exception);
        dialog.show();
    }

    @Override
    public void setTitle(int titleId) {
        header.setText(titleId);
        header.setVisibility(View.VISIBLE);
    }

    public void setTitle(int titleId, Object... formatArgs) {
        header.setText(getContext().getString(titleId, formatArgs));
        header.setVisibility(View.VISIBLE);
    }

    public void setMessage(int messageId) {
        // The resource is read in the dialog's own context.
        setUntranslateableMessage(getContext().getString(messageId));
    }

    public void setMessage(int messageId, Object... formatArgs) {
        setUntranslateableMessage(getContext().getString(messageId, formatArgs));
    }

    /**
     * Shows text that is not a string resource, such as a server's error text.
     */
    public void setUntranslateableMessage(String text) {
        message.setText(text);
        message.setVisibility(View.VISIBLE);
    }

    public void setPositiveButton(View.OnClickListener listener) {
        // This replaces the default dismiss, so the caller's listener must close the dialog
        // itself.
        positiveButton.setOnClickListener(listener);
        positiveButton.setVisibility(View.VISIBLE);
        updateDivider();
    }

    /**
     * Shows the cancel button with the given listener; null removes the button.
     */
    public void setNegativeButton(View.OnClickListener listener) {
        // As with the positive button, the given listener replaces the default dismiss.
        negativeButton.setOnClickListener(listener);
        setNegativeButtonVisible(listener != null);
    }

    /**
     * Marks the dialog as an error: the header reads "Error" on the warning colour.
     */
    public void setWarningMode() {
        // The header's background must be a GradientDrawable. mutate() gives this header its own
        // copy, so other headers sharing the drawable keep their colour.
        setTitle(R.string.error);
        ((GradientDrawable) header.getBackground().mutate()).setColor(getContext().getResources().getColor(R.color.briratec_red));
    }

    /**
     * Lets the user decline: the cancel button shows and closes the dialog.
     */
    public void setOptionalMode() {
        // Resets the cancel button to dismiss, replacing any listener set before.
        negativeButton.setOnClickListener(dismissListener);
        setNegativeButtonVisible(true);
    }

    protected void setPositiveButtonVisible(boolean visible) {
        positiveButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        updateDivider();
    }

    protected void setNegativeButtonVisible(boolean visible) {
        negativeButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        updateDivider();
    }

    protected TextView getPositiveButton() {
        return (TextView) positiveButton;
    }

    protected TextView getNegativeButton() {
        return (TextView) negativeButton;
    }

    private void updateDivider() {
        // The divider shows only between two visible buttons.
        final boolean both = positiveButton.getVisibility() == View.VISIBLE && negativeButton.getVisibility() == View.VISIBLE;
        buttonDivider.setVisibility(both ? View.VISIBLE : View.GONE);
    }
}
