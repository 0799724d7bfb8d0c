package com.quaravex.mmplaylistapp;

import com.github.johnpersano.supertoasts.SuperToast;
import com.quaravex.mmplaylistapp.scenario.ScenarioType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Collectors;

import standins.LifecycleServer;
import standins.QueenServer;
import standins.StandIns;

import static com.quaravex.mmplaylistapp.BillingTest.scenario;
import static com.quaravex.mmplaylistapp.BillingTest.settings;
import static org.junit.Assert.assertEquals;

/**
 * The scenario (login, premium, subscribe) that ScenarioManager's strategies make of the
 * LCM profile and the Google purchase, as SubscriptionsManager joins them. The Google purchase case
 * is in BillingTest. The LCM stand-in answers the subscriptions that a test sets, and the user
 * refreshes them on the Settings screen.
 */
@RunWith(RobolectricTestRunner.class)
public class EntitlementTest {
    /**
     * Fixed times that lie before and after any test run, so start, end and trial dates fall
     * clearly on one side of now.
     */
    private static final String PAST = "2020-01-01T00:00:00.000Z";
    private static final String FUTURE = "2090-01-01T00:00:00.000Z";

    @Before
    public void clearToasts() {
        // Toasts left over from an earlier test would make toastShown pass too early.
        SuperToast.cancelAllSuperToasts();
    }

    @Test
    public void lcmSubscriptionStatesDecideScenarioWithOperatorBilling() throws Exception {
        Host.prepare();
        // Queen's config lists the operator of the device's SIM (Host: 26201), so it bills and LCM decides.
        Path data = Files.createTempDirectory("queen");
        // Copies the default data into a fresh directory, so editing the config leaves the shared
        // data alone. The walk lists the root and each directory before its contents, so target
        // directories exist before files land in them.
        for (Path file : Files.walk(StandIns.defaultDataDir().toPath()).collect(Collectors.toList())) {
            Files.copy(file, data.resolve(StandIns.defaultDataDir().toPath().relativize(file)), StandardCopyOption.REPLACE_EXISTING);
        }
        Path config = data.resolve("config.json");
        // Only the exact text "lifecycleAPI_operator": [] is replaced. If the file is formatted
        // differently, nothing changes and no operator is listed. mcc 262 and mnc 01 together
        // match the SIM operator 26201 that Host sets.
        Files.write(config, new String(Files.readAllBytes(config), StandardCharsets.UTF_8).replace("\"lifecycleAPI_operator\": []",
                "\"lifecycleAPI_operator\": [{\"mcc\": \"262\", \"mnc\": \"01\", \"url\": \"http://localhost:18083\"}]").getBytes(StandardCharsets.UTF_8));
        QueenServer.start(StandIns.QUEEN_PORT, data.toFile());
        MainActivity main = Host.launch(MainActivity.class).get();
        expect(ScenarioType.LOGGED_OUT, false, false, true);
        Host.logIn(main, "lcm-user@example.com");
        expect(ScenarioType.LOGGED_IN_NOT_SUBSCRIBED, true, false, true);

        lcmAnswers(main, subscription(true, false, PAST, null, null, ""));
        expect(ScenarioType.PAID_SUBSCRIBED, true, true, false);
        assertEquals("Premium", scenario().getSubscriptionAreaMessage());
        // Operator billing lets the subscriber open LCM's unsubscribe dialog from Settings.
        AccountTest.click(main, R.id.fragment_settings_unsubscribe);
        BillingTest.openLink(BillingTest.dialog(main, "UnsubscribeDialog"), "OK");
        Host.waitUntil("the unsubscribe error", () -> Host.toastShown("Unsubscribing failed."));
        // Tagged for cancellation with the end still ahead: still premium, and the user can
        // subscribe again.
        lcmAnswers(main, subscription(true, true, PAST, FUTURE, null, ""));
        expect(ScenarioType.PAID_UNSUBSCRIBED, true, true, true);
        // Under operator billing an inactive subscription gives PAID_SUBSCRIBED_NOT_CHARGED; with
        // Google billing the same answer gives no subscription.
        lcmAnswers(main, subscription(false, false, PAST, null, null, ""));
        expect(ScenarioType.PAID_SUBSCRIBED_NOT_CHARGED, true, false, false);
        // A trial end still ahead makes it a trial.
        lcmAnswers(main, subscription(true, false, PAST, null, FUTURE, ""));
        expect(ScenarioType.IN_TRIAL_SUBSCRIBED, true, true, false);
        // An end already past, or a start still ahead, counts as no subscription.
        lcmAnswers(main, subscription(true, false, PAST, PAST, null, ""));
        expect(ScenarioType.LOGGED_IN_NOT_SUBSCRIBED, true, false, true);
        lcmAnswers(main, subscription(true, false, FUTURE, null, null, ""));
        expect(ScenarioType.LOGGED_IN_NOT_SUBSCRIBED, true, false, true);

        settings().getAuthenticationManager().doLogout();
        expect(ScenarioType.LOGGED_OUT, false, false, true);
    }

