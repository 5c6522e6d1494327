/*
 * Builds a gallery of four app rows, each an inflated entry with icon, title and description,
 * whose click opens the link screen with a Bundle made by one of the getBundleFor methods. The
 * Bundle keys belong to AppLinkFragment, which reads them back to show the same icon, title and
 * descriptions and to finish the authorize URL with a token. After the rows are added, the
 * fragment registers itself with AppLinkUtil and applies row visibility at once through
 * onLinkedAppsLoaded, which hides rows whose app is not available.
 */
package com.briratec.app.android.fragments;

import static com.briratec.app.android.fragments.AppLinkFragment.BUNDLE_APP_TAG;
import static com.briratec.app.android.fragments.AppLinkFragment.BUNDLE_DESC_ONE;
import static com.briratec.app.android.fragments.AppLinkFragment.BUNDLE_DESC_TWO;
import static com.briratec.app.android.fragments.AppLinkFragment.BUNDLE_ICON;
import static com.briratec.app.android.fragments.AppLinkFragment.BUNDLE_LINK;
import static com.briratec.app.android.fragments.AppLinkFragment.BUNDLE_TITLE;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briratec.app.android.BuildConfig;
import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.model.User;
import com.briratec.app.rootUrl.RootUrl;
import com.briratec.app.util.AppLinkUtil;
import com.briratec.app.util.AppLinkUtil.LinkedApp;
import com.briratec.app.util.EnabledFeaturesUtil;

public class AppGalleryFragment extends Fragment implements AppLinkUtil.AppLinkUtilListener {

