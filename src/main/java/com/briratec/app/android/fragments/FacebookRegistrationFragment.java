package com.briratec.app.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.briratec.app.android.R;
import com.briratec.app.android.dialogs.BriratecInfoDialog;
import com.briratec.app.model.Profile;

/**
 * Asks a user who signed in with Facebook for what Facebook does not give: units, height and
 * weight. The hosting activity must implement OnFacebookRegistrationEntryCompleteListener.
 */
public class FacebookRegistrationFragment extends Fragment {

    public interface OnFacebookRegistrationEntryCompleteListener {
        /**
         * @param height       centimetres
         * @param weight       kilograms
         * @param strideLength centimetres, estimated from the height
         * @param units        0 metric, 1 imperial
         */
        void onFacebookRegistrationEntryComplete(double height, double weight, double strideLength, int units);
    }

    /**
     * One profile for the fragment's life, so entered values survive the view being created again
     * while the fragment lives.
     */
    private final Profile profile = new Profile();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.facebook_registration, container, false);

        // The form writes its values straight into profile, which the done button reads.
        new BodyMeasuresForm(v, profile);

        v.findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both measures are required; zero means not entered, as BodyMeasuresForm shows
                // it.
                if (profile.getHeight() <= 0 || profile.getWeight() <= 0) {
                    BriratecInfoDialog dialog = new BriratecInfoDialog(getActivity());
                    dialog.setWarningMode();
                    dialog.setMessage(R.string.LOGIN_ERROR_INVALID_DATA);
                    dialog.show();
                    return;
                }
                ((OnFacebookRegistrationEntryCompleteListener) getActivity()).onFacebookRegistrationEntryComplete(
                        profile.getHeight(), profile.getWeight(), profile.getStrideLength(), profile.getUnits());
            }
        });

        return v;
    }
}
