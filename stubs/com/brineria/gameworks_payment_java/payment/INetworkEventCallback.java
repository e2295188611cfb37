// Stand-in for the payment framework: the answer of a request, its values by name ("result").
package com.brineria.gameworks_payment_java.payment;

import java.util.Map;

public interface INetworkEventCallback {
    void OnSuccess(Map<String, String> info);

    void OnFail(Map<String, String> info);
}
