/*
 * Tests playback through Robolectric's ShadowMediaPlayer. Before each test, a media info provider
 * records every stream URL the player looks up and gives a duration only to known QueenServer
 * stream URLs. Each test starts logged out or as a premium subscriber, opens a playlist from the
 * overview grid, taps a row and polls PlaylistMusicPlayerService for its state and current song
 * id. Buttons are found by content description through click, the full player is slid in by
 * drawing frames, and notification buttons are sent as media-button broadcasts to
 * RemoteControlReceiver.
 */
package com.quaravex.mmplaylistapp;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.quaravex.mmplaylistapp.apis.queen.data.QueenPlaylistEntry;
import com.quaravex.mmplaylistapp.interfaces.IPlaylistMusicPlayer;
import com.quaravex.mmplaylistapp.interfaces.ISimpleMusicPlayer;
import com.quaravex.mmplaylistapp.multimedia.PlaylistMusicPlayerService;
import com.quaravex.mmplaylistapp.multimedia.RemoteControlReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standins.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Preview or full stream, shuffle and repeat, the footer player, the full player, and the player service with its notification. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class PlayerTest {
    /**
     * Every URL the player looked up, in order; a source that is not in the table adds null.
     */
    private final List<String> mPlayed = Collections.synchronizedList(new ArrayList<>());
    /**
     * The duration reported for each known stream; the provider reads it at lookup time, so a test
     * can lower it before playback starts.
     */
    private int mSongMillis = 60000;

    @Before
    public void streamsPlayOnTheDevice() {
        // The device's media player plays what the Queen stand-in hands out: http://HOST/file/stream/ID?ticket=tkt-N-ID
        Map<DataSource, String> urls = new HashMap<>();
        // Builds 400 tickets for each of ids 101 to 108, 3200 URLs in all; a ticket number above
        // 400 or another id gets no media info.
        for (int n = 1; n <= 400; n++) {
            for (long id = 101; id <= 108; id++) {
                String url = "http://localhost:" + StandIns.QUEEN_PORT + "/file/stream/" + id + "?ticket=tkt-" + n + "-" + id;
                // The key is the DataSource built from the URL, which is what the provider
                // receives for a player set to that URL.
                urls.put(DataSource.toDataSource(url), url);
            }
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            mPlayed.add(urls.get(source));
            // Unknown sources get null instead of media info.
            return urls.containsKey(source) ? new ShadowMediaPlayer.MediaInfo(mSongMillis, 0) : null;
        });
    }

    @Test
    public void loggedOutUserHearsAPreviewFromTheSinglePlayer() throws Exception {
        // Host.start leaves the user logged out, so a tapped song plays as a preview in the single
        // player.
        MainActivity main = Host.start();
        ListView songs = openPlaylist(main, 0);
        // The second song row after the headers, song 103 in the first playlist.
        songs.getChildAt(songs.getHeaderViewsCount() + 1).performClick();
        PlaylistMusicPlayerService service = Host.sPlayerService;
        Host.waitUntil("the preview", () -> service.getSinglePlayerState() == ISimpleMusicPlayer.PLAYER_STATE.PLAYING);
        assertEquals(103, service.getSinglePlayerCurrentPlayingSongId());
        assertTrue(mPlayed.toString(), mPlayed.get(mPlayed.size() - 1).contains("/file/stream/103?"));
        // The playlist player must not be playing; it may not even have been created.
        assertFalse(service.isPlaylistPlayerCreated() && service.getPlaylistPlayerState().isPlaying());
    }

    @Test
    public void premiumUserStreamsFullSongsAndRepeatDecidesWhatFollows() throws Exception {
        // A 1.5 second song lets the playlist reach its end within the waits.
        mSongMillis = 1500;
        MainActivity main = startPremium("repeat@example.com");
        PlaylistMusicPlayerService service = Host.sPlayerService;
        ListView songs = openPlaylist(main, 0);
        // The third row is song 105, the last song of the first playlist.
        songs.getChildAt(songs.getHeaderViewsCount() + 2).performClick();
        waitPlaying(service, 105);
        assertTrue(mPlayed.get(mPlayed.size() - 1).contains("/file/stream/105?"));
        // no repeat: the last song ends the playlist
        Host.waitUntil("the end", () -> !service.getPlaylistPlayerState().isPlaying());
        // The pause makes sure no further song starts; the current id stays on 105.
        Host.settle(500);
        assertEquals(105, service.getPlaylistPlayerCurrentPlayingSongId());
        openFullPlayer(main);
        // The first Repeat tap gives SINGLE, the second, below, gives PLAYLIST.
        click(main, "Repeat");
        assertEquals(IPlaylistMusicPlayer.PLAYER_REPEAT_TYPE.SINGLE, service.getPlaylistPlayerRepeatType());
        click(main, "Play or pause");
        int before = mPlayed.size();
        // The play tap and the single repeat each load a stream, so exactly two new lookups are
        // expected, the second again for 105.
        Host.waitUntil("105 again", () -> mPlayed.size() == before + 2 && mPlayed.get(before + 1).contains("/file/stream/105?"));
        click(main, "Repeat");
        assertEquals(IPlaylistMusicPlayer.PLAYER_REPEAT_TYPE.PLAYLIST, service.getPlaylistPlayerRepeatType());
        // With playlist repeat, the end of 105 wraps around to 101.
        waitPlaying(service, 101);
    }

    @Test
    public void footerAndFullPlayerControlThePlaylistPlayer() throws Exception {
        MainActivity main = startPremium("footer@example.com");
        PlaylistMusicPlayerService service = Host.sPlayerService;
        ListView songs = openPlaylist(main, 0);
        // The first row is 101; Next moves to 103 and Previous back to 101.
        songs.getChildAt(songs.getHeaderViewsCount()).performClick();
        waitPlaying(service, 101);
        click(main, "Next");
        waitPlaying(service, 103);
        click(main, "Previous");
        waitPlaying(service, 101);
        click(main, "Play or pause");
        Host.waitUntil("pause", () -> service.getPlaylistPlayerState() == ISimpleMusicPlayer.PLAYER_STATE.PAUSED);
        openFullPlayer(main);
        assertTrue(Host.visibleTexts(main).contains("Morning Drive"));
        click(main, "Add to or remove from My Playlist");
        // The full player's My Playlist button acts on the current song, 101, and saves it on
        // QueenServer.
        Host.waitUntil("101 in My Playlist", () -> standins.QueenServer.userPlaylist(StandIns.userIdFor("footer@example.com")).contains(101L));
        ArrayList<View> shuffle = new ArrayList<>();
        // Found by visible text, not content description, and the same view is kept because its
        // label flips between "Shuffle off" and "Shuffle on".
        main.findViewById(R.id.main_fullPlayer).findViewsWithText(shuffle, "Shuffle off", View.FIND_VIEWS_WITH_TEXT);
        shuffle.get(0).performClick();
        Host.waitUntil("a shuffled playlist", () -> service.getCurrentPlaylistObservable().toBlocking().first().isShuffled()
                && ((TextView) shuffle.get(0)).getText().toString().equals("Shuffle on"));
        shuffle.get(0).performClick();
        // Turning shuffle off must restore the catalogue order 101, 103, 105.
        Host.waitUntil("the catalogue order back", () -> songIds(service).equals(List.of(101L, 103L, 105L))
                && ((TextView) shuffle.get(0)).getText().toString().equals("Shuffle off"));
        // Back closes the full player first, and the app stays.
        main.onBackPressed();
        // The full player slides out instead of the activity finishing.
        slideFullPlayer(main, false);
        assertFalse(main.isFinishing());
    }

    @Test
    public void footerPlayStopsTheRunningPreview() throws Exception {
        MainActivity main = startPremium("preview@example.com");
        PlaylistMusicPlayerService service = Host.sPlayerService;
        ListView songs = openPlaylist(main, 0);
        songs.getChildAt(songs.getHeaderViewsCount()).performClick();
        waitPlaying(service, 101);
        click(main, "Play or pause");
        Host.waitUntil("pause", () -> service.getPlaylistPlayerState() == ISimpleMusicPlayer.PLAYER_STATE.PAUSED);
        // Premium Mix is restricted for a subscriber without its subscription type: its songs play as previews.
        main.onBackPressed();
        songs = openPlaylist(main, 2);
        songs.getChildAt(songs.getHeaderViewsCount()).performClick();
        Host.waitUntil("the preview", () -> service.getSinglePlayerState() == ISimpleMusicPlayer.PLAYER_STATE.PLAYING);
        // The footer's play resumes the paused playlist player on 101, and the running preview
        // must stop.
        click(main, "Play or pause");
        waitPlaying(service, 101);
        assertFalse(service.getSinglePlayerState().isPlaying());
    }

    @Test
    public void notificationButtonsMoveForwardAndBack() throws Exception {
        MainActivity main = startPremium("notification@example.com");
        PlaylistMusicPlayerService service = Host.sPlayerService;
        // The second playlist plays 104, 107 and 102 in this order, as the media keys below step
        // through it.
        ListView songs = openPlaylist(main, 1);
        songs.getChildAt(songs.getHeaderViewsCount()).performClick();
        waitPlaying(service, 104);
        // The service must have posted a foreground notification once playback runs.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        mediaButton(KeyEvent.KEYCODE_MEDIA_NEXT);
        waitPlaying(service, 107);
        mediaButton(KeyEvent.KEYCODE_MEDIA_NEXT);
        waitPlaying(service, 102);
        mediaButton(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        waitPlaying(service, 107);
        mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        Host.waitUntil("pause", () -> service.getPlaylistPlayerState() == ISimpleMusicPlayer.PLAYER_STATE.PAUSED);
    }

    @Test
    public void premiumUserWithoutLcmSubscriptionOpensPlaylistsAfterComingBack() throws Exception {
        MainActivity main = startPremium("back@example.com");
        // Switching to My Playlist and back must still leave the playlists usable.
        main.findViewById(R.id.topmenu_myplaylist_container).performClick();
        Host.settle(500);
        main.findViewById(R.id.topmenu_playlists_container).performClick();
        ListView songs = openPlaylist(main, 1);
        songs.getChildAt(songs.getHeaderViewsCount()).performClick();
        waitPlaying(Host.sPlayerService, 104);
    }


    /** Started as the launcher does, a Google subscription owned, logged in through the LCM login form. */
    private static MainActivity startPremium(String email) throws Exception {
        return MyPlaylistTest.startSubscribedAndLogIn(email).get();
    }

    private static ListView openPlaylist(MainActivity main, int index) {
        GridView[] shown = new GridView[1];
        // The lambda stores the grid in shown[0] for reuse below, and waits for exactly three
        // playlists in the overview.
        Host.waitUntil("the playlist overview", () -> (shown[0] = (GridView) main.findViewById(R.id.discovery_overview_playlistGrid)) != null
                && shown[0].isShown() && shown[0].getChildCount() == 3);
        GridView grid = shown[0];
        grid.performItemClick(grid.getChildAt(index), index, grid.getAdapter().getItemId(index));
        ViewPager pager = (ViewPager) main.findViewById(R.id.discovery_pager);
        ListView[] list = new ListView[1];
        // Playlist index maps to pager page index + 1, so index 2 waits for page 3; the list then
        // needs at least three rows after its headers for getChildAt(headers + 2).
        Host.waitUntil("the playlist's songs", () -> pager.getCurrentItem() == index + 1
                && (list[0] = songList(pager)) != null && list[0].getChildCount() > list[0].getHeaderViewsCount() + 2);
        return list[0];
    }

    private static ListView songList(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // The pager keeps several pages as children; the one whose left edge equals the scroll
            // offset is on screen, and none matches while a scroll is still under way.
            if (page.getLeft() == pager.getScrollX()) {
                return (ListView) page.findViewById(R.id.discovery_playlist_songList);
            }
        }
        return null;
    }

    private static List<Long> songIds(PlaylistMusicPlayerService service) {
        List<Long> ids = new ArrayList<>();
        // Reads the first value of the current playlist observable; each song is cast to
        // QueenPlaylistEntry to get its id.
        for (Object song : service.getCurrentPlaylistObservable().toBlocking().first().getSongs()) {
            ids.add(((QueenPlaylistEntry) song).getSong().getId());
        }
        return ids;
    }

    private static void waitPlaying(PlaylistMusicPlayerService service, long songId) {
        // Both the playing state and the song id must hold at the same poll.
        Host.waitUntil("song " + songId + " playing", () -> service.getPlaylistPlayerState() == ISimpleMusicPlayer.PLAYER_STATE.PLAYING
                && service.getPlaylistPlayerCurrentPlayingSongId() == songId);
    }

    private static void openFullPlayer(MainActivity main) {
        // show_hide_btn starts the panel's slide; the frames drawn by slideFullPlayer move it.
        main.findViewById(R.id.show_hide_btn).performClick();
        slideFullPlayer(main, true);
    }

    /** The panel slides as the display draws frames (its computeScroll): the host draws them. */
    private static void slideFullPlayer(MainActivity main, boolean visible) {
        View window = main.getWindow().getDecorView();
        // The window must be laid out with a nonzero size, since createBitmap rejects a zero width
        // or height.
        Canvas frame = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        Host.waitUntil("the full player", () -> {
            // Each poll draws one frame, which advances the slide until the panel reaches the
            // wanted state.
            window.draw(frame);
            return main.isFullPlayerVisible() == visible;
        });
    }

    /** Taps the shown button that reads as the given description. */
    private static void click(MainActivity main, String description) {
        ArrayList<View> found = new ArrayList<>();
        // Content description matching is a case-insensitive substring match, so any description
        // containing the text is found; only the first shown one is tapped.
        main.getWindow().getDecorView().findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        for (View view : found) {
            if (view.isShown()) {
                view.performClick();
                // The pause after each tap lets the app react before the test goes on.
                Host.settle(400);
                return;
            }
        }
        throw new AssertionError("no shown button " + description);
    }

    /** A media key press as the notification's button sends it (its PendingIntent's broadcast). */
    private static void mediaButton(int keyCode) {
        Application app = RuntimeEnvironment.getApplication();
        // The explicit class delivers the broadcast to RemoteControlReceiver; only a key-up event
        // is sent.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setClass(app, RemoteControlReceiver.class)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, keyCode)));
    }
}
