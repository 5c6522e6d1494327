package com.briratec.app.android.dialogs;

import android.content.Context;
import android.view.View;

import com.briratec.app.android.R;

/**
 * A spinner with a message, shown while work runs. It has no buttons until a negative listener
 * is set; hideProgress turns it into a plain message.
 */
public class BriratecProgressDialog extends BriratecInfoDialog {

    public BriratecProgressDialog(Context context) {
        super(context, R.layout.briratec_progress_dialog_layout);
        // Only the positive button is hidden here; the negative one stays hidden until a listener
        // is set.
        setPositiveButtonVisible(false);
    }

    public void hideProgress() {
        // One-way: nothing here shows the spinner again, and GONE lets the message take its space.
        findViewById(R.id.progressSpinner).setVisibility(View.GONE);
    }
}
