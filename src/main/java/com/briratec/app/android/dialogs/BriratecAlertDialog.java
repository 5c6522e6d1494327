/*
 * Reuses the info dialog with its own alert layout and sets the button text from a string resource
 * before the listener.
 */
package com.briratec.app.android.dialogs;

import android.content.Context;
import android.view.View;

import com.briratec.app.android.R;

/**
 * A dialog whose buttons carry the caller's own words, such as "Contact us".
 */
public class BriratecAlertDialog extends BriratecInfoDialog {

    public BriratecAlertDialog(Context context) {
        super(context, R.layout.briratec_alert_message_dialog_layout);
    }

    public void setPositiveButtonAndText(int textId, View.OnClickListener listener) {
        getPositiveButton().setText(textId);
        setPositiveButton(listener);
    }

    /**
     * A null listener still sets the text but hides the cancel button, since setNegativeButton
     * shows it only for a listener.
     */
    public void setNegativeButtonAndText(int textId, View.OnClickListener listener) {
        getNegativeButton().setText(textId);
        setNegativeButton(listener);
    }
}
