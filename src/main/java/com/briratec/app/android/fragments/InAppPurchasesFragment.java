/*
 * Lists every Product in a ListFragment and lets the user buy the ones not yet purchased, through
 * a billing service that the host activity provides and may lack. On start it asks the store for
 * all prices on a background thread. When the answer arrives it sets each matching product's price
 * and refreshes the list. Buying asks the service for a buy intent and starts it from the
 * activity, so the result goes there rather than here. Price and purchase state are held on the
 * enum constants, not in the fragment, so they outlive the fragment and its adapter.
 */
package com.briratec.app.android.fragments;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.crashlytics.android.Crashlytics;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.R;
import com.briratec.app.android.dialogs.BriratecInfoDialog;
import com.briratec.app.util.EnabledFeaturesUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The store: lists the products, each of which switches on one feature, and starts the store's
 * purchase flow for the one tapped. The purchase result comes back to BriratecMainActivity
 * (request code 1001), which hands it to PurchasesUtil and then calls notifyDataSetChanged.
 */
public class InAppPurchasesFragment extends ListFragment {

    private static final String TAG = "InAppPurchasesFragment";
    /**
     * Values sent to the store, and the two response codes this code tells apart. Any other code
     * is treated as a failure.
     */
    private static final int BILLING_API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final int RESULT_OK = 0;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;
    /** The request code BriratecMainActivity.onActivityResult expects for a purchase. */
    private static final int PURCHASE_REQUEST_CODE = 1001;

    /**
     * The store's products. Purchased flags are per process: BriratecMainActivity sets them from
     * the store's owned purchases at start and resets them when another user signs in.
     */
    public enum Product {
        /**
         * Each constant links a store product id to the feature it enables and the title and icon
         * its row shows. Prices and buy intents are looked up by these ids.
         */
        WEATHER("weather", EnabledFeaturesUtil.Feature.WEATHER,
                R.string.SETTINGS_DEVICE_WEATHER, R.drawable.icon_purchase_weather),
        MUSIC("music", EnabledFeaturesUtil.Feature.MUSIC_CONTROL,
                R.string.music_off_title, R.drawable.icon_music),
        MEETING_REMINDERS("meeting_reminders", EnabledFeaturesUtil.Feature.MEETING_REMINDERS,
                R.string.SETTINGS_DEVICE_MEETINGS, R.drawable.icon_meeting_notification),
        APP_NOTIFICATIONS("app_notifications", EnabledFeaturesUtil.Feature.GENERAL_NOTIFICATIONS,
                R.string.notifications, R.drawable.icon_general_notification);

        private final String productId;
        private final EnabledFeaturesUtil.Feature feature;
        private final int titleId;
        private final int iconId;
        /**
         * When true, the row hides its buy button and shows the selected view.
         */
        private boolean purchased;
        private String purchaseToken;
        /** The store's price text, null until the store has told it. */
        private String price;

        Product(String productId, EnabledFeaturesUtil.Feature feature, int titleId, int iconId) {
            this.productId = productId;
            this.feature = feature;
            this.titleId = titleId;
            this.iconId = iconId;
        }

        public EnabledFeaturesUtil.Feature getFeature() {
            return feature;
        }

        public boolean isPurchased() {
            return purchased;
        }

        public void setPurchased(boolean purchased) {
            this.purchased = purchased;
        }

        public void setPurchaseToken(String purchaseToken) {
            this.purchaseToken = purchaseToken;
        }

        /**
         * @return the product with this store id, or null when there is none
         */
        public static Product getProductFromProductId(String productId) {
            // A linear search over the four constants. For a null id, equals returns false for
            // each one, so the result is null.
            for (Product product : values()) {
                if (product.productId.equals(productId)) {
                    return product;
                }
            }
            return null;
        }

        /**
         * Clears the purchased flag and the token on every constant. Prices are left as they are.
         */
        public static void resetAllPurchases() {
            for (Product product : values()) {
                product.purchased = false;
                product.purchaseToken = null;
            }
        }
    }

