package com.quaravex.mmplaylistapp;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.SystemClock;

import com.quaravex.mmplaylistapp.apis.ApiResponseObject;
import com.quaravex.mmplaylistapp.apis.police.models.PoliceAccessToken;
import com.quaravex.mmplaylistapp.apis.queen.QueenApiManager;
import com.quaravex.mmplaylistapp.dao.PoliceDaoManager;
import com.quaravex.mmplaylistapp.managers.AuthenticationManager;
import com.quaravex.mmplaylistapp.managers.SettingsManager;
import com.quaravex.mmplaylistapp.utils.IoUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import standins.PoliceServer;
import standins.QueenServer;
import standins.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The splash, the session token, the app update dialog and the forced locale. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @Test
    public void splashClearsUpdatesLoadsConfigBindsPlayerAndOpensMainAfterDelay() throws Exception {
        Host.prepare();
        // A leftover APK is planted in the app_updates folder before the splash starts, so the
        // later assertion can show that startup deletes it.
        File oldUpdate = new File(IoUtils.getApplicationStoragePath(RuntimeEnvironment.getApplication(), false), "app_updates/old.apk");
        oldUpdate.getParentFile().mkdirs();
        Files.write(oldUpdate.toPath(), new byte[]{1});
        // Uptime is read before the splash is built, so the delay check below covers the whole
        // span from creation to the MainActivity start.
        long created = SystemClock.uptimeMillis();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        MainActivity main = Host.follow(splash, MainActivity.class);

        assertTrue("splash delay", SystemClock.uptimeMillis() - created >= 1500);
        assertTrue(splash.isFinishing());
        assertFalse(oldUpdate.exists());
        // The first value of the caching observable must already be READY, which shows the config
        // finished loading during startup.
        assertEquals(ApiResponseObject.STATE.READY, QueenApiManager.getInstance().getConfigCachingObservable().toBlocking().first().getState());
        SettingsManager settings = MainApplication.getMainApplication().getSettingsManager();
        assertTrue(settings.isAppComponentsStarted());
        // Identity, not equality: the player stored in settings must be the very service instance
        // that Host bound.
        assertSame(Host.sPlayerService, settings.getMusicPlayer());
        // no billing SIM in the config: Google billing stays as the resources say
        assertTrue(settings.isGoogleBillingEnabled());
        assertFalse(main.isFinishing());
    }

    @Test
    public void expiredUserTokenIsRefreshedAndTheCallRetried() throws Exception {
        String user = StandIns.userIdFor("token-refresh@example.com");
        // The cached access token carries a time one second in the past, so it counts as expired
        // at startup. A lifetime of 10 seconds makes the refreshed token run out while the test is
        // still running.
        AuthenticationManager auth = startWithCachedToken("U." + user + "." + (System.currentTimeMillis() - 1000) + ".old", "R." + user + ".old", 10);
        try {
            // Polls until the current access token belongs to the user, which proves a refresh
            // replaced the old token.
            Host.waitUntil("a refreshed user token", () -> user.equals(StandIns.userOf(auth.getAccessToken().getAccessToken())));
            assertEquals(AuthenticationManager.UserStatusCode.LOGGED_IN, auth.getUserStatus().toBlocking().first());
            // the refreshed token runs out too: the next call gets 401, refreshes and is sent again
            Host.waitUntil("the token to expire", () -> StandIns.userOf(auth.getAccessToken().getAccessToken()) == null);
            // Longer-lived tokens from here on, so the token issued by the retry's refresh stays
            // valid until the server records the song.
            StandIns.sTokenLifetimeSeconds = 3600;
            // The outcome is read from the server's playlist below, so both callbacks are left
            // empty.
            QueenApiManager.getInstance().addArticleToMyPlaylist(101).subscribe(v -> { }, e -> { });
            Host.waitUntil("the song on the server", () -> QueenServer.userPlaylist(user).contains(101L));
            assertEquals(user, StandIns.userOf(auth.getAccessToken().getAccessToken()));
        } finally {
            // Runs on failure too, so a 10-second lifetime never leaks into later tests.
            StandIns.sTokenLifetimeSeconds = 3600;
        }
    }

    @Test
    public void failedRefreshLogsOutAndFetchesClientToken() throws Exception {
        String user = StandIns.userIdFor("token-refused@example.com");
        AuthenticationManager auth = startWithCachedToken("U." + user + "." + (System.currentTimeMillis() - 1000) + ".old", "R.refused", 3600);
        // An empty user marks a client token, which StandIns.issueToken(null) produces for
        // client_credentials.
        Host.waitUntil("a client token", () -> "".equals(StandIns.userOf(auth.getAccessToken().getAccessToken())));
        Host.waitUntil("logged out", () -> auth.getUserStatus().toBlocking().first() == AuthenticationManager.UserStatusCode.LOGGED_OUT);
        // The stored token must also be replaced, not just the one held in memory.
        assertFalse(PoliceDaoManager.getInstance().loadCachedAccessToken().toBlocking().first().isUserToken());
    }

    @Test
    public void updateDialogOpensLinkStoreOrDownloadsAndInstalls() throws Exception {
        Host.prepare();
        try {
            // Optional update, update pressed: a link-type answer opens the URL in a VIEW intent.
            Intent link = chooseUpdate("link", false, true);
            assertEquals(Intent.ACTION_VIEW, link.getAction());
            assertEquals("http://localhost:18082/update.apk", link.getDataString());

            Intent store = chooseUpdate("appStore", false, true);
            // The appStore type ignores the JSON url and opens a market details page instead.
            assertEquals("market://details?id=com.quaravex.mymixtapes.uae", store.getDataString());

            Intent install = chooseUpdate("binaryDownload", false, true);
            assertEquals("application/vnd.android.package-archive", install.getType());
            // The downloaded file holds the bytes PoliceServer sends for any GET ending in .apk,
            // so the install intent points at the real download.
            assertEquals("stand-in update", new String(Files.readAllBytes(new File(install.getData().getPath()).toPath())));
        } finally {
            // Null puts the version check back to its 204 "no update" answer.
            PoliceServer.sAppUpdateJson = null;
        }
    }

    @Test
    public void declinedForcedUpdateClosesTheAppAndDeclinedOptionalUpdateGoesOn() throws Exception {
        Host.prepare();
        try {
            // Forced update declined: the splash finishes and starts nothing, so chooseUpdate
            // returns null.
            assertNull(chooseUpdate("link", true, false));
            // The same link offered as optional; pressing no must still lead on to MainActivity.
            SplashActivity splash = showUpdateDialog("link", false, "Update available");
            (ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            Host.follow(splash, MainActivity.class);
        } finally {
            PoliceServer.sAppUpdateJson = null;
        }
    }

    @Test
    public void backingOutBeforeTheUpdateCheckAnswersShowsNoDialog() throws Exception {
        Host.prepare();
        CountDownLatch answer = new CountDownLatch(1);
        try {
            PoliceServer.sAppUpdateJson = updateJson("link", false);
            // The latch makes the server block the version-check answer until the test releases
            // it.
            PoliceServer.sAppUpdateHold = answer;
            // the splash starts the update check; the user backs out before the server answers
            ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
            splash.get().onBackPressed();
            // The activity is fully torn down while the request is still pending.
            splash.pause().stop().destroy();
            answer.countDown();
            // Gives the late answer time to arrive and reach any listener still attached to the
            // activity.
            Host.settle(2000);
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
            assertNull(shadowOf(splash.get()).getNextStartedActivity());
        } finally {
            // Counting down again is harmless, and it frees a server thread left waiting if the
            // test failed before the release.
            answer.countDown();
            PoliceServer.sAppUpdateHold = null;
            PoliceServer.sAppUpdateJson = null;
        }
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void forcedLocaleHoldsOverTheDeviceLocale() throws Exception {
        Host.prepare();
        ActivityController<MainActivity> controller = Host.launch(MainActivity.class);
        MainActivity main = controller.get();
        // The de-rDE qualifier sets a German device, yet both the resources and the JVM default
        // must report English.
        assertEquals("en", main.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("en", Locale.getDefault().getLanguage());

        // The device's locale changes: the system hands the running activity the new configuration.
        Configuration german = new Configuration(main.getResources().getConfiguration());
        german.setLocale(Locale.GERMANY);
        controller.configurationChange(german);
        // The activity must take the change in place rather than being recreated, and must still
        // keep English.
        assertSame("the same activity goes on", main, controller.get());
        assertEquals("en", main.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("en", Locale.getDefault().getLanguage());
    }

    /** A user token that an earlier run stored, then the launcher's start; new tokens live lifetime seconds. */
    private static AuthenticationManager startWithCachedToken(String access, String refresh, int lifetime) throws Exception {
        Host.prepare();
        // The token is stored before the splash runs, so startup finds it as if an earlier run had
        // saved it.
        PoliceDaoManager.getInstance().cacheAccessToken(PoliceAccessToken.constructToken(access, refresh)).toBlocking().first();
        StandIns.sTokenLifetimeSeconds = lifetime;
        // Following through to MainActivity ensures startup, including any refresh, has begun
        // before the manager is returned.
        Host.follow(Robolectric.buildActivity(SplashActivity.class).setup().get(), MainActivity.class);
        return MainApplication.getMainApplication().getSettingsManager().getAuthenticationManager();
    }

    /** The version check's answer: version 9.0 with the given kind of link, forced or not. */
    private static String updateJson(String urlType, boolean force) {
        // force is concatenated as a bare JSON boolean, giving the same shape that
        // PoliceServer.sAppUpdateJson documents.
        return "{\"versionName\":\"9.0\",\"versionCode\":999,\"forceUpdate\":" + force
                + ",\"urlType\":\"" + urlType + "\",\"url\":\"http://localhost:18082/update.apk\"}";
    }

    private static SplashActivity showUpdateDialog(String urlType, boolean force, String title) {
        PoliceServer.sAppUpdateJson = updateJson(urlType, force);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Matching the title tells the forced dialog from the optional one, and the wait covers
        // the asynchronous version check.
        Host.waitUntil("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return splash;
    }

    /** Shows the update dialog and presses update or no; returns the activity the splash opens (null if none). */
    private static Intent chooseUpdate(String urlType, boolean force, boolean update) {
        SplashActivity splash = showUpdateDialog(urlType, force, force ? "Update required" : "Update available");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(update ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        // Waits for the button's effect to finish the splash before reading any started activity.
        Host.waitUntil("the splash to finish", splash::isFinishing);
        Host.settle(300);
        // getNextStartedActivity also consumes the recorded intent, so each call sees only the
        // latest start.
        return shadowOf(splash).getNextStartedActivity();
    }
}
