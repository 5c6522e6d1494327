/*
 * Builds a title-less dialog from two values kept in its argument Bundle, a header text and a list
 * of messages, and inflates one tappable row per message under the header. The arguments are set
 * once in newInstance, and onCreateView reads them back each time it builds the view. The listener
 * is a plain field that the caller sets after newInstance; a tap hands the row's text to it.
 */
package com.briratec.app.android.chat;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briratec.app.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists ready-made chat messages under a greeting to the friend; tapping one hands it to the
 * listener.
 */
public class CannedMessagesDialog extends DialogFragment {

    /**
     * Doubles as the fragment tag that show(FragmentManager) uses, so the shown dialog can be
     * found by this name.
     */
    private static final String TAG = "CannedMessagesDialog";
    private static final String ARG_DEAR_MESSAGE = "dear_message";
    private static final String ARG_MESSAGES = "messages";

    /**
     * Receives the message the user picked.
     */
    public interface OnClickCannedMessageListener {
        void onClick(String message);
    }

    private OnClickCannedMessageListener onClickCannedMessageListener;

    public static CannedMessagesDialog newInstance(String dearMessage, List<String> messages) {
        final CannedMessagesDialog dialog = new CannedMessagesDialog();
        final Bundle args = new Bundle();
        args.putString(ARG_DEAR_MESSAGE, dearMessage);
        // putStringArrayList takes an ArrayList, so any List the caller passes is copied into one
        // first.
        args.putStringArrayList(ARG_MESSAGES, new ArrayList<String>(messages));
        dialog.setArguments(args);
        return dialog;
    }

    public void setOnClickCannedMessageListener(OnClickCannedMessageListener listener) {
        onClickCannedMessageListener = listener;
    }

    public void show(FragmentManager fragmentManager) {
        // Always shows under TAG, so callers don't pick their own tag.
        show(fragmentManager, TAG);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme 0 keeps the dialog's default theme and only drops the title area.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached to the container, because DialogFragment puts the returned view into the
        // dialog itself.
        final View view = inflater.inflate(R.layout.dialog_canned_messages, container, false);
        ((TextView) view.findViewById(R.id.dialog_header)).setText(getArguments().getString(ARG_DEAR_MESSAGE));

        final ViewGroup messagesView = (ViewGroup) view.findViewById(R.id.dialog_messages);
        for (final String message : getArguments().getStringArrayList(ARG_MESSAGES)) {
            // Inflated against messagesView only for its layout params; addView below attaches it,
            // so attaching here too would add it twice.
            final TextView item = (TextView) inflater.inflate(R.layout.dialog_canned_messages_item, messagesView, false);
            item.setText(message);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The field is read at tap time, so a listener set after the rows are built
                    // still gets the taps; with none set, a tap does nothing.
                    if (onClickCannedMessageListener != null) {
                        onClickCannedMessageListener.onClick(message);
                    }
                }
            });
            messagesView.addView(item);
        }
        return view;
    }
}
