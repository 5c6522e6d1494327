/*
 * Lets the user edit a stride length in a dialog, in the same way as HeightClickListener. update
 * sets the units and the centimetre value that fill the dialog. The OK handler converts the boxes
 * to centimetres, and setStride keeps and reports the result only when it is positive. Unlike the
 * height dialog, either the feet box or the inch box may be left empty.
 */
package com.briratec.app.android.listeners;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.briratec.app.android.R;
import com.briratec.app.android.dialogs.BriratecInfoDialog;
import com.briratec.app.android.dialogs.BriratecInputDialog;

import java.text.NumberFormat;
import java.text.ParseException;

/**
 * Opens an input for the user's stride length in the user's units: centimetres for metric (units
 * 0), feet and inches otherwise. The stride is kept and reported in centimetres.
 */
public class StrideClickListener implements View.OnClickListener {

    /**
     * Receives each accepted stride in centimetres, always above zero.
     */
    public interface StrideLengthChangedListener {
        void onStrideLengthChanged(double stride);
    }

    /**
     * Must not be null, because setStride calls it without a check.
     */
    private final StrideLengthChangedListener listener;
    private int units;
    /**
     * Centimetres. Starts at 0 and is replaced by update or by an accepted entry, and it fills the
     * next dialog.
     */
    private double stride;

    public StrideClickListener(StrideLengthChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the units the input is shown in and the current stride length in centimetres.
     */
    public void update(int units, double stride) {
        this.units = units;
        this.stride = stride;
    }

    @Override
    public void onClick(View v) {
        final Context context = v.getContext();
        final BriratecInputDialog dialog = new BriratecInputDialog(context);
        dialog.setTitle(R.string.enter_stride);
        // Default-locale parser. An empty centimetre box, or text with no leading number, throws
        // ParseException.
        final NumberFormat numberFormat = NumberFormat.getInstance();

        if (units == 0) {
            // Rounded to whole centimetres, e.g. 71.12 shows as 71, so pressing OK without editing
            // stores 71.
            final EditText cmBox = dialog.getNewEditTextFieldWithHeader(
                    context.getString(R.string.centimeters), String.valueOf(Math.round(stride)));
            cmBox.setInputType(InputType.TYPE_CLASS_NUMBER);
            cmBox.setContentDescription(context.getString(R.string.set_stride_cm_cont_desc));
            dialog.setPositiveButton(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        setStride(numberFormat.parse(cmBox.getText().toString()).doubleValue(), context);
                    } catch (ParseException e) {
                        BriratecInfoDialog.showNumberFormatExceptionErrorDialog(context);
                    }
                    // Closes the dialog after a valid entry and after the error dialog alike.
                    dialog.dismiss();
                }
            });
        } else {
            // Whole inches, e.g. 71.12 cm shows as 2 ft 4 in.
            long totalInches = Math.round(stride / HeightClickListener.CM_PER_INCH);
            final EditText feetBox = dialog.getNewEditTextFieldWithHeader(
                    context.getString(R.string.LOGIN_FEET), String.valueOf(totalInches / 12));
            feetBox.setInputType(InputType.TYPE_CLASS_NUMBER);
            feetBox.setContentDescription(context.getString(R.string.set_stride_feet_cont_desc));
            final EditText inchBox = dialog.getNewEditTextFieldWithHeader(
                    context.getString(R.string.LOGIN_INCHES), String.valueOf(totalInches % 12));
            inchBox.setInputType(InputType.TYPE_CLASS_NUMBER);
            inchBox.setContentDescription(context.getString(R.string.set_stride_inch_cont_desc));
            dialog.setPositiveButton(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // An empty box counts as 0, so a stride can be given in inches only.
                        String feetText = feetBox.getText().toString();
                        String inchText = inchBox.getText().toString();
                        // If both boxes are empty the total is 0 in, which setStride refuses with
                        // the number error, so at most one box may be left empty.
                        double feet = feetText.isEmpty() ? 0 : numberFormat.parse(feetText).doubleValue();
                        double inches = inchText.isEmpty() ? 0 : numberFormat.parse(inchText).doubleValue();
                        // Example: 2 ft 4 in is 28 in, and 28 * 2.54 = 71.12 cm. Inches above 11
                        // are simply added, so 0 ft 30 in gives 76.2 cm.
                        setStride((feet * 12 + inches) * HeightClickListener.CM_PER_INCH, context);
                    } catch (ParseException e) {
                        BriratecInfoDialog.showNumberFormatExceptionErrorDialog(context);
                    }
                    dialog.dismiss();
                }
            });
        }
        dialog.show();
    }

    /**
     * A stride of zero or less is refused with the number error, and nothing is reported.
     */
    private void setStride(double cm, Context context) {
        // Also catches 0 ft 0 in and a 0 typed into the centimetre box.
        if (cm <= 0) {
            BriratecInfoDialog.showNumberFormatExceptionErrorDialog(context);
            return;
        }
        stride = cm;
        listener.onStrideLengthChanged(cm);
    }
}
