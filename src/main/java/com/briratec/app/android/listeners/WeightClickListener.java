/*
 * Lets the user edit a weight in a dialog and reports a positive value in kilograms. update sets
 * the units and the current weight that fill the single box. The OK handler parses the entry and
 * converts pounds to kilograms when units is not 0. A positive result is stored and passed to the
 * listener; anything else shows the number error. The dialog closes after every OK press.
 */
package com.briratec.app.android.listeners;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.briratec.app.android.R;
import com.briratec.app.android.dialogs.BriratecInfoDialog;
import com.briratec.app.android.dialogs.BriratecInputDialog;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;

/**
 * Opens an input for the user's weight in the user's units: kilograms for metric (units 0), pounds
 * otherwise. The weight is kept and reported in kilograms.
 */
public class WeightClickListener implements View.OnClickListener {

    public interface WeightChangedListener {
        void onWeightChanged(double weight);
    }

    /**
     * Exact kilograms per pound, e.g. 150 lb * 0.45359237 = 68.0388555 kg.
     */
    static final double KG_PER_POUND = 0.45359237;

    private final WeightChangedListener listener;
    private int units;
    /**
     * Kilograms. An accepted entry fills the box again when the dialog next opens.
     */
    private double weight;

    public WeightClickListener(WeightChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the units the input is shown in and the current weight in kilograms.
     */
    public void update(int units, double weight) {
        this.units = units;
        this.weight = weight;
    }

    @Override
    public void onClick(View v) {
        final Context context = v.getContext();
        final BriratecInputDialog dialog = new BriratecInputDialog(context);
        dialog.setTitle(R.string.enter_weight);
        // This parser and the DecimalFormat used to fill the box both follow the default locale,
        // so a filled-in value like 68.5 parses back correctly.
        final NumberFormat numberFormat = NumberFormat.getInstance();

        final EditText weightBox;
        if (units == 0) {
            // Kilograms show at most one decimal place, e.g. 68.04 shows as 68.
            weightBox = dialog.getNewEditTextFieldWithHeader(context.getString(R.string.kg),
                    new DecimalFormat("0.#").format(weight));
            // The decimal flag allows fractional kilograms. The pound box below takes digits only.
            weightBox.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        } else {
            // Whole pounds, e.g. 68.04 kg shows as 150.
            weightBox = dialog.getNewEditTextFieldWithHeader(context.getString(R.string.lbs),
                    String.valueOf(Math.round(weight / KG_PER_POUND)));
            weightBox.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        weightBox.setContentDescription(context.getString(R.string.set_weight_cont_desc));
        dialog.setPositiveButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    double entered = numberFormat.parse(weightBox.getText().toString()).doubleValue();
                    // units is read when OK is pressed. The pound box shows a rounded value, so
                    // pressing OK without editing can shift the weight slightly: 68.04 kg shows as
                    // 150 and is stored as 68.0388555.
                    double kg = units == 0 ? entered : entered * KG_PER_POUND;
                    // An entered 0 is refused with the same dialog as unparsable text, and the
                    // stored weight stays as it was.
                    if (kg <= 0) {
                        BriratecInfoDialog.showNumberFormatExceptionErrorDialog(context);
                    } else {
                        weight = kg;
                        listener.onWeightChanged(kg);
                    }
                } catch (ParseException e) {
                    BriratecInfoDialog.showNumberFormatExceptionErrorDialog(context);
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
