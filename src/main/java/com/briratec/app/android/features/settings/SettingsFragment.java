package com.briratec.app.android.features.settings;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.briratec.app.android.BuildConfig;
import com.briratec.app.android.AppRater;
import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.model.User;
import com.briratec.app.util.EmailValidator;

/**
 * Setting fragments base class
 * Contains some utility methods to help create different settings categories
 */
public abstract class SettingsFragment extends Fragment
{

	// for debug mode
	private int debugClickCount = 0;

	/**
	 * Chooses arg2 in pushChangesToServer: 0 when logging out, 1 otherwise.
	 */
	protected boolean isLogout = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		return inflater.inflate(R.layout.settings_layout, container, false);
	}

	// return a handle to the container layout in the scroll view
	@Override
	public LinearLayout getView()
	{
		// This returns the inner container, not the inflated root, so subclasses add entries to
		// it. It is null before onCreateView and after the view is destroyed.
		return super.getView() == null ? null: (LinearLayout)super.getView().findViewById(R.id.container);
	}

	// adds a view to the list container
	protected void addView(View entry) 
	{
		// Before the view exists this silently does nothing, so entries must be added after
		// onCreateView.
		if (getView() != null) {
			getView().addView(entry);
			getView().addView(makeLine());
		}
	}

	// returns a view that makes a horizontal line on the screen
	private View makeLine()
	{
		View line = new View(getActivity());

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, 2);

		// no indent before the line on acer builds
		int color = R.color.settings_divider;
		int leftmargin;
		// The switch is on a constant, so leftmargin is always 0.
		switch(BuildConfig.FLAVOR)
		{
			case "acer":
				leftmargin = 0;
				break;
			default:
				leftmargin = 20;
				break;
		}

		params.setMargins(leftmargin, 0, 0, 0);
		line.setLayoutParams(params);

		line.setBackgroundColor(getResources().getColor(color));

		return line;
	}

	// returns a gap with text
	protected View makeGap(String gapText)
	{
		TextView gap = new TextView(getActivity());

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, 90);

		params.setMargins(0, 0, 0, 0);
		gap.setLayoutParams(params);

		gap.setBackgroundColor(getResources().getColor(R.color.gallery_gray));
		gap.setText(gapText);
		gap.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

		float scale = getResources().getDisplayMetrics().density;
		// Converts 10dp to pixels, rounding to nearest: at density 2.0, 20.5 truncates to 20.
		int paddingLeft = (int) (10.0f * scale + 0.5f);	

		gap.setGravity(Gravity.CENTER_VERTICAL);
		gap.setPadding(paddingLeft, 0, 0, 0);

		return gap;
	}

	// a quick way to get a single entry layout
	protected RelativeLayout makeEntryTemplate()
	{
		// getView() is passed for layout params only. attachToRoot is false, so addView must add
		// the result.
		return (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.settings_entry, getView(), false);
	}

	// set settings entry header text
	protected void setEntryTitle(View entry, String title)
	{
		TextView entryText = (TextView)entry.findViewById(R.id.header_text);
		entryText.setText(title);
	}

	// sets setting entry details text
	protected void setEntryValue(View entry, String text, String contDesc)
	{
		TextView entryText = (TextView)entry.findViewById(R.id.detail_text);
		entryText.setVisibility(View.VISIBLE);
		entryText.setText(text);
		entryText.setContentDescription(contDesc);
	}

	// sets the icon on the left on the settings screen that identify an entry
	protected void setEntryIcon(View entry, int resource)
	{
		ImageView imageview = (ImageView)entry.findViewById(R.id.entry_icon);
		imageview.setImageResource(resource);
	}

	// goes to activity to push changes to the server
	protected void pushChangesToServer()
	{
		// Message.obtain reuses a pooled message instead of allocating one.
		Message msg = Message.obtain();
		msg.what = 1045;
		msg.arg1 = 0;
		if (this.isLogout) {
			msg.arg2 = 0;
		} else {
			msg.arg2 = 1;
		}

		((BriratecMainActivity)getActivity()).sendMessageToBackgroundService(msg);
	}

	@Override
	public void onStop()
	{
		// Pushes on every stop, before the base stop runs. Subclasses that override
		// pushChangesToServer send their own data here.
		pushChangesToServer();
		super.onStop();
	}

	// version entry
	protected View makeVersionEntry()
	{
		RelativeLayout version = makeEntryTemplate();

		setEntryTitle(version, getString(R.string.APP_SETTINGS_VERSION));
		try {
			setEntryValue(version, getActivity().getPackageManager().getPackageInfo(
					getActivity().getPackageName(), 0).versionName, getString(R.string.app_version_cont_desc));
		} catch (PackageManager.NameNotFoundException e) {
			// On failure the version row keeps its template text, because setEntryValue is never
			// reached.
			Log.e("fragment_APP_SETTINGS", e.getMessage(), e);
		}

		// debug mode for sandbox accounts, enabled after repeated clicks
		if(EmailValidator.isValidSandboxEmail(((BriratecMainActivity)getActivity()).getCurrentUser().getUsername())) {
			version.setClickable(true);
			version.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					debugClickCount++;
					// Clicks 5 to 9 show a countdown of 5 to 1, and the tenth click enables the
					// test fragment and restarts.
					if (debugClickCount == 10) {
						((BriratecMainActivity)getActivity()).enableTestFragmentAndRestart();
					} else if (debugClickCount >= 5) {
						Toast.makeText(getActivity(), 
								String.format("%d clicks until debug mode enabled", 10-debugClickCount), 
								Toast.LENGTH_SHORT).show();
					}

				}
			});
		}

		return version;
	}

	protected View makeRateEntry()
	{
		RelativeLayout rateApp = makeEntryTemplate();

		// The app name fills the placeholder in the rate_briratec string.
		setEntryTitle(rateApp, getString(R.string.rate_briratec, getString(R.string.app_name)));

		rateApp.setContentDescription(getString(R.string.rate_app_cont_desc));

		rateApp.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				AppRater.startRateActivity(getActivity());
			}
		});

		return rateApp;
	}

	protected User getCurrentUser() {
		// The host must be a BriratecMainActivity and the fragment must be attached, or the cast or
		// the call fails.
		return ((BriratecMainActivity)getActivity()).getCurrentUser();
	}
}
