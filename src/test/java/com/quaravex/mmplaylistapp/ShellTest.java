/*
 * Robolectric tests that drive MainActivity through its top menu, the discovery pager, an
 * FCM-style broadcast and faked connectivity changes, then poll with Host.waitUntil until the
 * expected fragment, dialog, notification or text appears. Most tests begin with startOnOverview,
 * so every later step runs against an overview grid that already holds items. The lookup helpers
 * at the bottom query the activity again on each call instead of keeping views, so each wait sees
 * whatever fragment and views are current at that moment.
 */
package com.quaravex.mmplaylistapp;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.TextView;

import com.quaravex.mmplaylistapp.fragments.FragmentDiscovery;
import com.quaravex.mmplaylistapp.fragments.FragmentMyPlaylist;
import com.quaravex.mmplaylistapp.fragments.FragmentSettings;
import com.quaravex.mmplaylistapp.fragments.FragmentStatus;
import com.quaravex.mmplaylistapp.managers.SharedPreferencesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main shell, onboarding, push notifications, and connectivity with the Status screen. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    /**
     * Matched against Host.visibleTexts with contains, so it must equal the app's offline text
     * exactly; a change in wording breaks both offline waits.
     */
    private static final String OFFLINE = "You are offline. The playlists come back when the device is online again.";

    /**
     * Visits all four top-menu screens, ending on Discovery, then checks that back from pager page
     * 2 returns to page 0 and that only a second back finishes the activity.
     */
    @Test
    public void topMenuSwitchesScreensAndBackStepsOut() throws Exception {
        MainActivity main = startOnOverview();
        showVia(main, R.id.topmenu_appicon_container, FragmentStatus.class);
        showVia(main, R.id.topmenu_myplaylist_container, FragmentMyPlaylist.class);
        showVia(main, R.id.topmenu_settings_container, FragmentSettings.class);
        showVia(main, R.id.topmenu_playlists_container, FragmentDiscovery.class);
        // Seeing FragmentDiscovery is not enough here; the playlist grid itself must be shown
        // again.
        Host.waitUntil("the overview", () -> grid(main).isShown());

        pager(main).setCurrentItem(2);
        // The fixed pause lets the switch to page 2 take effect before back is pressed, because
        // that first back is expected to act on page 2.
        Host.settle(300);
        main.onBackPressed();
        Host.waitUntil("the overview again", () -> pager(main).getCurrentItem() == 0);
        // The first back only changed the page and did not leave the activity.
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void onboardingShowsOnTheFirstPlaylistPageOnlyOnce() throws Exception {
        MainActivity main = startOnOverview();
        // Precondition: the first-run flag must still be set, otherwise the onboarding steps below
        // cannot be checked.
        assertTrue(SharedPreferencesManager.getInstance().isFirstRun());
        pager(main).setCurrentItem(1);
        // The null check comes first so that getDialog is never called on a missing fragment.
        Host.waitUntil("the onboarding", () -> onboarding(main) != null && onboarding(main).getDialog().isShowing());
        Host.waitUntil("first run marked", () -> !SharedPreferencesManager.getInstance().isFirstRun());
        onboarding(main).getDialog().findViewById(R.id.bubbles_container).performClick();
        // Tag lookup gives null once the dialog fragment has been removed from the fragment
        // manager.
        Host.waitUntil("the onboarding closed", () -> onboarding(main) == null);

        // With the flag now cleared, moving back to page 0 and on to page 2 must not show
        // onboarding again; the 500 ms pause gives a dialog time to be added before the null
        // check.
        pager(main).setCurrentItem(0);
        pager(main).setCurrentItem(2);
        Host.settle(500);
        assertNull(onboarding(main));
    }

    @Test
    public void pushShowsNotificationThatOpensPlaylistsWithRefresh() throws Exception {
        Host.prepare();
        // Launches through a controller rather than Host.start because the controller is needed
        // later to deliver the notification's intent.
        ActivityController<MainActivity> controller = Host.launch(MainActivity.class);
        MainActivity main = controller.get();
        // Leaves Discovery for Settings, so the final wait shows that the notification brings the
        // playlists back rather than finding them already on screen.
        showVia(main, R.id.topmenu_settings_container, FragmentSettings.class);
        Context app = RuntimeEnvironment.getApplication();
        // FCM delivers an ordered broadcast to the app's receiver
        app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .addCategory(app.getPackageName()).putExtra("gcm.notification.body", "New playlists are in"), null);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted asynchronously after the broadcast, so the test waits until
        // the shadow manager holds one.
        Host.waitUntil("the notification", () -> !shadowOf(nm).getAllNotifications().isEmpty());
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("New playlists are in", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));

        // The content intent's saved intent must target MainActivity and carry
        // NOTIFICATION_CLICKED set to true.
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("NOTIFICATION_CLICKED", false));
        // MainActivity is singleTask: the system pauses the running one, hands it the intent and resumes it
        controller.pause().newIntent(opened).resume();
        // The instanceof check and the null check on grid guard the isShown call.
        Host.waitUntil("the playlists", () -> content(main) instanceof FragmentDiscovery && grid(main) != null && grid(main).isShown());
    }

    @Test
    public void goingOfflineShowsOfflineTextAndStatusNoConnection() throws Exception {
        MainActivity main = startOnOverview();
        setNetwork(false);
        // Offline, the offline text appears and the playlist pager is hidden.
        Host.waitUntil("the offline text", () -> Host.visibleTexts(main).contains(OFFLINE));
        assertFalse(pager(main).isShown());
        showVia(main, R.id.topmenu_appicon_container, FragmentStatus.class);
        // While offline the Status screen shows NONE for the connection and LOGGED_OUT for the
        // login.
        Host.waitUntil("no connection", () -> "NONE".equals(text(main, R.id.fragment_status_connection)));
        Host.waitUntil("logged out", () -> "LOGGED_OUT".equals(text(main, R.id.fragment_status_login)));

        setNetwork(true);
        // setNetwork always reports a Wi-Fi network, so reconnecting is expected to show WIFI.
        Host.waitUntil("wifi", () -> "WIFI".equals(text(main, R.id.fragment_status_connection)));
        showVia(main, R.id.topmenu_playlists_container, FragmentDiscovery.class);
        Host.waitUntil("the overview", () -> grid(main).isShown() && !Host.visibleTexts(main).contains(OFFLINE));
    }

    private static MainActivity startOnOverview() throws Exception {
        MainActivity main = Host.start();
        // Waits for at least one child in the grid, so later steps start with playlists loaded.
        Host.waitUntil("the playlist overview", () -> grid(main) != null && grid(main).isShown() && grid(main).getChildCount() > 0);
        return main;
    }

    private static void showVia(MainActivity main, int menuButton, Class<? extends Fragment> screen) {
        main.findViewById(menuButton).performClick();
        // The wait label is the screen's class name; it passes only once the main container holds
        // that fragment type and it is visible.
        Host.waitUntil(screen.getSimpleName(), () -> screen.isInstance(content(main)) && content(main).isVisible());
    }

    /** The device's network goes down or comes back as Wi-Fi, announced as the system does. */
    private static void setNetwork(boolean connected) {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Detailed state and plain state flip together; the network type is always Wi-Fi, and only
        // the connected flag changes.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        // Changing the shadow alone notifies no one; this broadcast is what makes the app's
        // receivers read the new state.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private static Fragment content(MainActivity main) {
        // Null when no fragment sits in the main container.
        return main.getFragmentManager().findFragmentById(R.id.main_contentFragmentContainer);
    }

    private static DialogFragment onboarding(MainActivity main) {
        return (DialogFragment) main.getFragmentManager().findFragmentByTag("Onboarding");
    }

    private static GridView grid(MainActivity main) {
        // Null when the discovery layout is not inflated, which is why callers test for null
        // before calling isShown.
        return (GridView) main.findViewById(R.id.discovery_overview_playlistGrid);
    }

    private static ViewPager pager(MainActivity main) {
        return (ViewPager) main.findViewById(R.id.discovery_pager);
    }

    private static String text(MainActivity main, int id) {
        // Throws NullPointerException when no view with that id exists.
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}
