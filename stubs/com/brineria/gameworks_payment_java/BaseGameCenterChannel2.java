// Stand-in for the payment framework: the channel contract that the host program calls.
package com.brineria.gameworks_payment_java;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.brineria.gameworks_payment_java.appreview.IAppReviewCompleteListener;
import com.brineria.gameworks_payment_java.appreview.RateOption;
import com.brineria.gameworks_payment_java.payment.BasePaymentController;

public abstract class BaseGameCenterChannel2 {
    public abstract void Initalize(ChannelStoreManager parentStoreManager);

    public abstract Intent getIntent();

    public abstract Activity getCurrentActivity();

    public abstract BasePaymentController getPaymentController();

    public abstract void SetEnvironment();

    public abstract boolean isSandboxEnabled();

    public abstract ChannelStoreManager getStoreManager();

    public abstract void openHPLink(String httpLink);

    public abstract void doAppReview(Activity activity, IAppReviewCompleteListener listener, RateOption param);

    public abstract void onNewIntent(Intent intent);

    public abstract void onCreate(Activity activity, Bundle savedInstanceState);

    public abstract void onApplicationCreate(Application app);

    public abstract void onDestroy();

    public abstract void onPause();

    public abstract void onResume();

    public abstract void onStart();

    public abstract void onStop();

    public abstract boolean onKeyDown(int keyCode, KeyEvent event);

    public abstract String getChannelName();

    public abstract String getChannelVersion();
}
