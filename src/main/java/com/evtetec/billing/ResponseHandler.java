package com.evtetec.billing;

import com.evtetec.billing.BillingService.RequestPurchase;
import com.evtetec.billing.BillingService.RestoreTransactions;
import com.evtetec.billing.Consts.PurchaseState;
import com.evtetec.billing.Consts.ResponseCode;

/**
 * Passes the billing service's answers on to the registered {@link PurchaseObserver}, which runs them on its
 * handler's thread. Answers with no observer registered are dropped.
 */
public class ResponseHandler {
    private static PurchaseObserver sPurchaseObserver;

    public static synchronized void register(PurchaseObserver observer) {
        sPurchaseObserver = observer;
    }

    static synchronized void checkBillingSupportedResponse(boolean supported) {
        if (sPurchaseObserver != null) {
            sPurchaseObserver.postBillingSupported(supported);
        }
    }

    static synchronized void responseCodeReceived(RequestPurchase request, ResponseCode responseCode) {
        if (sPurchaseObserver != null) {
            sPurchaseObserver.postRequestPurchaseResponse(request, responseCode);
        }
    }

    static synchronized void responseCodeReceived(RestoreTransactions request, ResponseCode responseCode) {
        if (sPurchaseObserver != null) {
            sPurchaseObserver.postRestoreTransactionsResponse(request, responseCode);
        }
    }

    /** One purchase of the product changed to the given state. */
    static synchronized void purchaseResponse(PurchaseState purchaseState, String productId, long purchaseTime,
            String developerPayload) {
        if (sPurchaseObserver != null) {
            sPurchaseObserver.postPurchaseStateChange(purchaseState, productId, 1, purchaseTime, developerPayload);
        }
    }
}
