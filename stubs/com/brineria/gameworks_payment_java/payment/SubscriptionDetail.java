// Stand-in for the payment framework: one subscription as the game sees it.
package com.brineria.gameworks_payment_java.payment;

public class SubscriptionDetail {
    public String ProductID;
    public String SKU;
    public String Token;
    public int State;
    public long ExpiryTime;
    public long PurchaseTime;
    public boolean AutoRenewing;
}
