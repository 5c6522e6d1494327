package com.briratec.app.android.dialogs;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.briratec.app.android.R;

/**
 * A dialog holding a caller's own content, such as a list or radio buttons, with OK and cancel.
 */
public class BriratecInputAdditionalDialog extends BriratecInfoDialog {

    public BriratecInputAdditionalDialog(Context context) {
        super(context, R.layout.briratec_input_additional_dialog_layout);
        // The caller's view is added later through setAdditionalContent; nothing here puts content
        // in the container.
        setOptionalMode();
    }

    /**
     * Appends after anything already in the container. The view must not already have a parent, or
     * ViewGroup.addView throws.
     */
    public void setAdditionalContent(View view) {
        ((ViewGroup) findViewById(R.id.container)).addView(view);
    }
}
