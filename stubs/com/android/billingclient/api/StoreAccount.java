// Stand-in only, NOT part of the real Play Billing Library: the process-wide store account (purchases) and catalog, with test setters.
package com.android.billingclient.api;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

public final class StoreAccount {
    private static final Map<String, Purchase> purchases = new LinkedHashMap<>();
    private static Map<String, String[]> catalog;
    private static int nextPurchaseState = Purchase.PurchaseState.UNSPECIFIED_STATE;

    private StoreAccount() {
    }

    // UNSPECIFIED_STATE (the default) = unpaid; PURCHASED or PENDING: the following billing flows pay or stay pending.
    public static synchronized void setNextPurchaseState(int purchaseState) {
        nextPurchaseState = purchaseState;
    }

    // Every PENDING purchase in the account becomes PURCHASED, as when a cash payment settles.
    public static synchronized void completePendingPurchases() {
        for (Purchase p : purchases.values().toArray(new Purchase[0])) {
            if (p.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                JsonObject json = JsonParser.parseString(p.getOriginalJson()).getAsJsonObject();
                json.addProperty("purchaseState", Purchase.PurchaseState.PURCHASED);
                put(json);
            }
        }
    }

    // Empties the account and sets unpaid.
    public static synchronized void reset() {
        purchases.clear();
        nextPurchaseState = Purchase.PurchaseState.UNSPECIFIED_STATE;
    }

    // Catalog line fields (type, id, micros, currency[, period]) or null when the product is unknown.
    static synchronized String[] product(String productId) {
        if (catalog == null) {
            catalog = loadCatalog();
        }
        return catalog.get(productId);
    }

    static ProductDetails details(String productId, String productType) {
        String[] p = product(productId);
        return p == null || !p[0].equals(productType) ? null
                : new ProductDetails(p[1], p[0], Long.parseLong(p[2]), p[3], p.length > 4 ? p[4] : null);
    }

    static synchronized boolean owns(String productId) {
        return purchases.values().stream().anyMatch(p -> p.getProducts().contains(productId));
    }

    static synchronized int nextPurchaseState() {
        return nextPurchaseState;
    }

    static synchronized Purchase buy(String packageName, String productId) {
        JsonObject json = new JsonObject();
        long digits = ThreadLocalRandom.current().nextLong(1_000_000_000_000_000L, 10_000_000_000_000_000L);
        json.addProperty("orderId", "GPA." + digits);
        json.addProperty("packageName", packageName);
        json.addProperty("productId", productId);
        json.addProperty("purchaseTime", System.currentTimeMillis());
        json.addProperty("purchaseState", nextPurchaseState);
        json.addProperty("purchaseToken", UUID.randomUUID().toString());
        json.addProperty("acknowledged", false);
        json.addProperty("autoRenewing", BillingClient.ProductType.SUBS.equals(product(productId)[0]));
        return put(json);
    }

    static synchronized boolean consume(String purchaseToken) {
        return purchaseToken != null && purchases.remove(purchaseToken) != null;
    }

    static synchronized boolean acknowledge(String purchaseToken) {
        Purchase p = purchaseToken == null ? null : purchases.get(purchaseToken);
        if (p != null) {
            JsonObject json = JsonParser.parseString(p.getOriginalJson()).getAsJsonObject();
            json.addProperty("acknowledged", true);
            put(json);
        }
        return p != null;
    }

    static synchronized List<Purchase> purchases(String productType) {
        return purchases.values().stream().filter(p -> {
            String[] product = product(p.getProducts().get(0));
            return product != null && product[0].equals(productType);
        }).collect(Collectors.toList());
    }

    // Signs the JSON and stores the purchase under its token (an existing token keeps its place).
    private static Purchase put(JsonObject json) {
        try {
            String text = json.toString();
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            Purchase p = new Purchase(text, Base64.getEncoder().encodeToString(hash));
            purchases.put(p.getPurchaseToken(), p);
            return p;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String[]> loadCatalog() {
        Map<String, String[]> map = new HashMap<>();
        InputStream in = StoreAccount.class.getResourceAsStream("/play-store-catalog.txt");
        if (in == null) {
            return map;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                String[] p = line.trim().split("\\s*,\\s*");
                if (p[0].equals("inapp") && p.length >= 4 || p[0].equals("subs") && p.length >= 5) {
                    map.put(p[1], p);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read /play-store-catalog.txt", e);
        }
        return map;
    }
}
