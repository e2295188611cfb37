// Stand-in for the payment framework: receives paid orders that the game has not processed yet.
package com.brineria.gameworks_payment_java.payment;

public interface IMissingOrderEventHandler {
    void onMissingProcess(String[] productIDs, String[] orderIDs);
}
