/*
 * Checks the download path of My Playlist and the second, failing path of the download service.
 * After a subscriber saves a whole playlist, MyTracksManager must cache three entries, each with
 * file status 2 and a base64 key that decrypts its file back to QueenServer's song bytes. The
 * first test then checks the row's look, playback from a decoded copy, the Status screen's
 * summary, and the removal of that copy when the activity stops. It reuses MyPlaylistTest's static
 * steps. The second test runs DownloadSongService directly for an id QueenServer lacks and reads
 * the last bundle sent to its ResultReceiver.
 */
package com.quaravex.mmplaylistapp;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;
import com.quaravex.mmplaylistapp.helpers.DecryptingHelper;
import com.quaravex.mmplaylistapp.managers.DownloadSongService;
import com.quaravex.mmplaylistapp.managers.DownloadSongServiceProgressReceiver;
import com.quaravex.mmplaylistapp.managers.MyTracksManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import standins.QueenServer;
import standins.StandIns;

import static com.quaravex.mmplaylistapp.MyPlaylistTest.decrypt;
import static com.quaravex.mmplaylistapp.MyPlaylistTest.logger;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * My Playlist's songs are downloaded with the key exchange and RC4, and played offline from
 * decoded copies. Its own JVM: the app's static managers of an earlier test would download as well.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class OfflineTest {
    /**
     * Base URL of QueenServer; the failing download builds its URL from it.
     */
    private static final String QUEEN = "http://localhost:" + StandIns.QUEEN_PORT;

    @Test
    public void downloadsMyPlaylistEncryptedAndPlaysItOffline() throws Exception {
        ActivityController<? extends MainActivity> controller = MyPlaylistTest.startSubscribedAndLogIn("download@example.com");
        MainActivity main = controller.get();
        MyPlaylistTest.openPlaylist(main, 0);
        main.findViewById(R.id.discovery_playlist_header_save).performClick();
        MyPlaylistTest.waitForQueen("download@example.com", 101L, 103L, 105L);
        DragSortListView list = MyPlaylistTest.openMyPlaylist(main, 3);
        MyTracksManager tracks = MainApplication.getMainApplication().getSettingsManager().getMyTracksManager();
        // The cache is a map keyed by song id, and it must hold exactly the three saved songs.
        Host.waitUntil("three downloads", () -> tracks.getCachedMyPlaylistDatabaseEntries().size() == 3);
        for (long id : new long[] {101L, 103L, 105L}) {
            QueenMyPlaylistEntryFile file = tracks.getCachedMyPlaylistDatabaseEntries().get(id);
            assertEquals(2, (int) file.getMFileStatus());
            // The stored key is base64, and the MIME decoder skips line breaks; decrypting each
            // downloaded file must give back QueenServer's exact bytes for that song.
            assertArrayEquals(QueenServer.songBytes(id), decrypt(id, file.getMFileName(), Base64.getMimeDecoder().decode(file.getMKeyDH())));
        }
        // Row 0 is counted after the header views; an invisible progress bar marks its download as
        // finished in the UI.
        Host.waitUntil("the progress bar to end", () -> MyPlaylistTest.songRow(list, 0).findViewById(R.id.download_progress_bar).getVisibility() == View.INVISIBLE);
        View row = MyPlaylistTest.songRow(list, 0);
        assertEquals(main.getResources().getColor(R.color.myTracks_song_title_downloaded), ((TextView) row.findViewById(R.id.title)).getCurrentTextColor());
        // A tap plays the downloaded file, decoded to the cache; leaving the app wipes the decoded copy.
        row.findViewById(R.id.myPlaylist_song_normalLayout).performClick();
        // Waits until the playlist player is on song 101 and its decoded copy exists, so that the
        // copy can be read below.
        Host.waitUntil("playing 101", () -> Host.sPlayerService.getPlaylistPlayerCurrentPlayingSongId() == 101L
                && DecryptingHelper.findDecodedMyPlaylistSong(main, logger(), 101L) != null);
        assertArrayEquals(QueenServer.songBytes(101L), Files.readAllBytes(new File(DecryptingHelper.findDecodedMyPlaylistSong(main, logger(), 101L)).toPath()));
        // The Status screen counts and names the downloaded songs.
        main.findViewById(R.id.topmenu_appicon_container).performClick();
        // The first text must read like "3 101.mp4, 103.mp4, 105.mp4": the count, then three names
        // of ids 101, 103 or 105 with any extension and optional comma separators, in any order.
        Host.waitUntil("the downloads on the Status screen", () -> main.findViewById(R.id.fragment_status_downloads) != null
                && Host.texts(main.findViewById(R.id.fragment_status_downloads)).get(0).matches("3 (10[135]\\.\\w+(, )?){3}"));
        // Pausing and then stopping the activity must remove the decoded copy, so the lookup then
        // returns null.
        controller.pause().stop();
        assertNull(DecryptingHelper.findDecodedMyPlaylistSong(main, logger(), 101L));
    }

    @Test
    public void failedDownloadReportsAnErrorAndNoKey() throws Exception {
        // Runs only Host setup; no activity is launched, and the service is driven directly.
        Host.prepare();
        // A download of a file the server does not have ends with the error status and no valid key.
        Bundle[] last = new Bundle[1];
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DownloadSongService.class)
                .putExtra("url", QUEEN + "/file/download/999?ticket=t").putExtra("article_id", 999L)
                .putExtra("filename", new File(RuntimeEnvironment.getApplication().getCacheDir(), "999.mp4").getPath())
                .putExtra("receiver", new ResultReceiver(null) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        // Each report overwrites the previous one, so only the final bundle is
                        // checked.
                        last[0] = resultData;
                    }
                });
        // Creates the IntentService and handles this one intent on the test thread.
        Robolectric.buildIntentService(DownloadSongService.class, intent).create().handleIntent();
        assertEquals(DownloadSongServiceProgressReceiver.STATUS_DOWNLOAD_ERROR, last[0].getInt(DownloadSongServiceProgressReceiver.BUNDLE_KEY_PROGRESS));
        assertEquals(DownloadSongServiceProgressReceiver.DECRYPTION_KEY_NOT_VALID, last[0].getString(DownloadSongServiceProgressReceiver.BUNDLE_KEY_DECRYPTION_KEY_BASE64));
    }
}
