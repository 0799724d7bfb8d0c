/*
 * Keeps one bound billing service in mService, set by the connection callback that startSetup
 * registers and read by the query and purchase methods. queryInventoryAsync takes a copy of that
 * service and runs queryPurchases, then optionally querySkuDetails, on a new thread. It posts the
 * result back through a Handler made on the calling thread. A purchase spans two calls:
 * launchSubscriptionPurchaseFlow stores the request code and listener, and handleActivityResult
 * matches, clears and answers them. mAsyncOperation names the running operation and is cleared
 * before each listener call, and dispose unbinds the service and resets setup and purchase state.
 */
package com.quaravex.mmplaylistapp.subscriptions.google;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Google Play in-app billing (API version 3) for the app's subscriptions. startSetup binds the
 * device's billing service; queryInventoryAsync lists the owned subscriptions; and
 * launchSubscriptionPurchaseFlow opens the service's buy screen, whose result arrives through
 * handleActivityResult. Purchases are only accepted when their signature verifies against the
 * public key given to the constructor. One asynchronous operation runs at a time, and listeners are
 * called on the thread that started the operation (the main thread).
 * <p>
 * Failures are IabResults with the service's own response code (for example 3, billing unavailable,
 * or 7, item already owned) or one of the IABHELPER_* codes below.
 */
public class IabHelper {
    /**
     * The service's success code; getResponseCode also maps a missing code to it, and
     * IabResult.isSuccess compares against it.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;

    /**
     * Codes this class creates for failures that it detects itself rather than reads from a
     * service reply.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    /**
     * No billing service on the device (no Google Play apps).
     */
    public static final int IABHELPER_BILLING_SERVICE_NOT_FOUND = 666;

    /**
     * Item types sent to the service: "inapp" is used only for the billing support check in
     * startSetup, while every query and purchase uses "subs".
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    /**
     * Keys of the Bundles and Intents the service replies with, plus ITEM_ID_LIST for the details
     * request.
     */
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    /**
     * Paging key: queryPurchases repeats getPurchases with the token of the previous page while it
     * is non-empty.
     */
    public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    public static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

    /**
     * Billing API version sent with every service call.
     */
    private static final int API_VERSION = 3;

    /**
     * Application context, used for binding, the package name and the package manager, so no
     * reference to a passed Activity is kept.
     */
    private final Context mContext;
    /**
     * Decoded again on each verifyPurchase call.
     */
    private final String mSignatureBase64;
    private boolean mDebugLog = false;
    private String mDebugTag = "IabHelper";

    /**
     * Set in onServiceConnected and cleared on disconnect and in dispose; background queries keep
     * using the copy taken when they started.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * True only after the in-app billing check returned OK; mSubscriptionsSupported is set in the
     * same step and read by queryPurchases.
     */
    private boolean mSetupDone = false;
    private boolean mSubscriptionsSupported = false;
    /**
     * Non-null from the start of an operation until just before its listener is called.
     */
    private String mAsyncOperation;

