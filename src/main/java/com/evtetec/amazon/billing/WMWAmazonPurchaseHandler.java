/*
 * Connects the Amazon in-app purchasing SDK to the hosting activity, which every callback casts to
 * BaseActivity to report product info, purchase success and purchase failure. The constructor
 * registers this observer with PurchasingManager. When the SDK reports it is available, a restore
 * of all past receipts starts unless the activity's INITIALIZED preference is true.
 * requestItemInfo and requestPurchase record the requested sku in mSku, and the asynchronous
 * callbacks later read that field to name the item in their notifications, so they report
 * whichever sku was requested most recently.
 */
package com.evtetec.amazon.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseResponse.PurchaseRequestStatus;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.amazon.inapp.purchasing.SubscriptionPeriod;
import com.evtetec.common.BaseActivity;
import com.evtetec.common.Constants;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class WMWAmazonPurchaseHandler extends BasePurchasingObserver
{
    private static final String TAG = "WMW-A-IAP";
    private static final boolean DEBUG = true;
    
    /**
     * Read for preferences and cast to BaseActivity in every callback, so an activity of any other
     * type fails with ClassCastException at the first callback.
     */
    private Activity mActivity;
    
    
    private static final int DIALOG_CANNOT_CONNECT_ID = 1;
    private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
    
    
    /** Preferences key telling whether past purchases were already restored. */
    public static final String INITIALIZED = "Amazion_IAP_Initialized_1";

    /**
     * Pairs a sku with a display name; only the first entry seeds the defaults below.
     */
    private static class CatalogEntry {
    	public String sku;
        public String name;

        public CatalogEntry(String sku, String name) {
        	this.sku = sku;
            this.name = name;
        }
    }

    
    /** A list of products available for sale in our application. */
    private static final CatalogEntry[] CATALOG = new CatalogEntry[] {
    	new CatalogEntry( "2206472", "CRANKY" ),
	};

    /**
     * mItemName appears only in the purchase log line; mSku is overwritten by each requestItemInfo
     * or requestPurchase call.
     */
    private String mItemName = CATALOG[0].name;
    private String mSku = CATALOG[0].sku;
    
    
    /**
     * The set holds two elements, the constant sku and null, since HashSet accepts a null element.
     */
    private String[] skusArray = {Constants.AMAZON_IAP_CRANKY_SKU, null}; 
    private Set<String> mSkus = new HashSet<String>(Arrays.asList(skusArray));

    public WMWAmazonPurchaseHandler(Activity activity, Handler handler)
    {
        super( activity );
        mActivity = activity;
        PurchasingManager.registerObserver(this);
    }
    /**
     * Results are only logged; nothing else reads them.
     */
    private void setResult( String result )
    {
    	Log.i(TAG, "Result: " + result);
    }
    @Override
    public void onSdkAvailable(boolean isSandboxMode) {
    	if( DEBUG ) Log.i(TAG, "onSdkAvailable: " + ( isSandboxMode ? "sandbox" : "production" ) + " mode");
        // Any exception from the preference lookup or the restore request is printed and
        // swallowed, so the SDK callback returns normally.
        try {
        	// only restore at the beginning
			boolean init = mActivity.getPreferences(Context.MODE_PRIVATE).getBoolean(INITIALIZED, false);
			// A missing key defaults to false, so a first run with no saved preference triggers
			// the restore.
			if (!init) {
				requestPurchaseUpdate();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    /**
     * This is the callback for {@link PurchasingManager#initiateItemDataRequest(Set)}.
     *
     * The ItemDataResponse includes a map of the localized data about the skus that you requested.
     */
    @Override
    public void onItemDataResponse(final ItemDataResponse itemDataResponse) {
        String result = "itemDataRequestStatus: " + itemDataResponse.getItemDataRequestStatus();
        result += "\nunavailableSkus: " + itemDataResponse.getUnavailableSkus();
        result += "\nitems:";
        // Both stay empty when no returned item matches mSku, and the activity then receives empty
        // strings.
        String price, desc;
        price = desc = "";
        for (final Item itemData : itemDataResponse.getItemData().values()) {
            result += "\n   [sku: \"" + itemData.getSku() + "\""
                + " itemType: " + itemData.getItemType()
                + ", title: \"" + itemData.getTitle()
                + "\", price: \"" + itemData.getPrice()
                + "\", desc: \"" + itemData.getDescription()
                + "\", icon: \"" + itemData.getSmallIconUrl()
                + "\"]";
            // The match ignores case and then adopts the SDK's spelling; for example, mSku "abc"
            // and a returned sku "ABC" leave mSku as "ABC". The break stops at the first match, so
            // later items are left out of the logged result.
            if( mSku.equalsIgnoreCase( itemData.getSku() ) )
            {
            	mSku = itemData.getSku();
                price = itemData.getPrice();
                desc = itemData.getTitle();
                break;
            }
        }
        setResult(result);
        if( result.equalsIgnoreCase("Failed") )
        {
        	( (BaseActivity) mActivity ).notifyProductInfoFailed( mSku );
        }
        else
        {
        	( (BaseActivity) mActivity ).notifyProductInfo( mSku, price, desc );
        	// After reporting the product info, a purchase of the same sku starts at once, so an
        	// item-data response leads straight into the purchase flow.
        	requestPurchase( mSku );
        }
    }

    /**
     * This is the callback for {@link PurchasingManager#initiatePurchaseRequest(String)}.
     */
    @Override
    public void onPurchaseResponse(final PurchaseResponse purchaseResponse) {
        String result = "purchaseRequestStatus: " + purchaseResponse.getPurchaseRequestStatus();
        result += "\nreceipt: ";
        // An already-owned item is reported as a success for the last requested sku, with the
        // restore flag false as for a new purchase, and no receipt is read.
        if( purchaseResponse.getPurchaseRequestStatus() == PurchaseRequestStatus.ALREADY_ENTITLED )
        {
        	( (BaseActivity) mActivity ).notifyPurchaseSuccess( mSku, false);
        }
        else
        {
        	final Receipt receipt = purchaseResponse.getReceipt();
        	if( receipt != null ) {
        		result += "\n   [sku: \"" + receipt.getSku() + "\""
        		+ " itemType: " + receipt.getItemType()
        		+ " token: \"" + receipt.getPurchaseToken() + "\"";
        		final SubscriptionPeriod subscriptionPeriod = receipt.getSubscriptionPeriod();
        		if (subscriptionPeriod != null) {
        			result += ", subscriptionPeriod: "
        			+ subscriptionPeriod.getStartDate() + " - " + subscriptionPeriod.getEndDate();
        		}
        		result += "]";
        	}
        	result += "\nuserId: " + purchaseResponse.getUserId();
			setResult(result);
        	// Success needs both a receipt and SUCCESSFUL status; it reports the receipt's sku
        	// rather than mSku.
        	if( receipt != null && purchaseResponse.getPurchaseRequestStatus() == PurchaseRequestStatus.SUCCESSFUL )
        	{
        		( (BaseActivity) mActivity ).notifyPurchaseSuccess( receipt.getSku(), false);
        	}
        	else
        	{
        		// Every remaining outcome (a null user id, FAILED, INVALID_SKU or any other
        		// status) reports failure for mSku.
        		if( purchaseResponse.getUserId() == null )
        		{
        			( (BaseActivity) mActivity ).notifyPurchaseFailed( mSku );
        		} 
        		else if( purchaseResponse.getPurchaseRequestStatus() == PurchaseRequestStatus.FAILED ||
        				 purchaseResponse.getPurchaseRequestStatus() == PurchaseRequestStatus.INVALID_SKU )
        		{
        			// the request wasn't successful
        			( (BaseActivity) mActivity ).notifyPurchaseFailed( mSku );
        		}
        		else
        		{
        			( (BaseActivity) mActivity ).notifyPurchaseFailed( mSku );
        		}
        		
        	}

        }
    }

    @Override
    public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse purchaseUpdatesResponse) {
        String result = "purchaseUpdatesRequestStatus: " + purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus();
        result += "\nreceipts: ";
        int resultCnt = 0;
        // Each receipt is reported as a success with the restore flag true, in the order the SDK
        // returns them.
        for (final Receipt receipt : purchaseUpdatesResponse.getReceipts()) {
            result += "\n   [sku: \"" + receipt.getSku() + "\""
                + " itemType: " + receipt.getItemType()
                + " token: \"" + receipt.getPurchaseToken() + "\"";
            if (receipt.getSubscriptionPeriod() != null) {
                result += ", subscriptionPeriod: "
                    + receipt.getSubscriptionPeriod().getStartDate() + " - " + receipt.getSubscriptionPeriod().getEndDate();
            }
            result += "]";
            ++resultCnt;
            // A null user id reports failure for the first receipt and returns, so the remaining
            // receipts and the summary log are skipped.
            if( purchaseUpdatesResponse.getUserId() == null )
        	{
        		( (BaseActivity) mActivity ).notifyPurchaseFailed( receipt.getSku() );
        		return;
        	}
        	else if( result.equalsIgnoreCase("Failed") )
        	{
        		// the request wasn't successful
        		( (BaseActivity) mActivity ).notifyPurchaseFailed( receipt.getSku() );
        		return;
        	}
        	else 
        	{
        		( (BaseActivity) mActivity ).notifyPurchaseSuccess( receipt.getSku(), true);
        	}
        }
        result += "\nrevokedSkus: " + purchaseUpdatesResponse.getRevokedSkus().toString();
        // isMore and the offset are only logged; no request for a further page is made here.
        result += "\nisMore: " + purchaseUpdatesResponse.isMore();
        result += "\noffset: " + purchaseUpdatesResponse.getOffset().toString();
        result += "\nuserId: " + purchaseUpdatesResponse.getUserId();
        setResult(result);
    }

    
    // requests a single item to purchase
    public void requestItemInfo( String itemID, String itemName )
    {
    	// Stored first so that later callbacks name this sku.
    	mSku = itemID;
    	if( DEBUG ) Log.d( TAG, "item data request: " + itemName );
    	
	    	// Only these two names, compared ignoring case, go straight to a purchase; any other
	    	// name gets empty price and description without contacting the SDK.
	    	if( itemName.equalsIgnoreCase("crankypack01") ||
	    		itemName.equalsIgnoreCase("mysteryduck01") )
	    	{
	    		requestPurchase( itemID );
	    	}
	    	else
	    	{
	    		( (BaseActivity) mActivity ).notifyProductInfo( itemID, "", "" );
	    	}
    }
    // buys an item
    public void requestPurchase( String itemID )
    {
    	mSku = itemID;
    	if( DEBUG ) Log.d( TAG, "buying: " + mItemName + " sku: " + mSku );
    	// Asynchronous; the outcome arrives in onPurchaseResponse.
    	PurchasingManager.initiatePurchaseRequest(mSku);
    }
    // restores past transactions
    public void requestPurchaseUpdate()
    {
    	if( DEBUG ) Log.d( TAG, "purchase updates request" );
    	// Asks for receipts from the start of the user's history; the answer arrives in
    	// onPurchaseUpdatesResponse.
    	PurchasingManager.initiatePurchaseUpdatesRequest(Offset.fromString("BEGINNING"));
    }
}
