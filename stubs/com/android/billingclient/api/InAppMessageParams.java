// Stand-in for the Play Billing Library (billing service not reachable here): the in-app message categories to show.
package com.android.billingclient.api;

public final class InAppMessageParams {
    private InAppMessageParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        public Builder addInAppMessageCategoryToShow(int inAppMessageCategoryId) {
            return this;
        }

        public InAppMessageParams build() {
            return new InAppMessageParams();
        }
    }

    public @interface InAppMessageCategoryId {
        int UNKNOWN_IN_APP_MESSAGE_CATEGORY_ID = 0;
        int TRANSACTIONAL = 2;
    }
}
