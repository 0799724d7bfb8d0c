/*
 * Tests the settings screen and what it opens: the web pages, about and library dialogs,
 * preferences, the subscribe offer, the premium overlay and the offline check. Before each test it
 * runs AccountTest's freshProcess on a new instance, and it uses AccountTest's static helpers such
 * as click, webOf, link, get, dialog and isShown. Dialogs are found by fragment tag through
 * dialogView, which waits for them. The offline test moves the stored last server contact back in
 * time and then calls SubscriptionsManager's check directly.
 */
package com.quaravex.mmplaylistapp;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import com.quaravex.mmplaylistapp.apis.ApiResponseObject;
import com.quaravex.mmplaylistapp.fragments.FragmentTags;
import com.quaravex.mmplaylistapp.managers.SharedPreferencesManager;
import com.quaravex.mmplaylistapp.scenario.ScenarioType;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import static com.quaravex.mmplaylistapp.AccountTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen, and the LCM subscription dialogs, the offline licence and the premium banner that it and MainActivity lead to. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void freshProcess() throws Exception {
        // Runs AccountTest's own setup on a new instance, so both classes start from the same
        // state.
        new AccountTest().freshProcess();
    }

    @Test
    public void pagesAboutLibrariesAndPreferences() throws Exception {
        MainActivity main = Host.start();
        main.findViewById(R.id.topmenu_settings_container).performClick();
        // The page titles come from the Queen config and appear only after it loads.
        Host.waitUntil("the Queen config pages", () -> Host.visibleTexts(main).containsAll(List.of("Imprint", "Privacy", "Terms")));
        ViewGroup pages = (ViewGroup) main.findViewById(R.id.fragment_settings_pages);
        // Child 1 is the second page, whose WebView data must contain the given sentence.
        pages.getChildAt(1).performClick();
        WebView page = (WebView) dialogView(main, FragmentTags.SettingsPageDialog).findViewById(R.id.fragment_settings_page_dialog_webView);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("No data leaves this machine."));

        click(main, R.id.fragment_settings_about);
        assertTrue(Host.texts(dialogView(main, "AboutDialogIntroText")).toString().contains("curated playlists"));
        click(main, R.id.fragment_settings_libraries);
        ExpandableListView libraries = (ExpandableListView) dialogView(main, "AboutDialog").findViewById(R.id.aboutDialog_libraries);
        // Adapter views are built directly with no convert view; group 8 and its first child are
        // checked.
        assertEquals("ButterKnife", Host.texts(libraries.getExpandableListAdapter().getGroupView(8, true, null, libraries)).get(0));
        assertTrue(Host.texts(libraries.getExpandableListAdapter().getChildView(8, 0, true, null, libraries)).get(0).contains("Apache License"));

        // Each tap toggles a checkbox, and both stored values must end up false.
        main.findViewById(R.id.fragment_settings_syncOnMobileData).performClick();
        main.findViewById(R.id.fragment_settings_usageStatistics).performClick();
        Host.waitUntil("the preferences stored", () -> !SharedPreferencesManager.getInstance().loadSyncOnMobileData()
                && !SharedPreferencesManager.getInstance().loadEnableUsageStatistics());
        main.findViewById(R.id.topmenu_playlists_container).performClick();
        // Leaving and returning rebuilds the screen, so the unchecked boxes prove the values were
        // read back from storage.
        main.findViewById(R.id.topmenu_settings_container).performClick();
        Host.waitUntil("settings again", () -> main.findViewById(R.id.fragment_settings_syncOnMobileData) != null);
        assertFalse(((CheckBox) main.findViewById(R.id.fragment_settings_syncOnMobileData)).isChecked());
        assertFalse(((CheckBox) main.findViewById(R.id.fragment_settings_usageStatistics)).isChecked());
    }

    @Test
    public void subscribeStartsTheGoogleBuyThatTheUserCancels() throws Exception {
        MainActivity main = Host.start();
        Host.logIn(main, "sub@example.com");
        // Logging in opens the subscribe offer by itself, and it is cancelled first.
        WebView offer = webOf(main, "SubscribeDialog");
        link(offer, get(shadowOf(offer).getLastLoadedUrl()), "Cancel");
        Host.waitUntil("the auto-offer closed", () -> dialog(main, "SubscribeDialog") == null);

        click(main, R.id.fragment_settings_subscribe);
        WebView web = webOf(main, "SubscribeDialog");
        assertTrue(link(web, get(shadowOf(web).getLastLoadedUrl()), "Subscribe with Google Play"));
        // The buy flow has started once an IntentSender request has been recorded.
        Host.waitUntil("the Google Play buy screen", () -> shadowOf(main).getLastIntentSenderRequest() != null);
        Host.sBilling.answerBuyFlow(main);
        // A cancelled buy shows no error, and the user stays unsubscribed with Subscribe still offered.
        Host.settle(500);
        assertFalse(Host.toastShown(main.getString(R.string.subscribe_error)));
        assertEquals(ScenarioType.LOGGED_IN_NOT_SUBSCRIBED, BillingTest.scenario().getId());
        assertTrue(isShown(main, R.id.fragment_settings_subscribe));
        // Google billing leaves unsubscribing to Google Play.
        assertFalse(isShown(main, R.id.fragment_settings_unsubscribe));
    }

    @Test
    public void premiumBannerOpensTheOverlayPager() throws Exception {
        MainActivity main = Host.start();
        click(main, R.id.premium_button);
        // The overlay dialog is tagged with the empty string.
        View overlay = dialogView(main, "");
        ViewPager pager = (ViewPager) overlay.findViewById(R.id.premium_pager);
        ViewGroup dots = (ViewGroup) overlay.findViewById(R.id.premium_pageIndicator);
        assertEquals(5, dots.getChildCount());
        assertTrue(Host.texts(pager).contains("Full songs"));
        pager.setCurrentItem(2);
        Host.settle(300);
        assertTrue(Host.texts(pager).contains("Offline listening"));
        // The dot for page 2 must show a different drawable resource from dot 0.
        assertTrue(shadowOf(((ImageView) dots.getChildAt(2)).getDrawable()).getCreatedFromResId()
                != shadowOf(((ImageView) dots.getChildAt(0)).getDrawable()).getCreatedFromResId());
        overlay.findViewById(R.id.premium_subscribeButton).performClick();
        // Subscribing while logged out leads to the login dialog.
        assertNotNull(webOf(main, "LoginDialog"));
    }

    @Test
    public void serverVisitNeededAfterTheMaxOfflinePeriod() throws Exception {
        MainActivity main = Host.start();
        Host.logIn(main, "offline@example.com");
        WebView offer = webOf(main, "SubscribeDialog");
        link(offer, get(shadowOf(offer).getLastLoadedUrl()), "Cancel");
        List<Boolean> needed = new ArrayList<>();
        // Collects every value the observable emits, in order.
        settings().getSubscriptionsManager().getServerVisitNeededObservable().subscribe(needed::add);
        Host.waitUntil("the profile", () -> settings().getUserManager().getUserProfileObservable().toBlocking().first()
                .getState() == ApiResponseObject.STATE.READY);

        goOffline();
        lastServerContactDaysAgo(29);
        settings().getSubscriptionsManager().checkServerVisitNeeded();
        // Waits for at least two values and checks only the latest one.
        Host.waitUntil("the check within the period", () -> needed.size() >= 2);
        assertFalse(needed.get(needed.size() - 1));
        // 29 days gives false and 31 days gives true, so the allowed offline period falls between
        // the two.
        lastServerContactDaysAgo(31);
        settings().getSubscriptionsManager().checkServerVisitNeeded();
        Host.waitUntil("the dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && "Connection needed".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        assertTrue(needed.get(needed.size() - 1));

        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        click(main, R.id.fragment_settings_refreshSubscriptions);
        // Refreshing while offline must show the offline toast.
        Host.waitUntil("the offline refresh toast", () -> Host.toastShown("You are offline. Please connect to check your subscription."));
    }

    private static void goOffline() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // A sticky broadcast also reaches receivers registered after it is sent.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private static void lastServerContactDaysAgo(int days) {
        DateTime time = DateTime.now().minusDays(days);
        SharedPreferencesManager.getInstance().storeLastServerCommunication(time);
        // Waits until reading the stored time back returns the same instant, so the check below
        // sees the new value.
        Host.waitUntil("the stored contact", () -> time.equals(SharedPreferencesManager.getInstance().loadLastServerCommunicationDateTime().toBlocking().first()));
    }

    private static View dialogView(MainActivity main, String tag) {
        Host.waitUntil(tag, () -> dialog(main, tag) != null);
        return dialog(main, tag).getView();
    }
}
