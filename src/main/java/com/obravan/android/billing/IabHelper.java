/*
 * Every service call goes through mService, which startSetup's connection callback fills in, so
 * startSetup must report success before queries, purchases or consumes are made. Inventory queries
 * and consumes run on their own threads and post their listener calls to the main thread through
 * mMainHandler. A purchase is split into two steps: launchPurchaseFlow records the request code
 * and listener, and handleActivityResult, called from the activity's onActivityResult, finishes
 * the flow and clears that record. dispose unbinds the service and drops any pending purchase
 * listener.
 */
package com.obravan.android.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Google Play in-app billing (API version 3, in-app products): binds the store's billing service,
 * queries products and owned purchases, runs the buy flow and consumes purchases. Every purchase
 * the service hands over must carry a SHA1withRSA signature that verifies against the app's public
 * key; one that fails is rejected.
 */
public class IabHelper {
    /**
     * Response codes the service returns. 0 is success, and handleActivityResult uses 1 for a
     * buyer who backed out.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // Failures found on this side rather than reported by the service
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;

    /**
     * Bundle keys of the service's requests and replies. The two list keys hold parallel lists, in
     * which signature i signs purchase data i.
     */
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String BUY_INTENT = "BUY_INTENT";
    public static final String ITEM_ID_LIST = "ITEM_ID_LIST";
    public static final String DETAILS_LIST = "DETAILS_LIST";
    public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";

    /**
     * Sent with every service call; only in-app products are handled here, not subscriptions.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * Bound to the main looper, so listener calls made from worker threads run on the main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private boolean mDebugLog = false;
    private String mDebugTag = "IabHelper";

    /**
     * Set when the service connects, and cleared by onServiceDisconnected and by dispose.
     */
    private IInAppBillingService mService = null;
    private ServiceConnection mServiceConn = null;

