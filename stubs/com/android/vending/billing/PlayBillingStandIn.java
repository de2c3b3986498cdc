package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for Google Play's billing service (not served). It answers unpaid: a product of its
 * catalogue can be asked for, but only a test's own call to pay() makes a purchase, which then
 * counts as owned until it is consumed.
 */
public class PlayBillingStandIn extends IInAppBillingService.Stub {
	private final Context context;
	private final Map<String, String> prices;
	private final Map<String, String> payloads = new LinkedHashMap<String, String>();
	private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
	private final KeyPair keys;

	/** prices: product id to price as Play shows it, e.g. "￥100". */
	public PlayBillingStandIn(Context context, Map<String, String> prices) throws GeneralSecurityException {
		this.context = context;
		this.prices = prices;
		// Each instance signs with a key pair it makes itself, unlike Play, whose signing key for
		// an app stays the same, so whatever checks the receipts must be given publicKey() from
		// this same instance.
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(1024);
		keys = gen.generateKeyPair();
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle res = new Bundle();
		if (apiVersion < 3 || !"inapp".equals(type)) {
			res.putInt("RESPONSE_CODE", 3);
		} else if (!prices.containsKey(sku)) {
			res.putInt("RESPONSE_CODE", 4);
		} else if (owned.containsKey(sku)) {
			res.putInt("RESPONSE_CODE", 7);
		} else {
			payloads.put(sku, developerPayload);
			Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
			res.putInt("RESPONSE_CODE", 0);
			res.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
		}
		return res;
	}

	/** The user pays on the purchase screen: returns the result that Play hands to the app. */
	public Intent pay(String sku) throws JSONException, GeneralSecurityException {
		JSONObject data = new JSONObject();
		data.put("orderId", "GPA." + UUID.randomUUID());
		data.put("packageName", context.getPackageName());
		data.put("productId", sku);
		data.put("purchaseTime", System.currentTimeMillis());
		data.put("purchaseState", 0);
		data.put("developerPayload", payloads.get(sku));
		data.put("purchaseToken", UUID.randomUUID().toString());
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(keys.getPrivate());
		signer.update(data.toString().getBytes());
		String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
		owned.put(sku, new String[] { data.toString(), signature, data.getString("purchaseToken") });
		return new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", data.toString())
				.putExtra("INAPP_DATA_SIGNATURE", signature);
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		// All owned purchases are listed whatever type, apiVersion or continuationToken is passed,
		// and INAPP_CONTINUATION_TOKEN is never set, whereas Play may split a long list into
		// pages.
		ArrayList<String> skus = new ArrayList<String>(owned.keySet());
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (String[] purchase : owned.values()) {
			data.add(purchase[0]);
			signatures.add(purchase[1]);
		}
		Bundle res = new Bundle();
		res.putInt("RESPONSE_CODE", 0);
		res.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		res.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		res.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return res;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (prices.containsKey(sku)) {
				try {
					// Each entry holds only productId, type and price, while Play's entries also
					// carry fields such as title, description, price_amount_micros and
					// price_currency_code.
					details.add(new JSONObject().put("productId", sku).put("type", type).put("price", prices.get(sku)).toString());
				} catch (JSONException e) {
				}
			}
		}
		Bundle res = new Bundle();
		res.putInt("RESPONSE_CODE", 0);
		res.putStringArrayList("DETAILS_LIST", details);
		return res;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (Map.Entry<String, String[]> purchase : owned.entrySet()) {
			if (purchase.getValue()[2].equals(purchaseToken)) {
				owned.remove(purchase.getKey());
				return 0;
			}
		}
		return 8;
	}

	/** The key that the talk server checks this stand-in's signatures with. */
	public PublicKey publicKey() {
		return keys.getPublic();
	}

	/** Whether a purchase of the product is owned and not consumed. */
	public boolean owns(String sku) {
		return owned.containsKey(sku);
	}
}
