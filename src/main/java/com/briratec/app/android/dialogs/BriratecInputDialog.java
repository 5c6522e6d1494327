package com.briratec.app.android.dialogs;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.briratec.app.android.R;

/**
 * A dialog asking for text: callers add edit fields and read them in the OK listener. The cancel
 * button closes it unless a caller removes it with setNegativeButton(null).
 */
public class BriratecInputDialog extends BriratecInfoDialog {

    private final ViewGroup editTextContainer;

    public BriratecInputDialog(Context context) {
        super(context, R.layout.briratec_input_dialog_layout);
        // Looked up once, so every added field goes into the same container, in call order.
        editTextContainer = (ViewGroup) findViewById(R.id.edit_text_container);
        setOptionalMode();
    }

    /**
     * Adds an edit field below the others.
     * @param hintId hint shown while empty, 0 for none
     * @param imageId icon left of the field, 0 for none
     */
    public EditText getNewEditTextField(int hintId, int imageId) {
        // Inflated without a parent and added to the container only at the end, after hint and
        // icon are set.
        final View field = View.inflate(getContext(), R.layout.image_with_edittext_layout, null);
        final EditText editText = (EditText) field.findViewById(R.id.text);
        final ImageView icon = (ImageView) field.findViewById(R.id.icon);
        // Resource ids are never 0, so 0 can safely mean "no hint".
        if (hintId != 0) {
            editText.setHint(hintId);
        }
        if (imageId != 0) {
            icon.setImageResource(imageId);
        }
        else {
            // GONE, not INVISIBLE, so the edit field also takes the icon's space.
            icon.setVisibility(View.GONE);
        }
        editTextContainer.addView(field);
        return editText;
    }

    /**
     * Adds an edit field under a header line, holding the given value.
     */
    public EditText getNewEditTextFieldWithHeader(String header, String value) {
        final View field = View.inflate(getContext(), R.layout.edittext_with_header_layout, null);
        ((TextView) field.findViewById(R.id.header_text)).setText(header);
        final EditText editText = (EditText) field.findViewById(R.id.text);
        editText.setText(value);
        // Puts the cursor after the prefilled value, so typing appends to it.
        editText.setSelection(editText.getText().length());
        editTextContainer.addView(field);
        return editText;
    }
}
