/*
 * Drives Google in-app billing through BillingService and relays each result to the hosting
 * activity, cast to BaseActivity. The constructor binds the service to the activity, registers
 * with ResponseHandler and asks whether billing is supported. The answer arrives in
 * onBillingSupported, which sets mIsSupported and runs a first restore unless the INITIALIZED
 * preference is true. Each public request method re-registers, refuses with an availability notice
 * while billing is unsupported, then sends a purchase or restore request. Two shared flags steer
 * the callbacks: isRestoreRequest marks success notifications as restores, and systemError lets
 * one unexpected purchase error trigger a restore before failure is reported.
 */
package com.evtetec.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.evtetec.billing.BillingService.RequestPurchase;
import com.evtetec.billing.BillingService.RestoreTransactions;
import com.evtetec.billing.Consts.PurchaseState;
import com.evtetec.billing.Consts.ResponseCode;
import com.evtetec.common.BaseActivity;
import com.evtetec.common.Constants;

public class WMWPurchaseHandler extends PurchaseObserver
{
    private static final String TAG = "WMW-G-IAP";
    
    /**
     * The {@link Activity} that will handle events from this helper class.
     */
    private Activity mActivity;

    /**
     * Used for billing service integration.
     */
    private BillingService mBillingService;
    
    /**
     * Passed as the developer payload of every purchase request; this class only ever assigns
     * null.
     */
    private String mPayloadContents = null;
    
    private static final int DIALOG_CANNOT_CONNECT_ID = 1;
    private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
    
    /** Preferences key telling whether past purchases were already restored. */
    public static final String INITIALIZED = "Google_IAP_Initialized_1";

    /**
     * Each product in the catalog is either MANAGED or UNMANAGED.
     */
    private enum Managed {
    	MANAGED, 
    	UNMANAGED
    };

    private static class CatalogEntry {
    	public String sku;
        public String name;
        public Managed managed;

        public CatalogEntry(String sku, String name, Managed managed) {
        	this.sku = sku;
            this.name = name;
            this.managed = managed;
        }
    }
    
    
    /** A list of products available for sale in our application. */
    private static final CatalogEntry[] CATALOG = new CatalogEntry[] {
    	new CatalogEntry( Constants.GOOGLE_IAP_CRANKY_SKU, "CRANKY", Managed.MANAGED ),
	};

    private String mItemName = CATALOG[0].name;
    private String mSku = CATALOG[0].sku;
    /**
     * Stays false until onBillingSupported(true) arrives, so every request made before then is
     * refused.
     */
    private boolean mIsSupported = false;
    private boolean isRestoreRequest = false;
    /**
     * Set by the first unexpected purchase response code and cleared by requestPurchase and the
     * first-run restore.
     */
    private boolean systemError = false;

    public WMWPurchaseHandler(Activity activity, Handler handler)
    {
        super(activity, handler);
        mActivity = activity;
        mBillingService = new BillingService();
        mBillingService.setContext(activity);
        ResponseHandler.register(this);
        // The answer is delivered through onBillingSupported.
        if( ! mBillingService.checkBillingSupported() )
        {
        }
    }

    /**
     * Called at the start of each request method so this observer is registered again before any
     * new request.
     */
    public void enabled()
    {
    	ResponseHandler.register(this);
    }
    public void disabled()
    {
    }
    
    public void cleanup()
    {
    	mBillingService.unbind();
    }
    
    /**
     * Called by the {@link BillingService} after checking to see if in-app billing
     * is supported.
     */
    @Override
    public void onBillingSupported(boolean supported) {
        if (Constants.DEBUG) {
            Log.i(TAG, "supported: " + supported);
        }
        if (supported) {
        	mIsSupported = true;
            
            // auto restore!!
            boolean init = mActivity.getPreferences(Context.MODE_PRIVATE).getBoolean(INITIALIZED, false);
			if (!init) {
				// Cleared so purchases found by this restore keep the restore flag.
				systemError = false;
				requestRestore();
			}
        } else {
        	mIsSupported = false;
        }
        
        ( (BaseActivity) mActivity ).notifyIAPAvailability( supported );
    }

    /**
     * Called when the state of a purchase changes.
     * 
     * @param purchaseState the new purchase state of the product
     * @param itemId the product that is being purchased
     * @param developerPayload a developer provided string that uniquely
     *     identifies the purchase request
     */
    @Override
    
    public void onPurchaseStateChange(PurchaseState purchaseState, String itemId,
            int quantity, long purchaseTime, String developerPayload) {
        if (Constants.DEBUG) {
            Log.i(TAG, "onPurchaseStateChange() itemId: " + itemId + " " + purchaseState);
        }

        if (developerPayload == null) {
        } else {
            if (Constants.DEBUG) {
                Log.i(TAG, "developerPayload: " + developerPayload);
            }
        }

        // Only PURCHASED is acted on. After an error-triggered restore the flag is forced false;
        // for example, RESULT_ERROR sets systemError and starts a restore, so each restored item
        // is reported as a new purchase.
        if (purchaseState == PurchaseState.PURCHASED) {
        	if(systemError) isRestoreRequest = false;
        	( (BaseActivity) mActivity ).notifyPurchaseSuccess( itemId, isRestoreRequest );
        }
    }

