package com.briratec.app.android.fragments;

import android.view.View;
import android.widget.TextView;

import com.briratec.app.android.R;
import com.briratec.app.android.listeners.HeightClickListener;
import com.briratec.app.android.listeners.WeightClickListener;
import com.briratec.app.model.Profile;
import com.briratec.app.util.WeightsAndMeasuresUtil;

/**
 * The units, height and weight part of the sign-up forms (views buttonMetric, buttonImperial,
 * height_display, weight_display): tapping a measure opens its input in the chosen units, and the
 * values go into the profile, in centimetres and kilograms. A measure not entered yet shows its hint.
 */
class BodyMeasuresForm {

    private final Profile profile;
    private final View metricButton;
    private final View imperialButton;
    private final TextView heightDisplay;
    private final TextView weightDisplay;
    private final HeightClickListener heightClickListener;
    private final WeightClickListener weightClickListener;

    BodyMeasuresForm(View form, Profile formProfile) {
        profile = formProfile;
        metricButton = form.findViewById(R.id.buttonMetric);
        imperialButton = form.findViewById(R.id.buttonImperial);
        heightDisplay = (TextView) form.findViewById(R.id.height_display);
        weightDisplay = (TextView) form.findViewById(R.id.weight_display);

        // Each change is stored first and then redrawn with show(), so the listeners' units and
        // the shown text follow the profile.
        heightClickListener = new HeightClickListener(new HeightClickListener.HeightChangedListener() {
            @Override
            public void onHeightChanged(double height) {
                profile.setHeight(height);
                show();
            }
        });
        weightClickListener = new WeightClickListener(new WeightClickListener.WeightChangedListener() {
            @Override
            public void onWeightChanged(double weight) {
                profile.setWeight(weight);
                show();
            }
        });
        heightDisplay.setOnClickListener(heightClickListener);
        weightDisplay.setOnClickListener(weightClickListener);

        metricButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the units change; the stored centimetres and kilograms stay as they are and
                // are shown again in the new units.
                profile.setUnits(0);
                show();
            }
        });
        imperialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                profile.setUnits(1);
                show();
            }
        });
        // Draws the start state, so a profile that already has values shows them and the right
        // button starts disabled.
        show();
    }

    /** Shows the profile's measures in its units; the chosen units' button is the disabled one. */
    private void show() {
        int units = profile.getUnits();
        metricButton.setEnabled(units != 0);
        imperialButton.setEnabled(units == 0);
        // The listeners get the current units and value, so the input they open starts from them.
        heightClickListener.update(units, profile.getHeight());
        weightClickListener.update(units, profile.getWeight());
        // A value of zero or less counts as not entered; the empty text lets the view's hint show.
        heightDisplay.setText(profile.getHeight() > 0
                ? WeightsAndMeasuresUtil.getHeightString(heightDisplay.getContext(), units, profile.getHeight()) : "");
        weightDisplay.setText(profile.getWeight() > 0
                ? WeightsAndMeasuresUtil.getWeightString(weightDisplay.getContext(), units, profile.getWeight()) : "");
    }
}
