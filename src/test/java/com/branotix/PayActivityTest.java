/*
 * Tests the in-app purchase flow. A talk::point_purchase link starts PayActivity, which buys
 * through the bound billing service, has the receipt checked at signature_check_url, grants points
 * at purchase_exec_url, consumes the purchase and opens the points page. Further tests cover user
 * and server cancels, network failures, an already owned product, and purchases left unconsumed
 * that MainActivity finishes at start. Each test binds PushApp.intent to a PlayBillingStandIn
 * selling p100 and p500, and restoreUrls puts back the two URLs that some tests redirect.
 */
package com.branotix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.PlayBillingStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.Map;

public class PayActivityTest extends AppTestBase {
	/**
	 * The originals are kept because PushApp's fields are static and would carry a test's redirect
	 * into later tests.
	 */
	static final String CHECK_URL = PushApp.signature_check_url, POINTS_URL = PushApp.purchase_exec_url;
	/** Nothing listens there: a request to it fails as with no network. */
	static final String UNREACHABLE = "http://127.0.0.1:1/";
	PlayBillingStandIn play;

	@Before
	public void bindPlay() throws Exception {
		// Prices by product id. Binding on PushApp.intent itself means MainActivity's bind reaches
		// this service.
		play = new PlayBillingStandIn(app, Map.of("p100", "￥100", "p500", "￥500"));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(PushApp.intent, new ComponentName("com.android.vending", "Billing"), play);
		// The talk server verifies receipt signatures with the key this billing service signs
		// with.
		talk.playKey = play.publicKey();
	}

	@After
	public void restoreUrls() {
		PushApp.signature_check_url = CHECK_URL;
		PushApp.purchase_exec_url = POINTS_URL;
	}

	PayActivity buy(MainActivity main, String product) {
		// The link carries the return url with product_id and product_money. Idling lets the bind
		// finish before PayActivity's intent is taken.
		assertTrue(link(main, "talk::point_purchase::http://127.0.0.1:18080/done?product_id=" + product + "&product_money=100"));
		shadowOf(Looper.getMainLooper()).idle();
		return Robolectric.buildActivity(PayActivity.class, nextStarted()).setup().get();
	}

	String pointsPage() {
		return "http://127.0.0.1:18080/point/?talkid=" + PushApp.talk_id + "&product_id=p100&productid=p100";
	}

	/** A purchase whose signature holds a "+", which a form must encode. */
	Intent payWithPlus(String product) throws Exception {
		// Pays until the signature contains a '+'. If the receipt form post left it unencoded, the
		// server would read it as a space and the check would fail.
		Intent paid;
		do {
			paid = play.pay(product);
		} while (!paid.getStringExtra("INAPP_DATA_SIGNATURE").contains("+"));
		return paid;
	}

	@Test
	public void paidPurchaseIsConsumedAndOpensPointsPage() throws Exception {
		PayActivity pay = buy(launchMain(), "p100");
		// PayActivity has launched the purchase flow through an IntentSender.
		assertNotNull(shadowOf(pay).getLastIntentSenderRequest());
		// The purchase result is delivered with request code 1001.
		shadowOf(pay).callOnActivityResult(1001, Activity.RESULT_OK, payWithPlus("p100"));
		// Consumption comes after the grant, so waiting for it means the points were posted.
		await(() -> !play.owns("p100"));
		// The points page carries the talk id and the product id twice, as product_id and
		// productid.
		assertEquals(pointsPage(), nextStarted().getStringExtra("url"));
		assertTrue(pay.isFinishing());
	}

	@Test
	public void pointsWithoutPageOpenPurchaseUrl() throws Exception {
		PayActivity pay = buy(launchMain(), "p100");
		// The log path answers the one line "OK", as a points server that sends no page.
		PushApp.purchase_exec_url = PushApp.log_url;
		shadowOf(pay).callOnActivityResult(1001, Activity.RESULT_OK, play.pay("p100"));
		await(() -> !play.owns("p100"));
		// When no page comes back, the purchase's own url is opened with result=0 and productid
		// appended.
		assertEquals("http://127.0.0.1:18080/done?product_id=p100&product_money=100&result=0&productid=p100", nextStarted().getStringExtra("url"));
	}

