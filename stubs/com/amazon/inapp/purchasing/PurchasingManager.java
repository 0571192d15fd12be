/* Stand-in for Amazon's in-app purchasing SDK (com.amazon.inapp.purchasing), which no registry serves: the SDK's
 * entry point, answering unpaid for a signed-in user. The SDK becomes available when an observer registers, a
 * purchase fails, purchase updates hold no receipts. Only a test's own call makes it answer paid (setPaid: the
 * purchase succeeds with a receipt, after that the user is entitled). Answers reach the observer on the main thread. */
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import com.amazon.inapp.purchasing.PurchaseResponse.PurchaseRequestStatus;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class PurchasingManager {
    private static final String USER_ID = "standin-user";

    private static BasePurchasingObserver sObserver;
    private static String sUserId = USER_ID;
    private static final Set<String> sPaid = new HashSet<String>();
    /** SKUs the user bought, in the order bought. */
    private static final List<String> sEntitled = new ArrayList<String>();

    private PurchasingManager() {
    }

    public static void registerObserver(final BasePurchasingObserver observer) {
        sObserver = observer;
        answer(new Runnable() {
            public void run() {
                observer.onSdkAvailable(true);
            }
        });
    }

    public static synchronized void initiatePurchaseRequest(String sku) {
        Receipt receipt = null;
        PurchaseRequestStatus status = PurchaseRequestStatus.FAILED;
        if (sEntitled.contains(sku)) {
            status = PurchaseRequestStatus.ALREADY_ENTITLED;
        } else if (sPaid.remove(sku)) {
            sEntitled.add(sku);
            receipt = receipt(sku);
            status = PurchaseRequestStatus.SUCCESSFUL;
        }
        final PurchaseResponse response = new PurchaseResponse(sUserId, receipt, status);
        answer(new Runnable() {
            public void run() {
                sObserver.onPurchaseResponse(response);
            }
        });
    }

    /** The receipts of the purchases from the offset on ("BEGINNING" or a count of purchases already told). */
    public static synchronized void initiatePurchaseUpdatesRequest(Offset offset) {
        int from = offset.toString().equals("BEGINNING") ? 0 : Integer.parseInt(offset.toString());
        Set<Receipt> receipts = new LinkedHashSet<Receipt>();
        for (String sku : sEntitled.subList(from, sEntitled.size())) {
            receipts.add(receipt(sku));
        }
        final PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(sUserId,
                PurchaseUpdatesRequestStatus.SUCCESSFUL, receipts, new HashSet<String>(), false,
                Offset.fromString(String.valueOf(sEntitled.size())));
        answer(new Runnable() {
            public void run() {
                sObserver.onPurchaseUpdatesResponse(response);
            }
        });
    }

    /** Tests only: the user pays for the SKU's next purchase. */
    public static synchronized void setPaid(String sku) {
        sPaid.add(sku);
    }

    /** Tests only: the user id the answers carry (null: nobody signed in). */
    public static synchronized void setUserId(String userId) {
        sUserId = userId;
    }

    /** Tests only: back to a signed-in user who paid for nothing. */
    public static synchronized void reset() {
        sUserId = USER_ID;
        sPaid.clear();
        sEntitled.clear();
    }

    private static Receipt receipt(String sku) {
        return new Receipt(sku, Item.ItemType.ENTITLED, "token-" + sku, null);
    }

    private static void answer(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }
}
