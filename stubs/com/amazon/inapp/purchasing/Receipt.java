/* Part of the stand-in for Amazon's in-app purchasing SDK (com.amazon.inapp.purchasing), which no registry serves:
 * the proof of a purchase. */
package com.amazon.inapp.purchasing;

public class Receipt {
    private final String sku, purchaseToken;
    private final Item.ItemType itemType;
    private final SubscriptionPeriod subscriptionPeriod;

    public Receipt(String sku, Item.ItemType itemType, String purchaseToken, SubscriptionPeriod subscriptionPeriod) {
        this.sku = sku;
        this.itemType = itemType;
        this.purchaseToken = purchaseToken;
        this.subscriptionPeriod = subscriptionPeriod;
    }

    public String getSku() { return sku; }
    public Item.ItemType getItemType() { return itemType; }
    public String getPurchaseToken() { return purchaseToken; }
    public SubscriptionPeriod getSubscriptionPeriod() { return subscriptionPeriod; }
}
