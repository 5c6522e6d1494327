/*
 * Displays a charts HTML page in a WebView and fills it with the user's data by loading
 * javascript: URLs into it. The page comes either from the app's assets or from a local file that
 * is refreshed through DownloadService. When the page finishes loading, WebClient.onPageFinished
 * sends section, translation, goal, activity, heart rate, sleep and journal data. Each data load
 * first shows any cached string from ChartCacheManager, then replaces it when the service replies.
 * The page calls back through JSBridge to set the popup menu's options and to record the selected
 * chart entry, which the LOG option passes to the journal editor. The saveWebView flag keeps the
 * same WebView alive across that trip, so the page does not have to be loaded again.
 */
package com.briratec.app.android.charts;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.rest.StriivRestService;
import com.briratec.app.android.BuildConfig;
import com.briratec.app.android.DependencyInjector;
import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.customviews.ChartPopupMenu;
import com.briratec.app.android.dialogs.BriratecProgressDialog;
import com.briratec.app.android.features.journal.JournalEditFragment;
import com.briratec.app.android.receivers.DownloadResultReceiver;
import com.briratec.app.android.receivers.ExtendedResultReceiver;
import com.briratec.app.android.receivers.HeartRateReceiver;
import com.briratec.app.api.APIAccessUtil;
import com.briratec.app.api.APIResponseParser;
import com.briratec.app.api.HeartRateRetriever;
import com.briratec.app.model.ActivityData;
import com.briratec.app.model.Motion;
import com.briratec.app.model.User;
import com.briratec.app.rootUrl.RootUrl;
import com.briratec.app.services.DownloadService;
import com.briratec.app.util.EnabledFeaturesUtil;
import com.briratec.app.util.SharedPreferencesUtil;
import com.briratec.app.util.WeightsAndMeasuresUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the web charts page (webcharts.html) and feeds it chart data
 * through javascript calls on the page.
 */
public class ChartFragment extends Fragment implements HeartRateReceiver {
    /**
     * Bundle key holding the ChartActivityType ordinal; getBundleForChart writes it and onCreate
     * reads it.
     */
    private static final String INTENT_TYPE = "webchart_type";
    /**
     * Used both to locate the page through chartUtil and as the file name given to
     * DownloadService.
     */
    private static final String FILE_NAME = "webcharts.html";
    public static final String FRAGMENT_TAG = "fragment_CHART";

    private ChartPopupMenu menu;
    private int chartTypeResId;
    private WebView webChartsView;
    private BriratecProgressDialog dialog;
    /**
     * Set false when a page starts loading and true when it finishes; onPageFinished sends data
     * only while it is true.
     */
    private boolean loadingFinished = true;
    private boolean redirect = false;
    /**
     * Set by the LOG option. While true, onDestroyView detaches the web view instead of destroying
     * it, onCreateView puts it back, and onActivityCreated reloads only journal data and then
     * clears the flag.
     */
    private boolean saveWebView; //for when coming back from the journal edit fragment.

    private User me;
    private ChartUtil chartUtil;
    private File webChartsHtmlFile;
    private ActivityData activityData;
    private ChartCacheManager cacheManager;
    /**
     * Passed to both result receivers so that their callbacks are posted to this handler's thread.
     */
    private final Handler handler = new Handler();
    /**
     * Holds the last entry the page reported through JSBridge.setCurrentEntry; while it is empty,
     * LOG opens the journal editor without an entries argument.
     */
    private JSONObject currentlySelectedChartEntry = new JSONObject();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // getBundleForChart does not write "user", so the caller must add it. Most data methods
        // use me without a null check.
        me = (User) args.getSerializable("user");

        // A missing type falls back to STEP's ordinal, and an out-of-range ordinal throws. Because
        // ordinals follow enum order, getBundleForChart(STEP) stores STEP.ordinal(), and
        // values()[that] gives STEP back.
        ChartActivityType chartActivityType = ChartActivityType.values()[args.getInt(INTENT_TYPE, ChartActivityType.STEP.ordinal())];
        chartTypeResId = chartActivityType.getSectionStringId();