	public static final String FRAGMENT_TAG = "fragment_APP_GALLERY";
	/**
	 * Rows are kept as fields so onLinkedAppsLoaded can show or hide them; they are null until
	 * onCreateView sets them, so that callback must not run before then.
	 */
	private View mfpView, rkView, emView, wgView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.app_gallery_layout, container, false);
		// Rows are inflated against the root view but attached to this inner container, in the
		// order of the addView calls below.
		LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.container);

		// Each Bundle is built here, once per view creation, and captured by its row's click
		// listener, so strings and redirect URLs are read now and not at click time.
		mfpView = makeEntry(view, R.drawable.app_icon_mfp,
				R.string.MYFITNESSPAL_TITLE,
				getString(R.string.my_fitness_pal_description),
				getBundleForMyFitnessProfile());

		// The description string takes the app name as its only format argument.
		rkView = makeEntry(view, R.drawable.app_icon_rk, R.string.RUNKEEPER_TITLE,
				String.format(getString(R.string.run_keeper_description),
						getString(R.string.app_name)),
				getBundleForRunKeeper());

		emView = makeEntry(view, R.drawable.app_icon_em, R.string.EVERYMOVE_TITLE,
				getString(R.string.every_move_description),
				getBundleForEveryMove());

		// The current user from the hosting activity supplies the state value of this row's URL,
		// so the activity must be a BriratecMainActivity with a current user.
		wgView = makeEntry(view, R.drawable.app_icon_walgreens, R.string.WALGREENS_TITLE,
				getString(R.string.walgreens_description),
				getBundleForWalgreens(getActivity(),((BriratecMainActivity)getActivity()).getCurrentUser()));

		linearLayout.addView(mfpView);
		linearLayout.addView(rkView);
		linearLayout.addView(emView);
		linearLayout.addView(wgView);

		// Registering lets AppLinkUtil call back when linked-app data changes; the direct call
		// applies the availability known now instead of waiting for that callback.
		AppLinkUtil.setListener(this);
		onLinkedAppsLoaded();

		return view;
	}

	/**
	 * Inflates one row from a title resource and an already formatted description; the final
	 * bundle is captured by the click listener, which asks the main activity to switch to the
	 * APP_LINK fragment with that bundle as its arguments.
	 */
	private LinearLayout makeEntry(ViewGroup container, int drawableId, int titleId,
									String description, final Bundle bundle) {
		LinearLayout entry = (LinearLayout) getActivity().getLayoutInflater()
				.inflate(R.layout.app_gallery_entry, container, false);
		((ImageView) entry.findViewById(R.id.icon)).setImageResource(drawableId);
		((TextView) entry.findViewById(R.id.header)).setText(titleId);
		((TextView) entry.findViewById(R.id.description)).setText(description);
		entry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((BriratecMainActivity) getActivity()).
						switchToFragment(BriratecMainActivity.FragmentType.APP_LINK, bundle);
			}
		});
		return entry;
	}

	/**
	 * Arguments for the MY_FITNESS_PAL row: icon and title as resource ids, two description
	 * strings, the authorize URL and the tag that AppLinkFragment uses to choose its server URLs.
	 */
	private Bundle getBundleForMyFitnessProfile() {
		Bundle bundle = new Bundle();
		bundle.putInt(BUNDLE_ICON, R.drawable.app_icon_mfp);
		bundle.putInt(BUNDLE_TITLE, R.string.MYFITNESSPAL_TITLE);
		bundle.putString(BUNDLE_DESC_ONE, getString(R.string.mfp_desc_one));
		bundle.putString(BUNDLE_DESC_TWO, String.format(getString(R.string.mfp_desc_two),
				getString(R.string.app_name)));

        String redirectUri = RootUrl.getInstance().getUrlFromMap("MFP_redirect");

		// The state parameter is left as %s; AppLinkFragment.link fills it with String.format
		// using the token from its status check, so token abc gives state=abc.
		String url = "https://www.myfitnesspal.com/oauth2/authorize?client_id=YOUR_MFP_CLIENT_ID&scope=diary"+
				"&state=%s&display=mobile&redirect_uri="+redirectUri+"&access_type=offline&response_type=code";

		bundle.putString(BUNDLE_LINK, url);
		bundle.putString(BUNDLE_APP_TAG, AppLinkUtil.LinkedApp.MY_FITNESS_PAL.getTag());
		return bundle;
	}

	/**
	 * Same shape as the MY_FITNESS_PAL bundle, with both descriptions formatted with the app name
	 * and the %s in state filled later by AppLinkFragment.link.
	 */
	private Bundle getBundleForRunKeeper() {
		Bundle bundle = new Bundle();
		bundle.putInt(BUNDLE_ICON, R.drawable.app_icon_rk);
		bundle.putInt(BUNDLE_TITLE, R.string.RUNKEEPER_TITLE);
		bundle.putString(BUNDLE_DESC_ONE,
				String.format(getString(R.string.rk_desc_one), getString(R.string.app_name)));
		bundle.putString(BUNDLE_DESC_TWO,
				String.format(getString(R.string.rk_desc_two), getString(R.string.app_name)));

        String redirectUri = RootUrl.getInstance().getUrlFromMap("RK_redirect");

		String url = "https://runkeeper.com/apps/authorize?" +
				"client_id=YOUR_RUNKEEPER_CLIENT_ID&state=%s&response_type=code&redirect_uri="+redirectUri;

		bundle.putString(BUNDLE_LINK, url);
		bundle.putString(BUNDLE_APP_TAG, AppLinkUtil.LinkedApp.RUN_KEEPER.getTag());
		return bundle;
	}

	private Bundle getBundleForEveryMove() {
		Bundle bundle = new Bundle();
		bundle.putInt(BUNDLE_ICON, R.drawable.app_icon_em);
		bundle.putInt(BUNDLE_TITLE, R.string.EVERYMOVE_TITLE);
		bundle.putString(BUNDLE_DESC_ONE, getString(R.string.em_desc_one));
		bundle.putString(BUNDLE_DESC_TWO,
				String.format(getString(R.string.em_desc_two), getString(R.string.app_name)));

		String url;
		// Debug builds use a different app id path than every other build type; both get the same
		// token query appended below.
		if(BuildConfig.BUILD_TYPE.equals("debug")) {
			url = "https://everymove.org/appauth/YOUR_EVERYMOVE_DEV_APP_ID/externalauth?";
		} else {
			url = "https://everymove.org/appauth/YOUR_EVERYMOVE_APP_ID/externalauth?";
		}
		// Here the %s is the token parameter itself, so token abc ends the link with
		// externalauth?token=abc.
		url += "token=%s";
		bundle.putString(BUNDLE_LINK, url);
		bundle.putString(BUNDLE_APP_TAG, AppLinkUtil.LinkedApp.EVERY_MOVE.getTag());
		return bundle;
	}

    /**
     * Static, so it takes a Context for string lookup and the user whose id becomes the state
     * parameter. No BUNDLE_DESC_TWO is put, so AppLinkFragment blanks its second description when
     * not linked.
     */
    public static Bundle getBundleForWalgreens(Context context, User user) {
        Bundle bundle = new Bundle();
        bundle.putInt(BUNDLE_ICON, R.drawable.app_icon_walgreens);
        bundle.putInt(BUNDLE_TITLE, R.string.WALGREENS_TITLE);
        bundle.putString(BUNDLE_DESC_ONE, context.getString(R.string.WALGREENS_LINK));

        String clientId, redirectUri, scope, state;
        clientId = "YOUR_WALGREENS_CLIENT_ID";
        redirectUri = RootUrl.getInstance().getUrlFromMap("WG_redirect");
        scope = "steps";
        // This URL has no %s and ends with an empty transaction_id value, so AppLinkFragment
        // concatenates the token instead of formatting it in.
        state = String.valueOf(user.getBriratecUserId());

        // the transaction id is appended when linking
        String url =
                "https://www.walgreens.com/oauth/authorize.jsp?" +
                        "response_type=code&client_id=" + clientId +
                        "&redirect_uri=" + redirectUri +
                        "&scope=" + scope +
                        "&state=" + state +
                        "&channel=5" +
                        "&transaction_id="
                ;

        bundle.putString(BUNDLE_LINK, url);
        bundle.putString(BUNDLE_APP_TAG, AppLinkUtil.LinkedApp.WALGREENS.getTag());
        return bundle;
    }

	/**
	 * Listener callback, also called directly from onCreateView. Three rows follow their
	 * LinkedApp's isAvailable, while the last row is shown only when the configured vendor is
	 * WALGREENS.
	 */
	@Override
	public void onLinkedAppsLoaded() {
		mfpView.setVisibility(LinkedApp.MY_FITNESS_PAL.isAvailable() ? View.VISIBLE : View.GONE);
		rkView.setVisibility(LinkedApp.RUN_KEEPER.isAvailable() ? View.VISIBLE : View.GONE);
		emView.setVisibility(LinkedApp.EVERY_MOVE.isAvailable() ? View.VISIBLE : View.GONE);
		wgView.setVisibility(EnabledFeaturesUtil.getVendor() == EnabledFeaturesUtil.Vendor.WALGREENS ? View.VISIBLE : View.GONE);
	}
}
