// Stand-in for the payment framework: the channel's payment controller base, which hands each
// result to the game's IPaymentCallback.
package com.brineria.gameworks_payment_java.payment;

import android.app.Activity;
import android.content.Intent;

import com.brineria.gameworks_payment_java.BaseGameCenterChannel2;
import com.brineria.gameworks_payment_java.IPaymentCallback;
import com.brineria.gameworks_payment_java.payment.details.RawPurchaseDetailInfo;

public abstract class BasePaymentController {
    private final BaseGameCenterChannel2 mGameCenter;
    protected IPaymentCallback mCallback;
    protected String mCurrentTradeNo;
    protected RawPurchaseDetailInfo mRawPurchaseDetail;

    public BasePaymentController(BaseGameCenterChannel2 gameCenter) {
        mGameCenter = gameCenter;
    }

    public BaseGameCenterChannel2 getGameCenter() {
        return mGameCenter;
    }

    public void Initalize(IPaymentCallback callback) {
        mCallback = callback;
    }

    public void setCurrentTradeNo(String tradeNo) {
        mCurrentTradeNo = tradeNo;
    }

    public void UpdateRawPurchaseDetail(RawPurchaseDetailInfo info) {
        mRawPurchaseDetail = info;
    }

    public void SendPurchaseFailed(String productID, String failCode) {
        mCallback.OnPurchaseFailedCallback(productID, failCode);
    }

    public void SendRestore(String restoreTableJson) {
        mCallback.OnRestoreCallback(restoreTableJson);
    }

    public void SendMissingOrder(String[] productIDs, String[] orderIDs) {
        mCallback.OnMissingOrderCallback(productIDs, orderIDs);
    }

    public void SendRequestPurchase(String token, String productID, String price, String channel) {
        mCallback.OnRequestPurchaseCallback(token, productID, price, channel);
    }

    public void SendProcessPurchase(String productID, String processCode, String tradeNo) {
        mCallback.OnProcessPurchaseCallback(productID, processCode, tradeNo);
    }

    public abstract Activity getActivity();

    public abstract void SetEnvironment();

    public abstract void WxpayActivityonNewIntent(Intent intent);

    public abstract void WxpayActivityononResp();

    public abstract void WxpayActivityonCreate(Activity act, Intent intent);

    public abstract void WxpayActivityonReq();

    public abstract void PurchaseItem(String productID, String productName, String productStoreType, boolean curSale);

    public abstract void RestorePurchase();

    public abstract void GetSubscriptionDetails(ISubscriptionCallback callback);

    public abstract void RequestMissingOrders();

    public abstract String getCurrentPurchaseID();

    public abstract String GetFakeDeviceCRC();

    protected abstract void RequestPriceTable(INetworkEventCallback callback);

    public abstract void NotifyMissingOrderComplete(String productID, String orderID);

    public abstract void GetPriceTable();

    protected abstract void RequestNonConsumablesTable(INetworkEventCallback networkEventCallback);

    protected abstract void RequestMissingOrders(IMissingOrderEventHandler missingOrderEventHandler);
}