        Activity activity = getActivity();
        // The host activity must implement DependencyInjector; any other host fails here at
        // creation time.
        if (activity instanceof DependencyInjector) {
            chartUtil = ((DependencyInjector) activity).getChartUtil();
        } else {
            throw new IllegalStateException("ChartFragment cannot acquire dependency ChartUtil");
        }
        // The path may point into android_asset (see onActivityCreated) or to a file on storage.
        webChartsHtmlFile = chartUtil.getChartsHtmlFile(activity, FILE_NAME);
        cacheManager = new ChartCacheManager(activity);
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(FRAGMENT_TAG, "onCreateView");
        View view = inflater.inflate(R.layout.tips_view, container, false);
        // A kept view exists only if LOG set saveWebView and onDestroyView detached the view
        // rather than destroying it.
        if(saveWebView && webChartsView != null) {
            //Reuse the web view kept when leaving for the journal editor
            replaceWebView((ViewGroup) view);
        } else {
            webChartsView = (WebView) view.findViewById(R.id.tipsWebview);
            webChartsView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            // Scripts call methods of the name "BriratecBridge". These calls arrive off the UI
            // thread, which is why JSBridge posts its view changes to runOnUiThread.
            webChartsView.addJavascriptInterface(new JSBridge(getActivity().getApplicationContext()), "BriratecBridge");
            // The page reports its available views through BriratecBridge.setChartViews. That call
            // fills the popup menu.
            webChartsView.loadUrl("javascript: (function() {"
                    + "var views = Briratec.getAvailableViews();"
                    + " BriratecBridge.setChartViews(views);"
                    + "})()");
        }
        // Sets the starting visibility; the page later calls JSBridge.setVisible to show the view.
        chartUtil.setVisibilityOnCreate(webChartsView);
        return view;
    }

    /**
     * Puts the kept web view at the placeholder's child index, so the layout order stays the same.
     * Only the first match is replaced. The kept view must have no parent, which onDestroyView
     * ensures by removing it.
     */
    private void replaceWebView(ViewGroup view) {
        for(int i = 0; i < view.getChildCount(); i++) {
            View child = view.getChildAt(i);
            if(child.getId() == R.id.tipsWebview) {
                view.removeViewAt(i);
                view.addView(webChartsView, i);
                break;
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // setMenuOptions uses menu, so the menu must exist before the page can answer
        // setChartViews.
        setUpMenu();
        // On a reused web view the page is already loaded, so this fills the newly built menu with
        // the page's current views.
        webChartsView.loadUrl("javaScript: (function() {"
            + "var views = Briratec.getAvailableViews();" +
            " BriratecBridge.setChartViews(views);"
         + "})()");
        dialog = new BriratecProgressDialog(getActivity());
        Log.d(FRAGMENT_TAG, "loading briratec web charts");
        dialog.setTitle(R.string.status);
        dialog.setMessage(R.string.loading_charts);
        if(!saveWebView) {
            Log.d(FRAGMENT_TAG, "webChartsHtmlFile = " + webChartsHtmlFile);
            // Asset paths are recognised only by this prefix, because File.exists cannot see files
            // inside assets.
            boolean fileIsAnAsset = webChartsHtmlFile.toString().startsWith("android_asset");
            // A local copy is loaded at once, and a download still starts for non-asset pages. On
            // a 200 reply, setUpWebCharts runs again and loads the new file. Asset pages are never
            // downloaded.
            if (webChartsHtmlFile.exists() || fileIsAnAsset) {
                setUpWebCharts();
            }
            if (!fileIsAnAsset) {
                downloadChartHtml();
            }
            // Dismissed by onPageFinished, or by a failed download when no local file exists.
            dialog.show();
        } else {
            loadChartData(ChartCacheType.JOURNAL); //Reload data points from user journal entries
            saveWebView = false;
        }
    }

    @Override
    public void onDestroyView() {
        Log.d(FRAGMENT_TAG, "onDestroyView");
        // The dialog is dismissed and cleared so that onPageFinished, which can run after this
        // point, skips dismissing it.
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = null;
        super.onDestroyView();
        //destroy webview
        menu.dismiss();
        // A destroyed web view cannot be used again; the next onCreateView builds a fresh one.
        if(!saveWebView) {
            webChartsView.stopLoading();
            webChartsView.destroy();
        } else {
            ((ViewGroup) webChartsView.getParent()).removeView(webChartsView);
            Log.d(FRAGMENT_TAG, "webChartsView to be used upon return to ChartFragment, don't destroy");
        }
        ((BriratecMainActivity) getActivity()).swipeToOpenMenu(true);
    }

    /**
     * Stores only the chart type; the caller adds the "user" entry.
     */
    public static Bundle getBundleForChart(ChartActivityType type) {
        Bundle args = new Bundle();
        args.putInt(INTENT_TYPE, type.ordinal());
        return args;
    }

    /**
     * menu is null until onActivityCreated has run.
     */
    public void dismissMenu() {
        if(menu != null) {
            menu.dismiss();
        }
    }

    //Called before downloading data from the server and charts from the website
    private void setUpMenu() {
        Log.d(FRAGMENT_TAG, "setting up menu");
        menu = new ChartPopupMenu(getActivity());
        // DAY and WEEK tell the page to switch to its "daily" or "weekly" view, then close the
        // menu.
        menu.setOnOptionClicked(ChartPopupMenu.Option.DAY, new ChartPopupMenu.OptionClickListener() {
            @Override
            public void onOptionClicked() {
                Log.d(FRAGMENT_TAG, "DAY CLICKED");
                webChartsView.loadUrl("javascript: (function() {"
                        + "Briratec.setCurrentView(\"daily\")"
                        + "})()");
                menu.dismiss();
            }
        });
        menu.setOnOptionClicked(ChartPopupMenu.Option.WEEK, new ChartPopupMenu.OptionClickListener() {
            @Override
            public void onOptionClicked() {
                Log.d(FRAGMENT_TAG, "WEEK CLICKED");
                webChartsView.loadUrl("javascript: (function() {"
                        + "Briratec.setCurrentView(\"weekly\")"
                        + "})()");
                menu.dismiss();
            }
        });
        //pop up the menu when the calendar button on the main menu is pressed.
        final View calendarMenu = getActivity().findViewById(BriratecMainActivity.RightButton.CALENDAR.getViewId());
        // If the activity has no calendar button, nothing is attached here and the menu cannot be
        // opened this way.
        if (calendarMenu != null) {
            calendarMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //asks the page which views (such as daily and weekly) are available
                    webChartsView.loadUrl("javascript: (function() {"
                            + "Briratec.getAvailableViews();"
                            + "})()");
                    // Pressing the button toggles the dropdown: it opens when hidden and closes
                    // when showing.
                    if (!menu.isShowing()) {
                        menu.showAsDropDown(calendarMenu);
                    } else {
                        menu.dismiss();
                    }
                }
            });
        }
        menu.setOnOptionClicked(ChartPopupMenu.Option.LOG, new ChartPopupMenu.OptionClickListener() {
            @Override
            public void onOptionClicked() {
                menu.dismiss();
                // Set before switching fragments, so that when this view is torn down the web view
                // is kept, not destroyed.
                saveWebView = true;
                Bundle bundle = new Bundle();
                // An empty JSONObject has length 0, so no entries argument is added.
                if (currentlySelectedChartEntry.length() > 0) {
                    bundle.putString(JournalEditFragment.ARG_JOURNAL_ENTRIES, currentlySelectedChartEntry.toString());
                }
                ((BriratecMainActivity) getActivity()).switchToFragment(
                    BriratecMainActivity.FragmentType.CHART_JOURNAL_EDIT, bundle
                );
            }
        });
    }

    private void downloadChartHtml() {
        DownloadResultReceiver receiver = new DownloadResultReceiver(handler, getActivity()) {
            @Override
            public void onReceiveValidResult(int resultCode, final Bundle resultData) {
                // A 200 result loads the newly received file; 404, 503, 520 and other codes are
                // only logged.
                switch (resultCode) {
                    case 200:
                        Log.i(FRAGMENT_TAG, "case 200 on download chart");
                        setUpWebCharts();
                        break;
                    case 404:
                        Log.w(FRAGMENT_TAG, "Malformed url, download failed");
                        break;
                    case 503:
                        Log.w(FRAGMENT_TAG, "Socket timed out when downloading file.");
                        break;
                    case 520:
                        Log.w(FRAGMENT_TAG, "IO exception was caught when downloading file");
                        break;
                    default:
                        Log.w(FRAGMENT_TAG, "Failed with unknown code: " + resultCode);
                        break;
                }
                // With no page kept from an earlier run, a failed download leaves nothing to load.
                if (resultCode != 200 && !webChartsHtmlFile.exists() && dialog != null) {
                    dialog.dismiss();
                }
            }
        };

        // The request takes the form base URL + "?app_bundle_id=<package name>&os_version=<Android
        // release>".
        String webChartsUrl = RootUrl.getInstance().getUrlFromMap("get_webcharts")
                + "?app_bundle_id=" + getActivity().getPackageName() + "&os_version=" + Build.VERSION.RELEASE;
        Log.d(FRAGMENT_TAG, "webChartsUrl = " + webChartsUrl);

        SharedPreferences prefs = getActivity().getSharedPreferences("user", Activity.MODE_PRIVATE);
        // The stored etag for "webcharts" is given to the download service, together with the same
        // key and file name.
        String webChartsEtag = SharedPreferencesUtil.getEtag(prefs, "webcharts");
        Intent intent = DownloadService.buildGetIntent(getActivity(), DownloadService.class, webChartsUrl, receiver,
                webChartsEtag, FILE_NAME, "webcharts");

        getActivity().startService(intent);
    }

    //Loads the charts html file (from assets or after it has been downloaded) into the web view.
    //Links to web pages are opened in the browser.
    @SuppressLint("SetJavaScriptEnabled")
    private void setUpWebCharts() {
        // This also runs from the download callback, which can arrive after the fragment has been
        // detached.
        if (isAdded() && getActivity() != null) {
            webChartsView.setWebViewClient(new WebClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                    if (url.startsWith("https://") || url.startsWith("http://")) {
                        Log.d(FRAGMENT_TAG, String.format("Overriding url %s", url));
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        ChartFragment.this.startActivity(i);
                        return true;
                    }
                    return false;
                }
            });

            // JavaScript must be on for both the page and the javascript: URLs. LOAD_NO_CACHE
            // makes a newly downloaded file show its new content.
            webChartsView.getSettings().setJavaScriptEnabled(true);
            webChartsView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            Log.d(FRAGMENT_TAG, "loading main chart from file");
            webChartsView.loadUrl("file:///" + webChartsHtmlFile);
            ((BriratecMainActivity) getActivity()).swipeToOpenMenu(false);
            if (me != null) {
                // createRefreshJavascript uses this for ACTIVITY data; it stays null if me is
                // null.
                activityData = me.getMotionState().getActivityData(Motion.ActivityType.ACTIVITY_TYPE_DAILY);
            }
        }
    }

    /**
     * Called from onPageFinished for every flavor except "acer". For "acer", it is called after
     * sleep data arrives.
     */
    private void setSectionData() {
        String activityType = getString(chartTypeResId);

        int units = me.getProfile().getUnits();
        webChartsView.loadUrl("javascript:"
                + chartUtil.getSectionsDataString(activityType, getLocaleString(), units));
    }

    /**
     * Builds a language tag. For example, en with country US gives "en-US", pt with no country
     * gives "pt-PT", zh with no country gives "zh-TR", and fr with no country stays "fr".
     */
    private String getLocaleString() {
        Locale loc = Locale.getDefault();
        String language = loc.getLanguage();
        String country = loc.getCountry();
        String cultureString = language;
        if(country != null && country.length() > 0) {
            cultureString += "-" + country;
        } else {
            switch(language) {
                case "pt":
                    cultureString += "-PT";
                    break;
                case "zh":
                    cultureString += "-TR";
                    break;
            }
        }
        return cultureString;
    }

    //Loads the chart data from the cache, then requests fresh data from the service.
    private void loadChartData(final ChartCacheType type) {
        // Skips the load once the fragment has no activity.
        if(getActivity() == null) {
            return;
        }

        // An empty string means nothing is cached. When a cached string exists, the page shows it
        // at once, and the service reply replaces it later.
        String responseBody = cacheManager.loadDataString(type);
        if(responseBody.length() > 0) {
            webChartsView.loadUrl("javascript:" + createRefreshJavascript(type, responseBody));
        }

        ExtendedResultReceiver receiver = new ExtendedResultReceiver(handler, getActivity()) {
            @Override
            public void onReceiveValidResult(int rCode, Bundle resultData) {
                if (rCode == 200) {
                    String responseBody = StriivRestService.getResponseStringFromBundle(resultData);
                    try {
                        // If conversion fails, the unconverted body is still cached and sent to
                        // the page.
                        responseBody = APIResponseParser.convertChartResponse(responseBody);
                    } catch (final JSONException ex) {
                        Log.e(FRAGMENT_TAG, "problem converting chart response into usable format", ex);
                        Crashlytics.getInstance().core.logException(ex);
                    }
                    cacheManager.saveDataString(type, responseBody);
                    // The cache is updated even when the fragment is no longer attached; only the
                    // page update is skipped.
                    if(isAdded()) {
                        webChartsView.loadUrl("javascript:" + createRefreshJavascript(type, responseBody));
                        // Only the sleep reply turns off the spinner that onPageFinished turned
                        // on.
                        if(type == ChartCacheType.SLEEP) {
                            webChartsView.loadUrl("javascript: Briratec.toggleSpinner(false);");
                            // For the "acer" flavor, section data is sent here instead of in
                            // onPageFinished.
                            if("acer".equals(BuildConfig.FLAVOR)) {
                                setSectionData();
                            }
                        }
                    }
                } else {
                    Log.w(FRAGMENT_TAG, "Failed to retrieve chart data from service");
                }
            }
        };

        switch(type) {
            case ACTIVITY:
                APIAccessUtil.getChartActivityData(getActivity(), me, receiver);
                break;
            case SLEEP:
                APIAccessUtil.getSleep(getActivity(), me, receiver);
                break;
            case HEART_RATE:
                // Heart rate data goes through loadHeartRateData instead, so passing HEART_RATE
                // here throws.
                throw new IllegalArgumentException("Heart Rate chart data not yet refactored to use common method");
            case JOURNAL:
                ((DependencyInjector) getActivity()).getJournalManager()
                        .fetchChartJournalData(getActivity(), me, receiver);
                break;
            default:
                throw new NoSuchElementException("Unhandled chart data type " + type);
        }


    }

    /**
     * Builds the JavaScript for one data type. Every type reads me's units first, so me must not
     * be null.
     */
    private String createRefreshJavascript(ChartCacheType type, String responseBody) {
        String dataString;
        int units = me.getProfile().getUnits();
        switch(type) {
            case ACTIVITY:
                dataString = chartUtil.getActivityDataString(responseBody, activityData, units);
                break;
            case SLEEP:
                // If there are no user prefs, the page receives 0 sleep minutes and three zero
                // sleep-type totals.
                String sleepMinutes = "0";
                String sleepTypeMinutes = "[0, 0, 0]";
                if(SharedPreferencesUtil.getUserPrefs(getActivity()) != null) {
                    sleepMinutes = String.valueOf(
                            SharedPreferencesUtil.getSleepMinutes(
                                    SharedPreferencesUtil.getUserPrefs(getActivity())
                            )
                    );
                    sleepTypeMinutes = SharedPreferencesUtil.getSleepTypeMinutes(
                            SharedPreferencesUtil.getUserPrefs(getActivity()));
                }

                dataString = chartUtil.getSleepDataString(
                        responseBody, sleepMinutes, sleepTypeMinutes);
                break;
            case HEART_RATE:
                dataString = getHeartRateDataString(responseBody);
                break;
            case JOURNAL:
                // The body is placed into the script as-is, so it must be a valid JavaScript
                // literal, such as a JSON array or object.
                dataString = "var journalData = " + responseBody + ";\n" +
                        "Briratec.loadJournalData(journalData);\n";
                break;
            default:
                throw new NoSuchElementException("Unhandled chart data type " + type);
        }
        Log.d(FRAGMENT_TAG, "dataString for " + type + ": " + dataString);
        return dataString;
    }

    /**
     * If the body is null or fails to parse, the values stay null and are written literally,
     * giving "var heartRateData = null;" and "var ranges = null;".
     */
    private String getHeartRateDataString(String responseBody) {
        String heartRateData = null;
        String ranges = null;
        if(responseBody != null) {
            try {
                // Expects {"data":[...],"ranges":{...}}. If "data" parses but "ranges" is missing,
                // only ranges stays null.
                JSONObject jsonObj = new JSONObject(responseBody);
                heartRateData = jsonObj.getJSONArray("data").toString();
                ranges = jsonObj.getJSONObject("ranges").toString();
            } catch (JSONException ex) {
                Crashlytics.getInstance().core.logException(ex);
                Log.e(FRAGMENT_TAG,
                        "Caught json exception when parsing heart rate data for data array", ex);
            }
        }

        String heartRateString = "var heartRateData = " + heartRateData + ";\n"
                + "var ranges = " + ranges + ";\n"
                + "Briratec.loadAverageRestingHeartRateData(heartRateData, ranges);";
        Log.d("WebChartsFragment", "heart rate data string: " + heartRateString);
        return heartRateString;
    }

    private void loadGoalData() {
        double daysDist;
        int units = me.getProfile().getUnits();
        // Units 0 pass the goal distance through as stored; any other units value converts it with
        // convertToImperialMiles.
        if (units == 0) {
            daysDist = me.getGoalDistance();
        } else {
            daysDist = WeightsAndMeasuresUtil.convertToImperialMiles(me.getGoalDistance());
        }
        String goalString = chartUtil.getGoalsDataString(me, daysDist);
        Log.d(FRAGMENT_TAG, "goalString = " + goalString);
        webChartsView.loadUrl("javascript:" + goalString);
    }

    private void loadHeartRateData() {
        if(getActivity() == null) {
            return;
        }

        String responseBody = cacheManager.loadDataString(ChartCacheType.HEART_RATE);
        // Shows cached heart rate data first, if any exists.
        if(responseBody.length() > 0) {
            webChartsView.loadUrl("javascript:"
                    + createRefreshJavascript(ChartCacheType.HEART_RATE, responseBody));
        }

        // This fragment is passed as the HeartRateReceiver, so the reply arrives in
        // onReceiveHeartRateData.
        HeartRateRetriever hrRetriever = new HeartRateRetriever(this);
        SharedPreferences mPrefs = getActivity().getSharedPreferences("user", Activity.MODE_PRIVATE);
        hrRetriever.loadTodayHeartRateData(getActivity(), me, mPrefs);
    }

    //Caches the received heart rate data and passes it to the page.
    @Override
    public void onReceiveHeartRateData(Bundle resultData, Bundle formData) {
        // Unlike loadChartData, this checks neither the result code nor whether the fragment is
        // attached, and caches the body without conversion.
        String responseBody = StriivRestService.getResponseStringFromBundle(resultData);
        cacheManager.saveDataString(ChartCacheType.HEART_RATE, responseBody);
        String heartRateString = createRefreshJavascript(ChartCacheType.HEART_RATE, responseBody);
        Log.d("WebChartsFragment", "heart rate data string: " + heartRateString);
        webChartsView.loadUrl("javascript:" + heartRateString);
    }

    //Shows only the options offered by the page and checks the selected one
    private void setMenuOptions(List<String> options, int selectedViewToggleIndex) {
        // Every option is hidden first, so options the page no longer reports disappear. For
        // example, ["daily","weekly"] with index 1 shows both and checks the second; an index out
        // of range checks nothing.
        for(ChartPopupMenu.Option optionType : ChartPopupMenu.Option.values()) {
            menu.setOptionVisibility(optionType, View.GONE);
        }
        ChartPopupMenu.Option checked = null;
        for (int i = 0; i < options.size(); i++) {
            String value = options.get(i);
            ChartPopupMenu.Option option = ChartPopupMenu.Option.getOptionFromString(value);
            menu.setOptionVisibility(option, View.VISIBLE);
            if (i == selectedViewToggleIndex) {
                checked = option;
            }
        }
        if(checked != null) {
            menu.setChecked(checked.getCheckId());
        }
    }

    /**
     * The page calls these methods on a WebView thread. setChartViews and setVisible post their
     * work to the UI thread; setCurrentEntry only assigns a field.
     */
    private class JSBridge {
        private final Context mContext;
        private final String TAG = "JSBridge";

        JSBridge(Context context){
            mContext = context;
        }

        @JavascriptInterface
        public void setChartViews(final String chartViewsJSON){
            Log.d(TAG, "setChartViews");
            Log.d(TAG, chartViewsJSON);

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        menu.dismiss();
                        JSONObject jObject = new JSONObject(chartViewsJSON);
                        JSONArray views = jObject.getJSONArray("views");
                        int selectedViewToggleIndex = jObject.getInt("selectedView");
                        List<String> options = new ArrayList<>();
                        for(int i = 0; i < views.length(); i++) {
                            options.add(views.getString(i));

                        }
                        setMenuOptions(options, selectedViewToggleIndex);
                        menu.dismiss();
                    } catch (final JSONException ex) {
                        Log.e(FRAGMENT_TAG, "JSONException thrownwhen setting chart views.", ex);
                    }
                }
            });
        }

        @JavascriptInterface
        public void setCurrentEntry(String currentEntryJSON) throws JSONException {
            Log.d(TAG, String.format("setCurrentEntry %s", currentEntryJSON));
            try {
                // If the JSON is invalid, the previously selected entry is kept.
                currentlySelectedChartEntry = new JSONObject(currentEntryJSON);
            } catch (JSONException ex) {
                Crashlytics.getInstance().core.logException(ex);
                Log.e(FRAGMENT_TAG, "JSONException thrown when setting currently selected chartEntry.", ex);
            }
        }

        //Called from the page to make the chart view visible
        @JavascriptInterface
        public void setVisible() {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webChartsView.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    private class WebClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            loadingFinished = false;
        }

        @Override
        public void onPageFinished(WebView webView, String urlString) {

            boolean heartRateEnabled = EnabledFeaturesUtil.Feature.HEART_RATE.isEnabled();
            if (!redirect) {
                loadingFinished = true;
            }
            // Runs once per finished load while attached. It sends section data (except for
            // "acer"), translation, goals, activity, heart rate when enabled, and sleep. It then
            // turns the spinner on and dismisses the dialog, and sends journal data if any journal
            // feature is enabled.
            if (loadingFinished && !redirect && isAdded()) {
                if(!"acer".equals(BuildConfig.FLAVOR)) {
                    setSectionData();
                }
                webChartsView.loadUrl("javascript: Briratec.loadTranslation(\""
                        + getLocaleString() + "\");");
                loadGoalData();
                loadChartData(ChartCacheType.ACTIVITY);
                if (heartRateEnabled) {
                    loadHeartRateData();
                }
                loadChartData(ChartCacheType.SLEEP);
                // The spinner is turned on after the requests have started; the sleep reply in
                // loadChartData turns it off.
                webChartsView.loadUrl("javascript: Briratec.toggleSpinner(true);");
                if(dialog != null) {
                    dialog.dismiss();
                }
                if(EnabledFeaturesUtil.Feature.PAIN_JOURNAL.isEnabled()
                        || EnabledFeaturesUtil.Feature.ANXIETY_JOURNAL.isEnabled()
                        || EnabledFeaturesUtil.Feature.SLEEP_JOURNAL.isEnabled()) {
                    loadChartData(ChartCacheType.JOURNAL);
                }
            } else {
                redirect = false;
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Errors are shown as a short toast only while the fragment has an activity.
            if(getActivity() != null) {
                Log.e(FRAGMENT_TAG, "received error in webview with code: " + errorCode
                        + " and description: " + description + ". \nThe failing url was: "
                        + failingUrl);
                Toast.makeText(getActivity(), description, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
