/*
 * Exercises the game's shop. MainActivity.vtcPay starts Payment, which checks the package with
 * AccountServer, creates an order and then tries the store. With no store present, each shop run
 * ends at the payment-failure alert unless a purchase is handed in through onPurchasesUpdated. The
 * helpers read back what the server recorded: sent finds a request by path, hit finds an activity
 * hit by type and order, and the newest order is the last key of AccountServer.orders. Tests then
 * check the confirm request, Unity messages, the purchase history saved under the user name, and
 * the retry entries kept in preferences under "objIap" and "PAYMENT_CACHE".
 */
package com.dorbetor.intecom.vtc.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.dorbetor.intecom.vtc.common.Common;
import com.dorbetor.intecom.vtc.login.Authen;
import com.dorbetor.intecom.vtc.vtclogin.R;
import com.unity3d.player.UnityPlayer;

import app.integrity.SdkConfig;
import server.AccountServer;
import testing.AccountScreens;
import testing.Wait;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

/** The game's shop (MainActivity.vtcPay / vtcClosePay) against the account-server stand-in; the store is absent. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest extends AccountScreens {

    /**
     * The store product id; the id the game asks for is "gold_100".
     */
    private static final String GOLD_100 = "com.weltabex.football.gold100";
    /**
     * The fragment of the Unity callback JSON that marks a finished payment. Tests search the
     * joined messages for it.
     */
    private static final String PAY_DONE = "\"callbackType\":\"OnVtcPayDone\"";
    /**
     * The intent main started for the shop, kept so a result can later be fed back to main with
     * it.
     */
    private Intent shopIntent;

    /**
     * Both lists are cleared before the game starts, so lookups see only this test's traffic.
     */
    @Before
    public void openGame() throws InterruptedException {
        AccountServer.requests.clear();
        AccountServer.activities.clear();
        startGame();
    }

    @After
    public void noTrackingId() {
        // The field is static and shared by all tests, so it is cleared after each one.
        SdkConfig.GA_TRACKING_ID = ""; // as before vtcInitSDK's tracking answer
    }

    /** Signs "alice" in under the token (live when the server holds it) and opens the shop for the product. */
    private Payment pay(String productId, String token, boolean live) throws Exception {
        // The shop reads the user and token from preferences. Only a token placed in
        // AccountServer.sessions is accepted, so live=false yields an expired session.
        Common.getPreferenceUtil(main).putString(SdkConfig.USERNAME_PARAM_KEY, "alice");
        Common.getPreferenceUtil(main).putString(SdkConfig.ACCESS_TOKEN_PARAM_KEY, token);
        if (live) {
            AccountServer.sessions.put(token, "alice");
        }
        main.vtcPay("{\"productId\":\"" + productId + "\"}");
        // Idling the main looper lets vtcPay's queued work run before the started activity is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        shopIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        // Robolectric records started activities without launching them, so the shop is built from
        // the recorded intent.
        return Robolectric.buildActivity(Payment.class, shopIntent).setup().get();
    }

    /**
     * True only when the newest alert's message equals text exactly. False while no alert exists.
     */
    private static boolean alertSays(String text) {
        return ShadowAlertDialog.getLatestAlertDialog() != null
                && text.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    }

    /**
     * Returns the oldest request sent to path, or null when there is none. The stream runs while
     * holding the list's monitor.
     */
    private static AccountServer.Request sent(String path) {
        synchronized (AccountServer.requests) {
            return AccountServer.requests.stream().filter(r -> r.path.equals(path)).findFirst().orElse(null);
        }
    }

    /**
     * optString gives "" for a missing key, so hits lacking either field never match.
     */
    private static boolean hit(String type, String orderNo) {
        synchronized (AccountServer.activities) {
            return AccountServer.activities.stream().anyMatch(h -> type.equals(h.optString("activityTypeExtend"))
                    && orderNo.equals(h.optString("orderNo")));
        }
    }

    /**
     * Waiting for the failure alert means the check and order steps have already run when the
     * caller reads the order.
     */
    private Payment payUntilStoreFails(String token) throws Exception {
        Payment shop = pay("gold_100", token, true);
        assertTrue(Wait.until(() -> alertSays(shop.getString(R.string.sdk_payment_fail))));
        return shop;
    }

    /** The purchase a store would hand back for the package's Play product. */
    private static Purchase storePurchase(String purchaseToken, String product) throws Exception {
        // Holds the fields a Purchase is parsed from: purchaseState 0, quantity 1, and the token
        // and product chosen by the caller.
        JSONObject json = new JSONObject().put("orderId", "GPA.3312-" + purchaseToken).put("packageName", "com.weltabex.football")
                .put("productId", product).put("purchaseTime", 1700000000000L)
                .put("purchaseState", 0).put("purchaseToken", purchaseToken).put("quantity", 1);
        return new Purchase(json.toString(), "signature");
    }

    private static BillingResult ok() {
        // onPurchasesUpdated is given this OK result so it treats the list as bought.
        return BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build();
    }

    // Job 1: a known package is checked and ordered; without a store the failure alert shows, and no OnVtcPayDone.
    @Test
    public void knownProductCreatesOrderThenStoreAbsentShowsFailure() throws Exception {
        Payment shop = payUntilStoreFails("t-open");
        // check-game-packages sends the id as a parameter and createorderpayment sends it in a
        // JSON body. Both carry the game's id, not the store product.
        assertEquals("gold_100", sent("/sdk/manage/check-game-packages").params.get("package_id"));
        assertEquals("gold_100", sent("/sdk/transaction/createorderpayment").json().getString("packageId"));
        // reduce keeps the last element, giving the newest key in the map's iteration order.
        String order = AccountServer.orders.keySet().stream().reduce((a, b) -> b).get();
        assertTrue(hit("START_PAY_STORE", order));
        assertFalse(UnityPlayer.messages.toString().contains(PAY_DONE));
        // The failure alert leaves the shop open, and no OnVtcPayDone is sent.
        assertFalse(shop.isFinishing());
    }

    @Test
    public void unknownProductShowsServersNoPackageMessage() throws Exception {
        // A package the server does not sell stops at the check with the server's message, before
        // any order is created.
        Payment shop = pay("gold_0", "t-unknown", true);
        assertTrue(Wait.until(() -> alertSays("No package gold_0 is on sale in this game")));
        assertNull(sent("/sdk/transaction/createorderpayment"));
    }

    @Test
    public void expiredSessionDialogOkReturnsOneAndMainOpensLogin() throws Exception {
        // live=false keeps the token out of sessions, so the server reports the session as
        // expired.
        Payment shop = pay("gold_100", "t-expired", false);
        // This is a custom dialog found through its btn_OK, not an alert, so alertSays cannot see
        // it.
        assertTrue(Wait.until(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.btn_OK) != null));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Your session has expired, please sign in again",
                ((TextView) dialog.findViewById(R.id.tv_Message)).getText().toString());
        dialog.findViewById(R.id.btn_OK).performClick();
        assertTrue(shop.isFinishing());
        // OK finishes the shop with result code 1. Feeding that code to main with shopIntent makes
        // main start Authen.
        assertEquals(1, shadowOf(shop).getResultCode());
        shadowOf(main).receiveResult(shopIntent, 1, null);
        assertEquals(Authen.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    // Job 2 and 5: a paid purchase (handed in as the store would) is confirmed with the game info; Unity is told.
    @Test
    public void paidPurchaseIsConfirmedWithGameInfoAndReported() throws Exception {
        // Game info set before the shop opens must reappear in the confirm as serverGame and
        // extendData.
        main.vtcUpdateGameInfo("S7", "guild=12");
        Payment shop = payUntilStoreFails("t-paid");
        String order = AccountServer.orders.keySet().stream().reduce((a, b) -> b).get();
        // Called directly, as the store's listener would be, with one GOLD_100 purchase whose
        // token is pt-1.
        shop.onPurchasesUpdated(ok(), Collections.singletonList(storePurchase("pt-1", GOLD_100)));
        assertTrue(Wait.until(() -> UnityPlayer.messages.toString().contains(PAY_DONE)));
        JSONObject confirm = sent("/sdk/transaction/gamepaymentiap").json();
        // The confirm links purchase to order: uuid is the order id and receiptData is the
        // purchase token.
        assertEquals(order, confirm.getString("uuid"));
        assertEquals("pt-1", confirm.getString("receiptData"));
        assertEquals("S7", confirm.getString("serverGame"));
        assertEquals("guild=12", confirm.getString("extendData"));
        // Element 2 of the stored order is its state, which the accepted confirm sets to
        // "confirmed".
        assertEquals("confirmed", AccountServer.orders.get(order)[2]);
        assertTrue(shop.isFinishing());
        // The reward popup is read from the application's latest PopupWindow.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertEquals("You received 100 Gold",
                ((TextView) popup.getContentView().findViewById(R.id.tv_Vang)).getText().toString());
        // the history entry written before the confirm is dropped once confirmed; the finish hit is sent
        assertEquals("[]", Common.getPreferenceUtil(shop).getString("alice"));
        // The finish hit is polled because it can arrive after the confirm.
        assertTrue(Wait.until(() -> hit("FINISH_PAY_STORE", order)));
    }

    @Test
    public void purchaseUsedTwiceIsRefusedAndKeptInHistory() throws Exception {
        // The same token pt-2 is handed in on two shops. The first confirm succeeds and the second
        // is refused.
        Payment first = payUntilStoreFails("t-twice");
        first.onPurchasesUpdated(ok(), Collections.singletonList(storePurchase("pt-2", GOLD_100)));
        assertTrue(Wait.until(() -> UnityPlayer.messages.toString().contains(PAY_DONE)));
        // Cleared so the checks below see only the second run's messages and alerts.
        UnityPlayer.messages.clear();
        ShadowAlertDialog.reset();

        Payment second = payUntilStoreFails("t-twice");
        // The second shop has already shown its store-failure alert. Resetting ensures that only a
        // new alert can satisfy the wait.
        ShadowAlertDialog.reset();
        second.onPurchasesUpdated(ok(), Collections.singletonList(storePurchase("pt-2", GOLD_100)));
        assertTrue(Wait.until(() -> alertSays(second.getString(R.string.sdk_payment_fail))));
        assertFalse(UnityPlayer.messages.toString().contains(PAY_DONE));
        // The refused purchase stays in the history kept under the user name "alice".
        assertTrue(Common.getPreferenceUtil(second).getString("alice").contains("pt-2"));
    }

    // Job 2: a confirm that failed is kept and sent again when the shop next opens; then the game is told.
    @Test
    public void failedConfirmIsSentAgainWhenShopNextOpens() throws Exception {
        Payment first = payUntilStoreFails("t-again");
        String order = AccountServer.orders.keySet().stream().reduce((a, b) -> b).get();
        // Without a live session the confirm fails, so the purchase is saved under "objIap" and
        // the game is not told.
        AccountServer.sessions.remove("t-again");
        first.onPurchasesUpdated(ok(), Collections.singletonList(storePurchase("pt-6", GOLD_100)));
        assertTrue(Wait.until(() -> !Common.getPreferenceUtil(main).getString("objIap").isEmpty()));
        assertFalse(UnityPlayer.messages.toString().contains(PAY_DONE));
        // Reopening the shop with a live token sends the saved confirm. After success, objIap is
        // set back to "".
        pay("gold_100", "t-again", true);
        assertTrue(Wait.until(() -> UnityPlayer.messages.toString().contains(PAY_DONE)));
        assertEquals("confirmed", AccountServer.orders.get(order)[2]);
        assertEquals("", Common.getPreferenceUtil(main).getString("objIap"));
    }

    // Job 3: a finish hit left in the cache is sent again when the shop opens, then dropped.
    @Test
    public void cachedOrderIsResentWhenShopOpens() throws Exception {
        // The cache holds hit objects joined by commas, with empty entries left in. Opening the
        // shop sends FINISH_PAY_STORE for order GP-old and then empties the cache.
        Common.getPreferenceUtil(main).putString("PAYMENT_CACHE",
                "{\"activityTypeExtend\":\"START_PAY_STORE\",\"orderNo\":\"GP-old\"},,");
        pay("gold_100", "t-cache", true);
        assertTrue(Wait.until(() -> hit("FINISH_PAY_STORE", "GP-old")));
        assertTrue(Wait.until(() -> Common.getPreferenceUtil(main).getString("PAYMENT_CACHE").isEmpty()));
    }

    // Job 4: the game closes the open shop.
    @Test
    public void closePayClosesOpenShop() throws Exception {
        Payment shop = pay("gold_100", "t-close", true);
        // vtcClosePay's work is also queued, so the main looper is idled before the check.
        main.vtcClosePay();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shop.isFinishing());
    }
}
