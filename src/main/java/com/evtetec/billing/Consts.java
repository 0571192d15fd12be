package com.evtetec.billing;

/**
 * Names and codes of Google Play's in-app billing service (API version 1), as sent in the request and
 * response bundles of {@link com.android.vending.billing.IMarketBillingService#sendBillingRequest}.
 */
public class Consts {
    /** The response codes the billing service answers a request with, in the order of their numbers. */
    public enum ResponseCode {
        RESULT_OK,
        RESULT_USER_CANCELED,
        RESULT_SERVICE_UNAVAILABLE,
        RESULT_BILLING_UNAVAILABLE,
        RESULT_ITEM_UNAVAILABLE,
        RESULT_DEVELOPER_ERROR,
        RESULT_ERROR;

        public static ResponseCode valueOf(int index) {
            return ResponseCode.values()[index];
        }
    }

    /** The states of a purchase, in the order of their numbers. */
    public enum PurchaseState {
        PURCHASED,
        CANCELED,
        REFUNDED;

        public static PurchaseState valueOf(int index) {
            return PurchaseState.values()[index];
        }
    }

    /** The action of the billing service in Google Play's package, to bind to. */
    public static final String MARKET_BILLING_SERVICE_ACTION = "com.android.vending.billing.MarketBillingService.BIND";
    public static final String MARKET_PACKAGE = "com.android.vending";

    public static final int API_VERSION = 1;

    // request bundle keys
    public static final String BILLING_REQUEST_METHOD = "BILLING_REQUEST";
    public static final String BILLING_REQUEST_API_VERSION = "API_VERSION";
    public static final String BILLING_REQUEST_PACKAGE_NAME = "PACKAGE_NAME";
    public static final String BILLING_REQUEST_ITEM_ID = "ITEM_ID";
    public static final String BILLING_REQUEST_DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";

    // response bundle keys
    public static final String BILLING_RESPONSE_RESPONSE_CODE = "RESPONSE_CODE";
    /** JSON {"orders": [{"productId", "purchaseState", "purchaseTime", "developerPayload"}]}: the purchases the answer reports. */
    public static final String BILLING_RESPONSE_PURCHASE_DATA = "PURCHASE_DATA";
}
