/*
 * Connects the game framework's channel interface to Google Play. Initalize stores the parent
 * ChannelStoreManager, creates a PaymentController, loads the IAP config from the gpc.bin asset,
 * and builds an IapCheckout when the config and its LCKey are present. The lifecycle hooks drive
 * that checkout: onResume queries purchases, and onDestroy disposes the checkout and the payment
 * controller. The class also opens web and market links through SocialLinker and runs the in-app
 * review flow, falling back to a dialog that opens the store page. A second back press within a
 * second quits the app. Most getters read parentStoreManager, so Initalize must run before them.
 */
package com.brineria.channel_googleplay;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.brineria.android.billinghelper.IapCheckout;
import com.brineria.channel_googleplay.data.AppIapConfig;
import com.brineria.channel_googleplay.data.BinReader;
import com.brineria.channel_googleplay.payment.PaymentController;
import com.brineria.channel_googleplay.social.SocialLinker;
import com.brineria.gameworks_payment_java.BaseGameCenterChannel2;
import com.brineria.gameworks_payment_java.ChannelStoreManager;
import com.brineria.gameworks_payment_java.appreview.IAppReviewCompleteListener;
import com.brineria.gameworks_payment_java.appreview.RateOption;
import com.brineria.gameworks_payment_java.payment.BasePaymentController;
import com.brineria.gameworks_payment_java.utility.GLog;
import com.brineria.gwjniutils.gwcoreutils.GWCoreUtils;
import com.brineria.gwjniutils.gwcoreutils.ui.MaterialDialog;

public class ChannelSDK_googleplay extends BaseGameCenterChannel2 {
    public static final String DEBUG_TAG = "ChannelSDK_googleplay";

    /**
     * Makes Initalize run only once per instance. It is set before setup finishes, so a setup that
     * throws is not retried.
     */
    boolean isInitalized = false;
    private ChannelStoreManager parentStoreManager;
    private PaymentController mPaymentController;
    private SocialLinker mSocialLinker;
    private IapCheckout mCheckout;
    private AppIapConfig mConfig = null;
    Context mApplicationContext;

    /**
     * The URL prefix (just before the package name) for a Google Play link.
     */
    private static final String GOOGLE_PLAY = "https://play.google.com/store/apps/details?id=";

    /**
     * The package name for the Android Market application. Used to open directly to a specific app's
     * Market page.
     */
    private static final String GOOGLE_PLAY_PACKAGE_NAME = "com.android.vending";

    /**
     * Reads true until Initalize runs. It becomes false when no config is found or the IapCheckout
     * constructor throws.
     */
    private boolean misBillingAvaliable = true;

    public boolean isBillingAvaliable() {
        return misBillingAvaliable;
    }

    @Override
    public void Initalize(ChannelStoreManager parentStoreManager) {
        if (isInitalized) {
            return;
        }
        GLog.Log(DEBUG_TAG, "Initalize ChannelSDK_googleplay");
        isInitalized = true;
        this.parentStoreManager = parentStoreManager;
        // This depends on parentStoreManager being assigned on the line above, because
        // getCurrentActivity reads it.
        mApplicationContext = getCurrentActivity().getApplicationContext();

        // Must run before getConfig(), which reads the activity through mPaymentController to open
        // gpc.bin.
        mPaymentController = new PaymentController(this);
        GLog.Log(DEBUG_TAG, "init PaymentController");
        if (getConfig() == null) {
            GLog.LogError("init PaymentController...fail, configs is null");
            misBillingAvaliable = false;
        } else {
            misBillingAvaliable = true;
        }
        // createBilling calls getConfig() again. It reuses the cached config when the first read
        // succeeded, and retries the read when it did not.
        mCheckout = createBilling();
    }

    /**
     * Returns null when there is no config, when LCKey is empty, or when the IapCheckout
     * constructor throws. Only the missing-config and exception cases are reflected in
     * misBillingAvaliable.
     */
    private IapCheckout createBilling() {
        //读取配置文件
        final AppIapConfig config = getConfig();
        mConfig = config;
        IapCheckout result = null;
        if (config == null) { //配置文件为空
            GLog.LogError("[IAP]createBilling fail. assets目录未制作gpc.bin配置文件或系统不支持google play服务");
            return null;
        } else if (TextUtils.isEmpty(config.LCKey)) {
            GLog.LogError("[IAP]createBilling fail. public key is empty.");
            return null;
        } else {
            GLog.Log("[IAP]createBilling...");
            try {
                // A constructor exception leaves mCheckout null and reports billing unavailable.
                // onResume and onDestroy check for null, so billing is then simply skipped.
                result = new IapCheckout(getCurrentActivity());
            } catch (Exception e) {
                e.printStackTrace();
                misBillingAvaliable = false;
            }
            return result;
        }

    }