	static void awaitNetworkAlert() {
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && lastAlert().startsWith("通信エラー"));
	}

	@Test
	public void receiptCheckNetworkErrorIsNotCancelled() throws Exception {
		PayActivity pay = buy(launchMain(), "p100");
		int before = talk.cancels.size();
		// The receipt check cannot reach its server. That must only raise the network alert: no
		// cancel is posted, and the purchase stays owned.
		PushApp.signature_check_url = UNREACHABLE;
		shadowOf(pay).callOnActivityResult(1001, Activity.RESULT_OK, play.pay("p100"));
		awaitNetworkAlert();
		assertEquals(before, talk.cancels.size());
		assertTrue(play.owns("p100"));
	}

	@Test
	public void pointsNetworkErrorAlertsAndKeepsPurchase() throws Exception {
		PayActivity pay = buy(launchMain(), "p100");
		PushApp.purchase_exec_url = UNREACHABLE;
		shadowOf(pay).callOnActivityResult(1001, Activity.RESULT_OK, play.pay("p100"));
		awaitNetworkAlert();
		assertTrue(play.owns("p100"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(pay.isFinishing());
	}

	void awaitCancel(int before) {
		await(() -> talk.cancels.size() > before);
		assertEquals("p100", talk.cancels.get(before).get("product_id"));
		assertEquals("選択した商品をキャンセルしました。", lastAlert());
	}

	@Test
	public void refusedReceiptIsCancelled() throws Exception {
		PayActivity pay = buy(launchMain(), "p100");
		Intent paid = play.pay("p100");
		// A changed developerPayload no longer matches the signature, so the check refuses the
		// receipt. A cancel is posted and the purchase stays owned.
		JSONObject forged = new JSONObject(paid.getStringExtra("INAPP_PURCHASE_DATA")).put("developerPayload", "forged");
		int before = talk.cancels.size();
		shadowOf(pay).callOnActivityResult(1001, Activity.RESULT_OK, paid.putExtra("INAPP_PURCHASE_DATA", forged.toString()));
		awaitCancel(before);
		assertTrue(play.owns("p100"));
	}

	@Test
	public void userCancelIsPosted() {
		PayActivity pay = buy(launchMain(), "p100");
		int before = talk.cancels.size();
		// RESULT_CANCELED with RESPONSE_CODE 1 means the user backed out, so a cancel for the
		// product is posted and the user is told.
		shadowOf(pay).callOnActivityResult(1001, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
		awaitCancel(before);
	}

	@Test
	public void alreadyOwnedPurchaseIsCompletedAfterDialog() throws Exception {
		MainActivity main = launchMain();
		// p100 is bought but not consumed, and p500 is owned too. The third p100 purchase
		// therefore finds p100 already owned among several products.
		buy(main, "p100");
		String order = new JSONObject(payWithPlus("p100").getStringExtra("INAPP_PURCHASE_DATA")).getString("orderId");
		// Another owned product after it in Play's list.
		buy(main, "p500");
		play.pay("p500");
		buy(main, "p100");
		assertEquals("選択した商品はまだ決済が完了していないので完了させます。", lastAlert());
		// Confirming the dialog grants points for the earlier order and consumes only p100.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await(() -> !play.owns("p100"));
		assertEquals("p100", talk.grants.get(order).get("product_id"));
		assertTrue(play.owns("p500"));
		assertEquals(pointsPage(), nextStarted().getStringExtra("url"));
	}

	@Test
	public void billingErrorCloses() {
		// An unknown product makes the billing call fail, and PayActivity closes.
		assertTrue(buy(launchMain(), "unknown").isFinishing());
	}

	@Test
	public void billingNotBoundAlerts() {
		// With billing unbindable, the purchase link ends in the alert that Play services are
		// unavailable.
		shadowOf(app).declareActionUnbindable(PushApp.intent.getAction());
		assertTrue(link(launchMain(), "talk::point_purchase::http://127.0.0.1:18080/done?product_id=p100&product_money=100"));
		assertEquals("Google Playサービスが利用できません。", lastAlert());
	}

	@Test
	public void unconsumedPurchaseIsFinishedAtStart() throws Exception {
		// Both purchases exist before launch and ms is preset, so MainActivity's start check finds
		// them unconsumed. It grants each order, consumes it, and logs a JPY payment for each
		// because partytrack_key is set.
		String order = new JSONObject(play.pay("p100").getStringExtra("INAPP_PURCHASE_DATA")).getString("orderId");
		String order500 = new JSONObject(play.pay("p500").getStringExtra("INAPP_PURCHASE_DATA")).getString("orderId");
		PushApp.ms = play;
		PushApp.partytrack_key = "pt";
		launchMain();
		await(() -> !play.owns("p100") && !play.owns("p500"));
		assertEquals("p100", talk.grants.get(order).get("product_id"));
		assertEquals("p500", talk.grants.get(order500).get("product_id"));
		assertTrue(ShadowLog.getLogsForTag("PartyTrack").stream().anyMatch(l -> l.msg.equals("payment p100 100.0 JPY x1")));
		assertTrue(ShadowLog.getLogsForTag("PartyTrack").stream().anyMatch(l -> l.msg.equals("payment p500 500.0 JPY x1")));
	}

	@Test
	public void destroyAfterStartCheckDoesNotUnbindAgain() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// The start's check has unbound billing already; a second unbind throws on a device.
		shadowOf(app).setUnbindServiceShouldThrowIllegalArgument(true);
		// The test passes if destroy does not throw.
		main.destroy();
	}

	@Test
	public void orderGrantedBeforeIsNotConsumed() throws Exception {
		String order = new JSONObject(play.pay("p100").getStringExtra("INAPP_PURCHASE_DATA")).getString("orderId");
		// The server already holds this order as granted, so the grant answers NG. That result is
		// logged, and the purchase is not consumed.
		talk.grants.put(order, Collections.<String, String>emptyMap());
		PushApp.ms = play;
		launchMain();
		await(() -> talk.logs.stream().anyMatch(l -> l.get("msg").startsWith("未消費の決済のポイント反映結果：NG")));
		assertTrue(play.owns("p100"));
	}
}