    @Test
    public void onlyActiveVoucherCountsWithGoogleBilling() throws Exception {
        MainActivity main = BillingTest.start(MainActivity.class);
        Host.logIn(main, "voucher-user@example.com");
        expect(ScenarioType.LOGGED_IN_NOT_SUBSCRIBED, true, false, true);

        // Starts with a comma because subscription() splices it into the object just before the
        // closing brace.
        String voucher = ",\"attributes\":[{\"key\":\"voucher\",\"value\":\"true\"}]";
        lcmAnswers(main, subscription(true, false, PAST, null, null, voucher));
        expect(ScenarioType.PAID_SUBSCRIBED, true, true, false);
        assertEquals("Premium", scenario().getSubscriptionAreaMessage());
        lcmAnswers(main, subscription(false, false, PAST, null, null, voucher));
        expect(ScenarioType.LOGGED_IN_NOT_SUBSCRIBED, true, false, true);
        // Without a Google purchase, an LCM subscription that is no voucher gives nothing.
        lcmAnswers(main, subscription(true, false, PAST, null, null, ""));
        expect(ScenarioType.LOGGED_IN_NOT_SUBSCRIBED, true, false, true);
    }

    private static void expect(ScenarioType type, boolean loggedIn, boolean premium, boolean canSubscribe) {
        // Waits for the scenario type first; the three flags must match as soon as it shows.
        BillingTest.waitForScenario(type);
        assertEquals(loggedIn, scenario().isLoggedIn());
        assertEquals(premium, scenario().isHasPremiumAccess());
        assertEquals(canSubscribe, scenario().isCanSubscribe());
    }

    /** The primary subscription (id 1) of an LCM profile, as /api/user/info would give it. */
    private static String subscription(boolean active, boolean taggedForCancellation, String start, String end, String trialEnd, String more) {
        // Builds the JSON for one subscription. End and trial dates are left out when null. "more"
        // must be empty or start with a comma.
        return "{\"id\":1,\"typeId\":7001,\"active\":" + active + ",\"canceled\":false,\"taggedForCancellation\":" + taggedForCancellation
                + ",\"startDate\":\"" + start + "\"" + (end == null ? "" : ",\"endDate\":\"" + end + "\"")
                + (trialEnd == null ? "" : ",\"trialEndDate\":\"" + trialEnd + "\"")
                + ",\"title\":\"Premium\",\"description\":\"Premium\",\"contingent\":-1" + more + "}";
    }

    /** LCM has the logged-in user's subscription now, and the user refreshes it from the Settings screen. */
    private static void lcmAnswers(MainActivity main, String subscription) {
        LifecycleServer.setSubscriptions(StandIns.userOf(settings().getAuthenticationManager().getAccessToken().getAccessToken()),
                "[" + subscription + "]");
        AccountTest.click(main, R.id.fragment_settings_refreshSubscriptions);
    }
}
