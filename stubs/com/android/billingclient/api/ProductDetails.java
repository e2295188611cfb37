// Stand-in for the Play Billing Library (billing service not reachable here): details and price of one catalog product.
package com.android.billingclient.api;

import java.text.NumberFormat;
import java.util.Collections;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

public final class ProductDetails {
    private final String productId;
    private final String productType;
    private final OneTimePurchaseOfferDetails oneTime;
    private final List<SubscriptionOfferDetails> offers;

    ProductDetails(String productId, String productType, long micros, String currency, String billingPeriod) {
        this.productId = productId;
        this.productType = productType;
        boolean subs = BillingClient.ProductType.SUBS.equals(productType);
        oneTime = subs ? null : new OneTimePurchaseOfferDetails(micros, currency);
        offers = !subs ? null : Collections.singletonList(new SubscriptionOfferDetails(productId + ":offer",
                new PricingPhases(Collections.singletonList(new PricingPhase(micros, currency, billingPeriod)))));
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return oneTime;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return offers;
    }

    /** The price that a one-time offer and a pricing phase share. */
    static class Price {
        private final long micros;
        private final String currency;

        Price(long micros, String currency) {
            this.micros = micros;
            this.currency = currency;
        }

        public String getFormattedPrice() {
            NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
            format.setCurrency(Currency.getInstance(currency));
            return format.format(micros / 1_000_000.0);
        }

        public long getPriceAmountMicros() {
            return micros;
        }

        public String getPriceCurrencyCode() {
            return currency;
        }
    }

    public static final class OneTimePurchaseOfferDetails extends Price {
        OneTimePurchaseOfferDetails(long micros, String currency) {
            super(micros, currency);
        }
    }

    public static final class SubscriptionOfferDetails {
        private final String offerToken;
        private final PricingPhases pricingPhases;

        SubscriptionOfferDetails(String offerToken, PricingPhases pricingPhases) {
            this.offerToken = offerToken;
            this.pricingPhases = pricingPhases;
        }

        public String getOfferToken() {
            return offerToken;
        }

        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> list;

        PricingPhases(List<PricingPhase> list) {
            this.list = list;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return list;
        }
    }

    public static final class PricingPhase extends Price {
        private final String billingPeriod;

        PricingPhase(long micros, String currency, String billingPeriod) {
            super(micros, currency);
            this.billingPeriod = billingPeriod;
        }

        public String getBillingPeriod() {
            return billingPeriod;
        }

        public int getBillingCycleCount() {
            return 0;
        }
    }
}
