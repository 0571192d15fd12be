/*
 * Sends each request to the bound billing service synchronously through sendBillingRequest and
 * reads the answer bundle: first its response code, which the request subclass forwards, then any
 * purchase JSON, which becomes one purchase-state notice per order. A request made while mService
 * is null starts a bind and waits in mPendingRequests; onServiceConnected sets mService and then
 * sends that queue. mService is cleared on disconnect, on unbind and when a call throws
 * RemoteException, so the next request binds again. setContext must be called before any request
 * or unbind, since both use mContext.
 */
package com.evtetec.billing;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;
import com.evtetec.billing.Consts.PurchaseState;
import com.evtetec.billing.Consts.ResponseCode;
import com.evtetec.common.Constants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedList;

/**
 * Talks to Google Play's billing service: binds to it, sends the requests to it (those made before it is bound
 * once it is) and hands each answer to {@link ResponseHandler}, which passes it on to the registered
 * {@link PurchaseObserver}.
 */
public class BillingService implements ServiceConnection {
    private static final String TAG = "BillingService";

    private Context mContext;
    /**
     * Null until onServiceConnected, and again after a disconnect, unbind or RemoteException;
     * runRequest sends directly only while it is set.
     */
    private IMarketBillingService mService;

    /** Requests waiting for the service to be bound. */
    private final LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();

    /** A request to the billing service, named by its method. */
    abstract class BillingRequest {
        private final String mMethod;

        BillingRequest(String method) {
            mMethod = method;
        }

        /** Sends the request, or binds to the service and sends it once bound; false if it can't be sent. */
        boolean runRequest() {
            if (mService != null) {
                return run();
            }
            // Binding is asynchronous: true here only means the request is queued, to be sent from
            // onServiceConnected; false means it is dropped and the caller gets false.
            if (bindToMarketBillingService()) {
                mPendingRequests.add(this);
                return true;
            }
            return false;
        }

        /**
         * Sends one request and handles its answer on the calling thread; it is reached only with
         * mService set. The bundle carries the method, API version and package name, then whatever
         * addParams adds.
         */
        boolean run() {
            Bundle request = new Bundle();
            request.putString(Consts.BILLING_REQUEST_METHOD, mMethod);
            request.putInt(Consts.BILLING_REQUEST_API_VERSION, Consts.API_VERSION);
            request.putString(Consts.BILLING_REQUEST_PACKAGE_NAME, mContext.getPackageName());
            addParams(request);
            try {
                Bundle response = mService.sendBillingRequest(request);
                // The integer is taken as a position in ResponseCode's declaration order, so 0
                // gives RESULT_OK and 1 gives RESULT_USER_CANCELED.
                ResponseCode responseCode = ResponseCode.valueOf(response.getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE));
                if (Constants.DEBUG) {
                    Log.i(TAG, mMethod + " received " + responseCode);
                }
                // The response code goes to the observer before any purchase in the same answer,
                // so its callbacks are posted in that order.
                responseCodeReceived(responseCode);
                purchasesReceived(response.getString(Consts.BILLING_RESPONSE_PURCHASE_DATA));
                return true;
            } catch (RemoteException e) {
                Log.w(TAG, "remote billing service crashed", e);
                // Dropping the dead binder makes the next runRequest bind again instead of calling
                // it.
                mService = null;
                return false;
            }
        }

        void addParams(Bundle request) {
        }

        abstract void responseCodeReceived(ResponseCode responseCode);
    }

    class CheckBillingSupported extends BillingRequest {
        CheckBillingSupported() {
            super("CHECK_BILLING_SUPPORTED");
        }

        @Override
        void responseCodeReceived(ResponseCode responseCode) {
            // Any code other than RESULT_OK is reported as billing not supported.
            ResponseHandler.checkBillingSupportedResponse(responseCode == ResponseCode.RESULT_OK);
        }
    }

    /** Buys one product; Google Play asks the user to pay for it. */
    public class RequestPurchase extends BillingRequest {
        public final String mProductId;
        public final String mDeveloperPayload;

        RequestPurchase(String productId, String developerPayload) {
            super("REQUEST_PURCHASE");
            mProductId = productId;
            mDeveloperPayload = developerPayload;
        }

        @Override
        void addParams(Bundle request) {
            request.putString(Consts.BILLING_REQUEST_ITEM_ID, mProductId);
            request.putString(Consts.BILLING_REQUEST_DEVELOPER_PAYLOAD, mDeveloperPayload);
        }

        @Override
        void responseCodeReceived(ResponseCode responseCode) {
            // Passing the request itself lets the observer see which product and payload the code
            // answers.
            ResponseHandler.responseCodeReceived(this, responseCode);
        }
    }

    /** Asks for every purchase the user made of the app's managed products. */
    public class RestoreTransactions extends BillingRequest {
        RestoreTransactions() {
            super("RESTORE_TRANSACTIONS");
        }

        @Override
        void responseCodeReceived(ResponseCode responseCode) {
            ResponseHandler.responseCodeReceived(this, responseCode);
        }
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public boolean checkBillingSupported() {
        return new CheckBillingSupported().runRequest();
    }

    public boolean requestPurchase(String productId, String developerPayload) {
        return new RequestPurchase(productId, developerPayload).runRequest();
    }

    public boolean restoreTransactions() {
        return new RestoreTransactions().runRequest();
    }

    public void unbind() {
        mService = null;
        try {
            mContext.unbindService(this);
        } catch (IllegalArgumentException e) {
            // never bound
        }
    }

    private boolean bindToMarketBillingService() {
        Intent intent = new Intent(Consts.MARKET_BILLING_SERVICE_ACTION);
        intent.setPackage(Consts.MARKET_PACKAGE);
        // BIND_AUTO_CREATE starts the service if needed; the binder arrives later through
        // onServiceConnected.
        if (mContext.bindService(intent, this, Context.BIND_AUTO_CREATE)) {
            return true;
        }
        Log.e(TAG, "Could not bind to the billing service");
        return false;
    }

    /** Each order in the answer's purchase data is one purchase of its product. */
    private void purchasesReceived(String purchaseData) {
        if (purchaseData == null) {
            return;
        }
        try {
            // Orders are reported one at a time, so a malformed order ends the loop after the ones
            // before it were already passed on.
            JSONArray orders = new JSONObject(purchaseData).getJSONArray("orders");
            for (int i = 0; i < orders.length(); i++) {
                JSONObject order = orders.getJSONObject(i);
                // purchaseState is read as a position in PurchaseState's order (0 PURCHASED, 1
                // CANCELED, 2 REFUNDED); an order without developerPayload reports null.
                ResponseHandler.purchaseResponse(PurchaseState.valueOf(order.getInt("purchaseState")),
                        order.getString("productId"), order.getLong("purchaseTime"),
                        order.optString("developerPayload", null));
            }
        } catch (JSONException e) {
            Log.e(TAG, "bad purchase data: " + purchaseData, e);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        mService = IMarketBillingService.Stub.asInterface(service);
        // Requests go out in the order they were queued, each removed before it runs, so one whose
        // run fails is not sent again from here.
        while (!mPendingRequests.isEmpty()) {
            mPendingRequests.removeFirst().run();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        mService = null;
    }
}
