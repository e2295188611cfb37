/*
 * Bridges a game's payment controller to Google Play Billing through an IapCheckout helper: it
 * loads SKU prices, runs purchases and reports their results back to the controller. BindChannel
 * must run first, since it checks billing availability and builds the SKU list that later price
 * queries reuse. Inventory results fill a price map keyed by business product ID, which purchase
 * success handling then reads for price and currency. A finished purchase is described to the
 * controller, reported to the payment server when its price is known, and finished in the billing
 * helper as consumed or acknowledged.
 */
package com.brineria.channel_googleplay.payment;

import android.app.Activity;
import android.text.TextUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.brineria.android.billinghelper.IapCheckout;
import com.brineria.android.billinghelper.SkuProduct;
import com.brineria.channel_googleplay.ChannelSDK_googleplay;
import com.brineria.channel_googleplay.data.AppIapConfig;
import com.brineria.gameworks_payment_java.payment.GProductPrice;
import com.brineria.gameworks_payment_java.payment.INetworkEventCallback;
import com.brineria.gameworks_payment_java.payment.TradeGenerator;
import com.brineria.gameworks_payment_java.payment.details.RawPurchaseDetailInfo;
import com.brineria.gameworks_payment_java.utility.GLog;
import com.brineria.gameworks_payment_java.utility.Utility;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PaymentIAPFragment {
    public static final String FragmentTag = "GooglePaymentIAPFragment"; //$NON-NLS-1$
    private final WeakReference<Activity> m_Activity; //< Activity used to run purchases on the UI thread.
    private PaymentController parentController;
    /**
     * Set by BindChannel and again whenever an inventory load succeeds; purchaseProduct refuses to
     * start a purchase while it is false.
     */
    private boolean isIAPReady = false;

    private IapCheckout billing;
    private InventoryCallback mInventoryCallback; //< 目前沒用到
    /**
     * Business product ID of the purchase in progress, used only when reporting failures; success
     * handling derives its own ID from the purchased SKU.
     */
    private String mProductID;
    private String mVkey = ""; //$NON-NLS-1$

    /**
     * Prices keyed by business product ID, filled by InventoryCallback.onLoaded and read when a
     * purchase succeeds.
     */
    Map<String, GProductPrice> productPriceMap = new HashMap<>();
    Map<String, String> nonConsumables = new HashMap<>();
    /**
     * SKUs built once in BindChannel and reused by every later inventory query, so
     * requestPriceTable sends an empty list if BindChannel has not run.
     */
    List<SkuProduct> skuProducts = new ArrayList<>();
    private InventoryCallback m_InventoryCallback = new InventoryCallback();
    /**
     * Guards showInAppMessaging so it runs only after the first successful inventory load of this
     * instance.
     */
    private boolean isInAppMessaging = false;

    public boolean isIAPConnected() {
        return isIAPReady;
    }

    public PaymentIAPFragment(Activity context) {
        m_Activity = new WeakReference<>(context);
    }

    private Activity getCurrentActivity() {
        return m_Activity.get();
    }

    public void BindChannel(PaymentController controller) {
        parentController = controller;

        // When billing is unavailable the method returns before building the SKU list, leaving the
        // fragment not ready and every purchase failing with BUILD_ERROR.
        if (!((ChannelSDK_googleplay) controller.getGameCenter()).isBillingAvaliable()) {
            isIAPReady = false;
            GLog.LogError("BindChannel on PaymentIAPFragment...fail, isBillingAvaliable = false");
            return;
        }
        // Marked ready before the billing helper is checked, so a null helper still leaves
        // isIAPConnected returning true.
        isIAPReady = true;
        GLog.LogError("BindChannel on PaymentIAPFragment...");

        billing = parentController.getBilling();
        if (billing == null) {
            GLog.LogError("BindChannel on PaymentIAPFragment...fail, billing is null");
            return;
        }

        AppIapConfig config = parentController.getIapConfig();
        // Config entries with no SKU are skipped; each call appends to skuProducts, so binding
        // twice lists every SKU twice.
        for (AppIapConfig.ProductType item : config.Items.values()) {
            if (null == item) {
                continue;
            }
            if (TextUtils.isEmpty(item.SKU)) {
                continue;
            }
            SkuProduct product = new SkuProduct(item.SKU, item.IsConsumable(), item.IsSubscription());
            skuProducts.add(product);
        }

        // No price callback is set on this first query, so its onLoaded only fills the price map
        // and logs that the callback is empty.
        billing.queryInventoryDetails(skuProducts, m_InventoryCallback);
    }

    private Map<String, GProductPrice> getProductPriceMap() {
        return productPriceMap;
    }

    private String getPriceTable() {
        return Utility.JsonSerialize(productPriceMap, false);
    }

    /**
     * Purchase an item
     * @param productID 業務端商品ID
     * @param sku 商品SKU
     * @param isSubscription 是否是訂閱型商品
     */
    public void purchaseProduct(String productID, final String sku, boolean isSubscription) {
        // Both early exits report BUILD_ERROR for the given product ID without touching billing
        // state.
        if (sku == null) {
            String error = "[IAP]Error, SKU IS NULL" + productID;
            GLog.LogError(error);
            parentController.SendPurchaseFailed(productID, FailCode.BUILD_ERROR);
            return;
        }

        if (!isIAPConnected()) {
            String error = "[IAP]IAP NOT CONNECTED. assets目录未制作gpc.bin配置文件或系统不支持google play服务";
            GLog.LogError(error);
            parentController.SendPurchaseFailed(productID, FailCode.BUILD_ERROR);
            return;
        }

        mProductID = productID;
        purchase(sku);
    }

    private void purchase(final String sku) {

        // Runs on the UI thread because the billing flow needs the foreground activity; a new
        // trade number is stored on the controller just before the purchase launches.
        getCurrentActivity().runOnUiThread(new Runnable() {
            public void run() {

                parentController.setCurrentTradeNo(TradeGenerator.generateTradeNumber());
                parentController.getBilling().purchaseSku(sku, new PurchaseListener());
            }
        });
    }

    /**
     * Purchase Call Back Listener
     */
    private class PurchaseListener implements IapCheckout.PurchaseRequestListener {

        @Override
        public void onResponse(int responseCode, String sku, String token) {

            // OK succeeds unless the purchase is missing, or is both unacknowledged and not
            // PURCHASED; an acknowledged or PURCHASED record counts as success.
            if (responseCode == BillingClient.BillingResponseCode.OK) {
                Purchase detail = parentController.getBilling().getPurchaseDetail(token);
                if (detail != null && (!detail.isAcknowledged() && detail.getPurchaseState() != Purchase.PurchaseState.PURCHASED)) {
                    // Purchase Fail
                    String error = "purchase fail with sku:" + sku;
                    onError(BillingClient.BillingResponseCode.ERROR, error);
                } else if (detail == null) {
                    String error = "purchase detail not found with token:" + token;
                    onError(BillingClient.BillingResponseCode.ERROR, error);
                } else {
                    // Purchase Success
                    onSuccess(detail);
                }
            } else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                GLog.Log("ITEM ALREADY OWNED! sku:" + sku);
                Purchase purchase = parentController.getBilling().getPurchaseDetail(token);
                if (purchase != null) {

                    onSuccess(purchase);

                } else {
                    String error = "purchase detail not found with token:" + token;
                    onError(BillingClient.BillingResponseCode.ERROR, error);
                }
            } else {
                //Fail
                String error = "purchase fail with sku:" + sku;
                onError(BillingClient.BillingResponseCode.ERROR, error);
            }
        }

        /**
         * Reads the SKU from the first product in the purchase and maps it back to a business
         * product ID, then consumability from that product's config entry.
         */
        private void onSuccess(Purchase detail) {
            long ts = System.currentTimeMillis() / 1000L;
            String thisSku = detail.getProducts().get(0);
            // Fallback order number when the purchase token is empty, for example sku "gem_100" at
            // 1700000000 seconds gives "sandbox-gem_100-1700000000".
            String cusTradeNumber = "sandbox-" + thisSku + "-" + ts;
            String productID = parentController.getIapConfig().findProductIDBySKU(thisSku);
            boolean isConsumable = parentController.getIapConfig().findSKUByProductID(productID).IsConsumable();
            GProductPrice price = productPriceMap.get(productID);

            // An empty price and currency are sent when no inventory price was loaded for this
            // product.
            String localPrice = price == null ? "" : price.Price;

            RawPurchaseDetailInfo rawPurchaseDetailInfo = new RawPurchaseDetailInfo();
            rawPurchaseDetailInfo.ChannelId = "googleplay";
            rawPurchaseDetailInfo.ProductId = productID;
            // With a token, TradeNo and CpOrderNumber both hold the same SHA-1 hex of that token.
            rawPurchaseDetailInfo.TradeNo = TextUtils.isEmpty(detail.getPurchaseToken()) ? cusTradeNumber : createOrderId(detail.getPurchaseToken());
            rawPurchaseDetailInfo.CpOrderNumber = !TextUtils.isEmpty(detail.getPurchaseToken()) ? createOrderId(detail.getPurchaseToken()) : cusTradeNumber;
            rawPurchaseDetailInfo.ChannelRawPrice = localPrice;
            rawPurchaseDetailInfo.ChannelRawCurrency = price != null ? price.CurrencyType : "";
            rawPurchaseDetailInfo.ChannelRawTransaction = detail.getPurchaseToken();
            rawPurchaseDetailInfo.ChannelRawSku = detail.getProducts().get(0);
            rawPurchaseDetailInfo.ChannelRawPurchaseData = detail.getOriginalJson();
            rawPurchaseDetailInfo.ChannelRawSignature = detail.getSignature();

            parentController.UpdateRawPurchaseDetail(rawPurchaseDetailInfo);

            parentController.SendRequestPurchase(detail.getPurchaseToken(), productID, localPrice, "googleplay");

            // The server report is skipped when no price was loaded, while the controller
            // notifications and finishPurchase still run.
            GProductPrice productPrice = getProductPriceMap().get(productID);
            if (productPrice != null) {

                parentController.getPaymentNetwork().SendRespToServer(productPrice, detail, new INetworkEventCallback() {
                    public void OnSuccess(Map<String, String> resultDict) {
                        GLog.Log(String.format("Sending %s to Analystics", productID));
                    }

                    @Override
                    public void OnFail(Map<String, String> resultDict) {

                    }
                });

            }

            GLog.Log(String.format("sending results to game client %s", productID));

            // Consumables are consumed so they can be bought again; other items are finished with
            // the consumable flag false. This happens before the controller is told the purchase
            // succeeded.
            billing.finishPurchase(detail.getPurchaseToken(), isConsumable);
            parentController.SendProcessPurchase(productID, ProcessCode.SUCCESS, rawPurchaseDetailInfo.TradeNo);
        }

        /**
         * Every failure path reports BUILD_ERROR for the product ID saved in purchaseProduct; the
         * code and message passed in are only partly logged.
         */
        private void onError(int code, String msg) {
            GLog.LogWarning(String.format(Locale.getDefault(), "purchase error, %d", code));
            parentController.SendPurchaseFailed(mProductID, FailCode.BUILD_ERROR);
        }
    }

    /**
     * Divides micros by one million to two decimals with banker's rounding, for example 1990000
     * gives "1.99" and 1005000 gives 1.005, which rounds to "1.00".
     */
    private String convFloat(long priceMicros) {
        BigDecimal bd = new BigDecimal(priceMicros);
        BigDecimal micro = new BigDecimal(1_000_000);

        bd = bd.divide(micro, 2, RoundingMode.HALF_EVEN);

        DecimalFormat df = new DecimalFormat("0.00");
        return df.format(bd.doubleValue());
    }

    /**
     * Sets the callback before querying, so the result of this query and of any later query goes
     * to this callback. With no billing helper it returns without calling back.
     */
    public void requestPriceTable(INetworkEventCallback callback) {
        IapCheckout billing = parentController.getBilling();
        if (billing == null) {
            GLog.LogError("BindChannel on PaymentIAPFragment...fail, billing is null");
            return;
        }

        m_InventoryCallback.setInventoryEvent(callback);
        billing.queryInventoryDetails(skuProducts, m_InventoryCallback);
    }

    /**
     * One shared instance serves both the bind-time query and requestPriceTable; the most recent
     * callback set is the one notified.
     */
    private class InventoryCallback implements IapCheckout.InventoryListener {
        INetworkEventCallback onGetPriceEventCallback = null;

        public InventoryCallback() {
        }

        public InventoryCallback(INetworkEventCallback callback) {
            this.onGetPriceEventCallback = callback;
        }

        public void setInventoryEvent(INetworkEventCallback callback) {
            this.onGetPriceEventCallback = callback;
        }

        @Override
        public void onLoaded(List<ProductDetails> details) {
            GLog.Log("[IAP]InventoryCallback Purchases LOADED");
            isIAPReady = true;
            for (ProductDetails detail : details) {
                // One-time products take their price from the single purchase offer; formatted
                // price, two-decimal amount and currency code are stored together.
                if (detail.getProductType().equals(BillingClient.ProductType.INAPP)) {
                    //product type
                    GProductPrice price = new GProductPrice();
                    price.ProductID = parentController.getIapConfig().findProductIDBySKU(detail.getProductId());
                    price.LocalizedPrice = "" + detail.getOneTimePurchaseOfferDetails().getFormattedPrice();
                    price.Price = convFloat(detail.getOneTimePurchaseOfferDetails().getPriceAmountMicros());
                    price.CurrencyType = detail.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
                    productPriceMap.put(price.ProductID, price);
                } else if (detail.getProductType().equals(BillingClient.ProductType.SUBS)) {
                    List<ProductDetails.SubscriptionOfferDetails> offerDetails = detail.getSubscriptionOfferDetails();
                    if (offerDetails != null) {

                        for (ProductDetails.SubscriptionOfferDetails offer : offerDetails) {
                            // The index counts pricing phases within one offer and restarts at
                            // zero for the next offer.
                            int index = 0;
                            for (ProductDetails.PricingPhase pricingPhase : offer.getPricingPhases().getPricingPhaseList()) {
                                GProductPrice price = new GProductPrice();

                                price.ProductID = parentController.getIapConfig().findProductIDBySKU(detail.getProductId());
                                price.LocalizedPrice = "" + pricingPhase.getFormattedPrice();
                                price.Price = convFloat(pricingPhase.getPriceAmountMicros());
                                price.CurrencyType = pricingPhase.getPriceCurrencyCode();
                                price.setSubscriptions("", pricingPhase.getFormattedPrice(), pricingPhase.getBillingCycleCount(), pricingPhase.getBillingPeriod(), index, true);
                                // Every phase is stored under the same product ID, so each one
                                // replaces the previous and the last phase of the last offer
                                // remains in the map.
                                productPriceMap.put(price.ProductID, price);
                                index++;
                            }
                        }

                    }
                }
            }

            if (!isInAppMessaging) {
                isInAppMessaging = true;
                billing.showInAppMessaging();
            }

            if (onGetPriceEventCallback != null) {
                GLog.Log("[IAP]Google Play IAP System Ready.");
                // The caller receives the whole price map serialized as JSON under the key
                // "result".
                Map<String, String> callbackResultDict = new HashMap<String, String>() {{
                    put("result", getPriceTable());
                }};
                onGetPriceEventCallback.OnSuccess(callbackResultDict);
            } else {
                GLog.LogError("[IAP]Google Play IAP System : onGetPriceEventCallback is empty.");
            }
        }
    }

    /**
     * Writes each byte as two lowercase hex digits, high nibble first, for example 0xAF gives
     * "af"; the do-while runs exactly twice per byte.
     */
    private static String convertToHex(byte[] data) {
        StringBuilder buf = new StringBuilder();
        for (byte b : data) {
            // The unsigned shift and mask keep the high nibble within 0 to 15 for negative bytes
            // too, so 0xFF gives "ff".
            int halfByte = (b >>> 4) & 0x0F;
            int twoHalf = 0;
            do {
                buf.append(halfByte >= 0 && halfByte <= 9 ? (char) ('0' + halfByte) : (char) ('a' + (halfByte - 10)));
                halfByte = b & 0x0F;
            } while (twoHalf++ < 1);
        }
        return buf.toString();
    }

    /**
     * Hashes the UTF-8 token with SHA-1 into a 40-character hex string; if hashing throws, an
     * empty string is returned.
     */
    private static String createOrderId(String purchaseToken) {
        String orderId = "";

        // SHA1
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            byte[] data = purchaseToken.getBytes(StandardCharsets.UTF_8);
            byte[] shaBytes = sha.digest(data);

            orderId = convertToHex(shaBytes).toLowerCase(Locale.getDefault());
        } catch (Exception ignore) {
        }

        return orderId;
    }

    /**
     * IAP Error Code
     */
    private static class FailCode {
        /**
         * Code reported to the controller for every purchase failure in this class.
         */
        public static final String BUILD_ERROR = "4000";
    }

    /**
     * IAP Process Code
     */
    private static class ProcessCode {
        /**
         * Code reported to the controller with the trade number after a purchase is finished.
         */
        public static final String SUCCESS = "9000";
    }
}