    // The purchase flow waiting for its activity result
    private int mRequestCode;
    /**
     * Non-null only while a purchase flow awaits its result. handleActivityResult clears it before
     * answering, so each flow is answered at most once.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener = null;

    public IabHelper(Context ctx, String base64PublicKey) {
        // Keeping the application context means the helper holds no activity; the binding made
        // with it lasts until dispose.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable, String tag) {
        mDebugLog = enable;
        mDebugTag = tag;
    }

    /** Binds the billing service; the listener hears once whether in-app billing can be used. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        mServiceConn = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder service) {
                IabResult result;
                try {
                    mService = IInAppBillingService.Stub.asInterface(service);
                    // Asks whether version 3 in-app billing is supported; any non-zero code is
                    // passed through as the setup result.
                    int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Setup successful." : "In-app billing is not supported.");
                } catch (Exception e) {
                    // Any exception, not only a RemoteException, reports setup as failed.
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error checking for billing support.");
                }
                logDebug("Setup finished: " + result);
                listener.onIabSetupFinished(result);
            }

            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        };

        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Naming the package limits the bind to the store's own service; the platform refuses to
        // bind an implicit service intent.
        intent.setPackage("com.android.vending");
        if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            // When nothing was bound, the connection is dropped so that dispose does not unbind
            // it, and the listener hears at once, on the calling thread.
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    public void dispose() {
        // Unbinds only when startSetup actually bound the service.
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    /**
     * Queries the owned purchases and, with querySkuDetails, the details of moreSkus and of every
     * owned SKU, on a worker thread; the listener is called on the main thread.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        new Thread(new Runnable() {
            public void run() {
                final Inventory inv = new Inventory();
                IabResult result;
                try {
                    // A RemoteException becomes IABHELPER_REMOTE_EXCEPTION. Anything else, such as
                    // malformed JSON in a purchase or a product, becomes IABHELPER_BAD_RESPONSE.
                    result = queryInventory(querySkuDetails, moreSkus, inv);
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error refreshing inventory.");
                } catch (Exception e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Bad inventory response: " + e);
                }
                final IabResult finalResult = result;
                // inv goes to the listener even on failure, so it may hold only part of the
                // results.
                mMainHandler.post(new Runnable() {
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, inv);
                    }
                });
            }
        }).start();
    }

    private IabResult queryInventory(boolean querySkuDetails, List<String> moreSkus, Inventory inv)
            throws Exception {
        // Owned purchases are loaded first because their SKUs join the details query below.
        Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
        int response = getResponseCode(owned);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            return new IabResult(response, "Error querying owned items.");
        }
        ArrayList<String> dataList = owned.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
        ArrayList<String> signatureList = owned.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);
        for (int i = 0; i < dataList.size(); i++) {
            // A purchase whose signature fails is logged and left out, without failing the query.
            if (verifyPurchase(dataList.get(i), signatureList.get(i))) {
                inv.addPurchase(new Purchase(dataList.get(i), signatureList.get(i)));
            } else {
                logDebug("Owned purchase rejected, signature check failed: " + dataList.get(i));
            }
        }

        if (querySkuDetails) {
            // moreSkus come first, then any owned SKUs not already listed; for example, moreSkus
            // [a, b] and owned [b, c] query [a, b, c].
            ArrayList<String> skus = new ArrayList<String>();
            if (moreSkus != null) {
                skus.addAll(moreSkus);
            }
            for (String sku : inv.getAllOwnedSkus()) {
                if (!skus.contains(sku)) {
                    skus.add(sku);
                }
            }
            // With no SKUs, the details call is skipped and the query still succeeds.
            if (!skus.isEmpty()) {
                Bundle query = new Bundle();
                query.putStringArrayList(ITEM_ID_LIST, skus);
                Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
                response = getResponseCode(details);
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    return new IabResult(response, "Error querying product details.");
                }
                for (String json : details.getStringArrayList(DETAILS_LIST)) {
                    // A malformed entry throws JSONException here, which ends the query as a bad
                    // response.
                    inv.addSkuDetails(new SkuDetails(json));
                }
            }
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    /**
     * Starts the store's buy screen for sku; its result must be passed to handleActivityResult,
     * which tells the listener.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        try {
            // extraData is sent as the developer payload, which comes back in the purchase JSON
            // read by Purchase.getDeveloperPayload.
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = getResponseCode(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item."), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(BUY_INTENT);
            // Recorded before the buy screen starts so that its result can be matched; a failed
            // start clears the listener again below.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            // The buy screen's outcome arrives in the activity's onActivityResult under
            // requestCode.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Failed to start the purchase."), null);
        }
    }

    /** Returns false unless the result belongs to the purchase flow waiting for it. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result for another request code, or one arriving after the flow was answered or
        // disposed, is left for the caller to handle.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;

        Bundle extras = data == null ? null : data.getExtras();
        // With no extras, the response code counts as OK and the result code alone decides; for
        // example, RESULT_CANCELED with no data becomes USER_CANCELED below.
        int response = getResponseCode(extras);
        // The buy screen closed without an answer: the buyer backed out.
        if (resultCode != Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            response = BILLING_RESPONSE_RESULT_USER_CANCELED;
        }
        if (response != BILLING_RESPONSE_RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(response, "Purchase not completed."), null);
            return true;
        }

        String purchaseData = extras == null ? null : extras.getString(INAPP_PURCHASE_DATA);
        String signature = extras == null ? null : extras.getString(INAPP_DATA_SIGNATURE);
        // A successful response must carry both the data and its signature; if either is missing,
        // it is a bad response.
        if (purchaseData == null || signature == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "No purchase data in the result."), null);
            return true;
        }
        if (!verifyPurchase(purchaseData, signature)) {
            logDebug("Purchase rejected, signature check failed: " + purchaseData);
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed."), null);
            return true;
        }
        try {
            // The Purchase is built from the exact verified text. If that text is not valid JSON,
            // the listener gets a bad response and no purchase.
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(purchaseData, signature));
        } catch (org.json.JSONException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
        }
        return true;
    }

    /** Consumes purchase on a worker thread; the listener is called on the main thread. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        new Thread(new Runnable() {
            public void run() {
                IabResult result;
                try {
                    // The purchase token identifies what to consume; a non-zero code is passed
                    // through as the result.
                    int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
                } catch (Exception e) {
                    // Any exception is reported as IABHELPER_REMOTE_EXCEPTION.
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error consuming sku " + purchase.getSku());
                }
                final IabResult finalResult = result;
                mMainHandler.post(new Runnable() {
                    public void run() {
                        listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }).start();
    }

    // A missing response code means OK; the service sends an Integer, some versions a Long.
    private static int getResponseCode(Bundle b) {
        Object o = b == null ? null : b.get(RESPONSE_CODE);
        // For example, a Long 7 becomes 7, and a null bundle counts as OK.
        return o == null ? BILLING_RESPONSE_RESULT_OK : ((Number) o).intValue();
    }

    private boolean verifyPurchase(String signedData, String signature) {
        try {
            // The key is decoded from Base64 and parsed as an X.509-encoded RSA public key on
            // every check.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // The signature covers the UTF-8 bytes of the exact JSON text, so that text must be
            // checked as received, not re-serialized.
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            // A key or signature that can't be read fails the check too.
            return false;
        }
    }

    private void logDebug(String msg) {
        if (mDebugLog) {
            Log.d(mDebugTag, msg);
        }
    }
}
