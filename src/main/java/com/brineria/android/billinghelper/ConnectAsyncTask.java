/*
 * Wraps a billing client connection so callers can wait until it is ready. whenReady answers OK at
 * once when the client is already ready; otherwise it queues the listener and starts a connection.
 * The shared state listener then answers every queued listener with OK on setup success, or with
 * NETWORK_ERROR once disconnect retries run out, and empties the queue. connectTimes, isIapReady
 * and m_respCode are shared between whenReady and these callbacks.
 */
package com.brineria.android.billinghelper;

import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;

import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class ConnectAsyncTask {

    private final BillingClient m_client;
    /**
     * A set, so a listener queued twice before a callback is held and called once.
     */
    private final Set<IConnectListener> m_connectListener;
    Timer connectCheckTimer;
    TimerTask connectCheckTimerTask;
    private boolean isIapReady = false;
    private int m_respCode;
    /**
     * The same listener is passed to every startConnection call, including its own reconnects.
     */
    final BillingClientStateListener stateListener = new BillingClientStateListener() {
        @Override
        public void onBillingSetupFinished(BillingResult result) {
            Log.w("ConnectAsyncTask","onBillingSetupFinished: "+ result.getDebugMessage());
            m_respCode = result.getResponseCode();

            if(m_respCode == BillingResponseCode.OK) {
                isIapReady = true;
                connectTimes = 0;
                // Listeners get OK here and are then cleared, so each one is called once per wait.
                invokeAll(BillingResponseCode.OK);
            } else {
                // A non-OK setup leaves queued listeners waiting until a later OK or the
                // disconnect limit.
                isIapReady = false;
            }
        }

        @Override
        public void onBillingServiceDisconnected() {
            Log.w("ConnectAsyncTask","onBillingServiceDisconnected");
            m_respCode = BillingResponseCode.NETWORK_ERROR;
            isIapReady = false;
            // Give up and notify waiting listeners after too many reconnect attempts
            if(connectTimes>5) {
                invokeAll(BillingResponseCode.NETWORK_ERROR);
                return;
            }
            // Counted before retrying, so with the limit above six reconnects are tried (counts 0
            // to 5) before listeners get NETWORK_ERROR.
            connectTimes++;
            m_client.startConnection(stateListener);
        }
    };
    boolean gpConnectComplete = false;
    private int connectTimes = 0;

    public ConnectAsyncTask(BillingClient client) {
        m_client = client;
        m_connectListener = new HashSet<>();
    }

    /**
     * Each call builds a new instance, so queues and retry counts are not shared between calls.
     */
    public static synchronized ConnectAsyncTask With(BillingClient client) {
        return new ConnectAsyncTask(client);
    }

    public void whenReady(IConnectListener connectListener) {
        synchronized (this) {
            // Resets the retry count so each wait gets the full reconnect budget.
            connectTimes = 0;
            if (isReady()) {
                if (connectListener != null) {
                    connectListener.onResponse(BillingResponseCode.OK);
                }
            } else {
                // A null listener may be queued here; invokeAll skips it.
                this.addListener(connectListener);
                m_client.startConnection(stateListener);
            }
        }
    }


    private void addListener(IConnectListener connectListener) {
        this.m_connectListener.add(connectListener);
    }

    private void removeListener(IConnectListener connectListener) {
        this.m_connectListener.remove(connectListener);
    }

    private void invokeAll(int responseCode) {
        for (IConnectListener connectListener : m_connectListener) {
            if (connectListener != null) {
                connectListener.onResponse(responseCode);
            }
        }
        // Clearing stops a later setup or disconnect from calling these listeners a second time.
        m_connectListener.clear();
    }


    public boolean isReady() {
        // A null client counts as not ready.
        return m_client != null && m_client.isReady();
    }

    protected void onPreExecute() {
        this.gpConnectComplete = false;
        // When not ready, isIapReady and m_respCode keep their earlier values.
        if (isReady()) {
            this.gpConnectComplete = true;
            this.isIapReady = true;
            m_respCode = BillingResponseCode.OK;
        }
    }
}
