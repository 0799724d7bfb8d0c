/*
 * Runs the app's Google subscription purchase and its failure cases against billing services
 * registered with Robolectric: Host.sBilling, or the Play stub below with a chosen subscription
 * support and buy response. Each test logs in, opens the subscribe dialog's page and clicks its
 * Google Play link through the WebView's client, then checks the buy-screen request, toasts, the
 * purchases that reached LifecycleServer and the current Scenario. AccountTest also uses
 * waitForScenario.
 */
package com.quaravex.mmplaylistapp;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import com.android.vending.billing.IInAppBillingService;
import com.github.johnpersano.supertoasts.SuperToast;
import com.quaravex.mmplaylistapp.managers.SettingsManager;
import com.quaravex.mmplaylistapp.scenario.Scenario;
import com.quaravex.mmplaylistapp.scenario.ScenarioManager;
import com.quaravex.mmplaylistapp.scenario.ScenarioType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standins.LifecycleServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Google in-app subscriptions through MainActivity's IabHelper, and their error paths. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * The subscription id every mirrored purchase must carry.
     */
    private static final String SKU = LifecycleServer.GOOGLE_SKU;


    /** A new process has no toasts queued from an earlier test's app. */
    @Before
    public void clearToasts() {
        SuperToast.cancelAllSuperToasts();
    }

    @Test
    public void boughtSubscriptionIsMirroredToLcmAndGivesPremium() throws Exception {
        // This test uses Host.LicensedMainActivity and expects the purchase granted; the signature
        // test uses plain MainActivity and expects the same flow refused.
        MainActivity main = start(Host.LicensedMainActivity.class);
        Host.logIn(main, "buyer@example.com");
        openLink(dialog(main, "SubscribeDialog"), "Subscribe with Google Play");
        Host.waitUntil("the buy screen", () -> shadowOf(main).getLastIntentSenderRequest() != null);
        // Returns a purchase with this order id and token to main, as the buy screen would.
        Host.sBilling.answerBuyFlow(main, "GPA.1001", "token-1001");
        // mirrored searches what LifecycleServer has received; the user must be the login address
        // with '@' and '.' turned into '_'.
        Host.waitUntil("the purchase mirrored to LCM", () -> mirrored("GPA.1001") != null);
        assertEquals("buyer_example_com", mirrored("GPA.1001").get("user").getAsString());
        assertEquals(SKU, mirrored("GPA.1001").get("subscriptionId").getAsString());
        waitForScenario(ScenarioType.PAID_SUBSCRIBED);
        assertTrue(scenario().isHasPremiumAccess());
    }

    @Test
    public void ownedSubscriptionIsFoundAtLoginAndMirrored() throws Exception {
        Host.prepare();
        // Added before launch so the query of owned purchases at login returns it.
        Host.sBilling.addPurchase(SKU, "GPA.2002", "token-2002", System.currentTimeMillis());
        MainActivity main = launch(Host.LicensedMainActivity.class);
        Host.logIn(main, "owner@example.com");
        Host.waitUntil("the owned purchase mirrored to LCM", () -> mirrored("GPA.2002") != null);
        assertEquals("owner_example_com", mirrored("GPA.2002").get("user").getAsString());
        waitForScenario(ScenarioType.PAID_SUBSCRIBED);
        assertNull("no buy screen", shadowOf(main).getLastIntentSenderRequest());
    }

    @Test
    public void withoutBillingServiceSetupFailsAndUserStaysUnpaid() throws Exception {
        Host.prepare();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // With no resolve info for Play's bind intent there is nothing to bind, so setup must fail
        // with the not-available toast.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removeResolveInfosForIntent(bind, "com.android.vending");
        MainActivity main = launch(Host.LicensedMainActivity.class);
        Host.logIn(main, "noplay@example.com");
        waitForToast(main.getString(R.string.in_app_billing_service_not_available));
        waitForScenario(ScenarioType.LOGGED_IN_NOT_SUBSCRIBED);
    }

    @Test
    public void subscriptionsNotSupportedOpensNoBuyScreen() throws Exception {
        Host.prepare();
        // Binds the Play stub with subscriptions switched off.
        register(new Play(false, 0));
        MainActivity main = launch(Host.LicensedMainActivity.class);
        Host.logIn(main, "nosubs@example.com");
        openLink(dialog(main, "SubscribeDialog"), "Subscribe with Google Play");
        waitForToast(main.getString(R.string.in_app_subscriptions_not_supported));
        assertNull(shadowOf(main).getLastIntentSenderRequest());
        assertEquals(ScenarioType.LOGGED_IN_NOT_SUBSCRIBED, scenario().getId());
    }

    @Test
    public void itemAlreadyOwnedIsToldAndNotBought() throws Exception {
        Host.prepare();
        // Subscriptions are on, but getBuyIntent answers 7; the test expects the already-owned
        // toast and no buy screen.
        register(new Play(true, 7));
        MainActivity main = launch(Host.LicensedMainActivity.class);
        Host.logIn(main, "owned@example.com");
        openLink(dialog(main, "SubscribeDialog"), "Subscribe with Google Play");
        waitForToast(main.getString(R.string.in_app_buySubscription_itemAlreadyOwned));
        assertNull(shadowOf(main).getLastIntentSenderRequest());
    }

    @Test
    public void purchaseFailingSignatureCheckIsNotGranted() throws Exception {
        // Plain MainActivity, unlike Host.LicensedMainActivity, must reject the returned purchase
        // with the subscribe_error toast.
        MainActivity main = start(MainActivity.class);
        Host.logIn(main, "forger@example.com");
        openLink(dialog(main, "SubscribeDialog"), "Subscribe with Google Play");
        Host.waitUntil("the buy screen", () -> shadowOf(main).getLastIntentSenderRequest() != null);
        Host.sBilling.answerBuyFlow(main, "GPA.6006", "token-6006");
        waitForToast(main.getString(R.string.subscribe_error));
        // Settling first means a mirror that arrives late is still caught by the null check.
        Host.settle(1000);
        assertNull(mirrored("GPA.6006"));
        assertEquals(ScenarioType.LOGGED_IN_NOT_SUBSCRIBED, scenario().getId());
    }

    /** A device's Play store that answers the given subscription support and buy response, and lists no purchase. */
    private static class Play extends IInAppBillingService.Stub {
        private final boolean mSubscriptions;
        private final int mBuyResponse;

        Play(boolean subscriptions, int buyResponse) {
            mSubscriptions = subscriptions;
            mBuyResponse = buyResponse;
        }

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            // Answers 3 for "subs" when subscriptions are off and 0 in every other case.
            return "subs".equals(type) && !mSubscriptions ? 3 : 0;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) throws RemoteException {
            // SKU details and purchases come from Host.sBilling, so only support and buy response
            // differ from it.
            return Host.sBilling.getSkuDetails(apiVersion, packageName, type, skus);
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            // The bundle carries only RESPONSE_CODE and no buy intent; both tests that use Play
            // expect no buy screen.
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", mBuyResponse);
            return bundle;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String token) throws RemoteException {
            return Host.sBilling.getPurchases(apiVersion, packageName, type, token);
        }
    }

    private static void register(IInAppBillingService.Stub play) {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // Later binds with this intent connect to the given stub.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), play);
    }

    private static com.google.gson.JsonObject mirrored(String orderId) {
        // Linear search by orderId over what LifecycleServer received; null when absent.
        for (com.google.gson.JsonObject purchase : LifecycleServer.purchases()) {
            if (orderId.equals(purchase.get("orderId").getAsString())) {
                return purchase;
            }
        }
        return null;
    }

    // Helpers shared with EntitlementTest and AnalyticsTest.

    static SettingsManager settings() {
        return MainApplication.getMainApplication().getSettingsManager();
    }

    static Scenario scenario() {
        // One-element array so the lambda can store the value; the result is the current scenario
        // only if the observable emits during subscribe, otherwise null.
        Scenario[] scenario = new Scenario[1];
        ScenarioManager.getInstance().getScenarioCachingObservable().take(1).subscribe(s -> scenario[0] = s);
        return scenario[0];
    }

    static void waitForScenario(ScenarioType type) {
        // Null is tested first because scenario() returns null while nothing has been emitted.
        Host.waitUntil("scenario " + type, () -> scenario() != null && scenario().getId() == type);
    }

    /** Launches the app on a device without the operator's SIM (so Google billing is used), opening the given MainActivity. */
    static <T extends MainActivity> T start(Class<T> mainClass) throws Exception {
        Host.prepare();
        return launch(mainClass);
    }

    /** start() on a device that the test has prepared. */
    static <T extends MainActivity> T launch(Class<T> mainClass) {
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // Set on every launch, so a test that prepared the device itself still runs without a SIM.
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        return Host.launch(mainClass).get();
    }

    /** Clicks the link with the given text on the dialog's page. */
    static void openLink(DialogFragment dialog, String linkText) throws IOException {
        String html;
        try (Scanner s = new Scanner(new URL(shadowOf(webView(dialog)).getLastLoadedUrl()).openStream(), "UTF-8")) {
            // The \A delimiter makes next() return the whole stream as one token.
            html = s.useDelimiter("\\A").next();
        }
        // linkText is quoted and the anchor must close right after it; &amp; in the href is
        // unescaped before use.
        Matcher m = Pattern.compile("<a href=\"([^\"]*)\">" + Pattern.quote(linkText) + "</a>").matcher(html);
        assertTrue(linkText + " on " + html, m.find());
        open(dialog, m.group(1).replace("&amp;", "&"));
    }

    /** The web view goes to the url, asking its client first, as WebView does. */
    private static void open(DialogFragment dialog, String url) {
        WebView web = webView(dialog);
        // Loads the URL only when the client declines it.
        if (!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url)) {
            web.loadUrl(url);
        }
    }

    static DialogFragment dialog(Activity activity, String tag) {
        // A dialog counts only once its WebView has loaded a URL, so openLink always has a page to
        // fetch.
        Host.waitUntil(tag, () -> {
            DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
            return dialog != null && webView(dialog) != null && shadowOf(webView(dialog)).getLastLoadedUrl() != null;
        });
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    private static WebView webView(DialogFragment dialog) {
        // Null while the dialog has no view yet.
        return dialog.getView() == null ? null : (WebView) dialog.getView().findViewById(R.id.fragment_lcm_dialog_webView);
    }

    /** Waits until a window (toasts included) shows the text. */
    static void waitForToast(String text) {
        // Host.toastShown is polled until some window shows the text.
        Host.waitUntil("toast " + text, () -> Host.toastShown(text));
    }

}
