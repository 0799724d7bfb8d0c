/*
 * Drives the running app through its account flows under Robolectric: email login and logout,
 * Facebook sign-in, auto-login from the SIM's subscriber id once the phone-state permission is
 * granted, deeplinks into the LCM dialog, and the once-per-login subscription offer. Each test
 * starts the app through Host, acts on views, tagged dialogs and the LCM page a dialog's WebView
 * has loaded, then polls with Host.waitUntil until the managers or the screen reach the expected
 * state. The static helpers at the end reach SettingsManager and AuthenticationManager through the
 * application, find a dialog and its WebView, fetch a page over HTTP and hand a link's href to the
 * WebView's client as a tap would.
 */
package com.quaravex.mmplaylistapp;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.TokenCachingStrategy;
import com.github.johnpersano.supertoasts.SuperToast;
import com.quaravex.mmplaylistapp.managers.AuthenticationManager;
import com.quaravex.mmplaylistapp.managers.SettingsManager;
import com.quaravex.mmplaylistapp.scenario.ScenarioType;
import com.quaravex.mmplaylistapp.utils.IoUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standins.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Login, auto-login, deeplinks, logout, the subscription auto-offer. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Base URL of the LCM server on StandIns.LIFECYCLE_PORT; the deeplink test checks that the
     * dialog's loaded URL starts with this plus the page path.
     */
    private static final String LCM = "http://localhost:" + StandIns.LIFECYCLE_PORT;

    /** Each test is a new process of the app: the outside libraries' process-wide state starts empty. */
    @Before
    public void freshProcess() throws Exception {
        // Both fields are static (set on null), so they would carry a session and context from one
        // test into the next in the same JVM; clearing them by reflection makes the Facebook SDK
        // start empty. A renamed field makes getDeclaredField throw, which fails every test in
        // setup.
        for (String name : new String[]{"staticContext", "activeSession"}) {
            Field field = Session.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        // Toasts still queued from an earlier test could otherwise be found by a later check for
        // toast text.
        SuperToast.cancelAllSuperToasts();
    }

    @Test
    public void loginOnTheLcmPageShowsTheUserAndLogoutWipesIt() throws Exception {
        // The name the status screen must show is the login address with '@' and '.' turned into
        // '_'.
        MainActivity main = Host.start();
        Host.logIn(main, "ann@example.com");
        main.findViewById(R.id.topmenu_appicon_container).performClick();
        Host.waitUntil("the user on the status screen", () -> Host.visibleTexts(main).contains("ann_example_com"));

        // The decoded file is created in the app cache first so the logout check can prove it is
        // deleted; createNewFile returns false if the file already exists, which fails the test.
        File decoded = new File(IoUtils.getApplicationCacheStoragePath(main, true), "7.mp4-decoded");
        assertTrue(decoded.createNewFile());
        main.findViewById(R.id.topmenu_settings_container).performClick();
        click(main, R.id.fragment_settings_logout);
        // All four must hold at once: not logged in, back on a client token, the decoded file gone
        // and My Tracks empty.
        Host.waitUntil("logged out", () -> !auth().isUserLoggedIn() && auth().getAccessToken().isClientToken() && !decoded.exists()
                && settings().getMyTracksManager().getMyTracksSize() == 0);
        main.findViewById(R.id.topmenu_appicon_container).performClick();
        // LOGGED_OUT is the status text expected once no user is signed in, and the old name must
        // be gone.
        Host.waitUntil("the user gone from the status screen", () -> Host.visibleTexts(main).contains("LOGGED_OUT")
                && !Host.visibleTexts(main).contains("ann_example_com"));
    }

    @Test
    public void facebookSignInGoesThroughTheFacebookHostToLcm() throws Exception {
        MainActivity main = Host.start();
        facebookLink(main);
        // With no cached token the SDK starts its login activity for a result, which must be the
        // Facebook LoginActivity.
        Intent signIn = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("com.facebook.LoginActivity", signIn.getComponent().getClassName());
        Host.waitUntil("the LCM dialog closed", () -> main.getFragmentManager().findFragmentByTag("LoginDialog") == null);
        // Feeds a cancelled result back to MainActivity as if the Facebook screen were closed;
        // after a short settle nobody may be logged in.
        shadowOf(main).receiveResult(signIn, Activity.RESULT_CANCELED, null);
        Host.settle(500);
        assertFalse(auth().isUserLoggedIn());

        // A device already signed in to Facebook: the SDK has the user's token cached and opens at once.
        Bundle token = new Bundle();
        // The bundle holds what SharedPreferencesTokenCachingStrategy reads back: the token, an
        // expiry in the future, a last refresh of now, a native-app source and the permissions the
        // app asks for at login.
        TokenCachingStrategy.putToken(token, "fbtoken1");
        TokenCachingStrategy.putExpirationMilliseconds(token, System.currentTimeMillis() + 3600000);
        TokenCachingStrategy.putLastRefreshMilliseconds(token, System.currentTimeMillis());
        TokenCachingStrategy.putSource(token, AccessTokenSource.FACEBOOK_APPLICATION_NATIVE);
        TokenCachingStrategy.putPermissions(token, FacebookActivity.FACEBOOK_PERMISSIONS_ON_LOGIN);
        new SharedPreferencesTokenCachingStrategy(main).save(token);
        facebookLink(main);
        // The user must be "fb-" followed by the cached Facebook token, which shows the cached
        // token went through LCM's Facebook auth.
        Host.waitUntil("logged in through LCM's Facebook auth", () -> auth().isUserLoggedIn()
                && "fb-fbtoken1".equals(StandIns.userOf(auth().getAccessToken().getAccessToken())));
        // A fresh account ends on the logged-in, not-subscribed scenario.
        BillingTest.waitForScenario(ScenarioType.LOGGED_IN_NOT_SUBSCRIBED);
    }

    /**
     * Opens the login dialog, fetches the page its WebView last loaded and taps the Facebook link;
     * the assert needs link to return true, meaning the app's client took the link instead of
     * letting the WebView load it.
     */
    private static void facebookLink(MainActivity main) throws IOException {
        Host.openLogin(main);
        WebView web = webOf(main, "LoginDialog");
        assertTrue(link(web, get(shadowOf(web).getLastLoadedUrl()), "Log in with Facebook"));
    }

    @Test
    public void autoLoginAsksForThePhoneStateAndSignsInWithTheImsi() throws Exception {
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // Once auto-login succeeds, this subscriber id after "imsi-" is the expected user.
        shadowOf(tm).setSubscriberId("262011234567890");
        MainActivity main = Host.start();
        // getLastRequestedPermission stays null until MainActivity asks, so the lambda tests for
        // null before reading the first requested permission.
        Host.waitUntil("the permission request", () -> Manifest.permission.READ_PHONE_STATE.equals(
                shadowOf(main).getLastRequestedPermission() == null ? null : shadowOf(main).getLastRequestedPermission().requestedPermissions[0]));
        // Both answers reuse MainActivity's own request code so it treats them as replies to its
        // request.
        int code = shadowOf(main).getLastRequestedPermission().requestCode;
        // A denial must not lead to any login.
        main.onRequestPermissionsResult(code, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_DENIED});
        Host.settle(500);
        assertFalse(auth().isUserLoggedIn());
        // The grant is also set on the shadow application so that a later permission check in the
        // app sees it granted, not only the callback.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        main.onRequestPermissionsResult(code, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Host.waitUntil("auto-login", () -> auth().isUserLoggedIn()
                && "imsi-262011234567890".equals(StandIns.userOf(auth().getAccessToken().getAccessToken())));
        BillingTest.waitForScenario(ScenarioType.LOGGED_IN_NOT_SUBSCRIBED);
    }

    @Test
    public void deeplinksOpenTheVerifyAndResetPages() throws Exception {
        // The link starts the app: the system hands it to MainActivity, which goes through the splash.
        Host.prepare();
        // Creating MainActivity with the deeplink is the cold start; the activity it starts next
        // is captured, the first instance destroyed, and a new MainActivity launched from that
        // captured intent.
        ActivityController<MainActivity> cold = Robolectric.buildActivity(MainActivity.class,
                deeplink("http://localhost/verify-email?token=abc")).create();
        Intent splash = shadowOf(cold.get()).getNextStartedActivity();
        cold.destroy();
        MainActivity main = Host.launch(MainActivity.class, splash).get();
        WebView web = webOf(main, "LoginDialog");
        // The verify link must land on LCM's verify-email path with its query string.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(LCM + "/lcm/verify-email?"));
        // Fetches the same URL over HTTP to check what LCM serves there.
        assertTrue(get(shadowOf(web).getLastLoadedUrl()).contains("E-mail verified, please log in"));
        // The user leaves the dialog with Back.
        dialog(main, "LoginDialog").getDialog().onBackPressed();
        Host.waitUntil("the dialog closed", () -> main.getFragmentManager().findFragmentByTag("LoginDialog") == null);

        // The link reaches the running singleTask MainActivity.
        main.onNewIntent(deeplink("mmplaylist://lcm/reset-password?step=reset_password"));
        // webOf waits for the login dialog to reappear for the reset link.
        web = webOf(main, "LoginDialog");
        assertTrue(get(shadowOf(web).getLastLoadedUrl()).contains("Choose a new password"));
        // Submitting the reset form logs in, which ends the flow.
        Host.submitLogin(main, "reset@example.com");
        Host.waitUntil("logged in", () -> auth().isUserLoggedIn());
    }

    @Test
    public void subscriptionIsOfferedOncePerLogin() throws Exception {
        MainActivity main = Host.start();
        Host.logIn(main, "offer@example.com");
        Host.waitUntil("the subscribe offer", () -> dialog(main, "SubscribeDialog") != null);
        // The boolean from link is not checked here; only the dialog closing counts.
        link(webOf(main, "SubscribeDialog"), get(shadowOf(webOf(main, "SubscribeDialog")).getLastLoadedUrl()), "Cancel");
        Host.waitUntil("the offer closed", () -> dialog(main, "SubscribeDialog") == null);
        click(main, R.id.fragment_settings_refreshSubscriptions);
        // The settle gives a second offer time to appear before asserting it did not.
        Host.settle(1500);
        assertTrue("offered again in the same login", dialog(main, "SubscribeDialog") == null);

        // Logout followed by a new login must allow the offer again.
        auth().doLogout();
        Host.waitUntil("logged out", () -> auth().getAccessToken().isClientToken());
        Host.logIn(main, "offer@example.com");
        Host.waitUntil("the offer after the next login", () -> dialog(main, "SubscribeDialog") != null);
    }

    static SettingsManager settings() {
        // Reached through getSettingsProvider(); BillingTest.settings goes through
        // getMainApplication() instead.
        return MainApplication.getSettingsProvider().getSettingsManager();
    }

    static AuthenticationManager auth() {
        return settings().getAuthenticationManager();
    }

    static boolean isShown(MainActivity main, int id) {
        // findViewById is null while the view is not in the hierarchy; isShown also needs the view
        // and its ancestors visible.
        return main.findViewById(id) != null && main.findViewById(id).isShown();
    }

    static void click(MainActivity main, int id) {
        // The wait message names the view by its resource entry name so a timeout says which view
        // never showed.
        Host.waitUntil("view " + main.getResources().getResourceEntryName(id), () -> isShown(main, id));
        main.findViewById(id).performClick();
    }

    static DialogFragment dialog(MainActivity main, String tag) {
        DialogFragment f = (DialogFragment) main.getFragmentManager().findFragmentByTag(tag);
        // A fragment counts only once it has a view, so callers never act on a dialog that is
        // added but not yet built; otherwise null.
        return f != null && f.getView() != null ? f : null;
    }

    static WebView webOf(MainActivity main, String tag) {
        Host.waitUntil(tag, () -> dialog(main, tag) != null);
        // Waits for the dialog first, so getView() is not null when the WebView is looked up.
        return (WebView) dialog(main, tag).getView().findViewById(R.id.fragment_lcm_dialog_webView);
    }

    static String get(String url) throws IOException {
        // Reads the whole response body as UTF-8; the tests read page content this way rather than
        // from the WebView.
        return new String(new URL(url).openConnection().getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The user taps the page's link: the WebView asks its client first. */
    static boolean link(WebView web, String page, String text) {
        // Group 1 is the href of an anchor whose text is exactly text followed by '<'; text goes
        // into the regex unquoted, so it must hold no regex characters. For the anchor
        // href="/x?a=1&amp;b=2" with text Cancel, the URL passed on is /x?a=1&b=2.
        Matcher m = Pattern.compile("href=\"([^\"]*)\">" + text + "<").matcher(page);
        assertTrue(text, m.find());
        // Returns the client's answer: true when the app handles the link itself; nothing is
        // loaded when it returns false.
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, m.group(1).replace("&amp;", "&"));
    }

    /** A link that the system resolves by the manifest's filters to the singleTask MainActivity. */
    private static Intent deeplink(String uri) {
        // Asserting that the package manager resolves the intent to MainActivity makes the test go
        // through the manifest's real intent filters instead of naming the activity.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(MainActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).activityInfo.name);
        return intent;
    }
}
