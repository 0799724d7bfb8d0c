// Stand-in for Google Play's in-app billing service (the device's
// "com.android.vending.billing.InAppBillingService.BIND" service, API version 3), a host: register()
// binds it under Robolectric in the host's place. It answers unpaid: billing and subscriptions are
// supported, nothing is owned, and the buy screen ends with "user cancelled". Only a test's own call
// makes it report a purchase: addPurchase(...) before a query, or answerBuyFlow(activity, orderId,
// token) to finish the buy screen with a bought subscription. Purchases are signed (SHA1withRSA)
// with a key pair made for this run: the app verifies them only where its licence key is
// publicKeyBase64(), see withLicenceKey().
package standins;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Shadows;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;

public class BillingServiceStandIn extends IInAppBillingService.Stub {
    private static final String PACKAGE = "com.android.vending";
    private static KeyPair sKeyPair;

    private final Application mApp;
    private final ArrayList<String> mOwnedSkus = new ArrayList<>();
    private final ArrayList<String> mPurchaseData = new ArrayList<>();
    private final ArrayList<String> mSignatures = new ArrayList<>();
    private String mBuySku;
    private String mBuyPayload;

    private BillingServiceStandIn(Application app) {
        mApp = app;
    }

    /**
     * Makes bindService and queryIntentServices find this service for the billing intent.
     */
    public static BillingServiceStandIn register(Application app) {
        BillingServiceStandIn service = new BillingServiceStandIn(app);
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage(PACKAGE);
        ComponentName component = new ComponentName(PACKAGE, "com.android.vending.billing.InAppBillingService");
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, service);
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.serviceInfo = new ServiceInfo();
        resolveInfo.serviceInfo.packageName = PACKAGE;
        resolveInfo.serviceInfo.name = component.getClassName();
        Shadows.shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, resolveInfo);
        return service;
    }

    /**
     * Base64 X.509 public key of this run's signing key pair.
     */
    public static synchronized String publicKeyBase64() {
        return Base64.getEncoder().encodeToString(keyPair().getPublic().getEncoded());
    }

    /**
     * Resources that read like base but give publicKeyBase64() for the licence key string: a test
     * activity returns them from getResources() so that the app verifies this stand-in's purchases.
     */
    public static Resources withLicenceKey(Resources base, final int licenceKeyResId) {
        return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == licenceKeyResId ? publicKeyBase64() : super.getString(id);
            }
        };
    }

    /**
     * From now on the subscription sku is owned: queries report it and buying it again answers
     * "item already owned" (7).
     */
    public void addPurchase(String sku, String orderId, String token, long purchaseTime) {
        own(sku, purchaseData(sku, orderId, token, purchaseTime, ""));
    }

    /**
     * Ends the buy screen that the activity opened last with "user cancelled".
     */
    public void answerBuyFlow(Activity activity) {
        Shadows.shadowOf(activity).callOnActivityResult(Shadows.shadowOf(activity).getLastIntentSenderRequest().requestCode, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
    }

    /**
     * Ends the buy screen that the activity opened last with the subscription bought: it is owned
     * from now on and the activity gets its signed purchase data.
     */
    public void answerBuyFlow(Activity activity, String orderId, String token) {
        String data = purchaseData(mBuySku, orderId, token, System.currentTimeMillis(), mBuyPayload);
        String signature = own(mBuySku, data);
        Intent result = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature);
        Shadows.shadowOf(activity).callOnActivityResult(Shadows.shadowOf(activity).getLastIntentSenderRequest().requestCode, Activity.RESULT_OK, result);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Answers 0 for any API version and type, where Play answers 3 when billing or the type is
        // unsupported.
        return 0;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            // Each detail carries only id, type, title and description; Play's details also carry
            // the price fields.
            details.add(json("productId", sku, "type", type, "title", sku, "description", sku).toString());
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle bundle = new Bundle();
        if (mOwnedSkus.contains(sku)) {
            bundle.putInt("RESPONSE_CODE", 7);
            return bundle;
        }
        mBuySku = sku;
        mBuyPayload = developerPayload;
        // Robolectric only records this buy screen, so answerBuyFlow supplies the result Play's
        // screen would give.
        Intent buyScreen = new Intent("com.android.vending.billing.PURCHASE").setPackage(PACKAGE);
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(mApp, 0, buyScreen, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // The continuation token is ignored and none is returned, so every owned sku comes in one
        // page; inapp is always empty.
        boolean subs = "subs".equals(type);
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", subs ? new ArrayList<>(mOwnedSkus) : new ArrayList<String>());
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", subs ? new ArrayList<>(mPurchaseData) : new ArrayList<String>());
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", subs ? new ArrayList<>(mSignatures) : new ArrayList<String>());
        return bundle;
    }

    private synchronized String own(String sku, String data) {
        String signature = sign(data);
        mOwnedSkus.add(sku);
        mPurchaseData.add(data);
        mSignatures.add(signature);
        return signature;
    }

    private String purchaseData(String sku, String orderId, String token, long purchaseTime, String developerPayload) {
        return json("orderId", orderId, "packageName", mApp.getPackageName(), "productId", sku, "purchaseTime", purchaseTime,
                "purchaseState", 0, "developerPayload", developerPayload, "purchaseToken", token, "autoRenewing", true).toString();
    }

    private static JSONObject json(Object... keysAndValues) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                o.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    private static String sign(String data) {
        try {
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(keyPair().getPrivate());
            signer.update(data.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(signer.sign());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static synchronized KeyPair keyPair() {
        if (sKeyPair == null) {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                sKeyPair = generator.generateKeyPair();
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
        return sKeyPair;
    }
}
