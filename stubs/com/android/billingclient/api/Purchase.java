// Stand-in for outside code that can't be had here (README, "Stand-ins").
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Play Billing's Purchase, read from its JSON as the real one is ("productIds" or
 * "productId", "purchaseState" 4 pending, "purchaseToken", "acknowledged").
 */
public class Purchase {

    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        this.json = new JSONObject(jsonPurchaseInfo);
    }

    /** getOriginalJson */
    public String a() {
        return originalJson;
    }

    /** getProducts */
    public List<String> b() {
        List<String> products = new ArrayList<>();
        JSONArray ids = json.optJSONArray("productIds");
        if (ids != null) {
            for (int i = 0; i < ids.length(); i++) products.add(ids.optString(i));
        } else if (json.has("productId")) {
            products.add(json.optString("productId"));
        }
        return products;
    }

    /** getPurchaseState: 1 purchased, 2 pending. */
    public int c() {
        return json.optInt("purchaseState", 1) == 4 ? 2 : 1;
    }

    /** getPurchaseToken */
    public String d() {
        return json.optString("purchaseToken");
    }

    /** getSignature */
    public String e() {
        return signature;
    }

    /** isAcknowledged */
    public boolean f() {
        return json.optBoolean("acknowledged", true);
    }
}
