/*
 * Sends one purchase report per call: a map of product id, price, currency, SKU and purchase
 * token, posted as UTF-8 JSON from a new thread. The same map goes back through OnSuccess when the
 * server answers 2xx and through OnFail in every other case.
 */
package com.brineria.channel_googleplay.payment;

import android.text.TextUtils;

import com.android.billingclient.api.Purchase;
import com.brineria.channel_googleplay.R;
import com.brineria.gameworks_payment_java.payment.GProductPrice;
import com.brineria.gameworks_payment_java.payment.INetworkEventCallback;
import com.brineria.gameworks_payment_java.utility.GLog;
import com.brineria.gameworks_payment_java.utility.Utility;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Reports purchases to the game's server at the URL of the string resource gpc_report_url, which
 * the app sets; the library leaves it empty, and then nothing is sent.
 */
public class PaymentNetwork {
    private final PaymentController mController;

    public PaymentNetwork(PaymentController controller) {
        mController = controller;
    }

    public void SendRespToServer(GProductPrice price, Purchase purchase, INetworkEventCallback callback) {
        final String url = mController.getActivity().getString(R.string.gpc_report_url);
        final Map<String, String> report = new HashMap<>();
        report.put("productId", price.ProductID);
        report.put("price", price.Price);
        report.put("currency", price.CurrencyType);
        report.put("sku", purchase.getProducts().get(0));
        report.put("purchaseToken", purchase.getPurchaseToken());
        // With no URL, the failure is reported at once on the caller's thread, and no thread is
        // started.
        if (TextUtils.isEmpty(url)) {
            callback.OnFail(report);
            return;
        }
        // The callback runs on this background thread, not on the caller's.
        new Thread(() -> {
            // Stays -1 when connecting or writing throws, which counts as a failure; the exception
            // is only logged.
            int status = -1;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(Utility.JsonSerialize(report, false).getBytes(StandardCharsets.UTF_8));
                }
                status = connection.getResponseCode();
                connection.disconnect();
            } catch (Exception e) {
                GLog.LogError("[IAP]purchase report fail " + e);
            }
            // Integer division keeps the hundreds digit: 204 gives 2 and succeeds, while 302 gives
            // 3 and fails.
            if (status / 100 == 2) callback.OnSuccess(report);
            else callback.OnFail(report);
        }).start();
    }
}
