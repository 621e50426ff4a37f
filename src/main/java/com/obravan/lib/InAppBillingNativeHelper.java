/*
 * Bridges native game code to Google Play in-app billing through a static, single-instance helper.
 * The activity calls init first, then setGLSurfaceView, then initInAppBilling; only after setup
 * succeeds are product-list, restore, purchase and consume requests accepted. Each public request
 * is posted to mHandler, and each IabHelper call runs there. Every result is turned into an
 * integer code, a message and usually a JSON string, then queued onto the GL thread, where the
 * matching native method receives it. The inventory from the last successful query is kept in
 * mInventory and used later to find purchases for consuming.
 */
package com.obravan.lib;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Handler;

import com.obravan.android.billing.IabHelper;
import com.obravan.android.billing.IabResult;
import com.obravan.android.billing.Inventory;
import com.obravan.android.billing.Purchase;
import com.obravan.android.billing.SkuDetails;
import com.google.android.vending.licensing.util.Base64;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Interface to Google In-app billing.
 *
 */
public class InAppBillingNativeHelper {
    /**
     * Created in _initInAppBilling, and set back to null by init and closeInAppBilling; every
     * billing request goes through it, so requests must wait until setup has created it.
     */
    private static  IabHelper  mHelper      = null;
    private static  Activity    mActivity   = null;
    /**
     * Set only by the setup listener; requestProductList, restorePurchase, purchaseProduct and
     * consumeProduct return false while it is false.
     */
    private static boolean mInAppBillingInitSuccess = false;

    /**
     * Every result callback queues onto this view, so it must be set before any billing result can
     * arrive.
     */
    private static GLSurfaceView    mGLSurfaceView      = null;

    /**
     * Bound to the looper of the thread that calls init, so all posted billing calls run on that
     * thread.
     */
    private static Handler          mHandler = null;
    /**
     * The list and restore flags are never both true, because each request is refused while either
     * is set; the shared inventory listener reads mRequestingRestore to decide which result path
     * to take.
     */
    private static boolean          mRequestingList = false;
    private static boolean          mRequestingRestore = false;
    /**
     * Stops initInAppBilling from posting a second setup while one is pending; the setup listener
     * or the setup exception handler clears it.
     */
    private static boolean          mRequestingSetup    = false;

    /**
     * Filled by each successful inventory query and extended by each verified purchase;
     * consumeProduct looks purchases up here.
     */
    private static Inventory        mInventory = null;

    /**
     * Passed to launchPurchaseFlow; the activity's result for this code only reaches the purchase
     * listener if it forwards it through onActivityResult.
     */
    private static int              REQUEST_CODE            = 12345;
    /**
     * Developer payload sent with every purchase and checked on completion.
     */
    private static String           mBillingPayload         = "EBPurchase";

    /** Set to true to enable debug logging */
    private static boolean mDebug = false;

    /**
     * Debug tag, for logging
     */
    private static String mDebugLogTag = "[EBLib]";

    /**
     * The three listeners are built in init, so any request made before init would hand null
     * listeners to mHelper.
     */
    private static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = null;

    private static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = null;

    private static IabHelper.QueryInventoryFinishedListener mGotInventoryListener = null;

    // Result codes reported to native code
    private static final int kEBStoreSuccess          = 0;
    private static final int kEBStoreError            = 1;
    /**
     * Billing responses 1 and 7 are translated into these two codes; any other failure response is
     * passed to native code unchanged.
     */
    private static final int kEBStoreErrorUserCancel  = 5;
     private static final int kEBStoreErrorNoHistory   = 10;
     private static final int kEBStoreErrorRestore     = 20;
     private static final int kEBErrorAlreadyPurchased = 30;

