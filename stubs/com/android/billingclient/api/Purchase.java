// Stand-in for the Play Billing Library (billing service not reachable here): a purchase, read from its JSON.
package com.android.billingclient.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.Collections;
import java.util.List;

public class Purchase {
    private final String originalJson;
    private final String signature;
    private final JsonObject json;

    public Purchase(String jsonPurchaseInfo, String signature) {
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        this.json = JsonParser.parseString(jsonPurchaseInfo).getAsJsonObject();
    }

    public List<String> getProducts() {
        return Collections.singletonList(string("productId"));
    }

    public String getPurchaseToken() {
        return string("purchaseToken");
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public int getPurchaseState() {
        JsonElement e = json.get("purchaseState");
        return e == null ? PurchaseState.UNSPECIFIED_STATE : e.getAsInt();
    }

    public boolean isAcknowledged() {
        JsonElement e = json.get("acknowledged");
        return e != null && e.getAsBoolean();
    }

    public boolean isAutoRenewing() {
        JsonElement e = json.get("autoRenewing");
        return e != null && e.getAsBoolean();
    }

    public long getPurchaseTime() {
        JsonElement e = json.get("purchaseTime");
        return e == null ? 0L : e.getAsLong();
    }

    public String getOrderId() {
        return string("orderId");
    }

    private String string(String key) {
        JsonElement e = json.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    public @interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }
}