    private ProductAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.in_app_purchases_layout, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is created only here, so notifyDataSetChanged called before
        // onActivityCreated does nothing.
        adapter = new ProductAdapter(getActivity());
        setListAdapter(adapter);
        // Prices are requested after the adapter is set, so the list first shows the plain buy
        // text.
        loadPrices();
    }

    /**
     * Shows the products' current purchased state.
     */
    public void notifyDataSetChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Asks the store for the products' prices; without a store the buttons keep their plain text.
     */
    private void loadPrices() {
        final IInAppBillingService billingService = ((BriratecMainActivity) getActivity()).getBillingService();
        if (billingService == null) {
            return;
        }
        // The package name is read here on the main thread, so doInBackground does not touch the
        // fragment.
        final String packageName = getActivity().getPackageName();
        new AsyncTask<Void, Void, Bundle>() {
            @Override
            protected Bundle doInBackground(Void... params) {
                // All product ids go into a single query under ITEM_ID_LIST.
                ArrayList<String> productIds = new ArrayList<String>();
                for (Product product : Product.values()) {
                    productIds.add(product.productId);
                }
                Bundle query = new Bundle();
                query.putStringArrayList("ITEM_ID_LIST", productIds);
                try {
                    return billingService.getSkuDetails(BILLING_API_VERSION, packageName, ITEM_TYPE_INAPP, query);
                } catch (RemoteException e) {
                    // A remote failure is logged and becomes null, which onPostExecute skips.
                    Crashlytics.getInstance().core.logException(e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bundle details) {
                // Any response other than RESULT_OK leaves every price unchanged.
                if (details == null || details.getInt("RESPONSE_CODE") != RESULT_OK) {
                    return;
                }
                // Each entry is one product's JSON. An entry that fails to parse is logged and
                // skipped, and an id with no matching Product is ignored.
                for (String detail : details.getStringArrayList("DETAILS_LIST")) {
                    try {
                        JSONObject json = new JSONObject(detail);
                        Product product = Product.getProductFromProductId(json.getString("productId"));
                        if (product != null) {
                            // For example, an entry whose productId is "music" sets the price of
                            // MUSIC.
                            product.price = json.getString("price");
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "unreadable product details: " + detail, e);
                    }
                }
                // Rebinds the rows so each button shows its store price.
                notifyDataSetChanged();
            }
        }.execute();
    }

    /**
     * Starts the store's purchase flow. The developer payload names the user, so purchases found
     * at a later start are only counted for that user.
     */
    private void buy(Product product) {
        BriratecMainActivity activity = (BriratecMainActivity) getActivity();
        IInAppBillingService billingService = activity.getBillingService();
        if (billingService == null) {
            showError(R.string.store_unavailable);
            return;
        }
        try {
            // The payload is a JSON object with one key, userId, holding the current user's id.
            String payload = new JSONObject().put("userId", activity.getCurrentUser().getBriratecUserId()).toString();
            Bundle buyIntentBundle = billingService.getBuyIntent(BILLING_API_VERSION, activity.getPackageName(),
                    product.productId, ITEM_TYPE_INAPP, payload);
            // RESPONSE_CODE chooses the branch. RESULT_OK launches the store's purchase screen,
            // RESULT_ITEM_ALREADY_OWNED shows the already-purchased error, and any other code is
            // logged and shown as store unavailable.
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            switch (response) {
                case RESULT_OK:
                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                    // Launched from the activity rather than the fragment, with an empty fill-in
                    // Intent and zero flags, so the result comes back under request code 1001.
                    activity.startIntentSenderForResult(pendingIntent.getIntentSender(), PURCHASE_REQUEST_CODE,
                            new Intent(), 0, 0, 0);
                    break;
                case RESULT_ITEM_ALREADY_OWNED:
                    showError(R.string.already_purchased_error);
                    break;
                default:
                    Log.e(TAG, "no buy intent for " + product.productId + ", response " + response);
                    showError(R.string.store_unavailable);
            }
        } catch (RemoteException | JSONException | IntentSender.SendIntentException e) {
            Crashlytics.getInstance().core.logException(e);
            showError(R.string.unable_to_complete_purchase);
        }
    }

    /**
     * Every error here uses the same R.string.error title and differs only in the message.
     */
    private void showError(int messageId) {
        BriratecInfoDialog.showErrorDialog(getActivity(), R.string.error, getString(messageId), false);
    }

    private class ProductAdapter extends ArrayAdapter<Product> {

        ProductAdapter(Context context) {
            // Backed by Product.values(), so the rows follow the order of the enum constants.
            super(context, 0, Product.values());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // A recycled row keeps the previous product's state, so every field below is set again
            // on each bind.
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.in_app_purchases_item, parent, false);
            }
            final Product product = getItem(position);
            ((ImageView) view.findViewById(R.id.icon)).setImageResource(product.iconId);
            ((TextView) view.findViewById(R.id.title)).setText(product.titleId);

            TextView buyButton = (TextView) view.findViewById(R.id.button);
            // The store's price replaces the buy-now text once loadPrices has filled it in.
            if (product.price != null) {
                buyButton.setText(product.price);
            } else {
                buyButton.setText(R.string.buy_now);
            }
            // Both visibilities are set on each bind, so a recycled row never keeps the other
            // product's state.
            buyButton.setVisibility(product.purchased ? View.GONE : View.VISIBLE);
            view.findViewById(R.id.selected_view).setVisibility(product.purchased ? View.VISIBLE : View.GONE);
            // A new listener on each bind captures this row's product, so a reused view buys the
            // product it now shows.
            buyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    buy(product);
                }
            });
            return view;
        }
    }
}
