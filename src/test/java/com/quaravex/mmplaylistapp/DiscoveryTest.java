package com.quaravex.mmplaylistapp;

import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaravex.mmplaylistapp.analytics.AnalyticsData;
import com.quaravex.mmplaylistapp.analytics.AnalyticsHandlerType;
import com.quaravex.mmplaylistapp.analytics.IAnalyticsPlugin;
import com.quaravex.mmplaylistapp.apis.queen.QueenApiManager;
import com.quaravex.mmplaylistapp.handlers.AnalyticsHandler;
import com.quaravex.mmplaylistapp.managers.SettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standins.QueenServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The playlist overview grid and a playlist's song list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class DiscoveryTest {

    @Test
    public void tapOnTileOpensThatPlaylistAndTracksItsPageView() throws Exception {
        MainActivity main = Host.start();
        GridView grid = overview(main);
        // Registered before the tap, so the page view sent when the playlist opens is recorded.
        List<String> pageViews = recordGooglePageViews();
        grid.performItemClick(grid.getChildAt(1), 1, grid.getAdapter().getItemId(1));
        ViewPager pager = (ViewPager) main.findViewById(R.id.discovery_pager);
        Host.waitUntil("the tapped playlist's page", () -> pager.getCurrentItem() == 2);
        // The message prints every recorded page view if the expected one is missing.
        assertTrue(pageViews.toString(), pageViews.contains("Calm-waters"));
        Host.waitUntil("Calm Waters on screen", () -> texts(currentPage(pager)).containsAll(List.of("Calm Waters", "Slow River", "Open Window", "Harbour Lights")));
        // Back from another tab, the playlist that was open shows again.
        main.findViewById(R.id.topmenu_myplaylist_container).performClick();
        // Lets the switch to the other tab finish before switching back.
        Host.settle(500);
        main.findViewById(R.id.topmenu_playlists_container).performClick();
        Host.waitUntil("Calm Waters again", () -> {
            // Looked up again and null-checked, since the pager found before the tab switch need
            // not be the one shown now.
            ViewPager again = (ViewPager) main.findViewById(R.id.discovery_pager);
            return again != null && again.getCurrentItem() == 2 && texts(currentPage(again)).contains("Slow River");
        });
    }

    @Test
    public void newMarkersClearAfterPullToRefreshOfANewerUnchangedCatalog() throws Exception {
        MainActivity main = Host.start();
        GridView grid = overview(main);
        // Each of the three tiles starts with its new marker showing.
        assertEquals(List.of(true, true, true), banderoles(grid));
        assertEquals(3, QueenApiManager.getInstance().getQueenDaoManager().loadPlaylists().toBlocking().first().getQueenPlaylists().length);

        QueenServer.sPlaylistsLastModified = QueenServer.sPlaylistsLastModified.plusSeconds(60);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.findViewById(R.id.discovery_overview_playlistGridSwipeRefresh);
        pullDown(swipe);
        // Also waits for the spinner to stop, so the refresh has finished before the markers
        // count.
        Host.waitUntil("refreshed markers", () -> banderoles(grid).equals(List.of(false, false, false)) && !swipe.isRefreshing());
    }

    @Test
    public void playlistPageShowsSongsSizeDurationAndBlurredHeader() throws Exception {
        MainActivity main = Host.start();
        GridView grid = overview(main);
        grid.performItemClick(grid.getChildAt(2), 2, grid.getAdapter().getItemId(2));
        ViewPager pager = (ViewPager) main.findViewById(R.id.discovery_pager);
        Host.waitUntil("Premium Mix's songs", () -> texts(currentPage(pager)).containsAll(
                List.of("Premium Mix", "4 songs | 2 minutes", "Static Bloom", "Last Train", "Morning Drive", "Slow River")));
        // Polled because the header's image is set some time after the songs appear; it counts
        // once it is a BitmapDrawable.
        Host.waitUntil("the blurred header", () -> headerBackground(pager, "Premium Mix") instanceof BitmapDrawable);
    }

    private static View currentPage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            // A page is current when its left edge equals the pager's scroll offset, e.g. a page
            // laid out at left 720 while scrollX is 720.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        // Falls back to the whole pager, whose texts then include every page.
        return pager;
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Only visible text views count, unlike Host.texts. Visibility is checked per view, so
        // children of a hidden group are still visited.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    private static GridView overview(MainActivity main) {
        GridView grid = (GridView) main.findViewById(R.id.discovery_overview_playlistGrid);
        // Three children means all three tiles are laid out.
        Host.waitUntil("the playlist overview", () -> grid.isShown() && grid.getChildCount() == 3);
        return grid;
    }

    /**
     * A finger pulling the grid down from its top. The layout calls its listener when the spinner's
     * view animation ends, which Robolectric does not run: the host delivers that end.
     */
    private static void pullDown(SwipeRefreshLayout view) throws ReflectiveOperationException {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        // Down near the top at y 10, then 20 moves in 30 px steps to y 600, and up at y 600 after
        // 700 ms.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 30; y <= 600; y += 30) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, x, 600, 0));
        // If the layout is not refreshing, the pull fell short and the listener call below would
        // test nothing.
        assertTrue(view.isRefreshing());
        // Reads the private mListener field and calls onRefresh directly, as the end of the
        // spinner's animation would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(view)).onRefresh();
    }

    /** The background image of the open playlist page's header (the view under its title). */
    private static Object headerBackground(ViewPager pager, String title) {
        ArrayList<View> found = new ArrayList<>();
        pager.findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
        for (View text : found) {
            // The header is three parents up from the title text. A match without a grandparent or
            // without an ImageView as the header's first child is skipped, and null is returned
            // when no match fits.
            View header = (View) text.getParent().getParent().getParent();
            if (header.getParent() != null && header.getParent().getParent() != null && header instanceof ViewGroup
                    && ((ViewGroup) header).getChildAt(0) instanceof ImageView) {
                return ((ImageView) ((ViewGroup) header).getChildAt(0)).getDrawable();
            }
        }
        return null;
    }

    private static List<Boolean> banderoles(GridView grid) {
        List<Boolean> shown = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            // One entry per tile, in the grid's child order, true when its banderole is visible.
            shown.add(grid.getChildAt(i).findViewById(R.id.discovery_overview_playlistGrid_item_banderole).getVisibility() == View.VISIBLE);
        }
        return shown;
    }

    /** Analytics is a host: a plugin in the Google one's place records the page views the app tracks. */
    private static List<String> recordGooglePageViews() {
        // A synchronized list, so trackEvent's adds and the test's reads can share it across
        // threads.
        List<String> pages = Collections.synchronizedList(new ArrayList<>());
        AnalyticsHandler handler = (AnalyticsHandler) MainApplication.getMainApplication().getSettingsManager().getAnalyticsHandler();
        handler.registerPlugin(AnalyticsHandlerType.GOOGLE, new IAnalyticsPlugin() {
            public void init(SettingsManager manager) { }
            public void deInit() { }
            public void startTracking() { }
            public void stopTracking() { }
            public void trackAction(AnalyticsData data) { }
            public void trackEvent(AnalyticsData data) {
                // Records the parameter stored under the event's own name, such as "Calm-waters"
                // for the opened playlist. The other callbacks do nothing.
                pages.add(String.valueOf(data.getParameters().get(data.getEvent())));
            }
        });
        return pages;
    }
}