    /**
     * Resets all shared state and rebuilds the listeners, so calling it again drops any earlier
     * helper reference and pending-request flags.
     */
    public static void init(Activity activity, boolean debug, String logtag)
    {
        mDebug = debug;
		
        mDebugLogTag = logtag;
		
        mActivity = activity;
        mHandler   = new Handler();

        mHelper = null;

        mInAppBillingInitSuccess = false;

        mRequestingList = false;
        mRequestingRestore = false;
        mRequestingSetup = false;

        // A failure is reported with its mapped code, a payload mismatch with code 10000, and a
        // success with a JSON description of the product. In each case restore is false.
        mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

            public void onIabPurchaseFinished(IabResult result, Purchase info) {
                ObravanHelper.printDebug("> Purchase finished: " + result + ", purchase: " + info);
                if (result.isFailure()) {
					if (result.getResponse() == 1)
					{
					}

                    // For example, a response of 7 is sent as 30 (kEBErrorAlreadyPurchased), while
                    // a response of 6 is sent as 6.
                    int errorcode = result.getResponse();
					// billing response 1: user cancelled, 7: item already owned
					if (errorcode == 1)
					{
						errorcode = kEBStoreErrorUserCancel; 
					}
					else if (errorcode == 7)
					{
						errorcode = kEBErrorAlreadyPurchased;
					}

                    onProductPurchased(errorcode, result.getMessage(), false,  "");
                }
                else if (!verifyDeveloperPayload(info)) {
					onProductPurchased(10000, "FailVerifyPayload", false,  "");
                }
				else
				{
					ObravanHelper.printDebug("> Purchase successful.");
					
					// Uses the SKU details from the last inventory query to build the product
					// JSON.
					SkuDetails details = mInventory.getSkuDetails(info.getSku());

					JSONObject productData = createProductData(details, info);
					
					// Recording the purchase lets a later consumeProduct call for this SKU find it
					// without a new query.
					mInventory.addPurchase(info);

					onProductPurchased(kEBStoreSuccess, "", false,  productData.toString());
				}
			}
        };
		
