package com.quaravex.mmplaylistapp;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 10 (stars add and remove songs and whole playlists, also with little room left), and the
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
        waitForQueen("stars@example.com", 101L);
        songs.getChildAt(1).findViewById(R.id.discovery_playlist_song_save).performClick();
        waitForQueen("stars@example.com");
        main.findViewById(R.id.discovery_playlist_header_save).performClick();
        waitForQueen("stars@example.com", 101L, 103L, 105L);
        main.findViewById(R.id.discovery_playlist_header_save).performClick();
        waitForQueen("stars@example.com");
    }

    @Test
    public void wholePlaylistAddedWithLittleRoomStarsTheSongsThatFit() throws Exception {
        // The user's LCM voucher has no contingent, so the overflow area's five songs fit, and four are saved.
        Host.prepare();
        String user = StandIns.userIdFor("room@example.com");
        LifecycleServer.setSubscriptions(user, "[{\"id\":1,\"typeId\":7001,\"active\":true,\"startDate\":\"2020-01-01T00:00:00.000Z\","
                + "\"title\":\"Premium\",\"contingent\":0,\"attributes\":[{\"key\":\"voucher\",\"value\":\"true\"}]}]");
        QueenServer.setUserPlaylist(user, 104L, 107L, 102L, 101L);
        MainActivity main = Host.launch(MainActivity.class).get();
        Host.logIn(main, "room@example.com");
        Host.waitUntil("premium", () -> ScenarioManager.getInstance().getScenarioCachingObservable().toBlocking().first().isHasPremiumAccess());
        main.findViewById(R.id.topmenu_playlists_container).performClick();
        AbsListView songs = openPlaylist(main, 0);
        ImageView header = (ImageView) main.findViewById(R.id.discovery_playlist_header_save);
        header.performClick();
        // Morning Drive was saved; Paper Planes is added, City at Night does not fit, so the playlist is not saved.
        Host.waitUntil("Paper Planes starred", () -> star(songs.getChildAt(2)) == R.drawable.ic_star_selected);
        assertEquals(R.drawable.ic_star_unselected, star(songs.getChildAt(3)));
        assertEquals(R.drawable.ic_star_playlist_unselected, shadowOf(header.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void loggedOutMyPlaylistOffersAnEnabledLoginThatOpensTheLoginDialog() throws Exception {
        MainActivity main = start(null).get();
        main.findViewById(R.id.topmenu_myplaylist_container).performClick();
        Host.waitUntil("the login button", () -> loginButton(main) != null);
        assertTrue(loginButton(main).isEnabled());
        loginButton(main).performClick();
        Host.waitUntil("the login dialog", () -> main.getFragmentManager().findFragmentByTag("LoginDialog") != null);
    }

    /** The launcher's start; a subscriber's device owns the Google subscription and has the matching licence key. */
    private static ActivityController<? extends MainActivity> start(String subscriber) throws Exception {
        Host.prepare();
        if (subscriber != null) {
            Host.sBilling.addPurchase(LifecycleServer.GOOGLE_SKU, "order-" + subscriber, "token-" + subscriber, System.currentTimeMillis());
        }
        return subscriber != null ? Host.launch(Host.LicensedMainActivity.class) : Host.launch(MainActivity.class);
    }

    /** A Google subscriber logs in from the My Playlist screen. */
    static ActivityController<? extends MainActivity> startSubscribedAndLogIn(String email) throws Exception {
        ActivityController<? extends MainActivity> controller = start(email);
        MainActivity main = controller.get();
        main.findViewById(R.id.topmenu_myplaylist_container).performClick();
        Host.waitUntil("the login button", () -> loginButton(main) != null);
        loginButton(main).performClick();
        Host.submitLogin(main, email);
        Host.waitUntil("the subscription", () -> loginButton(main) == null && LifecycleServer.purchases().stream()
                .anyMatch(purchase -> purchase.get("user").getAsString().equals(StandIns.userIdFor(email)))
                && ScenarioManager.getInstance().getScenarioCachingObservable().toBlocking().first().isHasPremiumAccess());
        main.findViewById(R.id.topmenu_playlists_container).performClick();
        return controller;
    }

    private static int star(View songRow) {
        return shadowOf(((ImageView) songRow.findViewById(R.id.discovery_playlist_song_save)).getDrawable()).getCreatedFromResId();
    }

    static AbsListView openPlaylist(MainActivity main, int position) {
        Host.waitUntil("the playlist overview", () -> main.findViewById(R.id.discovery_overview_playlistGrid) != null
                && main.findViewById(R.id.discovery_overview_playlistGrid).isShown()
                && ((GridView) main.findViewById(R.id.discovery_overview_playlistGrid)).getChildCount() > position);
        GridView grid = (GridView) main.findViewById(R.id.discovery_overview_playlistGrid);
        grid.performItemClick(grid.getChildAt(position), position, grid.getAdapter().getItemId(position));
        Host.waitUntil("the song list", () -> songList(main) != null && songList(main).getChildCount() > 3);
        return songList(main);
    }

    private static AbsListView songList(MainActivity main) {
        AbsListView list = (AbsListView) main.findViewById(R.id.discovery_playlist_songList);
        return list != null && list.isShown() ? list : null;
    }

    static DragSortListView openMyPlaylist(MainActivity main, int songs) {
        main.findViewById(R.id.topmenu_myplaylist_container).performClick();
        DragSortListView list = (DragSortListView) main.findViewById(R.id.fragment_myPlaylist_songs);
        Host.waitUntil("My Playlist's songs", () -> list.isShown() && list.getChildCount() == songs + list.getHeaderViewsCount());
        return list;
    }

    static View songRow(DragSortListView list, int position) {
        View row = list.getChildAt(position + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
        return row instanceof ViewGroup && row.findViewById(R.id.myPlaylist_song) == null ? ((ViewGroup) row).getChildAt(0) : row;
    }

    static void waitForQueen(String email, Long... ids) {
        List<Long> expected = Arrays.asList(ids);
        Host.waitUntil("Queen's playlist " + expected, () -> QueenServer.userPlaylist(StandIns.userIdFor(email)).equals(expected));
    }

    private static Button loginButton(MainActivity main) {
        return findButton(main.findViewById(android.R.id.content), main.getString(R.string.notLoggedInDialog_button_login));
    }

    private static Button findButton(View view, String text) {
        if (view instanceof Button && view.isShown() && text.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = findButton(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static byte[] decrypt(long id, String path, byte[] key) throws Exception {
        return Files.readAllBytes(new File(DecryptingHelper.decryptSong(RuntimeEnvironment.getApplication(), logger(), id, path, key)).toPath());
    }

    static IAndroidLogger logger() {
        return MainApplication.getMainApplication().getSettingsManager().getLogger();
    }
}
