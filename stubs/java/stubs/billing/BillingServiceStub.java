/*
 * A stand-in for the store's billing service (in-app billing version 3, bound by the action
 * com.android.vending.billing.InAppBillingService.BIND in package com.android.vending) and its buy
 * screen. It knows the products of the web API stand-in's data (stubs/data/webapi.tsv, with the
 * store's prices) and answers as the store would, but nothing is ever paid here: the buy screen
 * ends unpaid and nothing is owned. Only markPaid, which only tests call, makes a purchase paid.
 */
package stubs.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingServiceStub extends IInAppBillingService.Stub {

	public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	public static final String PACKAGE = "com.android.vending";
	/** The action of the store's buy screen the buy intent opens. */
	public static final String BUY_ACTION = "com.android.vending.billing.PURCHASE";

	private final Context context;
	private final Map<String, Integer> prices = new LinkedHashMap<>(); // product id -> price in yen
	private final Map<String, String[]> owned = new LinkedHashMap<>(); // purchase token -> {data, signature, product id}
	private KeyPair key; // the store's signing key, made at the first paid purchase

	public BillingServiceStub(Context context) {
		this.context = context;
		try {
			for (String line : Files.readAllLines(Paths.get(System.getProperty("webapi.data", "stubs/data/webapi.tsv")), StandardCharsets.UTF_8)) {
				String[] f = line.split("\t");
				if (f[0].equals("product")) prices.put(f[1], Integer.parseInt(f[3]));
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		Bundle reply = new Bundle();
		if (apiVersion < 3 || !"inapp".equals(type) || skusBundle == null) {
			reply.putInt("RESPONSE_CODE", apiVersion < 3 ? 3 : 5);
			return reply;
		}
		ArrayList<String> details = new ArrayList<>();
		for (String id : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			Integer yen = prices.get(id);
			if (yen == null) continue;
			try {
				details.add(new JSONObject().put("productId", id).put("type", type).put("price", "¥" + yen)
						.put("price_amount_micros", yen * 1000000L).put("price_currency_code", "JPY")
						.put("title", id).put("description", id).toString());
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
		reply.putInt("RESPONSE_CODE", 0);
		reply.putStringArrayList("DETAILS_LIST", details);
		return reply;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle reply = new Bundle();
		if (apiVersion < 3 || !"inapp".equals(type)) {
			reply.putInt("RESPONSE_CODE", apiVersion < 3 ? 3 : 5);
		} else if (!prices.containsKey(sku)) {
			reply.putInt("RESPONSE_CODE", 4);
		} else if (owns(sku)) {
			reply.putInt("RESPONSE_CODE", 7);
		} else {
			Intent buy = new Intent(BUY_ACTION).setPackage(PACKAGE).putExtra("packageName", packageName)
					.putExtra("sku", sku).putExtra("developerPayload", developerPayload);
			reply.putInt("RESPONSE_CODE", 0);
			reply.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buy,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		return reply;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle reply = new Bundle();
		ArrayList<String> data = new ArrayList<>();
		ArrayList<String> signatures = new ArrayList<>();
		for (String[] purchase : owned.values()) {
			data.add(purchase[0]);
			signatures.add(purchase[1]);
		}
		reply.putInt("RESPONSE_CODE", apiVersion < 3 ? 3 : 0);
		reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return reply;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		if (apiVersion < 3) return 3;
		return owned.remove(purchaseToken) != null ? 0 : 8;
	}

	/**
	 * The store's buy screen for a buy intent: nobody can pay here, so it ends (RESULT_CANCELED)
	 * unpaid with the store's error code (6) and no purchase.
	 */
	public Intent buyScreen(Intent buyIntent) {
		return new Intent().putExtra("RESPONSE_CODE", 6);
	}

	/**
	 * Tests only: makes a purchase of productId (with the buy's developerPayload) paid and owned,
	 * signed as the store signs it. Returns the buy screen's paid answer (RESPONSE_CODE 0, purchase
	 * JSON and signature).
	 */
	public synchronized Intent markPaid(String productId, String developerPayload) {
		String token = UUID.randomUUID().toString();
		try {
			String data = new JSONObject().put("orderId", "GPA." + token.substring(0, 8)).put("packageName", context.getPackageName())
					.put("productId", productId).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
					.put("developerPayload", developerPayload).put("purchaseToken", token).toString();
			if (key == null) {
				KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
				generator.initialize(2048);
				key = generator.generateKeyPair();
			}
			Signature signer = Signature.getInstance("SHA1withRSA");
			signer.initSign(key.getPrivate());
			signer.update(data.getBytes(StandardCharsets.UTF_8));
			String signature = Base64.getEncoder().encodeToString(signer.sign());
			owned.put(token, new String[] {data, signature, productId});
			return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
					.putExtra("INAPP_DATA_SIGNATURE", signature);
		} catch (JSONException | GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Whether the store signed this purchase data (the check its public key makes). */
	public synchronized boolean verify(String data, String signature) {
		if (key == null) return false;
		try {
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key.getPublic());
			verifier.update(data.getBytes(StandardCharsets.UTF_8));
			return verifier.verify(Base64.getDecoder().decode(signature));
		} catch (IllegalArgumentException | GeneralSecurityException e) {
			return false;
		}
	}

	private boolean owns(String productId) {
		for (String[] purchase : owned.values()) {
			if (purchase[2].equals(productId)) return true;
		}
		return false;
	}
}
