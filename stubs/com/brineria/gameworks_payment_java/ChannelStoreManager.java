// Stand-in for the payment framework (the host program that loads this channel): holds the game's activity.
package com.brineria.gameworks_payment_java;

import android.app.Activity;

public class ChannelStoreManager {
    private final Activity mActivity;
    private final boolean mSandbox;

    public ChannelStoreManager(Activity activity, boolean sandbox) {
        mActivity = activity;
        mSandbox = sandbox;
    }

    public Activity getCurrentActivity() {
        return mActivity;
    }

    public boolean isSandboxEnabled() {
        return mSandbox;
    }
}
