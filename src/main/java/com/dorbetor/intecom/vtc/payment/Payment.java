/*
 * Runs a single in-app purchase through Google Play Billing, with the game server creating and
 * confirming the order around the store step. On start, the activity reads the SKU extra and opens
 * a billing connection. It then checks the package with the server, requests wap info, re-sends
 * any cached finish-step activity and re-sends any confirm that failed earlier. Each server reply
 * comes back through onPostExecuteSuccess or onPostExecuteError and is keyed by ActionType. A
 * package check leads to createOrder, then to the store purchase flow, then to onPurchasesUpdated,
 * which consumes and confirms each purchase. The fields and the preference keys PAYMENT_CACHE,
 * hashmapIap, objIap and the per-username history list carry state between these asynchronous
 * steps.
 */
package com.dorbetor.intecom.vtc.payment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import network.QueryBuilder;
import network.RequestSender;

import app.integrity.SdkConfig;
import app.model.ItemInfo;
import model.payload.NotificationPayload;
import model.types.ActionType;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dorbetor.intecom.vtc.common.Common;
import com.dorbetor.intecom.vtc.common.Device;
import com.dorbetor.intecom.vtc.enums.TypeActionHitActivity;
import com.dorbetor.intecom.vtc.tracking.SDKManager;
import com.dorbetor.intecom.vtc.vtclogin.R;

import callbacks.ActionCallback;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.core.AppConstants;
import app.core.JsonUtil;
import app.core.LanguageManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own API callback (ActionCallback) and billing purchase listener, so request results
 * and store results both come back to this instance. The click listeners are empty.
 */
public class Payment extends FragmentActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, ActionCallback, PurchasesUpdatedListener {
	private Activity activity;
	private Context context;
	/**
	 * Static so that closeCurrent can finish the open screen from outside. It is set in onCreate
	 * and cleared only by the same instance in onDestroy.
	 */
	private static Activity currentActivity;
	private RequestSender apiClient;
	private int screenHeight;
	private int screenWidth;
	/**
	 * Package id from the first package of the check response. It is passed to createOrder and
	 * reused when the called screen returns result 2.
	 */
	private String orderId = "";
	/**
	 * Order id returned as the create-order response body. It is sent in the start-step activity
	 * and as "uuid" in every confirm.
	 */
	private String orderUuid = "";
	private ProgressBar progressBar;
	/**
	 * Package built from the package-check response. Its content is the product id used for the
	 * store query and for matching owned purchases.
	 */
	private ItemInfo selectedPackage;
	/**
	 * Copied into each saved history entry by saveIapHistory.
	 */
	private String productName;
	private String lastActivityJson; // Bien nay luu lai hitactivity cuoi cung send len
	/**
	 * The query map and body of the latest confirm, kept so that a failed confirm can be stored
	 * under hashmapIap and objIap.
	 */
	private Map<String, String> requestHeaders = new HashMap<>();
	private JSONObject confirmBody = new JSONObject();
	private FirebaseAnalytics firebaseAnalytics;

	private BillingClient billingClient = null;
	/**
	 * Written only by the billing setup and disconnect callbacks. It decides whether a purchase
	 * launch runs at once or waits for a reconnect.
	 */
	private boolean billingReady = false;

