/*
 * Shows the partner rewards screen, built in code as a vertical layout with a title, subtitle,
 * description and one full-width button. onCreateView only creates the views. onResume fills the
 * description and button from AppLinkUtil's link state, so that text is missing until the first
 * resume. When linked, the button opens the partner page from a string resource. When not linked,
 * it asks BriratecMainActivity to switch to the app link fragment.
 */
package com.briratec.app.android.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.R;
import com.briratec.app.util.AppLinkUtil;

/**
 * The partner pharmacy's rewards screen, opened from its tile. Linked, it explains the estimated
 * points and opens the partner's site for the real total; not linked, it offers linking, which
 * goes through the partner's link screen.
 */
public class WalgreensFragment extends Fragment {

    private TextView description;
    private Button button;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setBackgroundColor(0xFFFFFFFF);
        // 24 dp turned into pixels: at density 3.0 this is 72 pixels on each side of the layout,
        // and also above and below the description.
        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);

        TextView title = new TextView(getActivity());
        title.setText(R.string.WALGREENS_TITLE);
        title.setTextColor(0xFFD32F2F);
        // Sizes given to setTextSize without a unit are in sp, so they follow the user's font
        // scale.
        title.setTextSize(26);
        layout.addView(title);

        TextView subtitle = new TextView(getActivity());
        subtitle.setText(R.string.balance_rewards);
        subtitle.setTextColor(0xFF212121);
        subtitle.setTextSize(18);
        layout.addView(subtitle);

        description = new TextView(getActivity());
        description.setTextColor(0xFF555555);
        description.setTextSize(15);
        description.setPadding(0, padding, 0, padding);
        layout.addView(description);

        button = new Button(getActivity());
        button.setTextColor(0xFFFFFFFF);
        button.setBackgroundResource(R.drawable.button_walgreens);
        // Match parent width, so the button spans the layout minus its padding.
        layout.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return layout;
    }

    /**
     * The link state is read on every resume, so coming back from linking shows the new state.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (AppLinkUtil.isLinkedToWalgreens()) {
            description.setText(R.string.estimated_points_disclosure);
            button.setText(R.string.check_total_points);
            // Each resume replaces the listener, so the button always acts on the state just read.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ACTION_VIEW with the parsed address lets the system pick the app that opens
                    // it.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.WALGREENS_BUTTON_URL))));
                }
            });
        } else {
            description.setText(R.string.click_for_walgreens_details);
            button.setText(R.string.WALGREENS_LINK);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BriratecMainActivity activity = (BriratecMainActivity) getActivity();
                    // The bundle is the one the app gallery screen builds for this partner, from
                    // the activity and its current user.
                    activity.switchToFragment(BriratecMainActivity.FragmentType.APP_LINK,
                            AppGalleryFragment.getBundleForWalgreens(activity, activity.getCurrentUser()));
                }
            });
        }
    }
}