    /**
     * Request code and listener of the pending purchase flow; handleActivityResult acts only when
     * the code matches and the listener is set, then clears the listener so each result is handled
     * once.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    /**
     * The inventory is passed even on failure and holds whatever was added before the failure, for
     * example the verified purchases of earlier pages.
     */
    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    /**
     * The Purchase is null when the flow failed before the buy screen opened, but it can be
     * non-null together with a verification failure.
     */
    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /**
     * @param base64PublicKey the app's licence key (Base64 X.509 RSA public key) that purchases are
     *                        verified against
     */
    public IabHelper(Context context, String base64PublicKey) {
        mContext = context.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    /**
     * The tag is also used by logError, which logs whether or not debug logging is enabled.
     */
    public void enableDebugLogging(boolean enable, String tag) {
        mDebugLog = enable;
        mDebugTag = tag;
    }

    public boolean isSetupDone() {
        return mSetupDone;
    }

    public boolean subscriptionsSupported() {
        return mSubscriptionsSupported;
    }

    public boolean isAsyncInProgress() {
        return mAsyncOperation != null;
    }

    /**
     * "queryInventory" or "launchPurchaseFlow" while one runs, null otherwise.
     */
    public String getAsyncOperation() {
        return mAsyncOperation;
    }

    /**
     * Binds the billing service and checks billing and subscription support. Without a billing
     * service on the device the listener gets IABHELPER_BILLING_SERVICE_NOT_FOUND; when the service
     * does not support billing, its response code. Unsupported subscriptions still finish the setup,
     * with subscriptionsSupported() false.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // On a bound service the listener is called from onServiceConnected; when no service can
        // be bound it is called directly inside startSetup.
        ServiceConnection serviceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                // Only the service reference is cleared here; mSetupDone and mServiceConn keep
                // their values, so dispose can still unbind.
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                String packageName = mContext.getPackageName();
                try {
                    // Billing support is checked with the in-app type; a non-OK code is passed
                    // straight to the listener and mSetupDone stays false.
                    int response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
                        return;
                    }
                    // The subscription check cannot fail setup: any non-OK answer just leaves
                    // mSubscriptionsSupported false.
                    mSubscriptionsSupported = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
                    logDebug("Billing v3 supported, subscriptions supported = " + mSubscriptionsSupported);
                    // Set before the success callback on the last line, so the listener already
                    // sees isSetupDone() true.
                    mSetupDone = true;
                } catch (RemoteException e) {
                    // A RemoteException from either check ends setup with
                    // IABHELPER_REMOTE_EXCEPTION, and mSetupDone stays false because it is set
                    // after both checks.
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
                    return;
                }
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        };

        // The explicit package limits the intent to the billing service of that one app.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // queryIntentServices first checks that some service handles the intent; bindService is
        // tried only when the list is non-empty, and a false return from it also counts as no
        // service.
        List<ResolveInfo> services = mContext.getPackageManager().queryIntentServices(serviceIntent, 0);
        if (services != null && !services.isEmpty() && mContext.bindService(serviceIntent, serviceConn, Context.BIND_AUTO_CREATE)) {
            // The connection is kept only after a successful bind, so dispose unbinds only what
            // was bound.
            mServiceConn = serviceConn;
        } else {
            listener.onIabSetupFinished(new IabResult(IABHELPER_BILLING_SERVICE_NOT_FOUND, "Billing service unavailable on device."));
        }
    }

    /**
     * mSubscriptionsSupported and mAsyncOperation keep their values, and a query thread already
     * running still posts its result; startSetup must run again before the service can be used.
     */
    public void dispose() {
        logDebug("Disposing.");
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
        mSetupDone = false;
        mPurchaseListener = null;
    }

    /**
     * Lists the owned subscriptions, on a background thread. Subscriptions whose signature does not
     * verify are left out and the result is IABHELPER_VERIFICATION_FAILED. With querySkuDetails, the
     * details (title, description) of the owned subscriptions are fetched too.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final QueryInventoryFinishedListener listener) {
        // Created on the calling thread's Looper, so the listener runs on that thread; the calling
        // thread therefore needs a Looper.
        final Handler handler = new Handler();
        // A local copy, so a disconnect or dispose during the query does not change the service
        // the thread talks to.
        final IInAppBillingService service = mService;
        // Set before the thread starts and cleared only in the posted Runnable, just before the
        // listener runs.
        mAsyncOperation = "queryInventory";
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inventory = new Inventory();
                IabResult result;
                try {
                    result = queryPurchases(service, inventory);
                    // Details are fetched only after a successful purchase query, so a
                    // verification failure also skips them.
                    if (result.isSuccess() && querySkuDetails) {
                        result = querySkuDetails(service, inventory);
                    }
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                }
                final IabResult finalResult = result;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared on the calling thread before the listener runs, so the listener
                        // can start another operation.
                        mAsyncOperation = null;
                        listener.onQueryInventoryFinished(finalResult, inventory);
                    }
                });
            }
        }).start();
    }

    /**
     * Without subscription support this returns OK with an empty inventory and never calls the
     * service.
     */
    private IabResult queryPurchases(IInAppBillingService service, Inventory inventory) throws RemoteException, JSONException {
        if (!mSubscriptionsSupported) {
            return new IabResult(BILLING_RESPONSE_RESULT_OK, "Subscriptions not supported, none owned.");
        }
        boolean verificationFailed = false;
        // Null asks for the first page; each page's token is sent with the next call, for example
        // page 1 returns token t1, page 2 is requested with t1 and returns none, and the loop
        // stops.
        String continuationToken = null;
        do {
            Bundle ownedItems = service.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_SUBS, continuationToken);
            // A non-OK page ends the query at once; purchases added from earlier pages stay in the
            // inventory.
            int response = getResponseCode(ownedItems.get(RESPONSE_CODE));
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Error refreshing inventory (querying owned subscriptions).");
            }
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            // The two lists are parallel: signature i belongs to purchase data i.
            for (int i = 0; i < purchaseDataList.size(); i++) {
                // Each purchase is verified on its own; a bad one is logged and skipped while the
                // rest are added, and the overall result becomes IABHELPER_VERIFICATION_FAILED
                // once all pages are read.
                if (verifyPurchase(purchaseDataList.get(i), signatureList.get(i))) {
                    // Inventory keys purchases by SKU, so a later purchase with the same productId
                    // replaces the earlier one.
                    inventory.addPurchase(new Purchase(ITEM_TYPE_SUBS, purchaseDataList.get(i), signatureList.get(i)));
                } else {
                    logError("Purchase signature verification failed, not adding " + purchaseDataList.get(i));
                    verificationFailed = true;
                }
            }
            continuationToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continuationToken));

        if (verificationFailed) {
            return new IabResult(IABHELPER_VERIFICATION_FAILED, "Error refreshing inventory (verifying owned subscriptions).");
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    private IabResult querySkuDetails(IInAppBillingService service, Inventory inventory) throws RemoteException, JSONException {
        // Details are requested only for SKUs that are owned, so with no owned subscriptions the
        // service is not called at all.
        ArrayList<String> skus = new ArrayList<>(inventory.mPurchaseMap.keySet());
        if (skus.isEmpty()) {
            return new IabResult(BILLING_RESPONSE_RESULT_OK, "No subscriptions to query details for.");
        }
        Bundle query = new Bundle();
        query.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, skus);
        // One request covers all owned SKUs.
        Bundle skuDetails = service.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_SUBS, query);
        int response = getResponseCode(skuDetails.get(RESPONSE_CODE));
        if (response != BILLING_RESPONSE_RESULT_OK) {
            return new IabResult(response, "Error refreshing inventory (querying subscription details).");
        }
        // A malformed entry throws JSONException, which queryInventoryAsync turns into
        // IABHELPER_BAD_RESPONSE.
        for (String json : skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST)) {
            inventory.addSkuDetails(new SkuDetails(json));
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    /**
     * Opens the billing service's buy screen for a subscription; the activity must pass its
     * onActivityResult on to handleActivityResult. A refusal by the service (for example 7, item
     * already owned) goes straight to the listener.
     */
    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        // Set before the service call; each failure path below clears it, together with the
        // listener, before calling the listener.
        mAsyncOperation = "launchPurchaseFlow";
        IabResult result;
        try {
            // extraData is handed to the service unchanged.
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_SUBS, extraData);
            int response = getResponseCode(buyIntentBundle.get(RESPONSE_CODE));
            if (response == BILLING_RESPONSE_RESULT_OK) {
                // The request code and listener are stored only once a buy intent came back; if
                // starting the screen throws SendIntentException, the code after the catch clears
                // the listener again.
                PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            result = new IabResult(response, "Unable to buy item.");
        } catch (IntentSender.SendIntentException e) {
            result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow.");
        }
        // Service refusals and both exceptions all end here, with the listener called at once and
        // a null Purchase.
        logError("Purchase flow for " + sku + " failed: " + result);
        mAsyncOperation = null;
        mPurchaseListener = null;
        listener.onIabPurchaseFinished(result, null);
    }

    /**
     * Ends the purchase flow that used this request code: a cancel gives IABHELPER_USER_CANCELLED,
     * a purchase whose signature verifies gives success with the Purchase.
     *
     * @return whether the result belonged to the purchase flow
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with another request code, or one arriving after the flow was already handled,
        // returns false and is left to the caller.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        // Cleared before the result is built, so the listener sees no operation running.
        mAsyncOperation = null;

        IabResult result;
        Purchase purchase = null;
        // A cancel is checked first; any other non-OK result code, or no data at all, gives
        // IABHELPER_UNKNOWN_PURCHASE_RESPONSE.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else if (resultCode != Activity.RESULT_OK || data == null) {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        } else {
            // A missing RESPONSE_CODE counts as OK through getResponseCode.
            int response = getResponseCode(data.getExtras().get(RESPONSE_CODE));
            String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
            String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                result = new IabResult(response, "Problem purchasing item.");
            } else if (purchaseData == null || signature == null) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "IAB returned null purchase data or signature.");
            } else {
                try {
                    // The Purchase is built before verification, so on a failed signature the
                    // listener still receives it along with IABHELPER_VERIFICATION_FAILED.
                    purchase = new Purchase(ITEM_TYPE_SUBS, purchaseData, signature);
                    result = verifyPurchase(purchaseData, signature)
                            ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Success.")
                            : new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for " + purchase.getSku() + ".");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                }
            }
        }
        logDebug("Purchase flow finished: " + result);
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * The service sends the response code as an int, some versions as a long; none means OK.
     */
    private static int getResponseCode(Object code) {
        // Casting to Number accepts both forms: Integer 7 and Long 7L both give 7, and null gives
        // 0.
        return code == null ? BILLING_RESPONSE_RESULT_OK : ((Number) code).intValue();
    }

    /**
     * SHA1withRSA signature of the purchase data, checked with the licence key.
     */
    private boolean verifyPurchase(String signedData, String signature) {
        // The key is rebuilt on each call; any key, Base64 or signature error returns false
        // instead of throwing, so callers treat it as a failed verification.
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The signature covers the UTF-8 bytes of the JSON string exactly as received, which
            // is why the raw string is passed rather than re-serialized data.
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            logError("Signature verification error: " + e);
            return false;
        }
    }

    /**
     * Debug messages are dropped unless enableDebugLogging turned them on.
     */
    private void logDebug(String msg) {
        if (mDebugLog) {
            Log.d(mDebugTag, msg);
        }
    }

    private void logError(String msg) {
        Log.e(mDebugTag, "In-app billing error: " + msg);
    }
}
