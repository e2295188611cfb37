// Stand-in for the payment framework: what the game receives from the channel.
package com.brineria.gameworks_payment_java;

public interface IPaymentCallback {
    void OnPriceGetCallback(String priceTableJson);

    void OnPurchaseFailedCallback(String productID, String failCode);

    void OnRestoreCallback(String restoreTableJson);

    void OnMissingOrderCallback(String[] productIDs, String[] orderIDs);

    void OnRequestPurchaseCallback(String token, String productID, String price, String channel);

    void OnProcessPurchaseCallback(String productID, String processCode, String tradeNo);
}