    /**
     * Loads the config lazily and caches only a non-null result, so each call made while it is
     * still null reads gpc.bin again. Any exception during the read, including one from a missing
     * mPaymentController, is printed and null is returned.
     */
    public AppIapConfig getConfig() {
        if (mConfig == null) {
            try {
                BinReader reader = new BinReader();
                reader.readBinary(mPaymentController.getActivity(), "gpc.bin");
                mConfig = reader.getConfig();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return mConfig;
    }


    public IapCheckout getBilling() {
        return mCheckout;
    }

    public AppIapConfig getIapConfig() {
        return getConfig();
    }

    @Override
    public Intent getIntent() {
        // Returns null instead of throwing when the manager has no current activity.
        return parentStoreManager.getCurrentActivity() != null ? parentStoreManager.getCurrentActivity().getIntent() : null;
    }

    @Override
    public Activity getCurrentActivity() {
        return parentStoreManager.getCurrentActivity();
    }


    @Override
    public BasePaymentController getPaymentController() {
        // Initalize already creates the controller, so this only builds one when the getter is
        // called first.
        if (mPaymentController == null) {
            mPaymentController = new PaymentController(this);
        }
        return mPaymentController;
    }


    @Override
    public void SetEnvironment() {
        // Uses mPaymentController directly, so it needs Initalize or getPaymentController to have
        // run first.
        mPaymentController.SetEnvironment();
    }

    @Override
    public boolean isSandboxEnabled() {
        return parentStoreManager.isSandboxEnabled();
    }

    @Override
    public ChannelStoreManager getStoreManager() {
        return parentStoreManager;
    }

    @Override
    public void openHPLink(String httpLink) {
        // Created on the first link and reused for later ones.
        if (mSocialLinker == null) {
            mSocialLinker = new SocialLinker();
            mSocialLinker.initialize(this);
        }

        // A link ending in .apk is only logged; web and market links open in the second branch.
        String lowerUrl = httpLink.toLowerCase();
        // The .apk test runs first, so an https link ending in .apk is only logged and not opened.
        // Scheme checks use a lowercased copy, but the original string is what gets opened.
        if (lowerUrl.endsWith(".apk")) {
            GLog.Log("[openHPLink] Http Link" + httpLink);
        } else if (lowerUrl.startsWith("http://")
                || lowerUrl.startsWith("https://")
                || lowerUrl.startsWith("market://")) { //显示在市场
            GLog.Log("[openHPLink] Http Link" + httpLink);
            mSocialLinker.showHttpUrl(httpLink);
        } else if (lowerUrl.startsWith("weixin://")) {

            GLog.LogError("[openHPLink] Special Weixin Link" + httpLink + "暂不支持这种链接格式");
        } else {
            //不支持的URI格式
            GLog.LogError("[openHPLink] 错误的url, 无法解析。" + httpLink);
        }
    }

    @Override
    public void doAppReview(Activity activity, IAppReviewCompleteListener listener, RateOption param) {

        GLog.LogError("Open App Review");
        // The request runs asynchronously. Its result decides between the native review flow and
        // the fallback dialog.
        Task<ReviewInfo> request = ReviewManagerFactory.create(activity).requestReviewFlow();
        request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
            @Override
            public void onComplete(Task<ReviewInfo> task) {
                if (task.isSuccessful()) {
                    GLog.LogWarning("review return");
                    // We can get the ReviewInfo object
                    ReviewInfo reviewInfo = task.getResult();
                    // A new ReviewManager is created for the launch, using the activity passed in
                    // and not getCurrentActivity().
                    Task<Void> flow = ReviewManagerFactory.create(activity).launchReviewFlow(activity, reviewInfo);
                    flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            // The flow has finished. The API does not indicate whether the user
                            // reviewed or not, or even whether the review dialog was shown. Thus, no
                            // matter the result, we continue our app flow.
                            GLog.LogWarning("review complete");
                            // The listener gets true once the flow finishes, whatever the user
                            // did.
                            if (listener != null)
                                listener.onComplete(true);
                        }
                    })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    GLog.LogError("ReviewManager rate fail");
                                }
                            });

                } else {
                    // There was some problem, continue regardless of the result.
                    if (task.getException() instanceof RuntimeExecutionException) {
                        task.getException().printStackTrace();
                    }
                    // The fallback dialog is posted to the UI thread because this callback's
                    // thread is not guaranteed.
                    getCurrentActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showRateDialog(listener);
                        }
                    });
                }
            }
        })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        e.printStackTrace();
                        // The complete listener above has already opened the rate dialog.
                        GLog.LogError("ReviewManager request fail");
                    }
                });

    }

    /**
     * The positive button reports true and then opens the store page. The negative button reports
     * false. Dismissing by touching outside closes the dialog without calling the listener.
     */
    private void showRateDialog(final IAppReviewCompleteListener listener) {
        final MaterialDialog dialog = new MaterialDialog(getCurrentActivity());
        dialog.setCanceledOnTouchOutside(true)
                .setTitle(R.string.rate_dialog_title)
                .setMessage(R.string.rate_dialog_message)
                .setPositiveButton(R.string.rate_dialog_ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        if (listener != null)
                            listener.onComplete(true);
                        //生成跳转google store 到商店界面
                        final Intent intent = createIntentForGooglePlay(getCurrentActivity());
                        getCurrentActivity().startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.rate_dialog_cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        if (listener != null)
                            listener.onComplete(false);
                    }
                });
        dialog.show();
    }

    /**
     * setPackage limits the intent to the Play Store app, so startActivity throws
     * ActivityNotFoundException when that app is missing.
     */
    static Intent createIntentForGooglePlay(final Context context) {
        final String packageName = context.getPackageName();
        final Intent intent = new Intent(Intent.ACTION_VIEW, getGooglePlay(packageName));
        intent.setPackage(GOOGLE_PLAY_PACKAGE_NAME);
        return intent;
    }

    static Uri getGooglePlay(final String packageName) {
        // Builds GOOGLE_PLAY followed by the package name, or null for a null package.
        return packageName == null ? null : Uri.parse(GOOGLE_PLAY + packageName);
    }


    //Game Frame life cicle begin
    @Override
    public void onNewIntent(Intent intent) {
    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onApplicationCreate(Application app) {
    }

    @Override
    public void onDestroy() {
        Log.i(DEBUG_TAG, "onDestroy()");
        try {
            // Both calls share one try block, so if the checkout's dispose throws, the payment
            // controller is not disposed.
            if (mCheckout != null) mCheckout.dispose();
            mPaymentController.dispose();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onPause() {
        Log.i(DEBUG_TAG, "onPause()");
    }

    @Override
    public void onResume() {
        Log.i(DEBUG_TAG, "onResume()");

        // Queries purchases on every resume, and does nothing when createBilling returned null.
        if (getBilling() != null)
            getBilling().queryPurchases();
    }

    @Override
    public void onStart() {
        Log.i(DEBUG_TAG, "onStart()");
    }

    @Override
    public void onStop() {
        Log.i(DEBUG_TAG, "onStop()");
    }

    /**
     * Time of the last back press in milliseconds. Starting at 0 means the first press only
     * records the time.
     */
    private long lastBackPressedTime = 0;

    /**
     * The back key is always consumed (returns true), and other keys return false. For example,
     * presses at 5000 and 5600 ms differ by 600 ≤ 1000 and quit the app, while 5000 and 6200 ms
     * only record the newer time.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                //Double Click back button close
                long nowTime = System.currentTimeMillis();

                if (nowTime - lastBackPressedTime > 1000) {
                    lastBackPressedTime = nowTime;
                } else {
                    GWCoreUtils.execApplicationQuit();
                }

                result = true;
                break;
            }
        }
        return result;
    }


    //Game Frame life cicle end


    @Override
    public String getChannelName() {
        return "googleplay";
    }

    @Override
    public String getChannelVersion() {
        return "7.0.0";
    }

}