	/**
	 * Package key passed to checkGamePackage. When it is empty, no package check is sent and no
	 * purchase starts.
	 */
	private String sku;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.sdk_ui_payment_type);
		activity = this;
		context = this;
		Payment.currentActivity = this;

		firebaseAnalytics = FirebaseAnalytics.getInstance(this);

		progressBar = findViewById(R.id.progress_bar);

		Common.showLog(
				"--------------------"
						+ Common.getPreferenceUtil(context).getString(SdkConfig.ACCOUNT_ID_KEY));

		// A missing "SKU" (or no extras at all, as from openShopNonSecure) becomes the empty string,
		// which skips the package check.
		sku = getIntent().getExtras() == null ? "" : getIntent().getExtras().getString("SKU", "");

		// Connects billing before any request goes out. A purchase launch still checks
		// billingReady, because the connection finishes asynchronously.
		startBillingConnection();

		initPaymentScreen();
	}

	@Override
	public void onClick(View view) {

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Another Payment instance may have been created since this one, so the static reference
		// is cleared only when it still points here.
		if (currentActivity == this) {
			currentActivity = null;
		}
		// The connection is ended only when the client reports ready. After this the field is
		// null, so later billing calls on this instance would have no client.
		if(billingClient!=null && billingClient.isReady()){
			billingClient.endConnection();
			billingClient= null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Only request code 8 is handled. Result 1 reads "titileReturn": "closeview" closes the
		// screen, and "forcelogin" passes result 1 back to the caller before closing. Result 2
		// creates the order again for the current orderId.
		switch (resultCode) {

			case 1:
				if (requestCode == 8) {
					Common.showLog("closeview00");
					String titileReturn = intent.getExtras().getString(
							"titileReturn");
					Common.showLog("titileReturn: " + titileReturn);
					if (titileReturn.equals("closeview")) {
						Common.showLog("closeview");
						finish();
					} else if (titileReturn.equals("forcelogin")) {
						setResult(1);
						finish();
					}
				}
				break;
			case 2:
				if (requestCode == 8) {
					// Uses the orderId left by the earlier package check. Its success path then
					// launches the purchase again.
					createOrder(orderId);
					Common.showLog("initCreateOrder:" + orderId);
				}
				break;

			default:
				break;
		}

	}

	/**
	 * The confirm case is stored first, outside the chain below. The chain then chooses the user
	 * feedback: start-step and finish-step errors are ignored, and most other failures show an
	 * alert and close the screen after 1400 ms.
	 */
	@Override
	public void onPostExecuteError(ActionType apiName, String errorCode,
								   String title, String message, String callLog) {
		Common.showLog("error " + apiName.toString() + " ---at----------" + message);
		if (apiName == ActionType.TYPE_ACTION_CONFIRM_ORDER) { // Luu lai confirm de gui lai lan sau
			Common.getPreferenceUtil(this).putString("hashmapIap", new Gson().toJson(requestHeaders));
			Common.getPreferenceUtil(this).putString("objIap", confirmBody.toString());
		}

		// A failed reconfirm also drops the stored confirm, so it is not retried on the next
		// launch.
		if ((apiName == ActionType.TYPE_ACTION_RECONFIRM_ORDER)) {
			Common.getPreferenceUtil(this).remove("hashmapIap");
			Common.getPreferenceUtil(this).remove("objIap");

		} else if (apiName == ActionType.TYPE_ACTION_CREATE_ORDER) {

			// Auth and forbidden errors open the dialog whose OK button returns result 1 to the
			// caller. Other failures show an alert and close the screen after 1.4 seconds.
			if (errorCode.equals(AppConstants.errorCodeAuth) || errorCode.equals(AppConstants.errorCodeForbidden)) {
				showNotificationDialog(title);
			} else {
				LanguageManager.showLocalizedAlert(this, title, getString(R.string.sdk_payment_fail));
				Handler handler = new Handler();
				handler.postDelayed(() -> {
					activity.finish();
				}, 1400);
			}

		} else if ((apiName == ActionType.TYPE_ACTION_PAYMENT_START_STEP)
				|| (apiName == ActionType.TYPE_ACTION_PAYMENT_FINISH_STEP)) {

		} else if (apiName == ActionType.TYPE_ACTION_GET_WAP_INFO) {

			if (errorCode.equals(AppConstants.errorCodeAuth) || errorCode.equals(AppConstants.errorCodeForbidden)) {
				showNotificationDialog(title);
			} else {
				LanguageManager.showAlert(this, getString(R.string.sdk_payment_fail));
				Handler handler = new Handler();
				handler.postDelayed(() -> {
					activity.finish();
				}, 1400);
			}

		} else if (apiName == ActionType.TYPE_ACTION_CHECK_PACKAGE_GAME) {

			// The alert uses the server's title. The other failures shown here use the generic
			// payment-fail text.
			LanguageManager.showAlert(this, title);
			Handler handler = new Handler();
			handler.postDelayed(() -> {
				activity.finish();
			}, 1400);

		} else {
			// Confirm errors land here because the chain does not name them. The confirm is
			// already stored, the alert is shown and the screen closes.
			LanguageManager.showAlert(this, getString(R.string.sdk_payment_fail));
			Handler handler = new Handler();
			handler.postDelayed(() -> {
				activity.finish();
			}, 1400);
		}
	}

	/**
	 * Moves the flow on from each server step: a package check leads to createOrder, a created
	 * order leads to the store purchase, and a confirm leads to the success popup. The start-step
	 * and wap-info replies only log.
	 */
	@Override
	public void onPostExecuteSuccess(ActionType apiName, String response,
									 String callLog) {
		Common.showLog("onPostExecuteSuccess " + apiName.toString() + "-at--------" + response);

		JSONObject jsonObjResponse;
		switch (apiName) {
			case TYPE_ACTION_PAYMENT_START_STEP:

				break;

			case TYPE_ACTION_PAYMENT_FINISH_STEP:
				// Finish-step replies drive the cache chain. Each success drops the first cached
				// entry and sends the next, so entries are sent one at a time until PAYMENT_CACHE
				// is removed.
				Common.showLog("TYPE_ACTION_PAYMENT_FINISH_STEP:" + response);
				// Xoa order no da finish khoi bo nho
				finishCachedOrders();

				break;

			case TYPE_ACTION_GET_WAP_INFO:
				try {
					// The wap URL is only logged. An empty or "null" body is skipped.
					if ((!response.equals("")) && (!response.equals("null"))) {
						String result = new JSONObject(response).optString("wapUrl");
						Common.showLog("wapUrl: " + result);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case TYPE_ACTION_CREATE_ORDER:

				Common.showLog("CREATE ORDER-----" + response);

				// An empty or "null" body keeps the previous orderUuid, so the start step and the
				// later confirm may carry an older or empty id.
				if ((!response.equals("")) && (!response.equals("null"))) {
					orderUuid = response;
				}
				// Hit activity start payment google store
				hitActivityServer("START_PAY_STORE", "", orderUuid);
				Common.showLog("bp.purchase-----" + selectedPackage.getContent());
				// The "inapp" argument is not read by launchPurchaseFlow. The package content is
				// the store product id.
				launchPurchaseFlow("inapp", selectedPackage.getContent());
				break;

			case TYPE_ACTION_CHECK_PACKAGE_GAME:
				Common.showLog("TYPE_ACTION_CHECK_PACKAGE_GAME:" + response);

				if ((!response.equals("")) && (!response.equals("null"))) {
					try {
						JSONObject jsonObjectResponse = new JSONObject(response);
						if(jsonObjectResponse.optJSONObject("inAppPurchase")!=null){
							JSONObject jsonObjectIAP = jsonObjectResponse.optJSONObject("inAppPurchase");
							JSONArray jsonArrayPackage =  jsonObjectIAP.optJSONArray("packages");
							// Only the first package is read, however many the array holds. If
							// inAppPurchase is missing, nothing happens and the screen stays open.
							if (jsonArrayPackage != null && jsonArrayPackage.length() > 0) {
								ItemInfo itemInfo = new ItemInfo();
								itemInfo.setName(jsonArrayPackage.optJSONObject(0).optString("name"));
								itemInfo.setDescription(jsonArrayPackage.optJSONObject(0).optString("description"));
								itemInfo.setPromotionalPercent(jsonArrayPackage.optJSONObject(0).optInt("promotionalPercent"));
								itemInfo.setImageUrl(jsonArrayPackage.optJSONObject(0).optString("imageUrl"));
								itemInfo.setKey(jsonArrayPackage.optJSONObject(0).optString("key"));
								itemInfo.setPriceGold(jsonArrayPackage.optJSONObject(0).optInt("priceGold"));
								itemInfo.setPriceVcoin(jsonArrayPackage.optJSONObject(0).optInt("priceVcoin"));
								itemInfo.setPriceUsd(jsonArrayPackage.optJSONObject(0).optInt("priceUsd"));
								itemInfo.setPriceVnd(jsonArrayPackage.optJSONObject(0).optInt("priceVnd"));
								itemInfo.setCurrency(jsonArrayPackage.optJSONObject(0).optString("currency"));
								itemInfo.setTotalGold(jsonArrayPackage.optJSONObject(0).optInt("totalGold"));
								itemInfo.setMoneyScale(jsonArrayPackage.optJSONObject(0).optInt("moneyScale"));
								itemInfo.setMappingKeyGoogle(jsonArrayPackage.optJSONObject(0).optString("mappingKeyGoogle"));
								itemInfo.setPackageType(jsonArrayPackage.optJSONObject(0).optInt("packageType"));
								itemInfo.setPackagePaymentType(jsonArrayPackage.optJSONObject(0).optInt("packagePaymentType"));
								itemInfo.setContent(jsonArrayPackage.optJSONObject(0).optString("content"));
								itemInfo.setPromotionalText(jsonArrayPackage.optJSONObject(0).optString("promotionalText"));
								selectedPackage = itemInfo;
								// The order is created before productName is set. This is fine
								// because the confirm that reads productName comes only after the
								// purchase callback.
								orderId = itemInfo.getPackageId();
								Common.showLog("CAll IAP Directyly");
								createOrder(orderId);
								productName = itemInfo.getProductName();
							} else {
								// An empty or missing packages array shows the message taken from
								// callLog, and no order is created.
								LanguageManager.showAlert(this, JsonUtil.getMessage(callLog));
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					return;
				}
				break;
			case TYPE_ACTION_CONFIRM_ORDER:
				// Drops the newest history entry written by saveIapHistory just before this
				// confirm was sent.
				removeLastCachedIap();

				if ((!response.equals("")) && (!response.equals("null"))) {
					Common.showLog("CONFIRM ORDER-----" + response);
					try {
						jsonObjResponse = new JSONObject(response);
						String desc = jsonObjResponse.optString("Description");
						int amount = jsonObjResponse.optInt("Amount",0);
						// A success popup is shown only when the reply has a non-empty
						// Description. Amount defaults to 0 and becomes the tracked revenue.
						if ((!desc.equals("")) && (!desc.equals("null"))) {
							// Dialog thong bao
							onPurchaseSucceeded(desc, amount);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			case TYPE_ACTION_RECONFIRM_ORDER:

				Common.showLog("TYPE_ACTION_RECONFIRM_ORDER_HASHMAP: "
						+ Common.getPreferenceUtil(this).getString("hashmapIap"));
				Common.showLog("TYPE_ACTION_RECONFIRM_ORDER_OBJ: "
						+ Common.getPreferenceUtil(this).getString("objIap"));

				// The stored confirm is removed before the body is parsed, so a reply without a
				// Description still clears it.
				Common.getPreferenceUtil(this).remove("hashmapIap");
				Common.getPreferenceUtil(this).remove("objIap");

				if ((!response.equals("")) && (!response.equals("null"))) {
					Common.showLog("CONFIRM ORDER-----" + response);
					try {
						jsonObjResponse = new JSONObject(response);
						String desc = jsonObjResponse.optString("Description");
						int amount = jsonObjResponse.optInt("Amount",0);
						if ((!desc.equals("")) && (!desc.equals("null"))) {
							onPurchaseSucceeded(desc, amount);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;

			default:
				break;
		}

	}

	/**
	 * Luu order vao bo nho cache
	 * @param orderNo
	 */
	private void saveOrderNo(String orderNo) {
		Common.showLog("initSaveOrderNo");

		String cache = Common.getPreferenceUtil(activity).getString("PAYMENT_CACHE");
		// Entries are stored as text joined by ",,". For example, a cache of "A,," and an order
		// "B" gives "A,,B,,". Callers pass the start-step activity JSON, so each entry is a JSON
		// object.
		String newCache = cache + orderNo + ",,";
		Common.getPreferenceUtil(activity).putString("PAYMENT_CACHE", newCache);
	}

	/**
	 * Xoa orderno da finish khoi cache
	 */
	private void finishCachedOrders() {
		Common.showLog("initRemoveOrderNo: " + Common.getPreferenceUtil(activity).getString("PAYMENT_CACHE"));
		// Called only after a finish-step success. That success is treated as belonging to the
		// first cached entry.
		String cache = Common.getPreferenceUtil(activity).getString("PAYMENT_CACHE");
		if (cache != null && !cache.equals("") && !cache.equals("null")) {
			String[] lstCache = cache.split(",,");
			List<String> arr = new ArrayList<>();
			for (int i = 0; i < lstCache.length; i++) {
				arr.add(lstCache[i]);
				Common.showLog(i + " ----- " + lstCache[i]);
			}
			// The finished first element is removed before the size check. For "A,,B,," this leaves
			// [B], so B is sent and the stored text becomes "B,,". With a single entry, "A,," gives an
			// empty list, and the key is removed.
			arr.remove(0);
			if (arr.size() > 0) {
				hitActivityServer("FINISH_PAY_STORE", arr.get(0), "");
				Common.getPreferenceUtil(activity).putString("PAYMENT_CACHE",
						cache.substring(cache.indexOf(",,") + 2, cache.length()));
			} else {
				Common.getPreferenceUtil(activity).remove("PAYMENT_CACHE");
			}
		}
	}
	/**
	 * Kiem tra cache order neu co thi hitactivity server
	 */
	private void checkCachedOrders() {
		Common.showLog("initCheckOrderNo: " + Common.getPreferenceUtil(activity).getString("PAYMENT_CACHE"));
		String cache = Common.getPreferenceUtil(activity).getString("PAYMENT_CACHE");
		if (cache != null && !cache.equals("") && !cache.equals("null")) {
			String[] lstCache = cache.split(",,");
			List<String> arr = new ArrayList<>();
			for (int i = 0; i < lstCache.length; i++) {
				arr.add(lstCache[i]);
			}
			// Only the first entry is sent here. The rest follow one by one through
			// finishCachedOrders as each finish step succeeds.
			hitActivityServer("FINISH_PAY_STORE", arr.get(0), "");
		}
	}

	/**
	 * Gui lai confirm da luu khi confirm truoc do bi loi
	 */
	private void reconfirmCachedOrder() {
		// Set by onPostExecuteError after a failed confirm. The query map comes back from JSON
		// through Gson, and the body goes out unchanged with the current access token.
		String body = Common.getPreferenceUtil(activity).getString("objIap");
		if (!body.equals("") && !body.equals("null")) {
			try {
				Map<String, String> mapConfirm = new Gson().fromJson(Common.getPreferenceUtil(activity).getString("hashmapIap"),
						new TypeToken<Map<String, String>>() { }.getType());
				// The reply arrives as TYPE_ACTION_RECONFIRM_ORDER. On success or failure, both
				// stored keys are removed.
				apiClient.sendRequest(ActionType.TYPE_ACTION_RECONFIRM_ORDER, "/sdk/transaction/gamepaymentiap"
						+ QueryBuilder.buildQuery(mapConfirm), new JSONObject(body), true, true,
						"Bearer " + Common.getPreferenceUtil(activity).getString(SdkConfig.ACCESS_TOKEN_PARAM_KEY));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Xoa giao dich IAP cuoi cung khoi lich su khi confirm thanh cong
	 */
	private void removeLastCachedIap() {
		Common.showLog("initRemoveCacheIap: " + Common.getPreferenceUtil(activity).getString(
				Common.getPreferenceUtil(this).getString(SdkConfig.USERNAME_PARAM_KEY)));
		// The history list is stored under a preference key equal to the current username, so each
		// account has its own list.
		String cache = Common.getPreferenceUtil(activity).getString(
				Common.getPreferenceUtil(this).getString(SdkConfig.USERNAME_PARAM_KEY));
		Gson gson = new Gson();
		Type type = new TypeToken<List<NotificationPayload>>() { }.getType();

		List<NotificationPayload> notifications = gson.fromJson(cache, type);
		// Removes the last element, on the assumption that it is the entry just added by
		// confirmOrder.
		notifications.remove(notifications.size() - 1);

		String nCache = gson.toJson(notifications);
		Common.getPreferenceUtil(activity).putString(
				Common.getPreferenceUtil(this).getString(SdkConfig.USERNAME_PARAM_KEY), nCache);
	}

	/**
	 * Luu lo sw giao dich de confirm lsi khi neu api confirm loi
	 * @param confirmbody
	 * @param header
	 */
	private void saveIapHistory(String confirmbody, String header) {
		Calendar calendar = Calendar.getInstance();
		DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
		DateFormat timeFormat = new SimpleDateFormat("HH:mm");
		String curDate = dateFormat.format(calendar.getTime());
		String curTime = timeFormat.format(calendar.getTime());

		Gson gson = new Gson();
		String json = "";
		List<NotificationPayload> lstHis;
		// Appends a NotificationPayload (product name, confirm body, header, date and time) to
		// this user's JSON list. An empty or "null" value starts a new list. Both branches build
		// the same entry.
		String cache = Common.getPreferenceUtil(activity).getString(
				Common.getPreferenceUtil(this).getString(SdkConfig.USERNAME_PARAM_KEY));
		if (cache.equals("") || cache.equals("null")) {
			lstHis = new ArrayList<>();
			NotificationPayload iHis = new NotificationPayload();
			iHis.setProductName(productName);
			iHis.setConfirmBody(confirmbody);
			iHis.setHeader(header);
			iHis.setDate(curDate);
			iHis.setTime(curTime);
			iHis.setUsername(Common.getPreferenceUtil(context).getString(SdkConfig.USERNAME_PARAM_KEY));
			lstHis.add(iHis);
			json = gson.toJson(lstHis);
			Common.getPreferenceUtil(activity).putString(
					Common.getPreferenceUtil(this).getString(SdkConfig.USERNAME_PARAM_KEY), json);
		} else {
			Type type = new TypeToken<List<NotificationPayload>>() { }.getType();
			lstHis = gson.fromJson(cache, type);
			NotificationPayload iHis = new NotificationPayload();
			iHis.setProductName(productName);
			iHis.setConfirmBody(confirmbody);
			iHis.setHeader(header);
			iHis.setDate(curDate);
			iHis.setTime(curTime);
			iHis.setUsername(Common.getPreferenceUtil(context).getString(SdkConfig.USERNAME_PARAM_KEY));
			lstHis.add(iHis);
			json = gson.toJson(lstHis);
			Common.getPreferenceUtil(activity).putString(
					Common.getPreferenceUtil(this).getString(SdkConfig.USERNAME_PARAM_KEY), json);
		}
	}

	/**
	 * Pending purchases are enabled on the client, and this activity is the listener for purchase
	 * updates.
	 */
	private void startBillingConnection() {
		billingClient = BillingClient.newBuilder(this)
				.setListener(this)
				.enablePendingPurchases()
				.build();

		// Marks billing ready only on an OK setup. A failed setup only logs, so the first purchase
		// launch tries to reconnect through startConnectionThenRun.
		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
				if (billingResult.getResponseCode() == BillingResponseCode.OK) {
					// The BillingClient is ready. You can query purchases here.
					billingReady = true;
					Log.e("BILLING", "startConnection | RESULT OK");
				}else {
					Log.e("BILLING", "startConnection | RESULT + " + billingResult.getResponseCode());

				}
			}
			@Override
			public void onBillingServiceDisconnected() {
				billingReady = false;
				Log.e("BILLING", "onBillingServiceDisconnected | DISCONNECTED");
			}
		});
	}

	/**
	 * Queries details for the one product id, then launches the store sheet for the first match.
	 * The outcome arrives in onPurchasesUpdated, not here. A query that is not OK shows a busy
	 * alert, and an empty result shows an item-not-found alert.
	 */
	public void launchPurchaseFlow(String inAppType, String content) {
		runWhenBillingReady(() -> {
			try {
				List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
				productList.add(
						QueryProductDetailsParams.Product.newBuilder()
								.setProductId(content)
								.setProductType("inapp")
								.build()
				);

				QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
						.setProductList(productList)
						.build();

				// The callback may run off the main thread. The alerts and launchBillingFlow are
				// called from inside it.
				billingClient.queryProductDetailsAsync(params, (billingResult, productDetailsList) -> {
					if (billingResult.getResponseCode() == BillingResponseCode.OK) {
						if (productDetailsList != null && productDetailsList.size() > 0) {
							// process returned productDetailsList
							ProductDetails productDetails = productDetailsList.get(0);
							List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
							productDetailsParamsList.add(
									BillingFlowParams.ProductDetailsParams.newBuilder()
											.setProductDetails(productDetails)
											.build()
							);
							BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
									.setProductDetailsParamsList(productDetailsParamsList)
									.build();

							billingClient.launchBillingFlow(this, billingFlowParams);

						} else {
							LanguageManager.showLocalizedAlert(this,
									"Không tìm thấy gói nạp", "Purchase Item Not Found");
						}
					} else {
						LanguageManager.showLocalizedAlert(this,
								"Hệ thống bận. Vui lòng quay lại sau", "The system is busy. Please come back later.");
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
	}

	/**
	 * billingReady is set only by the setup callbacks. While it is false, the action waits for a
	 * new connection and runs only after setup reports OK. If setup fails (no store on the device),
	 * the action is dropped and the payment failure alert is shown.
	 */
	private void runWhenBillingReady(Runnable action) {
		if (billingReady) {
			action.run();
		} else {
			startConnectionThenRun(action);
		}
	}

	/**
	 * Opens a fresh connection and runs the action only after an OK setup. A later disconnect just
	 * clears billingReady.
	 */
	private void startConnectionThenRun(Runnable action) {
		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
				Log.d("TAG", "onBillingSetupFinished: "+billingResult.getResponseCode());
				if (billingResult.getResponseCode() ==  BillingResponseCode.OK)
				{
					billingReady = true;
					if (action != null) action.run();
				} else {
					LanguageManager.showAlert(Payment.this, getString(R.string.sdk_payment_fail));
				}
			}

			@Override
			public void onBillingServiceDisconnected() {
				billingReady = false;
				Log.d("TAG", "onBillingServiceDisconnected: ");
			}
		});
	}

	// Hàm khởi tạo giao dịch trên server
	private void createOrder(String packageId) {

		// The query string carries username, access token, bundle id and direct. The JSON body
		// adds device and account data and packageId. The reply is handled as
		// TYPE_ACTION_CREATE_ORDER.
		Map<String, String> mapCreateOrder = new HashMap<>();
		mapCreateOrder.put("username",
				Common.getPreferenceUtil(context).getString(SdkConfig.USERNAME_PARAM_KEY));
		mapCreateOrder.put("access_token",
				Common.getPreferenceUtil(context).getString(SdkConfig.ACCESS_TOKEN_PARAM_KEY));
		mapCreateOrder.put("bundle_id", getPackageName());
		mapCreateOrder.put("direct",
				String.valueOf(AppConstants.directDownload));

		JSONObject obj = new JSONObject();
		try {

			obj.put("manufacture", Device.manufacturer);
			obj.put("modelName", Device.modelName);
			obj.put("operatingSystem", SdkConfig.PLATFORM_ANDROID + " " + Device.osVersion);
			obj.put("operatingSystemVersion", Device.osVersion);
			obj.put("utm", Common.getPreferenceUtil(context).getString("url_install"));

			obj.put("clientId", SdkConfig.CLIENT_ID);
			obj.put("deviceToken", SdkConfig.DEVICE_TOKEN);
			obj.put("deviceType", 4);
			obj.put("packageId", packageId);
			obj.put("clientIp", SdkConfig.CLIENT_IP);
			obj.put("accountId",
					Common.getPreferenceUtil(context).getString(SdkConfig.ACCOUNT_ID_KEY));
			obj.put("authenType",
					Common.getPreferenceUtil(context).getString(SdkConfig.AUTHEN_TYPE_PARAM_KEY));
			obj.put("adsId", SdkConfig.ADS_ID);
			obj.put("accountName",
					Common.getPreferenceUtil(context).getString(SdkConfig.USERNAME_PARAM_KEY));
			obj.put("screenResolution",
					SdkConfig.SCREEN_RESOLUTION);
			obj.put("gameVersion", SdkConfig.GAME_VERSION);
			obj.put("sdkVersion", SdkConfig.SDK_VERSION);
			obj.put("bundleId", getPackageName());
			obj.put("direct", AppConstants.directDownload);

			Common.showLog("Create Order Object" + obj);
			String authToken = "Bearer "
					+ Common.getPreferenceUtil(context).getString(SdkConfig.ACCESS_TOKEN_PARAM_KEY);
			Common.showLog("authorization Order" + authToken);
			String paramUrl = QueryBuilder.buildQuery(mapCreateOrder);

			// The reply body is stored as orderUuid, and the store purchase starts.
			apiClient.sendRequest(ActionType.TYPE_ACTION_CREATE_ORDER, "/sdk/transaction/createorderpayment" + paramUrl, obj, true, true, authToken);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * receiptData is the purchase token, uuid is the server order id, and relatedTransactionId is
	 * the store order id. typeIAP is fixed at 2.
	 */
	private void confirmOrder(String receiptData, String uuid, String purchaseDate, String productId, String packageName, String relatedTransactionId) {
		Map<String, String> mapConfirm = new HashMap<>();
		mapConfirm.put("username",
				Common.getPreferenceUtil(context).getString(SdkConfig.USERNAME_PARAM_KEY));
		mapConfirm.put("access_token",
				Common.getPreferenceUtil(context).getString(SdkConfig.ACCESS_TOKEN_PARAM_KEY));

		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("manufacture", Device.manufacturer);
			jsonObject.put("modelName", Device.modelName);
			jsonObject.put("operatingSystem", SdkConfig.PLATFORM_ANDROID + " " + Device.osVersion);
			jsonObject.put("operatingSystemVersion", Device.osVersion);

			jsonObject.put("utm", Common.getPreferenceUtil(context).getString("url_install"));
			jsonObject.put("clientId", SdkConfig.CLIENT_ID);
			jsonObject.put("deviceToken", SdkConfig.DEVICE_TOKEN);
			jsonObject.put("deviceType", 4);
			jsonObject.put("fromIp", SdkConfig.CLIENT_IP);
			jsonObject.put("accountId",
					Common.getPreferenceUtil(context).getString(SdkConfig.ACCOUNT_ID_KEY));
			jsonObject.put("toAccountName",
					Common.getPreferenceUtil(context).getString(SdkConfig.USERNAME_PARAM_KEY));
			jsonObject.put("authenType",
					Common.getPreferenceUtil(context).getString(SdkConfig.AUTHEN_TYPE_PARAM_KEY));
			jsonObject.put("typeIAP", 2);
			jsonObject.put("receiptData", receiptData);
			jsonObject.put("relatedTransactionId",
					relatedTransactionId);

			jsonObject.put("purchaseDate",
					purchaseDate);
			jsonObject.put("productId", productId);
			jsonObject.put("packageName",  packageName);

			jsonObject.put("serverGame",
					SdkConfig.SERVER_GAME);
			jsonObject.put("adsId", SdkConfig.ADS_ID);
			jsonObject.put("email", SDKManager.userModel.getEmail());
			jsonObject.put("accountName",
					Common.getPreferenceUtil(context).getString(SdkConfig.USERNAME_PARAM_KEY));
			jsonObject.put("accountId",
					Common.getPreferenceUtil(context).getString(SdkConfig.ACCOUNT_ID_KEY));

			jsonObject.put("screenResolution", SdkConfig.SCREEN_RESOLUTION);
			jsonObject.put("extendData", SdkConfig.EXTEND_DATA);
			jsonObject.put("gameVersion", SdkConfig.GAME_VERSION);
			jsonObject.put("sdkVersion", SdkConfig.SDK_VERSION);
			jsonObject.put("uuid", uuid);

			Common.showLog("Confirm Order Object" + jsonObject);
			String authorization = "Bearer "
					+ Common.getPreferenceUtil(context)
					.getString(SdkConfig.ACCESS_TOKEN_PARAM_KEY);
			Common.showLog("authorization Confirm" + authorization);

			// Stored before the request so that onPostExecuteError can save them if the confirm
			// fails.
			this.requestHeaders = mapConfirm;
			this.confirmBody = jsonObject; // Luu lai confirm obj neu co loi phat sinh

			Gson gson = new Gson();
			String confirmJson = gson.toJson(jsonObject);
			String headerJson = gson.toJson(requestHeaders);
			// Written before sending, so a history entry exists even when the app stops before the
			// reply. A successful confirm removes the newest entry again.
			saveIapHistory(confirmJson, headerJson);

			// Hides the spinner as the confirm goes out. onPurchaseSucceeded hides it again.
			progressBar.setVisibility(View.GONE);
			String paramUrl = QueryBuilder.buildQuery(mapConfirm);

			apiClient.sendRequest(ActionType.TYPE_ACTION_CONFIRM_ORDER, "/sdk/transaction/gamepaymentiap" + paramUrl,
					jsonObject, true, true, authorization);

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}


	/**
	 * Finishes even when the default back handling has already done so.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	/*
	 * Thong bao ket qua
	 */
	private void showNotificationDialog(String message) {
		final Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = dialog.getWindow();
		window.setBackgroundDrawable(new ColorDrawable(0));
		window.setBackgroundDrawableResource(android.R.color.transparent);
		dialog.setCancelable(true);
		dialog.setContentView(R.layout.sdk_dl_notification_option);

		// All three buttons close the screen. Only OK sets result 1 for the caller.
		Button btn_Exit = dialog.findViewById(R.id.btn_Exit);
		btn_Exit.setOnClickListener(view -> {
			dialog.dismiss();
			activity.finish();
		});

		Button btn_OK = dialog.findViewById(R.id.btn_OK);
		btn_OK.setOnClickListener(view -> {
			dialog.dismiss();
			setResult(1);
			activity.finish();
		});

		Button btn_Cancel = dialog.findViewById(R.id.btn_Cancel);
		btn_Cancel.setOnClickListener(view -> {
			dialog.dismiss();
			activity.finish();
		});

		TextView tv_Message = dialog.findViewById(R.id.tv_Message);
		tv_Message.setText(message);

		dialog.show();
	}

	/**
	 * Builds an activity-tracking event. A start step sends it and keeps it as lastActivityJson. A
	 * finish step ignores the built event and sends cacheJson parsed as JSON with
	 * activityTypeExtend set to FINISH_PAY_STORE. Any other status, or a null apiClient, sends
	 * nothing.
	 */
	private void hitActivityServer(String statusValues, String cacheJson, String paymentOrderNo) {
		try {
			JSONObject jsonTrackingModel = new JSONObject();
			jsonTrackingModel.put("gaTrackingId",
					Common.getPreferenceUtil(context).getString("GA_ID"));
			jsonTrackingModel.put("gaClientId",
					Common.getPreferenceUtil(context).getString("GA_CLIENT_ID"));
			jsonTrackingModel.put("hitType", "event");

			JSONObject jsonData = new JSONObject();
			jsonData.put("activityType", TypeActionHitActivity.TYPE_ACTION_OTHER.getValuesTypeAction());
			jsonData.put("activityTypeExtend", statusValues.toUpperCase());

			jsonData.put("accountName",
					Common.getPreferenceUtil(this).getString(SdkConfig.USERNAME_PARAM_KEY));
			jsonData.put("accountId",
					Common.getPreferenceUtil(this).getString(SdkConfig.ACCOUNT_ID_KEY));
			jsonData.put("orderNo", paymentOrderNo);

			jsonData.put("clientId",
					Common.getPreferenceUtil(context).getString("CLIENT_ID"));
			jsonData.put("deviceType", 4);
			jsonData.put("deviceToken",
					Common.getPreferenceUtil(context).getString("DeviceToken"));
			jsonData.put("manufacture", Device.manufacturer);
			jsonData.put("modelName", Device.modelName);

			jsonData.put("adsId",
					Common.getPreferenceUtil(context).getString("AdsID"));
			jsonData.put("operatingSystem", SdkConfig.PLATFORM_ANDROID + " " + Device.osVersion);
			jsonData.put("operatingSystemVersion",
					Device.osVersion);
			jsonData.put("utm", Common.getPreferenceUtil(context).getString("url_install"));
			jsonData.put("agency", null);
			jsonData.put("trackingModel", jsonTrackingModel);

			jsonData.put("screenResolution", SdkConfig.SCREEN_RESOLUTION);
			jsonData.put("gameVersion", SdkConfig.GAME_VERSION);
			jsonData.put("sdkVersion", SdkConfig.SDK_VERSION);
			jsonData.put("bundleId", SdkConfig.BUNDLE_ID);
			jsonData.put("direct", AppConstants.directDownload);

			Common.showLog("hitActivityServer:---" + jsonData);
			// apiClient is created in initPaymentScreen, so calls made before that send nothing.
			if (apiClient != null) {
				if (statusValues.equals("START_PAY_STORE")) {
					apiClient.sendRequest(ActionType.TYPE_ACTION_PAYMENT_START_STEP,
							"/sdk/app/activity", jsonData, true, false, "");

					// Kept so the purchase callback can cache it and re-send it as the finish
					// step.
					lastActivityJson = String.valueOf(jsonData);
				} else if (statusValues.equals("FINISH_PAY_STORE")) {
					Common.showLog("initHitActionPayment: " + cacheJson);
					// cacheJson must be a JSON object string. Otherwise the JSONException is
					// caught, and no finish step is sent.
					JSONObject obj = new JSONObject(cacheJson);
					// Sua lai action
					obj.put("activityTypeExtend", "FINISH_PAY_STORE");

					apiClient.sendRequest(ActionType.TYPE_ACTION_PAYMENT_FINISH_STEP,
							"/sdk/app/activity", obj, true, false, "");
				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Recreates the activity when an acknowledgement returns OK.
	 */
	AcknowledgePurchaseResponseListener acknowledgeListener = new AcknowledgePurchaseResponseListener() {
		@Override
		public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
			if(billingResult.getResponseCode() == BillingResponseCode.OK)
				recreate();
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

	}

	/**
	 * apiClient must exist before the four requests below. Their replies arrive asynchronously, in
	 * whatever order the server answers.
	 */
	private void initPaymentScreen() {
		Common.showLog("Game Version: " + AppConstants.serverGameVersion);
		try {
			AppConstants.appVersionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			Common.showLog("Version Code: " + AppConstants.appVersionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		apiClient = new RequestSender(this, this);
		// Skipped when sku is empty, so without an SKU extra no order or purchase starts.
		checkGamePackage(sku);
		requestWapInfo();
		checkCachedOrders(); // Kiem tra cache order neu co
		reconfirmCachedOrder();

		// Calculate the width and height of screen
		Display display = activity.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);

		screenWidth = size.x;
		screenHeight = size.y;

		Map<String, Object> eventValues = new HashMap<>();
		eventValues.put("af_initiated_checkout", 1);
		SDKManager.hitActivityAppsFlyer(activity, "af_initiated_checkout", eventValues);

	}

	private void checkGamePackage(String packageKey) {
		// The package check is the only entry into createOrder from a fresh start.
		if (!packageKey.isEmpty()) {
			Map<String, String> mapCheckPackageGame = new HashMap<>();

			mapCheckPackageGame.put("client_id", SdkConfig.CLIENT_ID);
			mapCheckPackageGame.put("game_version", SdkConfig.GAME_VERSION);
			mapCheckPackageGame.put("device_type", String.valueOf(4));
			mapCheckPackageGame.put("bundle_id", getPackageName());
			mapCheckPackageGame.put("direct",
					String.valueOf(AppConstants.directDownload));
			mapCheckPackageGame.put("username",
					Common.getPreferenceUtil(this).getString(SdkConfig.USERNAME_PARAM_KEY));
			mapCheckPackageGame.put("package_id", packageKey);

			JSONObject objGetGameProfile = new JSONObject();

			try {
				objGetGameProfile.put("manufacture", Device.manufacturer);
				objGetGameProfile.put("modelName", Device.modelName);
				objGetGameProfile.put("operatingSystem", SdkConfig.PLATFORM_ANDROID + " " + Device.osVersion);
				objGetGameProfile.put("operatingSystemVersion", Device.osVersion);

				objGetGameProfile.put("clientId", SdkConfig.CLIENT_ID);
				objGetGameProfile.put("deviceToken", SdkConfig.DEVICE_TOKEN);
				objGetGameProfile.put("deviceType", 4);
				objGetGameProfile.put("accountId",
						Common.getPreferenceUtil(this).getString(SdkConfig.ACCOUNT_ID_KEY));
				objGetGameProfile.put("accountName",
						Common.getPreferenceUtil(this).getString(SdkConfig.USERNAME_PARAM_KEY));
				objGetGameProfile.put("screenResolution",
						SdkConfig.SCREEN_RESOLUTION);
				objGetGameProfile.put("gameVersion", SdkConfig.GAME_VERSION);
				objGetGameProfile.put("sdkVersion", SdkConfig.SDK_VERSION);
				objGetGameProfile.put("bundle_id", getPackageName());
				objGetGameProfile.put("direct", AppConstants.directDownload);
				objGetGameProfile.put("package_id", packageKey);

				Common.showLog("objGetGameProfile" + objGetGameProfile.toString());

				String authToken = "Bearer "
						+ Common.getPreferenceUtil(context).getString(SdkConfig.ACCESS_TOKEN_PARAM_KEY);
				String paramUrl = QueryBuilder.buildQuery(mapCheckPackageGame);
				String params = "/sdk/manage/check-game-packages" + paramUrl;

				apiClient.sendRequest(ActionType.TYPE_ACTION_CHECK_PACKAGE_GAME,
						params, objGetGameProfile, false, true, authToken);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/*
	 * Lay thong tin wap
	 */
	private void requestWapInfo() {
		// The username and access-token pair goes in the query, and the device profile goes in the
		// body. The reply is handled as TYPE_ACTION_GET_WAP_INFO.
		Map<String, String> map = new HashMap<>();
		map.put(SdkConfig.USERNAME_PARAM_KEY,
				Common.getPreferenceUtil(this).getString(SdkConfig.USERNAME_PARAM_KEY));
		map.put(SdkConfig.ACCESS_TOKEN_PARAM_KEY,
				Common.getPreferenceUtil(this).getString(SdkConfig.ACCESS_TOKEN_PARAM_KEY));

		JSONObject objGetWapInfo = new JSONObject();

		try {
			objGetWapInfo.put("manufacture", Device.manufacturer);
			objGetWapInfo.put("modelName", Device.modelName);
			objGetWapInfo.put("operatingSystem", SdkConfig.PLATFORM_ANDROID + " " + Device.osVersion);
			objGetWapInfo.put("operatingSystemVersion", Device.osVersion);

			objGetWapInfo.put("clientId", SdkConfig.CLIENT_ID);
			objGetWapInfo.put("deviceToken", SdkConfig.DEVICE_TOKEN);
			objGetWapInfo.put("deviceType", 4);
			objGetWapInfo.put("accountId",
					Common.getPreferenceUtil(this).getString(SdkConfig.ACCOUNT_ID_KEY));
			objGetWapInfo.put("accountName",
					Common.getPreferenceUtil(this).getString(SdkConfig.USERNAME_PARAM_KEY));
			objGetWapInfo.put("screenResolution",
					SdkConfig.SCREEN_RESOLUTION);
			objGetWapInfo.put("gameVersion", SdkConfig.GAME_VERSION);
			objGetWapInfo.put("sdkVersion", SdkConfig.SDK_VERSION);
			objGetWapInfo.put("bundleId", getPackageName());
			objGetWapInfo.put("direct", AppConstants.directDownload);

			String authToken = "Bearer "
					+ Common.getPreferenceUtil(context).getString(SdkConfig.ACCESS_TOKEN_PARAM_KEY);
			String paramUrl = QueryBuilder.buildQuery(map);
			String params = "/sdk/account/wapinfo" + paramUrl;

			apiClient.sendRequest(ActionType.TYPE_ACTION_GET_WAP_INFO,
					params, objGetWapInfo, true, true, authToken);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles every store result. OK consumes and confirms each purchase. ITEM_ALREADY_OWNED
	 * consumes the owned copy of the selected product. Any other code, including a user cancel,
	 * shows the payment-fail alert.
	 */
	@Override
	public void onPurchasesUpdated(@NonNull BillingResult result, @Nullable List<Purchase> purchases) {

				Log.e("TAG", "onPurchasesUpdated : " + result.getResponseCode());

				// Firebase Log
				try {
					// Logs every result code to Firebase Analytics. Any exception here is ignored,
					// so logging never blocks the purchase handling below.
					Bundle bundle = new Bundle();
					@SuppressLint("SimpleDateFormat") DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
					String currentDateTime = dateFormat.format(new Date());
					bundle.putString("username", Common.getPreferenceUtil(context).getString(SdkConfig.USERNAME_PARAM_KEY));
					bundle.putString("billingResultCode", String.valueOf(result.getResponseCode()));
					bundle.putString("currentDateTime", currentDateTime);
					firebaseAnalytics.logEvent("onPurchasesUpdated", bundle);
				} catch (Exception e) {

				}

				if (result.getResponseCode() == BillingResponseCode.OK) {
					if (purchases == null || purchases.isEmpty()) return;

					// Consumption starts before the confirms, so the same product can be bought
					// again. Its result is only logged.
					consumePurchases(purchases);

					for (Purchase purchase : purchases) {
						if (purchase != null) {
							String packageName = purchase.getPackageName();
							String purchaseTime = String.valueOf(purchase.getPurchaseTime());
							String orderNo = String.valueOf(purchase.getOrderId());
							String purchaseToken = purchase.getPurchaseToken();
							Common.showLog("orderID" + orderNo);
							Common.showLog("purchaseTime" + purchaseTime);

							Common.showLog("json" + purchase.getOriginalJson());
							Common.showLog("productId" + purchase.getProducts().get(0));

							// Every purchase in the list is confirmed with the same orderUuid, the
							// one from the latest created order.
							confirmOrder(purchaseToken, orderUuid, purchaseTime, purchase.getProducts().get(0), packageName, orderNo);

							// Save Order to PREF
							saveOrderNo(lastActivityJson);
							hitActivityServer("FINISH_PAY_STORE", lastActivityJson, "");

							Bundle bundle = new Bundle();
							bundle.putString("username", Common.getPreferenceUtil(context)
									.getString(SdkConfig.USERNAME_PARAM_KEY));
							bundle.putString("orderNo", orderNo);
							bundle.putString("purchaseTime", purchaseTime);
							bundle.putString("productId", purchase.getProducts().get(0));
							bundle.putString("packageName", packageName);
							bundle.putString("device", SdkConfig.DEVICE_TOKEN);
							firebaseAnalytics.logEvent("IAP_ANDROID", bundle);

						}
					}
				} else if (result.getResponseCode() == BillingResponseCode.ITEM_ALREADY_OWNED) {
					// Asks the store for owned in-app purchases and hands them to the UI thread.
					// There, only copies of the selected product are consumed.
					List<Purchase> alreadyPurchases = new ArrayList<>();
					billingClient.queryPurchasesAsync(
							QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
							(resultQuery, purchasesQuery) -> {
								alreadyPurchases.addAll(purchasesQuery);
								if (!alreadyPurchases.isEmpty()) {
									Common.showLog("alreadyPurchases size : " + alreadyPurchases.size());
									runOnUiThread(() -> consumeOwnedPurchases(alreadyPurchases));
								}
							}
					);
					Common.showLog("alreadyPurchases");

				} else {
					LanguageManager.showAlert(this, getString(R.string
							.sdk_payment_fail));
				}

	}
	/**
	 * Consumes each non-null purchase. Consume results are only logged, and no retry follows a
	 * failure.
	 */
	private void consumePurchases(List<Purchase> purchases)
	{
		for (Purchase purchase: purchases
		) {
			if (purchase != null) {
				ConsumeParams consumeParams = ConsumeParams.newBuilder()
						.setPurchaseToken(purchase.getPurchaseToken())
						.build();
				billingClient.consumeAsync(consumeParams, (billingResult, s) -> {
					if (billingResult.getResponseCode() == BillingResponseCode.OK) {
						Log.d("TAG", "AllowMultiplePurchases success, responseCode: $responseCode");
					} else {
						Log.d("TAG", "Can't allowMultiplePurchases, responseCode: $responseCode");
					}
				});
			}
		}
	}
	/**
	 * Matches on the selected package's content and the PURCHASED state. Pending purchases are
	 * left alone.
	 */
	private void consumeOwnedPurchases(List<Purchase> ownedPurchases)
	{
		for (Purchase purchase: ownedPurchases) {
			if (purchase.getProducts().contains(selectedPackage.getContent()) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
				Common.showLog("item is purchased: " + purchase.getProducts().get(0));
				ConsumeParams consumeParams = ConsumeParams.newBuilder()
						.setPurchaseToken(purchase.getPurchaseToken())
						.build();
				billingClient.consumeAsync(consumeParams, (billingResult, s) -> {
					if (billingResult.getResponseCode() == BillingResponseCode.OK && s != null) {
						Log.d("TAG", "AllowMultiplePurchases success, responseCode: $responseCode");
					} else {
						Log.d("TAG", "Can't allowMultiplePurchases, responseCode: $responseCode");
					}
				});
				// Recreates right after starting the consume, without waiting for it. The new
				// instance repeats the package check and order creation.
				recreate();
			}
		}
	}

	/** Closes the open payment screen, if any (SDKManager.closeShop). */
	public static void closeCurrent() {
		// Does nothing when no payment screen is open.
		if (currentActivity != null) {
			currentActivity.finish();
		}
	}

	/*
	 * Thong bao thanh cong
	 */
	private void onPurchaseSucceeded(String description, int amount) {

		// AppsFlyer Track Revenue Event
		Map<String, Object> eventValue = new HashMap<>();
		// Revenue is reported to AppsFlyer as the confirm Amount, with currency fixed to VND.
		eventValue.put("af_purchase", 1);
		eventValue.put("af_revenue", amount);
		eventValue.put("af_currency", "VND");
		SDKManager.hitActivityAppsFlyer(activity, "af_purchase", eventValue);

		progressBar.setVisibility(View.GONE);
		// The registered success callback is called only if one is set.
		if (SDKManager.getDidPurchaseSuccessfully() != null) {
			SDKManager.getDidPurchaseSuccessfully().onDidPurchaseSuccessfully();
		}
		// The screen is finished before the popup is requested, so the popup is not shown from
		// this activity.
		activity.finish();

		SDKManager.showPopupSuccess(description);
	}

}
