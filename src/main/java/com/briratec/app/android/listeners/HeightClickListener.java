/*
 * Lets the user edit a height in a dialog and returns a positive value in centimetres. The owner
 * calls update with the units and the current height before a click. onClick builds the dialog
 * with those values filled in, and its OK handler parses the boxes and converts the entry to
 * centimetres. setHeight then checks the value, stores it and notifies the listener. The dialog
 * closes after every OK press, whether the entry was accepted or not.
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
 * Opens an input for the user's height in the user's units: centimetres for metric (units 0), feet
 * and inches otherwise. The height is kept and reported in centimetres.
 */
public class HeightClickListener implements View.OnClickListener {

    /**
     * Receives each accepted height in centimetres, always above zero.
     */
    public interface HeightChangedListener {
        void onHeightChanged(double height);
    }

    /**
     * Exact centimetres per inch. StrideClickListener uses it too.
     */
    static final double CM_PER_INCH = 2.54;

    /**
     * setHeight calls this without a null check, so the constructor must be given a non-null
     * listener.
     */
    private final HeightChangedListener listener;
    private int units;
    /**
     * Centimetres. This value fills the next dialog and is replaced by each accepted entry, so a
     * click before any update shows 0 cm.
     */
    private double height;

    public HeightClickListener(HeightChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the units the input is shown in and the current height in centimetres.
     */
    public void update(int units, double height) {
        this.units = units;
        this.height = height;
    }

    @Override
    public void onClick(View v) {
        final Context context = v.getContext();
        final BriratecInputDialog dialog = new BriratecInputDialog(context);
        dialog.setTitle(R.string.enter_height);
        // Parses in the default locale and reads only the leading number, so "170cm" gives 170. An
        // empty box or text with no leading number throws ParseException.
        final NumberFormat numberFormat = NumberFormat.getInstance();

        if (units == 0) {
            // The box shows whole centimetres, e.g. 175.26 shows as 175, so pressing OK without
            // editing stores 175.
            final EditText cmBox = dialog.getNewEditTextFieldWithHeader(
                    context.getString(R.string.centimeters), String.valueOf(Math.round(height)));
            cmBox.setInputType(InputType.TYPE_CLASS_NUMBER);
            cmBox.setContentDescription(context.getString(R.string.set_centimeter_cont_desc));
            dialog.setPositiveButton(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        setHeight(numberFormat.parse(cmBox.getText().toString()).doubleValue(), context);
                    } catch (ParseException e) {
                        BriratecInfoDialog.showNumberFormatExceptionErrorDialog(context);
                    }
                    // Runs after the error dialog too, so a bad entry also closes this dialog.
                    dialog.dismiss();
                }
            });
        } else {
            // Whole inches, e.g. 175.26 cm shows as 5 ft 9 in.
            long totalInches = Math.round(height / CM_PER_INCH);
            final EditText feetBox = dialog.getNewEditTextFieldWithHeader(
                    context.getString(R.string.LOGIN_FEET), String.valueOf(totalInches / 12));
            feetBox.setInputType(InputType.TYPE_CLASS_NUMBER);
            feetBox.setContentDescription(context.getString(R.string.set_height_feet_cont_desc));
            final EditText inchBox = dialog.getNewEditTextFieldWithHeader(
                    context.getString(R.string.LOGIN_INCHES), String.valueOf(totalInches % 12));
            inchBox.setInputType(InputType.TYPE_CLASS_NUMBER);
            inchBox.setContentDescription(context.getString(R.string.set_height_inch_cont_desc));
            dialog.setPositiveButton(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        double feet = numberFormat.parse(feetBox.getText().toString()).doubleValue();
                        // An empty inch box counts as 0 in, so "6" and "" is 6 ft.
                        String inchText = inchBox.getText().toString();
                        double inches = inchText.isEmpty() ? 0 : numberFormat.parse(inchText).doubleValue();
                        // Example: 5 ft 11 in is 71 in, and 71 * 2.54 = 180.34 cm. A stored 180 cm
                        // shows as 5 ft 11 in, so pressing OK without editing stores 180.34.
                        setHeight((feet * 12 + inches) * CM_PER_INCH, context);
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
     * A height of zero or less is refused with the number error, and nothing is reported.
     */
    private void setHeight(double cm, Context context) {
        if (cm <= 0) {
            BriratecInfoDialog.showNumberFormatExceptionErrorDialog(context);
            return;
        }
        // Stored before the listener is notified, so the next dialog opens on the new value.
        height = cm;
        listener.onHeightChanged(cm);
    }
}