		// Reports the consume outcome with the same 1 and 7 code mapping as purchases.
		mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
			public void onConsumeFinished(Purchase purchase, IabResult result) {
				ObravanHelper.printDebug("> Consume finished: " + result + ", purchase: " + purchase);

				if (result.isFailure()) {
					// if it is not success, it is the error code.
					int errorcode = result.getResponse();
					if (errorcode == 1)
					{
						errorcode = kEBStoreErrorUserCancel; 
					}
					else if (errorcode == 7)
					{
						errorcode = kEBErrorAlreadyPurchased;
					}
					String productID = "";
                    // If reading the SKU throws, the failure is still reported, with an empty
                    // product ID.
                    try {
						productID = purchase.getSku();
					} catch (Exception e)
					{
					}

					onProductConsumed(errorcode, result.getMessage(), productID);
				}
				else {
					onProductConsumed(kEBStoreSuccess, "", purchase.getSku());
					ObravanHelper.printLog("> Consumed successful.");
				}
			}
		};
		
		// Serves both restore and product-list queries; the flag decides which native callback
		// receives the result and is cleared before reporting.
		mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {

            public void onQueryInventoryFinished(IabResult result,
                                                 Inventory inventory) {
                ObravanHelper.printDebug("> Query inventory finished.");

                // Is it a failure?
                if (result.isFailure()) {
                    if (mRequestingRestore) {
                        mRequestingRestore = false;
                        onCompleteRestored(kEBStoreError, "");
                    } else {
                        mRequestingList = false;
                        onStoreKitProductItems(result.getResponse(), result.getMessage(), "");
                    }
                }
                else {
                    // Replaced only on success, so a failed query leaves the previous inventory in
                    // place.
                    mInventory = inventory;

                    ObravanHelper.printDebug("> Query inventory was successful.");

                    if (mRequestingRestore) {
                        mRequestingRestore = false;

                        // Restore walks only the owned SKUs, and each one is reported as a
                        // separate purchase with restore set to true.
                        List<String> skuKeys = inventory.getAllOwnedSkus();

                        for (int i = 0; i < skuKeys.size(); i++) {
                            SkuDetails details = inventory.getSkuDetails(skuKeys
                                    .get(i));

                            boolean bPurchased = inventory.hasPurchase(skuKeys
                                    .get(i));

                            Purchase purchase = null;

                            if (bPurchased)
                                purchase = inventory.getPurchase(details.getSku());

                            JSONObject productData = createProductData(details, purchase);

                            ObravanHelper.printDebug("> mRequestingRestore finished: purchase: " + productData.toString());

                            onProductPurchased(0, "", true,  productData.toString());
                        }

                        // With no owned SKUs, restore finishes with kEBStoreErrorNoHistory (10)
                        // and sends no purchase events.
                        if (skuKeys.size() == 0)
                            onCompleteRestored(kEBStoreErrorNoHistory, "");
                        else
                            onCompleteRestored(kEBStoreSuccess, "");
                    } else {
                        mRequestingList = false;

                        ObravanHelper.printDebug("> product list completed: " + inventory.getAllSkus().size());

                        try {
                            JSONObject jsonData = new JSONObject();
                            JSONArray jsonArray = new JSONArray();

                            // The list path covers every SKU the query returned, including ones
                            // not owned, and marks each with a purchased flag.
                            List<String> skuKeys = inventory.getAllSkus();

                            for (int i = 0; i < skuKeys.size(); i++) {

                                SkuDetails details = inventory.getSkuDetails(skuKeys
                                        .get(i));

                                boolean bPurchased = inventory.hasPurchase(skuKeys
                                        .get(i));

                                Purchase purchase = null;

                                if (bPurchased)
                                    purchase = inventory.getPurchase(details.getSku());

                                JSONObject productData = createProductData(details, purchase);

                                jsonArray.put(productData);

                                ObravanHelper.printDebug("> mRequestingList finished: purchase: " + productData.toString());
                            }

                            // Native code receives one object of the form {"data":[product, ...]}.
                            jsonData.put("data", jsonArray);

                            String data = jsonData.toString();

                            onStoreKitProductItems(kEBStoreSuccess, "", data);

                        } catch (Exception e) {
                            // Any exception while building the JSON is reported as code 20000 with
                            // no data.
                            onStoreKitProductItems(20000, "JSONData error", "");
                        }

                    }
                }
            }
        };
        
        ObravanHelper.printDebug("> ############ InAppBillingHelper Init ###############");
    }

	/**
	 * Builds the per-product JSON used by the purchase, restore and list callbacks; when purchase
	 * is null, only the store fields and "purchased": false are written.
	 */
	public static JSONObject createProductData(SkuDetails sku, Purchase purchase)
	{
		JSONObject productData = null; 
		
		try {							

			productData= new JSONObject();
		
			productData.put("type", sku.getType());
			productData.put("productid", sku.getSku());
			productData.put("title", sku.getTitle());
			productData.put("desc", sku.getDescription());
			productData.put("price", sku.getPrice());
			productData.put("currency", sku.getPriceCurrencyCode());

            String priceNumber = "0";

            try {
                // Turns micros into a decimal string: 2000000 divides evenly and gives "2", while
                // 990000 gives 0.99 as a double and "0.99". A value that cannot be parsed leaves
                // "0".
                long tempnumber = Long.parseLong(sku.getPriceAmountMicros());

                if (tempnumber % 1000000 == 0) {
                    priceNumber = Long.toString(tempnumber / 1000000);
                } else {
                    priceNumber = Double.toString(((double) tempnumber) / 1000000.0d);
                }
            }
            catch (Exception e)
            {}

            productData.put("price_number", priceNumber);
			
			if (purchase == null)
			{
				productData.put("purchased", false); 	
			}
			else
			{
				productData.put("purchased", true); 		
				productData.put("purchase_time", Long.toString(purchase.getPurchaseTime())); 				
				productData.put("purchase_orderid", purchase.getOrderId()); 		
				productData.put("purchase_packagename", purchase.getPackageName()); 				
				productData.put("purchase_token", purchase.getToken()); 
				productData.put("purchase_signature", purchase.getSignature()); 
			
				// The raw purchase JSON is sent in web-safe Base64 so it stays intact inside the
				// outer JSON string; the signature is sent beside it.
				String purchasedata = Base64.encodeWebSafe(purchase.getOriginalJson().getBytes(), true);
											
				productData.put("purchase_data", purchasedata);

				productData.put("purchase_playload", purchase.getDeveloperPayload());
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			// A null result here makes the caller's toString or put step fail.
			return null;
		}

		return productData; 
	}
	
    /**
     * Must be called from the activity's own onActivityResult, or the purchase flow will never
     * call the purchase listener.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (mHelper != null && mHelper.handleActivityResult(requestCode, resultCode, data)) {
            ObravanHelper.printDebug("> onActivityResult handled by IABUtil.");
        }
    }

    public static void setGLSurfaceView(GLSurfaceView glSurfaceView)
    {
        mGLSurfaceView = glSurfaceView;
    }

    /**
     * Setup is asynchronous, so the return value does not report success; the outcome reaches
     * native code through onSetupFinished.
     */
    public static boolean initInAppBilling(final String appPublicKey)
    {
        ObravanHelper.printDebug("> %%%%%%%%%%%%%% initInAppBilling %%%%%%%%%%%%%%%%");

        if (mRequestingSetup == false) {
            mRequestingSetup = true;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    _initInAppBilling(appPublicKey);
                }
            });
        }

        return false;
    }

    /**
     * Runs on the handler thread; any exception while creating or starting the helper is reported
     * as code 10000 "InitError".
     */
    public static void _initInAppBilling(final String appPublicKey)
    {
        try {

            ObravanHelper.printDebug("> Creating IAB helper.");
            mHelper = new IabHelper(mActivity, appPublicKey);

            // enable debug logging
            mHelper.enableDebugLogging(mDebug, mDebugLogTag);

            ObravanHelper.printDebug("> Start setup IAB helper");
            // Start setup. This is asynchronous and the specified listener
            // will be called once setup completes.
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {

                    // Cleared before reporting, so that a failed setup can be retried with
                    // initInAppBilling.
                    mRequestingSetup = false;

                    ObravanHelper.printDebug("> Creating IAB helper.");

                    // On failure the raw billing response code is passed through unmapped.
                    if (!result.isSuccess()) {
                        mInAppBillingInitSuccess = false;

                        // Oh noes, there was a problem.
                        onSetupFinished(result.getResponse(), result.getMessage());
                    } else {
                        mInAppBillingInitSuccess = true;
                        // IAB is fully set up.

                        onSetupFinished(kEBStoreSuccess, "");
                    }
                }
            });
        }
        catch (Exception e)
        {
            mRequestingSetup = false;
            onSetupFinished(10000, "InitError");
        }
    }

    /**
     * Clears mHelper but leaves mInAppBillingInitSuccess as it was, so later requests still pass
     * their init check.
     */
    public static void closeInAppBilling() {
        try {
            ObravanHelper.printDebug("> Destroying InAppBilling Helper.");
			
			if (mHelper != null)
			{
				mHelper.dispose();
			}
            mHelper = null;
        }
        catch (Exception e)
        {

        }
    }
    /**
     * Takes a comma-separated ID list; a true return only means the query was queued, and the
     * result arrives through onStoreKitProductItems.
     */
    public static boolean requestProductList(String idlist)
    {

        if (mInAppBillingInitSuccess == false ||
                mRequestingList == true ||
                mRequestingRestore == true) return false;

        mRequestingList = true;

        try {
            final List<String> productIdList = new ArrayList<String>();

            // "a,b" becomes ["a","b"]; split does not trim, so "a, b" keeps a leading space in "
            // b", and an empty string gives one empty ID.
            String[] templist = idlist.split(",");

            for (int i = 0; i < templist.length; i++) {
                productIdList.add(templist[i]);
            }

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    _requestProductList(productIdList);
                }
            });

            return true;
        }
        catch (Exception e)
        {

        }

        return false;
    }

    /**
     * Passing true asks for SKU details along with purchases; a null list requests no extra SKUs,
     * which the restore path relies on.
     */
    public static void _requestProductList(List<String>idlist) {
        mHelper.queryInventoryAsync(true, idlist,
                mGotInventoryListener);
    }
    /**
     * Reuses the inventory query with no ID list and reports owned products through
     * onProductPurchased and then onCompleteRestored.
     */
    public static boolean restorePurchase()
    {
        if (mInAppBillingInitSuccess == false ||
                mRequestingList == true ||
                mRequestingRestore == true) return false;

        mRequestingRestore = true;

        try {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    _requestProductList(null);
                }
            });

            return true;
        }
        catch (Exception e)
        {
            // Clears the flag if posting fails, so a later restore is not blocked.
            mRequestingRestore = false;
        }

        return false;

    }

    /**
     * No busy flag guards purchases; each call posts its own purchase flow.
     */
    public static boolean purchaseProduct(final String productID)
    {
        if (mInAppBillingInitSuccess == false) return false;

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                _purchaseProduct(productID);
            }
        });

        return true;
    }

    /**
     * The purchase must already be in mInventory from a query or a verified purchase; if no query
     * has succeeded, mInventory is null and the resulting exception makes this return false.
     */
    public static boolean consumeProduct(String productid)
    {
        if (mInAppBillingInitSuccess == false) return false;
		
		final Purchase sendpurchase;
		try
		{
			Purchase purchase = mInventory.getPurchase(productid);
			if (purchase == null)
			{
				ObravanHelper.printLog("> Can't consume. product is not purchased " + productid);
				return false;
			}
			// Copied into a final local so the posted Runnable can capture it.
			sendpurchase = purchase;
		}
		catch (Exception e)
		{   
			ObravanHelper.printLog("> Can't consume. product is not purchased " + productid);
			e.printStackTrace();
			return false;
		}
		
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                _consumeProduct(sendpurchase);
            }
        });

        return true;
    }

    public static void _purchaseProduct(String productID)
    {
        mHelper.launchPurchaseFlow(mActivity, productID, REQUEST_CODE,
                mPurchaseFinishedListener, mBillingPayload);
    }

    public static void _consumeProduct(Purchase purchase)
	{
		mHelper.consumeAsync(purchase, mConsumeFinishedListener);
	} 

    /** Verifies the developer payload of a purchase. */
    public static boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();

        return mBillingPayload.equals(payload);
    }

    /**
     * Each on... method copies its arguments into final locals and queues the native call on the
     * GL rendering thread, because callbacks arrive on other threads.
     */
    public static void onProductPurchased(int error, String errormesg, final boolean restore,  final String purchaseData)
    {
        final int PurchaseError = error;
        final String ErrorMessage = errormesg;

        mGLSurfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                nativeOnProductPurchased(PurchaseError, ErrorMessage, restore, purchaseData);
            }
        });
    }

    public static void onStoreKitProductItems(int error, String errmesg, final String data)
    {
        final int ErrorDataRequest = error;
        final String ErrorMessage = errmesg;

        mGLSurfaceView.queueEvent(new Runnable() {
                   @Override
                                 public void run() {
                                     nativeOnStoreKitProductItems(ErrorDataRequest, ErrorMessage, data);
                   }
                });

    }

    public static void onCompleteRestored(int error, String errormesg)
    {
        final int ErrorDataRequest = error;
        final String ErrorMessage = errormesg;

        mGLSurfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                nativeOnRestored(ErrorDataRequest, ErrorMessage);
            }
        });

    }


	public static void onProductConsumed(int error, String errormesg, String productID)
	{
        final int ErrorDataRequest = error;
        final String ErrorMessage = errormesg;
		final String idString = productID;
        mGLSurfaceView.queueEvent(new Runnable() {
                   @Override
                                 public void run() {
                                     nativeOnProductConsumed(ErrorDataRequest, ErrorMessage, idString);
                   }
                });
	}

    public static void onSetupFinished(int error, String errormessage)
    {
        final int passinerror = error;
        final String errorstr = errormessage;

        mGLSurfaceView.queueEvent(new Runnable() {
            // This method will be called on the rendering
            // thread:
            public void run() {
                nativeOnSetupFinished(passinerror, errorstr);
            }
        });
    }

	/**
	 * These methods are implemented in native code and always run on the GL thread through the
	 * queueEvent calls above.
	 */
	public static native void nativeOnProductPurchased(int Error, String errormsg, boolean restore, String purchaseData);
    public static native void nativeOnRestored(int Error, String errstr);
	
    public static native void nativeOnProductConsumed(int Error, String errormsg, String productID);
    public static native void nativeOnSetupFinished(int Error, String errormsg);
    public static native void nativeOnStoreKitProductItems(int Error, String errormsg, String productinfolist);
 }
