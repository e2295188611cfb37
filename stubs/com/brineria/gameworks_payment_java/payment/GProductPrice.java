// Stand-in for the payment framework: one row of the price table sent to the game as JSON.
package com.brineria.gameworks_payment_java.payment;

public class GProductPrice {
    public String ProductID;
    public String LocalizedPrice;
    public String Price;
    public String CurrencyType;
    public String SubscriptionOfferID;
    public String SubscriptionLocalizedPrice;
    public int SubscriptionCycleCount;
    public String SubscriptionPeriod;
    public int SubscriptionPhaseIndex;
    public boolean IsSubscription;

    public void setSubscriptions(String offerID, String localizedPrice, int cycleCount, String period, int phaseIndex, boolean isSubscription) {
        SubscriptionOfferID = offerID;
        SubscriptionLocalizedPrice = localizedPrice;
        SubscriptionCycleCount = cycleCount;
        SubscriptionPeriod = period;
        SubscriptionPhaseIndex = phaseIndex;
        IsSubscription = isSubscription;
    }
}
