// Stand-in for the payment framework: makes the trade number of each purchase attempt.
package com.brineria.gameworks_payment_java.payment;

import java.util.UUID;

public class TradeGenerator {
    public static String generateTradeNumber() {
        return System.currentTimeMillis() + "-" + UUID.randomUUID().toString().replace("-", "");
    }
}
