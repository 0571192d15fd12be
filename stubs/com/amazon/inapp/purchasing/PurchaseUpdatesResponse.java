/* Part of the stand-in for Amazon's in-app purchasing SDK (com.amazon.inapp.purchasing), which no registry serves:
 * the answer to a purchase updates request: the receipts of the user's purchases from the offset on, the SKUs
 * revoked, whether more follow and the offset to ask from next. */
package com.amazon.inapp.purchasing;

import java.util.Set;

public class PurchaseUpdatesResponse {
    public enum PurchaseUpdatesRequestStatus { SUCCESSFUL, FAILED }

    private final String userId;
    private final PurchaseUpdatesRequestStatus status;
    private final Set<Receipt> receipts;
    private final Set<String> revokedSkus;
    private final boolean isMore;
    private final Offset offset;

    public PurchaseUpdatesResponse(String userId, PurchaseUpdatesRequestStatus status, Set<Receipt> receipts,
            Set<String> revokedSkus, boolean isMore, Offset offset) {
        this.userId = userId;
        this.status = status;
        this.receipts = receipts;
        this.revokedSkus = revokedSkus;
        this.isMore = isMore;
        this.offset = offset;
    }

    public String getUserId() { return userId; }
    public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus() { return status; }
    public Set<Receipt> getReceipts() { return receipts; }
    public Set<String> getRevokedSkus() { return revokedSkus; }
    public boolean isMore() { return isMore; }
    public Offset getOffset() { return offset; }
}
