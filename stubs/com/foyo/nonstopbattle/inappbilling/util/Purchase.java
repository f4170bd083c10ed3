// Stand-in for the in-app billing helper's purchase: the store's purchase JSON and its signature.
package com.foyo.nonstopbattle.inappbilling.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
	private final String originalJson;
	private final String signature;
	private final String purchaseToken;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		this.originalJson = jsonPurchaseInfo;
		this.signature = signature;
		purchaseToken = new JSONObject(jsonPurchaseInfo).getString("purchaseToken");
	}

	public String getToken() {
		return purchaseToken;
	}

	/** The purchase as the game's scripts receive it: info and sign, URL-encoded. */
	public JSONObject toJsonObject() {
		JSONObject json = new JSONObject();
		try {
			json.put("info", URLEncoder.encode(originalJson, "UTF-8"));
			json.put("sign", URLEncoder.encode(signature, "UTF-8"));
		} catch (JSONException | UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return json;
	}
}
