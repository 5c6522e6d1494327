/*
 * Handles a finished in-app purchase and keeps its receipt in step with the server. The purchase
 * JSON from the result intent is parsed and the matching product is flagged as purchased, with
 * features enabled. Then sendReceiptData stores the receipt in ReceiptTable on a background thread
 * and, if that row is not yet synced, posts it to the server through a REST service intent. The
 * HTTP code of the reply decides whether the row is rewritten as synced, and sendUnsyncedReceipts
 * feeds stored receipts back through the same path.
 */
package com.briratec.app.util;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.rest.IntentParams;
import com.rest.StriivRestService;
import com.briratec.app.android.R;
import com.briratec.app.android.dialogs.BriratecInfoDialog;
import com.briratec.app.android.fragments.InAppPurchasesFragment;
import com.briratec.app.android.receivers.ExtendedResultReceiver;
import com.briratec.app.model.User;
import com.briratec.app.model.database.table.ReceiptTable;
import com.briratec.app.model.database.table.row.ReceiptRow;
import com.briratec.app.rootUrl.RootUrl;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchasesUtil
{
	private static final String TAG = "InAppPurchases";

	/**
	 * A missing purchase data extra shows an error dialog when a context is given. An unknown
	 * product id still has its receipt stored and sent, but no feature is enabled. A JSON error,
	 * such as a missing productId, is only logged, and nothing is stored or sent.
	 */
	public static void onPurchaseAttemptComplete(final Context context, Intent data, User user)
	{
		Log.d(TAG, "purchase complete");

		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		final String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

		if(purchaseData != null)
		{
			try{
				JSONObject response = new JSONObject(purchaseData);

				Log.d(TAG, "purchase data: " + purchaseData);

				String productId = response.getString("productId");

				InAppPurchasesFragment.Product product = InAppPurchasesFragment.Product.getProductFromProductId(productId);

				if(product != null)
				{
					// purchase succeeded.  enable feature
					product.setPurchased(true);
					EnabledFeaturesUtil.enableFeaturesFromPurchases();
				}

				sendReceiptData(context, response, purchaseData, dataSignature, user);
			}catch(JSONException e)
			{
				Log.e(TAG, e.getMessage(), e);
			}
		}
		else
		if(context != null)
		{
			BriratecInfoDialog.showErrorDialog(context, R.string.error, context.getString(R.string.unable_to_complete_purchase), false);
		}
	}

	/**
	 * Takes the receipt data received from the playstore, saves it and sends it to the server
	 * @param _response parsed purchase data, or null to parse it from purchaseData
	 * @param purchaseData
	 * @param user
	 * @throws org.json.JSONException
	 */
	public static void sendReceiptData(final Context context, final JSONObject _response, final String purchaseData, final String dataSignature, final User user) throws JSONException
	{
		// Callers replaying a stored receipt pass null here, so the JSON is parsed again from
		// purchaseData.
		JSONObject response = _response;
		if(response == null)
			response = new JSONObject(purchaseData);

		final JSONObject finalJSON = response;
		// Read before the background task starts, so a missing productId throws to the caller and
		// nothing is stored.
		final String productId = response.getString("productId");

		AsyncTask<Void, Void, ReceiptRow> asyncDBAccessor = new AsyncTask<Void, Void, ReceiptRow>()
		{
			// Runs the database insert off the main thread; the returned row, whether new or
			// already stored, carries the sync flag checked next.
			@Override
			protected ReceiptRow doInBackground(Void... params)
			{
				// record the receipt if it's new
				return ReceiptTable.insertIfNecessary(context, productId, purchaseData, dataSignature, user.getBriratecUserId());
			}

			// Runs on the main thread after the insert; a row already marked as synced stops here,
			// so a receipt the server has accepted is not sent again.
			@Override
			protected void onPostExecute(final ReceiptRow receiptRow)
			{
				// if the receipt hasn't been synced yet, send it to the server
				if (! receiptRow.isSyncedToServer())
				{
					// now send it to the Briratec server
					Log.d(TAG, "sending purchase data to server");

					try
					{
						// The signature passed in from the purchase result is used first; the
						// stored one is used only when none was passed.
						String sig = dataSignature;

						if(sig != null)
						{}
						else
							sig = receiptRow.getDataSignature();

						String orderId = finalJSON.getString("orderId");
						String packageName = finalJSON.getString("packageName");
						String purchaseTime = finalJSON.getString("purchaseTime");
						String purchaseToken = finalJSON.getString("purchaseToken");

						JSONObject receiptObj = new JSONObject();
						finalJSON.put("version", 1);

						JSONObject receipt = new JSONObject();
						receipt.put("source", "android");
						receipt.put("order_id",	orderId);
						// purchaseTime is in milliseconds and the server gets seconds, so
						// "1500000000123" becomes 1500000000.
						receipt.put("purchased_time", TimeUnit.MILLISECONDS.toSeconds(Long.valueOf(purchaseTime)));
						receipt.put("product_id", productId);
						// Flag 0 is Base64.DEFAULT, which wraps the output in lines.
						receipt.put("receipt_base64", Base64.encodeToString(purchaseData.getBytes(), 0));
						receipt.put("receipt_signature", sig);
						receipt.put("receipt_token", purchaseToken);
						receipt.put("package_name", packageName);

						JSONArray receiptList = new JSONArray();
						receiptList.put(receipt);

						// The payload is {"receipts": [receipt]}, with one receipt per request.
						receiptObj.put("receipts", receiptList);

						// A final copy is needed because sig is reassigned above and the receiver
						// below captures it.
						final String savedDataSignature = sig;

						ExtendedResultReceiver mReceiver = new ExtendedResultReceiver(new Handler(), context)
						{
							@Override
							public void onReceiveValidResult(int resultCode, Bundle resultData)
							{
								Log.d(TAG, "purchase sent: " + resultCode);

								// Any code other than 200 rewrites the row with synced set to
								// false, leaving it for a later sendUnsyncedReceipts pass.
								switch(resultCode)
								{
									case 200:
										// receipt accepted, mark it as synced
										ReceiptTable.insertOrUpdateReceipt(context, productId, purchaseData, savedDataSignature, user.getBriratecUserId(), true);
										break;

									default:
										Log.e(TAG, "failure to submit receipt, http code:" + resultCode);
										ReceiptTable.insertOrUpdateReceipt(context, productId, purchaseData, savedDataSignature, user.getBriratecUserId(),  false);
									break;
								}
							}
						};

						// POSTs the payload to the URL registered under "get_IAP", with the user's
						// id, expiry and access token added to the intent; the receiver above gets
						// the reply code.
						Intent i = StriivRestService.buildPostIntent(new IntentParams.Builder(context,
								RootUrl.getInstance().getUrlFromMap("get_IAP"), mReceiver)
								.payload(receiptObj.toString())
								.cls(StriivRestService.class)
								.build());
						i = StriivRestService.addUserFields(i, user.getBriratecUserId(), user.getExpires(), user.getUserAccessToken());

						context.startService(i);
					}
					catch(JSONException e)
					{
						// The row keeps the state it was inserted with, so it stays unsynced.
						Crashlytics.getInstance().core.logException(e);
					}
				}
			}
		};
		asyncDBAccessor.execute();
	}

	public static void sendUnsyncedReceipts(Context context, User user)
	{
		// Runs the query on the calling thread. Each row is re-parsed and goes through
		// insertIfNecessary again, so the stored sync flag decides again whether it is sent. A row
		// that fails to parse is reported to Crashlytics, and the loop carries on.
		ReceiptRow[] receipts = ReceiptTable.getReceiptsNeedingSync(context, user.getBriratecUserId());

		for (ReceiptRow receiptRow : receipts)
		{
			try
			{
				sendReceiptData(context, null, receiptRow.getPurchaseData(), receiptRow.getDataSignature(), user);
			} catch (JSONException e)
			{
				Crashlytics.getInstance().core.logException(e);
			}
		}
	}
}
