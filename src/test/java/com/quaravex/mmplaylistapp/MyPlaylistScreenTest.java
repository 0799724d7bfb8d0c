package com.quaravex.mmplaylistapp;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.mobeta.android.dslv.DragSortListView;
import com.quaravex.mmplaylistapp.adapters.MyPlaylistListViewAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import standins.PlaceboServer;
import standins.QueenServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The My Playlist screen and its mix cover. Its own JVM: the app's static managers of an earlier login
 * in the same JVM would download and refresh as well.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class MyPlaylistScreenTest {

    @Test
    public void myPlaylistScreenShowsMixCoverReordersRemovesWithUndoAndLimitsCapacity() throws Exception {
        MainActivity main = MyPlaylistTest.startSubscribedAndLogIn("screen@example.com").get();
        MyPlaylistTest.openPlaylist(main, 0);
        // Saving the first playlist should put its songs 101, 103 and 105 into the user's
        // playlist.
        main.findViewById(R.id.discovery_playlist_header_save).performClick();
        MyPlaylistTest.waitForQueen("screen@example.com", 101L, 103L, 105L);
        DragSortListView list = MyPlaylistTest.openMyPlaylist(main, 3);
        // The header's cover is the mix of the songs' releases, asked for with a valid digest.
        Host.waitUntil("the mix cover", () -> PlaceboServer.mixImageRequests().contains("801,802,802"));
        MyPlaylistListViewAdapter adapter = (MyPlaylistListViewAdapter) list.getInputAdapter();
        // Moves the first song to the third place: 101, 103, 105 becomes 103, 105, 101.
        adapter.drop(0, 2);
        MyPlaylistTest.waitForQueen("screen@example.com", 103L, 105L, 101L);
        // Kept before swiping, so the same row view is checked after Undo.
        View row = MyPlaylistTest.songRow(list, 0);
        swipe(main, list, 0);
        // The swiped row keeps its height, showing Undo and Delete in its place.
        Host.waitUntil("undo and delete", () -> row.findViewById(R.id.myPlaylist_song_removeLayout).isShown()
                && row.getHeight() >= row.findViewById(R.id.myPlaylist_song).getHeight());
        row.findViewById(R.id.button_undo).performClick();
        assertTrue(row.findViewById(R.id.myPlaylist_song_normalLayout).isShown());
        Host.settle(500);
        assertEquals(Arrays.asList(103L, 105L, 101L), QueenServer.userPlaylist("screen_example_com"));
        swipe(main, list, 0);
        Host.waitUntil("undo and delete", () -> MyPlaylistTest.songRow(list, 0).findViewById(R.id.myPlaylist_song_removeLayout).isShown());
        // Looked up again because the list may have rebound its rows.
        MyPlaylistTest.songRow(list, 0).findViewById(R.id.button_delete).performClick();
        MyPlaylistTest.waitForQueen("screen@example.com", 105L, 101L);
        // Capacity, as the view model builds the adapter: songs past it sit below a divider and only offer the upgrade.
        MyPlaylistListViewAdapter limited = new MyPlaylistListViewAdapter(main, MainApplication.getMainApplication().getSettingsManager(),
                list, adapter.getSongs(), 1);
        assertEquals(3, limited.getCount());
        assertNull(limited.getItem(1));
        assertFalse(limited.isEnabled(1));
        // The song past capacity only offers the upgrade dialog.
        limited.getView(2, null, list).findViewById(R.id.myPlaylist_song_normalLayout).performClick();
        AlertDialog upgrade = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(upgrade.isShowing());
        assertEquals(main.getString(R.string.upgradeSubscriptionDialog_message), shadowOf(upgrade).getMessage().toString());
    }

    /** A finger swipes the row sideways from its handle column, the list's fling handle. */
    private static void swipe(MainActivity main, DragSortListView list, int position) {
        View handle = MyPlaylistTest.songRow(list, position).findViewById(R.id.my_playlist_song_dragHandle_container);
        int[] at = new int[2];
        handle.getLocationOnScreen(at);
        float x = at[0] + handle.getWidth() / 2f;
        float y = at[1] + handle.getHeight() / 2f;
        View window = main.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        // The events go through the window with screen coordinates, so the list gets them by
        // normal dispatch, as from a finger.
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Moves 30 px to the left every 10 ms, 300 px in all, where the finger lifts.
            window.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * 30, y, 0));
        }
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x - 300, y, 0));
    }
}
