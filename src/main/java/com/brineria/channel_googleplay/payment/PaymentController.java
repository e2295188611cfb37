/*
 * Connects the game's payment calls to a Google Play billing helper and to the channel's IAP
 * config. Initalize builds a PaymentNetwork and a PaymentIAPFragment and binds the fragment back
 * to this controller. Purchase, restore, price and missing-order requests then check availability
 * and map product IDs to store SKUs through AppIapConfig. They answer through the base class's
 * Send methods or the game callback. The fragment and network are static, so all instances share
 * them. Methods that call the fragment directly need Initalize to have run first.
 */
package com.brineria.channel_googleplay.payment;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.text.TextUtils;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.brineria.android.billinghelper.IConnectListener;
import com.brineria.android.billinghelper.IapCheckout;
import com.brineria.android.billinghelper.database.SkuSubscriptionBean;
import com.brineria.channel_googleplay.ChannelSDK_googleplay;
import com.brineria.channel_googleplay.data.AppIapConfig;
import com.brineria.gameworks_payment_java.BaseGameCenterChannel2;
import com.brineria.gameworks_payment_java.IPaymentCallback;
import com.brineria.gameworks_payment_java.payment.BasePaymentController;
import com.brineria.gameworks_payment_java.payment.IMissingOrderEventHandler;
import com.brineria.gameworks_payment_java.payment.INetworkEventCallback;
import com.brineria.gameworks_payment_java.payment.ISubscriptionCallback;
import com.brineria.gameworks_payment_java.payment.SubscriptionDetail;
import com.brineria.gameworks_payment_java.utility.GLog;
import com.brineria.gameworks_payment_java.utility.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PaymentController extends BasePaymentController{
	public static final String DEBUG_TAG = "PaymentController";
	/**
	 * Static, so a second controller's Initalize replaces the fragment that every instance uses.
	 */
	private static PaymentIAPFragment mPaymentIAPFragment;
	private static PaymentNetwork mPaymentNetwork;
	private Activity mActivity;
	private IPaymentCallback mGameCallback;
	/**
	 * Per-instance guard, so it does not stop another instance from replacing the static fields.
	 */
	private boolean isInit = false;
	public PaymentController(BaseGameCenterChannel2 gameCenter) {
		super(gameCenter);
	}
	/**
	 * Set on every PurchaseItem call, even one that then fails, so failure reports and
	 * getCurrentPurchaseID name the product just requested.
	 */
	private String mCurrentPurchaseID;
	
	@Override
	public void Initalize(IPaymentCallback callback) {
		// The super call runs on every call; only the setup below the guard runs once.
		super.Initalize(callback);
		if (isInit)
			return;
		isInit = true;

		this.mGameCallback = callback;
		mPaymentNetwork = new PaymentNetwork(this);
		mActivity = getActivity();
		mPaymentIAPFragment = new PaymentIAPFragment(mActivity);
		bindChannel();
	}

	public void bindChannel() {
		mPaymentIAPFragment.BindChannel(this);
	}
	
	/**
	 * Creates the network lazily when Initalize has not run yet.
	 */
	public PaymentNetwork getPaymentNetwork(){
		if(mPaymentNetwork == null) {
			mPaymentNetwork = new PaymentNetwork(this);
		}
		return mPaymentNetwork;
	}
	public IapCheckout getBilling(){
		return ((ChannelSDK_googleplay) getGameCenter()).getBilling();
	}
	public AppIapConfig getIapConfig(){
		return ((ChannelSDK_googleplay) getGameCenter()).getIapConfig();
	}
	/**
	 * True only when the channel reports billing, a config exists and the fragment is connected.
	 * Any exception, such as a null fragment before Initalize, is logged and counts as
	 * unavailable.
	 */
	public boolean isIAPAvailable() {
		try {
			boolean isAvaliable = ((ChannelSDK_googleplay) getGameCenter()).isBillingAvaliable();
			if (!isAvaliable || getIapConfig() == null)
				return false;
			return mPaymentIAPFragment.isIAPConnected();
		} catch (Exception ex) {
			GLog.LogWarning("[IAP]isIAPAvailable check fail." + ex);
			return false;
		}
	}
	public void dispose() {
		
	}
	@Override
	public Activity getActivity() {
		return getGameCenter().getCurrentActivity();
	}

	@Override
	public void SetEnvironment() {
		GLog.Log(DEBUG_TAG, "channel_googleplay::PaymentController::SetEnvironment()");
	  //检查更新；
		final AppUpdateManager appUpdateManager= AppUpdateManagerFactory.create(getActivity());
		Task<AppUpdateInfo>appUpdateInfoTask=appUpdateManager.getAppUpdateInfo();
		appUpdateInfoTask.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
			@Override
			public void onSuccess(AppUpdateInfo appUpdateInfo) {
				if(appUpdateInfo.updateAvailability()==UpdateAvailability.UPDATE_AVAILABLE&&
				appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)){
					try{
						appUpdateManager.startUpdateFlowForResult(appUpdateInfo,getActivity(),
								AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build(),72001);

					} catch (IntentSender.SendIntentException e) {
						GLog.LogError("[IAP]appUpdateManager startUpdateFlow Fail"+e);
					}
				}
			}
		});

	}
	/**
	 * The four Wxpay hooks are empty, so they do nothing on this channel.
	 */
	@Override
	public void WxpayActivityonNewIntent(Intent intent)
	{
		
	}
	@Override
	public void WxpayActivityononResp()
	{
		
	}
	@Override
	public void WxpayActivityonCreate(Activity act, Intent intent)
	{
		
	}
	@Override
	public void WxpayActivityonReq()
	{
		
	}
	@Override
	public void PurchaseItem(String productID, String productName, String productStoreType, boolean curSale) {
		//saving current purchase id
		mCurrentPurchaseID = productID;
		// The short-circuit keeps getIapConfig() from being used when isIAPAvailable is false,
		// since a null config makes it false. An unavailable billing service and a product ID that
		// is not a key in Items both report "4000".
		if (!isIAPAvailable() || !getIapConfig().isProductAvailable(productID)) {
			GLog.LogError("[IAP]Error, Billing not available" + mCurrentPurchaseID);
			SendPurchaseFailed(mCurrentPurchaseID, "4000");
			return;
		}
		try {
			// The SKU lookup cannot return null here, because isProductAvailable just checked the
			// same key.
			mPaymentIAPFragment.purchaseProduct(productID, getIapConfig().findSKUByProductID(productID).SKU, curSale);
		} catch (Exception ex) {
			GLog.LogError("[IAP]Error, Billing fail" + ex);
			SendPurchaseFailed(mCurrentPurchaseID, "4000");
		}
	}

	@Override
	public void RestorePurchase() {
		if (!isIAPAvailable()) {
			// Fail restore
			GLog.LogError("[IAP]Error, Billing not available");
			// An empty JSON object stands for "nothing restored", the same reply OnFail gives.
			SendRestore("{}");
			return;
		}
		RequestNonConsumablesTable(new INetworkEventCallback() {
			@Override
			public void OnSuccess(Map<String, String> info) {
				String res = info.get("result");
				SendRestore(res);
			}

			@Override
			public void OnFail(Map<String, String> info) {
				SendRestore("{}");
			}
		});
	}


	// Query subscription
	@Override
	public void GetSubscriptionDetails(ISubscriptionCallback callback) {
		// Purchases are queried first. A nonzero response goes to the callback with a null list,
		// and subscriptions are requested only when a callback exists.
		getBilling().queryPurchases(new IConnectListener() {
			@Override
			public void onResponse(int resp) {
				if (resp != 0) {
					// Init fail
					if (callback != null)
						callback.onResp(resp, null);
					return;
				}

				if (callback != null) {
					getBilling().requestSkuSubscriptions(new IapCheckout.SubscriptionRequestListener() {

						@Override
						public void onResponse(List<SkuSubscriptionBean> skuList) {
							List<SubscriptionDetail> ret = new ArrayList<>();
							if (skuList != null) {
								for (SkuSubscriptionBean item : skuList) {
									if (item == null) continue;
									// The product ID is looked up by SKU, ignoring case, and is
									// null when the SKU is not in the config.
									ret.add(item.convertTo(getIapConfig().findProductIDBySKU(item.getSku())));
								}
							}
							// Always reports code 0 at this point; a null skuList gives an empty
							// list.
							callback.onResp(0,ret);
						}
					});
				}


			}
		});

	}
	@Override
	public void RequestMissingOrders() {
		// When billing is unavailable, nothing is sent to the game.
		if (!isIAPAvailable()) {
			GLog.LogError("[IAP]Error, Billing not available");
			return;
		}
		RequestMissingOrders(new IMissingOrderEventHandler() {
			@Override
			public void onMissingProcess(String[] sProductIDs, String[] sOrderIDs) {
				SendMissingOrder(sProductIDs, sOrderIDs);
			}
		});
	}
	@Override
	public String getCurrentPurchaseID() {
		return mCurrentPurchaseID;
	}
	//Cheat protect
	@Override
	public String GetFakeDeviceCRC() {
		return Utility.GetFakeDeviceCRC(getActivity());
	}
	@Override
	protected void RequestPriceTable(INetworkEventCallback callback) {
		mPaymentIAPFragment.requestPriceTable(callback);
	}

	// Notify post process done
	@Override
	public void NotifyMissingOrderComplete(String productID, final String orderID) {
		reportMissingOrderComplete(orderID);

	}
	/**
	 * Uses the first product of the purchase. SKUs missing from the config count as consumable,
	 * because isSkuConsumable starts from true. Nothing happens when no purchase detail exists.
	 */
	private void reportMissingOrderComplete(String orderID){
		Purchase purchase = getBilling().getPurchaseDetail(orderID);
		if (purchase != null)
			getBilling().finishPurchase(orderID, getIapConfig().isSkuConsumable(purchase.getProducts().get(0)));
	}
	@Override
	public void GetPriceTable() {
		RequestPriceTable(new INetworkEventCallback() {
			
			@Override
			public void OnSuccess(Map<String, String> info) {
				String res = info.get("result");
				mGameCallback.OnPriceGetCallback(res);
			}
			
			@Override
			public void OnFail(Map<String, String> info) {
				// A failed price request still calls the game back, with "{}".
				mGameCallback.OnPriceGetCallback("{}");
			}
		});
	}
	/**
	 * 获取非消耗品的表
	 * @param networkEventCallback
	 */
	@Override
	protected void RequestNonConsumablesTable(final INetworkEventCallback networkEventCallback) {
		if (mPaymentIAPFragment.isIAPConnected()){
			// Owned orders are read only while the fragment is connected; otherwise OnFail is
			// sent.
			getBilling().requestOwnedOrders(new IapCheckout.OwnedOrdersRequestListener() {
				@Override
				public void onResponse(String[] orderIDList) {
					List<String> productIDs = new ArrayList<>();
					List<String> orderIDs = new ArrayList<>();
					for (String order : orderIDList) {
						Purchase detail = getBilling().getPurchaseDetail(order);
						// Keeps only purchases in the PURCHASED state.
						if (detail == null || detail.getPurchaseState() != Purchase.PurchaseState.PURCHASED) continue;
						String sku = detail.getProducts().get(0);
						String productID = getIapConfig().findProductIDBySKU(sku);
						boolean isConsume = getIapConfig().isSkuConsumable(sku);
						boolean isSubscription = getIapConfig().isSkuSubscription(sku);
						// Only config-listed non-consumables pass. A type of "non-consumable" is
						// kept, while an unknown type counts as consumable through IsConsumable
						// and is skipped.
						if (TextUtils.isEmpty(productID) || isConsume || isSubscription) continue;
						productIDs.add(productID);
						orderIDs.add(order);
						// The fragment's map is only added to here, so the table can still hold
						// products recorded by earlier calls.
						mPaymentIAPFragment.nonConsumables.put(productID, "true");
					}
					// The whole accumulated map is sent, serialized as JSON, under the "result"
					// key.
					final String table = Utility.JsonSerialize(mPaymentIAPFragment.nonConsumables, false);
					Map<String, String> resultMap = new HashMap<String, String>() {
						{
							put("result", table);
						}
					};
					networkEventCallback.OnSuccess(resultMap);
				}
			});
		}
		else {
			// Same "{}" result as a failed restore, sent through OnFail.
			Map<String, String> resultMap = new HashMap<String, String>() {{put("result", "{}");}};
			networkEventCallback.OnFail(resultMap);
		}
	}

	/**
	 * 获取丢单的列表
	 * @param missingOrderEventHandler
	 */
	@Override
	protected void RequestMissingOrders(final IMissingOrderEventHandler missingOrderEventHandler){
		// Unlike the owned-order query, this applies no purchase-state or type filter. It drops
		// only orders with no detail and SKUs not in the config.
		getBilling().requestMissingOrders(new IapCheckout.MissingOrdersRequestListener() {
			@Override
			public void onResponse(String[] orderIDs) {
				List<String> productIDs = new ArrayList<>();
				List<String> orders = new ArrayList<>();
				for (String orderID : orderIDs) {
					Purchase purchase = getBilling().getPurchaseDetail(orderID);
					if (purchase == null) continue;
					String sku = purchase.getProducts().get(0);
					String productID = getIapConfig().findProductIDBySKU(sku);
					if (TextUtils.isEmpty(productID))
						continue;
					productIDs.add(productID);
					orders.add(orderID);
				}
				// Both arrays are filled together, so sProductIDs[i] belongs to sOrderIDs[i].
				String[] sProductIDs = productIDs.toArray(new String[productIDs.size()]);
				String[] sOrderIDs =  orders.toArray(new String[orders.size()]);
				if (missingOrderEventHandler != null)
					missingOrderEventHandler.onMissingProcess(sProductIDs, sOrderIDs);
			}
		});
	}
}
