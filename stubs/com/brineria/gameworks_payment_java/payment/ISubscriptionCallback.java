// Stand-in for the payment framework: receives the subscription details, code 0 on success.
package com.brineria.gameworks_payment_java.payment;

import java.util.List;

public interface ISubscriptionCallback {
    void onResp(int code, List<SubscriptionDetail> details);
}
