/*
 * Shows one linkable app, chosen by the arguments Bundle that AppGalleryFragment builds, and lets
 * the user link or unlink it. On each resume it shows a progress dialog and asks the server,
 * through StriivRestService, for that app's status; the reply stores the access token, chooses
 * which of the link and unlink buttons is visible and sets the description text. Linking puts that
 * token into the stored link and opens it in the web view fragment, or for the WALGREENS tag in an
 * external activity. Unlinking posts to the app's unlink URL and goes back on success.
 */
package com.briratec.app.android.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.rest.BaseRestService;
import com.rest.IntentParams;
import com.rest.StriivRestService;
import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.dialogs.BriratecInfoDialog;
import com.briratec.app.android.dialogs.BriratecProgressDialog;
import com.briratec.app.android.receivers.ExtendedResultReceiver;
import com.briratec.app.constants.ServerConstants;
import com.briratec.app.manager.LoggingManager;
import com.briratec.app.model.User;
import com.briratec.app.rootUrl.RootUrl;
import com.briratec.app.util.AppLinkUtil;

import java.net.HttpURLConnection;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AppLinkFragment extends Fragment implements UpdatableFragment {

	public static final String FRAGMENT_TAG = "fragment_APP_LINK";

	/**
	 * Keys shared with AppGalleryFragment; icon and title hold resource ids, the others hold
	 * strings, and the link may contain one %s for the token.
	 */
	public static final String BUNDLE_ICON="bundle_icon", BUNDLE_TITLE="bundle_title",
			BUNDLE_DESC_ONE="bundle_desc_one", BUNDLE_DESC_TWO="bundle_desc_two",
			BUNDLE_LINK="bundle_link", BUNDLE_APP_TAG="bundle_app_tag";

	/**
	 * Created with the fragment, so it binds to the creating thread's looper and the result
	 * receivers' callbacks, which touch views, are posted there.
	 */
	private final Handler handler = new Handler();
	private BriratecProgressDialog progressDialog;

	private int titleId;
	/**
	 * Set from getArguments in onCreate and possibly merged into by setNewArguments; later methods
	 * read this field rather than getArguments.
	 */
	private Bundle arguments;
	/**
	 * accessToken stays null until a status reply holds the tag's token key, and link only logs an
	 * error until then.
	 */
	private String accessToken, appTag;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		arguments = getArguments();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.app_link_layout, container, false);
		((ImageView) layout.findViewById(R.id.icon)).setImageResource(arguments.getInt(BUNDLE_ICON));
		// Kept because onActivityCreated uses it as the screen title and setText formats it into
		// the linked texts; it is 0 when the key is missing.
		titleId = arguments.getInt(BUNDLE_TITLE, 0);
		((TextView) layout.findViewById(R.id.link_with)).setText(titleId);
		return layout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// appTag and progressDialog must be set here, before onResume calls checkStatus, which
		// uses both.
		appTag = arguments.getString(BUNDLE_APP_TAG);
		progressDialog = new BriratecProgressDialog(getActivity());		
		((BriratecMainActivity)getActivity()).setFragmentTitle(titleId);
		getView().findViewById(R.id.link_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				link();
			}
		});

		getView().findViewById(R.id.unlink_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				unlink();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Status is checked again on every resume, so coming back from the web view or browser
		// refreshes the buttons and the token.
		checkStatus();
	}

	@Override
	public void setNewArguments(Bundle b) {

		// Keys in b overwrite matching keys of the current Bundle and other existing keys stay; a
		// null b changes nothing.
		if (arguments != null && b != null) {
			arguments.putAll(b);
		} else if (b != null) {
			arguments = b;
		}
	}

	/**
	 * Picks the status URL by tag, then sends a GET carrying the user's credentials; the dialog is
	 * dismissed on the unknown-tag path here and otherwise in the reply callback.
	 */
	private void checkStatus() {
		progressDialog.setMessage(R.string.checking_connectivity);
		progressDialog.show();
		String url;
		if (appTag.equals(AppLinkUtil.LinkedApp.WALGREENS.getTag())) {
			url = RootUrl.getInstance().getUrlFromMap("get_WG_status");
		} else if (appTag.equals(AppLinkUtil.LinkedApp.MY_FITNESS_PAL.getTag())) {
			url = RootUrl.getInstance().getUrlFromMap("get_MFP_status");
		} else if (appTag.equals(AppLinkUtil.LinkedApp.RUN_KEEPER.getTag())) {
			url = RootUrl.getInstance().getUrlFromMap("get_RK_status");
		} else if (appTag.equals(AppLinkUtil.LinkedApp.EVERY_MOVE.getTag())) {
			url = RootUrl.getInstance().getUrlFromMap("get_EM_status");
		} else {

			Exception e = new IllegalStateException("invalid appTag:"+appTag);
			Crashlytics.getInstance().core.logException(e);
			Log.e(FRAGMENT_TAG, "problem in checkStatus()", e);
			progressDialog.dismiss();
			return;
		}

		// Runs when the service replies. Only HTTP 200 is parsed; other codes are logged and the
		// buttons keep their current state.
		ExtendedResultReceiver resultReceiver = new ExtendedResultReceiver(handler, getActivity()) {
			@Override
			public void onReceiveValidResult(int resultCode, Bundle resultData) {
				progressDialog.dismiss();
				switch (resultCode) {

					case HttpURLConnection.HTTP_OK:
						try {
							String jsonAsString = BaseRestService.getResponseStringFromBundle(resultData);
							JSONObject jsonObject = new JSONObject(jsonAsString);

							// The token key name depends on the tag; a reply without it leaves any
							// earlier token in place.
							if (jsonObject.has(ServerConstants.getAccessTokenKey(appTag))) {
								accessToken = jsonObject.getString(ServerConstants.getAccessTokenKey(appTag));
							}

							// A reply without linked, or JSON that fails to parse below, leaves
							// buttons and text unchanged.
							if (jsonObject.has("linked")) {
								boolean linked = jsonObject.getBoolean("linked");

								if (linked) {
									setUnlinkButtonVisible();
								} else {
									setLinkButtonVisible();
								}

								setText(linked);

								// Only the WALGREENS status is copied into AppLinkUtil.
								if (appTag.equals(AppLinkUtil.LinkedApp.WALGREENS.getTag())) {
									AppLinkUtil.setLinkedToWalgreens(linked);
								}
							}

						} catch (JSONException e) {
							Crashlytics.getInstance().core.logException(e);
							Log.e(FRAGMENT_TAG, "problem getting status", e);
						}
						break;
					default:
						Log.e(FRAGMENT_TAG, "couldnt get status for " + appTag.toString() + ", httpCode:" + resultCode);
				}
			}
		};

		IntentParams intentParams = new IntentParams.Builder(getActivity(), url, resultReceiver)
				.cls(StriivRestService.class)
				.build();

		Intent intent = StriivRestService.buildGetIntent(intentParams);

		User user = ((BriratecMainActivity)getActivity()).getCurrentUser();
		// Adds the current user's id, expiry and access token to the request intent.
		intent = StriivRestService.addUserFields(intent, user.getBriratecUserId(), user.getExpires(),
				user.getUserAccessToken());

		getActivity().startService(intent);
	}

	/**
	 * Builds the final link: the WALGREENS link ends in transaction_id= so the token is appended,
	 * giving transaction_id=abc for token abc, while every other link has one %s that
	 * String.format replaces.
	 */
	private void link() {
		if (accessToken != null) {
			HashMap<String, String> logParams = new HashMap<String, String>();
			logParams.put("type", "linking " + appTag);
			LoggingManager.logEvent(LoggingManager.LOGEVENT.APP_GALLERY, logParams);

			String inputLink = arguments.getString(BUNDLE_LINK);
			String link;

			if (appTag.equals(AppLinkUtil.LinkedApp.WALGREENS.getTag())) {
				link = inputLink + accessToken;
			} else {
				link = String.format(inputLink, accessToken);
			}

			Bundle bundle = new Bundle();
			bundle.putString(BriratecWebViewFragment.BUNDLE_URI,link);
			bundle.putString(BriratecWebViewFragment.BUNDLE_TITLE_STRING,
					getString(arguments.getInt(BUNDLE_TITLE)));

			if (appTag.equals(AppLinkUtil.LinkedApp.WALGREENS.getTag())) {
				bundle.putBoolean(BriratecMainActivity.SHOW_MENU,false);
			}

			// The WALGREENS link opens through ACTION_VIEW in another activity; the others load in
			// the in-app web view fragment through the main activity.
			if (appTag.equals(AppLinkUtil.LinkedApp.WALGREENS.getTag())) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
				startActivity(i);
			} else {
				((BriratecMainActivity) getActivity()).
						switchToFragment(BriratecMainActivity.FragmentType.WEB_VIEW, bundle);
			}
		} else {
			Log.e(FRAGMENT_TAG, "no access token in AppLinkFragment");
		}
	}

	/**
	 * Unlike link, this does not need the access token; it posts an empty payload with the user's
	 * credentials to the tag's unlink URL.
	 */
	private void unlink() {

		HashMap<String, String> logParams = new HashMap<String, String>();
		logParams.put("type", "unlinking " + appTag);
		LoggingManager.logEvent(LoggingManager.LOGEVENT.APP_GALLERY, logParams);
		progressDialog.setMessage(R.string.unlinking);
		progressDialog.show();

		String url;
		if (appTag.equals(AppLinkUtil.LinkedApp.WALGREENS.getTag())) {
			url = RootUrl.getInstance().getUrlFromMap("post_WG_unlink");
		} else if (appTag.equals(AppLinkUtil.LinkedApp.MY_FITNESS_PAL.getTag())) {
			url = RootUrl.getInstance().getUrlFromMap("post_MFP_unlink");
		} else if (appTag.equals(AppLinkUtil.LinkedApp.RUN_KEEPER.getTag())) {
			url = RootUrl.getInstance().getUrlFromMap("post_RK_unlink");
		} else if (appTag.equals(AppLinkUtil.LinkedApp.EVERY_MOVE.getTag())) {
			url = RootUrl.getInstance().getUrlFromMap("post_EM_unlink");
		} else {
			Exception e = new IllegalStateException("invalid appTag:"+appTag);
			Crashlytics.getInstance().core.logException(e);
			Log.e(FRAGMENT_TAG, "problem in unlink()", e);
			progressDialog.dismiss();
			return;
		}

		final ExtendedResultReceiver resultReceiver = new ExtendedResultReceiver(handler, getActivity()) {
			@Override
			public void onReceiveValidResult(int resultCode, Bundle resultData) {
				progressDialog.dismiss();
				switch (resultCode) {

					case HttpURLConnection.HTTP_OK:
						// The reply can arrive after the view or activity is gone, hence the null
						// checks before touching either.
						if (getView() != null) {
							getView().findViewById(R.id.unlink_button).setVisibility(View.GONE);
						}

						if (appTag.equals(AppLinkUtil.LinkedApp.WALGREENS.getTag())) {
							AppLinkUtil.setLinkedToWalgreens(false);
						}

						// On success the screen is left through back, so the link button is never
						// shown here.
						if (getActivity() != null) {
							((BriratecMainActivity) getActivity()).pressBackButton();
						}
						break;

					// Any non-200 code shows an error dialog and leaves both buttons as they were.
					default:
						if (getActivity() != null) {
							BriratecInfoDialog.showErrorDialog(
									getActivity(), R.string.error, getString(R.string.unlink_failed), false);
						}
						Log.e(FRAGMENT_TAG, "failure to unlink, http code:" + resultCode);
				}
			}
		};

		IntentParams intentParams = new IntentParams.Builder(getActivity(), url, resultReceiver)
				.cls(StriivRestService.class)
				.payload("")
				.build();

		Intent intent = StriivRestService.buildPostIntent(intentParams);
		User user  = ((BriratecMainActivity)getActivity()).getCurrentUser();
		intent = StriivRestService.addUserFields(intent, user.getBriratecUserId(), user.getExpires(),
				user.getUserAccessToken());

		getActivity().startService(intent);
	}

	/**
	 * Not linked: show the argument descriptions, blanking the second when its key is absent.
	 * Linked: format the already-linked strings with the app name and this screen's title.
	 */
	private void setText(boolean linked) {
		if (getView() != null) {
			if (!linked) {
				((TextView) getView().findViewById(R.id.description_one)).setText(arguments.getString(BUNDLE_DESC_ONE));
				if (arguments.containsKey(BUNDLE_DESC_TWO)) {
					((TextView) getView().findViewById(R.id.description_two)).setText(arguments.getString(BUNDLE_DESC_TWO));
				} else {
					((TextView) getView().findViewById(R.id.description_two)).setText("");
				}
			} else {
				((TextView) getView().findViewById(R.id.description_one)).
						setText(String.format(getString(R.string.already_linked_one),
								getString(R.string.app_name),getString(titleId)));
				((TextView) getView().findViewById(R.id.description_two)).
						setText(String.format(getString(R.string.already_linked_two),getString(titleId)));

			}
		}
	}

	/**
	 * The two helpers keep exactly one of the link and unlink buttons visible, and do nothing when
	 * the view is gone.
	 */
	private void setLinkButtonVisible() {

		if (getView() != null) {
			getView().findViewById(R.id.link_button).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.unlink_button).setVisibility(View.GONE);
		}
	}

	private void setUnlinkButtonVisible() {
		if (getView() != null) {
			getView().findViewById(R.id.link_button).setVisibility(View.GONE);
			getView().findViewById(R.id.unlink_button).setVisibility(View.VISIBLE);
		}
	}
}
