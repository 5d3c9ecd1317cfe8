// Stand-in for com.android.billingclient.api.Purchase (Play Billing): a purchase as the store
// reports it in JSON ("orderId", "packageName", "productIds" or "productId", "purchaseTime",
// "purchaseState" (0 purchased, 4 pending), "purchaseToken", "acknowledged", "autoRenewing").
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Purchase {

    public @interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final String originalJson;
    private final JSONObject parsed;
    private volatile boolean acknowledged;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.originalJson = jsonPurchaseInfo;
        this.parsed = new JSONObject(jsonPurchaseInfo);
        this.acknowledged = parsed.optBoolean("acknowledged", false);
    }

    public String getOrderId() {
        String id = parsed.optString("orderId");
        return id.isEmpty() ? null : id;
    }

    public String getPackageName() {
        return parsed.optString("packageName");
    }

    public List<String> getProducts() {
        List<String> products = new ArrayList<>();
        JSONArray ids = parsed.optJSONArray("productIds");
        if (ids != null) {
            for (int i = 0; i < ids.length(); i++) products.add(ids.optString(i));
        } else if (parsed.has("productId")) {
            products.add(parsed.optString("productId"));
        }
        return products;
    }

    public long getPurchaseTime() {
        return parsed.optLong("purchaseTime");
    }

    public int getPurchaseState() {
        switch (parsed.optInt("purchaseState", 1)) {
            case 0: return PurchaseState.PURCHASED;
            case 4: return PurchaseState.PENDING;
            default: return PurchaseState.UNSPECIFIED_STATE;
        }
    }

    public String getPurchaseToken() {
        return parsed.optString("token", parsed.optString("purchaseToken"));
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    /**
     * Play Billing's Purchase has no such setter: its acknowledged flag comes from the JSON and
     * stays fixed. Here code in this package can flip it, so isAcknowledged() may turn true on an
     * existing object.
     */
    void markAcknowledged() {
        acknowledged = true;
    }

    public boolean isAutoRenewing() {
        return parsed.optBoolean("autoRenewing");
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + originalJson;
    }
}