    @Override
    public void onRequestPurchaseResponse(RequestPurchase request,
            ResponseCode responseCode) {
        if (Constants.DEBUG) {
            Log.d( TAG, request.mProductId + ": " + responseCode);
        }
        // Success is reported as soon as the request is accepted, separately from any later
        // PURCHASED state change.
        if (responseCode == ResponseCode.RESULT_OK) {
            if (Constants.DEBUG) {
                Log.i(TAG, "purchase was successfully sent to server");
            }
            ( (BaseActivity) mActivity ).notifyPurchaseSuccess( request.mProductId, isRestoreRequest);
        } else if (responseCode == ResponseCode.RESULT_USER_CANCELED) {
            if (Constants.DEBUG) {
                Log.i(TAG, "user cancelled purchase");
            }
            ( (BaseActivity) mActivity ).notifyPurchaseCancelled( request.mProductId );
        } else if (responseCode == ResponseCode.RESULT_ITEM_UNAVAILABLE ||
            		  responseCode == ResponseCode.RESULT_BILLING_UNAVAILABLE ||
            		  responseCode == ResponseCode.RESULT_SERVICE_UNAVAILABLE) {
            Log.i(TAG, "purchase unavailable" );
            ( (BaseActivity) mActivity ).notifyPurchaseFailed( request.mProductId );
        } else {
            if (Constants.DEBUG) {
                Log.i(TAG, "purchase failed" );
            }
            // The first unexpected code starts one restore instead of failing; a second one before
            // the next requestPurchase reports failure.
            if( ! systemError ) {               		
            	systemError = true;
            	requestRestore();
            } else{
            	( (BaseActivity) mActivity ).notifyPurchaseFailed( request.mProductId );
            }
        }
    }
    @Override
    public void onRestoreTransactionsResponse(RestoreTransactions request,
            ResponseCode responseCode) {
        if (responseCode == ResponseCode.RESULT_OK) {
            if (Constants.DEBUG) {
                Log.d( TAG, "completed RestoreTransactions request");
            }
        } else {
            if (Constants.DEBUG) {
                Log.d( TAG, "RestoreTransactions error: " + responseCode);
            }
            ( (BaseActivity) mActivity ).notifyPurchaseFailed( mSku );
        }
    }

    /**
     * Only marks later success notifications as restores and logs; nothing is sent to the billing
     * service.
     */
    public void requestItemData()
    {
    	enabled();
    	if( !mIsSupported )
        {
        	( (BaseActivity) mActivity ).notifyIAPAvailability( mIsSupported );
        	Log.i(TAG, "IAP is not supported");
        	return;
        }
    	isRestoreRequest = true;
        if (Constants.DEBUG) {
            Log.d(TAG, "item data: " + mItemName + " sku: " + mSku);
        }
    }
    public void requestPurchase( String itemID )
    {
    	enabled();
    	mSku = itemID;
    	if( !mIsSupported )
        {
        	( (BaseActivity) mActivity ).notifyIAPAvailability( mIsSupported );
        	Log.i(TAG, "IAP is not supported");
        	return;
        }
    	// Resetting both flags lets this purchase get its own retry restore and be reported as a
    	// new purchase.
    	systemError = false;
    	isRestoreRequest = false;//buying a single item, do not auto restore
        if (Constants.DEBUG) {
            Log.d(TAG, "buying: " + mItemName + " sku: " + mSku);
        }
        
        if (!mBillingService.requestPurchase(mSku, mPayloadContents)) {
        }
    }
    
    // restores server side transactions
    public void requestRestore()
    {
    	enabled();
    	if( !mIsSupported )
        {
        	( (BaseActivity) mActivity ).notifyIAPAvailability( mIsSupported );
        	Log.i(TAG, "IAP is not supported");
        	return;
        }
    	// Set before sending so PURCHASED callbacks from this restore are reported as restores.
    	isRestoreRequest = true;
        if (Constants.DEBUG) {
            Log.d(TAG, "restoring...");
        }
        
        if (!mBillingService.restoreTransactions()) {
        }
    }
    public void requestItemInfo( String itemID, String itemName )
    {
    	enabled();
    	if( !mIsSupported )
        {
    		( (BaseActivity) mActivity ).notifyProductInfoFailed( itemID );
        	Log.i(TAG, "IAP is not supported");
        	return;
        }
    	if (Constants.DEBUG) {
            Log.d( TAG, "requesting item info: " + itemName );
        }
    	// Only these two names, compared ignoring case, start a purchase; any other name gets
    	// empty price and description.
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
}
