/*
 * Checks the in-app purchases list against the billing service. With no purchases in the store,
 * every product offers buy and a tap reports the store as unavailable. With a purchase held for
 * the signed-in user, only that product counts and its receipt reaches the server.
 * startMainActivity sets robolectric.bindRealServices before building the activity so services
 * bind for real, and tearDown clears that property together with the AsyncTask, purchase and
 * feature state, since these outlast a test.
 */
package com.briratec.app.android.fragments;

import static com.briratec.app.android.fragments.AppGalleryFragmentTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.BriratecMainActivity.FragmentType;
import com.briratec.app.android.R;
import com.briratec.app.android.charts.SignedInUser;
import com.briratec.app.android.fragments.InAppPurchasesFragment.Product;
import com.briratec.app.model.database.table.ReceiptTable;
import com.briratec.app.util.EnabledFeaturesUtil;
import com.briratec.app.util.SharedPreferencesUtil;
import com.rest.StartedRequests;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class InAppPurchasesFragmentTest {

    /**
     * The Robolectric application, used for sign-up, service binding and reading the saved user.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The main screen of a newly signed-up user as on a phone with a store: unlike MainScreen,
     * in-app billing binds (to the billing stand-in, unless a test binds its own store), and the
     * background service is bound for real.
     */
    private BriratecMainActivity startMainActivity() throws Exception {
        SignedInUser.signUp(app);
        // Set before buildActivity, so the binds made during setup already see it.
        System.setProperty("robolectric.bindRealServices", "true");
        BriratecMainActivity activity = Robolectric.buildActivity(BriratecMainActivity.class).setup().get();
        // Answers the requests queued during startup, which is how receipts get synced before the
        // assertions.
        StartedRequests.run();
        return activity;
    }

    @After
    public void tearDown() {
        System.clearProperty("robolectric.bindRealServices");
        ShadowPausedAsyncTask.reset();
        Product.resetAllPurchases();
        EnabledFeaturesUtil.Feature.disableAllFeatures();
    }

    @Test
    public void listsTheProductsUnpaidAndTheStoreStandInSellsNothing() throws Exception {
        // Runnable::run runs each AsyncTask on the calling thread, so its work finishes inside the
        // activity start and the clicks.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        BriratecMainActivity activity = startMainActivity();
        ListFragment store = (ListFragment) open(activity, FragmentType.IN_APP_PURCHASES, null);
        // All four products show their buy button (0 is View.VISIBLE).
        assertEquals("0 0 0 0", buttons(store));
        assertEquals(activity.getString(R.string.buy_now), ((TextView) row(store, 0).findViewById(R.id.button)).getText().toString());

        row(store, 0).findViewById(R.id.button).performClick();
        // With no store bound by this test, tapping buy shows store_unavailable; weather stays
        // unpurchased and no receipt waits for sync.
        assertEquals(activity.getString(R.string.store_unavailable),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
        assertFalse(Product.WEATHER.isPurchased());
        assertEquals(0, ReceiptTable.getReceiptsNeedingSync(activity, activity.getCurrentUser().getBriratecUserId()).length);
    }

    @Test
    public void aPurchaseTheStoreHoldsCountsOnlyForItsBuyerAndItsReceiptReachesTheServer() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The test's own store: the signed-in user bought the weather alerts; the music controls
        // were bought by another user of this phone.
        IInAppBillingService.Stub store = new IInAppBillingService.Stub() {
            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String token) throws RemoteException {
                // The Stub's default Bundle gets two purchases: weather carrying the signed-in
                // user's id in developerPayload, and music carrying that id plus one, with
                // signatures in the same order.
                Bundle owned = super.getPurchases(apiVersion, packageName, type, token);
                long me = SharedPreferencesUtil.getUserFromSharedPref(SharedPreferencesUtil.getUserPrefs(app)).getBriratecUserId();
                owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", list(purchase("weather", me), purchase("music", me + 1)));
                owned.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", list("sig-w", "sig-m"));
                return owned;
            }
        };
        // The billing bind intent is registered with the shadow application, so the app's bind to
        // that package gets this stub.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "Billing"), store);
        BriratecMainActivity activity = startMainActivity();

        // Only weather, whose payload id matches the signed-in user, is purchased and switches its
        // feature on; music is not counted.
        assertTrue(Product.WEATHER.isPurchased() && EnabledFeaturesUtil.Feature.WEATHER.isEnabled());
        assertFalse(Product.MUSIC.isPurchased());
        ListFragment list = (ListFragment) open(activity, FragmentType.IN_APP_PURCHASES, null);
        // "8 0 0 0": the bought first row hides its button (GONE) and shows selected_view instead.
        assertEquals("8 0 0 0", buttons(list));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.selected_view).getVisibility());
        // the server took the receipt, with the store's signature
        long me = activity.getCurrentUser().getBriratecUserId();
        // No receipt is left needing sync, and insertIfNecessary returns the stored weather
        // receipt, which keeps the "sig-w" signature.
        assertEquals(0, ReceiptTable.getReceiptsNeedingSync(activity, me).length);
        assertEquals("sig-w", ReceiptTable.insertIfNecessary(activity, "weather", purchase("weather", me), null, me).getDataSignature());
    }

    private static ArrayList<String> list(String... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    private static String purchase(String productId, long userId) {
        try {
            // Builds one purchase as a JSON string; only productId and the userId nested as a
            // string in developerPayload vary between calls.
            return new JSONObject().put("orderId", "order-" + productId).put("packageName", "com.briratec.app.android")
                    .put("productId", productId).put("purchaseTime", 1700000000000L).put("purchaseToken", "token-" + productId)
                    .put("developerPayload", new JSONObject().put("userId", userId).toString()).toString();
        } catch (org.json.JSONException e) {
            // JSONException is checked, so it is rethrown unchecked to keep purchase usable inside
            // expressions.
            throw new IllegalStateException(e);
        }
    }

    private static View row(ListFragment list, int position) {
        ListView listView = list.getListView();
        // Builds a new row view on each call, with no convertView.
        return list.getListAdapter().getView(position, null, listView);
    }

    private static String buttons(ListFragment list) {
        StringBuilder s = new StringBuilder();
        // Joins the buttons' visibilities with single spaces, for example "8 0 0 0" when only the
        // first is GONE.
        for (int i = 0; i < list.getListAdapter().getCount(); i++) {
            s.append(i == 0 ? "" : " ").append(row(list, i).findViewById(R.id.button).getVisibility());
        }
        return s.toString();
    }
}
