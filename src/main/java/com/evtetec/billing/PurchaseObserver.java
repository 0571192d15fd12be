/*
 * Turns each billing answer into a callback on the handler's thread: ResponseHandler calls the
 * package-private post methods from whatever thread the billing service answered on, and each
 * wraps its arguments in a Runnable posted to mHandler. Posting returns at once, and the callbacks
 * run later in the order they were posted.
 */
package com.evtetec.billing;

import android.app.Activity;
import android.os.Handler;

import com.evtetec.billing.BillingService.RequestPurchase;
import com.evtetec.billing.BillingService.RestoreTransactions;
import com.evtetec.billing.Consts.PurchaseState;
import com.evtetec.billing.Consts.ResponseCode;

/**
 * Receives the billing service's answers for an activity, once registered with {@link ResponseHandler}; each
 * callback runs on the thread of the given handler.
 */
public abstract class PurchaseObserver {
    private final Handler mHandler;

    public PurchaseObserver(Activity activity, Handler handler) {
        mHandler = handler;
    }

    public abstract void onBillingSupported(boolean supported);

    /**
     * ResponseHandler passes a quantity of 1 for each order it reports.
     */
    public abstract void onPurchaseStateChange(PurchaseState purchaseState, String itemId, int quantity,
            long purchaseTime, String developerPayload);

    public abstract void onRequestPurchaseResponse(RequestPurchase request, ResponseCode responseCode);

    public abstract void onRestoreTransactionsResponse(RestoreTransactions request, ResponseCode responseCode);

    void postBillingSupported(final boolean supported) {
        // The parameters are final so the Runnable can capture them; the subclass callback runs
        // only when the handler's looper reaches this message.
        mHandler.post(new Runnable() {
            public void run() {
                onBillingSupported(supported);
            }
        });
    }

    void postPurchaseStateChange(final PurchaseState purchaseState, final String itemId, final int quantity,
            final long purchaseTime, final String developerPayload) {
        mHandler.post(new Runnable() {
            public void run() {
                onPurchaseStateChange(purchaseState, itemId, quantity, purchaseTime, developerPayload);
            }
        });
    }

    void postRequestPurchaseResponse(final RequestPurchase request, final ResponseCode responseCode) {
        mHandler.post(new Runnable() {
            public void run() {
                onRequestPurchaseResponse(request, responseCode);
            }
        });
    }

    void postRestoreTransactionsResponse(final RestoreTransactions request, final ResponseCode responseCode) {
        mHandler.post(new Runnable() {
            public void run() {
                onRestoreTransactionsResponse(request, responseCode);
            }
        });
    }
}
