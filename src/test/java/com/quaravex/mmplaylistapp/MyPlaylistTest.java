/*
 * Drives MainActivity under Robolectric through login and the playlist screens, and holds the
 * static steps that OfflineTest and PlayerTest reuse. start runs Host.prepare and, for a
 * subscriber, adds a purchase to Host.sBilling before it launches the licensed activity.
 * startSubscribedAndLogIn then logs in, waits until QueenServer records that purchase and the
 * scenario grants premium access, and switches to the playlists tab. Checks poll with
 * Host.waitUntil until a condition holds, instead of asserting right after a click. The star test
 * compares the user's whole playlist on QueenServer, in order, with the expected song ids.
 */
package com.quaravex.mmplaylistapp;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.GridView;

import com.alterego.advancedandroidlogger.interfaces.IAndroidLogger;
import com.mobeta.android.dslv.DragSortListView;
import com.quaravex.mmplaylistapp.helpers.DecryptingHelper;
import com.quaravex.mmplaylistapp.scenario.ScenarioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import standins.LifecycleServer;
import standins.QueenServer;
import standins.StandIns;

import static org.junit.Assert.assertTrue;

/**
 * Stars that add and remove songs and whole playlists, for a logged-in Google subscriber, and the
 * logged-out My Playlist screen's login; the steps that the other My Playlist and player tests share.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class MyPlaylistTest {

    @Test
    public void starsAddAndRemoveSongsAndWholePlaylist() throws Exception {
        MainActivity main = startSubscribedAndLogIn("stars@example.com").get();
        AbsListView songs = openPlaylist(main, 0);
        songs.getChildAt(1).findViewById(R.id.discovery_playlist_song_save).performClick();
        // waitForQueen compares the user's whole playlist on QueenServer, so after the first star
        // tap it must hold song 101 and nothing else.
        waitForQueen("stars@example.com", 101L);
        songs.getChildAt(1).findViewById(R.id.discovery_playlist_song_save).performClick();
        // A second tap on the same star removes the song again; called with no ids, the expected
        // playlist is empty.
        waitForQueen("stars@example.com");
        main.findViewById(R.id.discovery_playlist_header_save).performClick();
        // The header star saves every song of the opened playlist at once, stored in the order
        // 101, 103, 105.
        waitForQueen("stars@example.com", 101L, 103L, 105L);
        main.findViewById(R.id.discovery_playlist_header_save).performClick();
        waitForQueen("stars@example.com");
    }

    @Test
    public void loggedOutMyPlaylistOffersAnEnabledLoginThatOpensTheLoginDialog() throws Exception {
        // A null subscriber launches the plain MainActivity with no purchase and no login.
        MainActivity main = start(null).get();
        main.findViewById(R.id.topmenu_myplaylist_container).performClick();
        // loginButton returns null until a shown button with the login label exists, so this wait
        // also covers the screen switch.
        Host.waitUntil("the login button", () -> loginButton(main) != null);
        assertTrue(loginButton(main).isEnabled());
        loginButton(main).performClick();
        Host.waitUntil("the login dialog", () -> main.getFragmentManager().findFragmentByTag("LoginDialog") != null);
    }

    /** The launcher's start; a subscriber's device owns the Google subscription and has the matching licence key. */
    private static ActivityController<? extends MainActivity> start(String subscriber) throws Exception {
        Host.prepare();
        if (subscriber != null) {
            // The order id and token are built from the subscriber's email, so each subscriber's
            // purchase is distinct.
            Host.sBilling.addPurchase(LifecycleServer.GOOGLE_SKU, "order-" + subscriber, "token-" + subscriber, System.currentTimeMillis());
        }
        return subscriber != null ? Host.launch(Host.LicensedMainActivity.class) : Host.launch(MainActivity.class);
    }

    /** A Google subscriber logs in. */
    static ActivityController<? extends MainActivity> startSubscribedAndLogIn(String email) throws Exception {
        ActivityController<? extends MainActivity> controller = start(email);
        MainActivity main = controller.get();
        Host.logIn(main, email);
        // Polls until QueenServer lists a purchase whose user field equals the email's user id and
        // the first value of the scenario observable grants premium access; toBlocking().first()
        // blocks for that value on every poll.
        Host.waitUntil("the subscription", () -> LifecycleServer.purchases().stream()
                .anyMatch(purchase -> purchase.get("user").getAsString().equals(StandIns.userIdFor(email)))
                && ScenarioManager.getInstance().getScenarioCachingObservable().toBlocking().first().isHasPremiumAccess());
        // Ends on the playlists tab, ready for openPlaylist; the controller is returned so that
        // callers can drive the lifecycle.
        main.findViewById(R.id.topmenu_playlists_container).performClick();
        return controller;
    }

    static AbsListView openPlaylist(MainActivity main, int position) {
        // Waits until the grid holds more than position children so that getChildAt(position)
        // below is not null; position 0 needs at least one child.
        Host.waitUntil("the playlist overview", () -> main.findViewById(R.id.discovery_overview_playlistGrid) != null
                && main.findViewById(R.id.discovery_overview_playlistGrid).isShown()
                && ((GridView) main.findViewById(R.id.discovery_overview_playlistGrid)).getChildCount() > position);
        GridView grid = (GridView) main.findViewById(R.id.discovery_overview_playlistGrid);
        grid.performItemClick(grid.getChildAt(position), position, grid.getAdapter().getItemId(position));
        // More than three song rows must be laid out before the list is returned.
        Host.waitUntil("the song list", () -> songList(main) != null && songList(main).getChildCount() > 3);
        return songList(main);
    }

    private static AbsListView songList(MainActivity main) {
        AbsListView list = (AbsListView) main.findViewById(R.id.discovery_playlist_songList);
        // Returning null for a missing or hidden list keeps the waits polling.
        return list != null && list.isShown() ? list : null;
    }

    static DragSortListView openMyPlaylist(MainActivity main, int songs) {
        main.findViewById(R.id.topmenu_myplaylist_container).performClick();
        DragSortListView list = (DragSortListView) main.findViewById(R.id.fragment_myPlaylist_songs);
        // The count includes header views: with one header, three songs mean four children.
        Host.waitUntil("My Playlist's songs", () -> list.isShown() && list.getChildCount() == songs + list.getHeaderViewsCount());
        return list;
    }

    static View songRow(DragSortListView list, int position) {
        // Converts an adapter position to a child index as position plus headers minus the first
        // visible position, so position 0 with one header and no scrolling is child 1.
        View row = list.getChildAt(position + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
        // findViewById also matches the view itself; a child that contains no myPlaylist_song view
        // is treated as a wrapper, and its first child is returned instead.
        return row instanceof ViewGroup && row.findViewById(R.id.myPlaylist_song) == null ? ((ViewGroup) row).getChildAt(0) : row;
    }

    static void waitForQueen(String email, Long... ids) {
        List<Long> expected = Arrays.asList(ids);
        // List equality checks order and length, so ids must be given in the playlist's stored
        // order.
        Host.waitUntil("Queen's playlist " + expected, () -> QueenServer.userPlaylist(StandIns.userIdFor(email)).equals(expected));
    }

    private static Button loginButton(MainActivity main) {
        return findButton(main.findViewById(android.R.id.content), main.getString(R.string.notLoggedInDialog_button_login));
    }

    private static Button findButton(View view, String text) {
        // Searches depth-first in pre-order: a shown Button whose text equals the label is
        // returned before any later sibling is tried.
        if (view instanceof Button && view.isShown() && text.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        // The instanceof test in the loop condition skips the loop for leaf views.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = findButton(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static byte[] decrypt(long id, String path, byte[] key) throws Exception {
        // decryptSong returns the path of the decrypted file, and the file's whole content is read
        // into memory.
        return Files.readAllBytes(new File(DecryptingHelper.decryptSong(RuntimeEnvironment.getApplication(), logger(), id, path, key)).toPath());
    }

    static IAndroidLogger logger() {
        return MainApplication.getMainApplication().getSettingsManager().getLogger();
    }
}
