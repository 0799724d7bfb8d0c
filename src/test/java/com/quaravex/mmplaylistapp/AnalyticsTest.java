/*
 * Sends one listened, one downloaded and one removed event through the app's AnalyticsHandler,
 * then polls QueenServer's received reports and the SongAnalyticsEntry table. A report matches
 * when its ticket equals the event's ticket string and its body's type field is listened,
 * downloaded or removed; the run ends when the table is empty. With Queen stopped, a single report
 * must stay stored.
 */
package com.quaravex.mmplaylistapp;

import com.quaravex.mmplaylistapp.analytics.queen.QueenAnalyticsEventTrackDownloaded;
import com.quaravex.mmplaylistapp.analytics.queen.QueenAnalyticsEventTrackListened;
import com.quaravex.mmplaylistapp.analytics.queen.QueenAnalyticsEventTrackRemoved;
import com.quaravex.mmplaylistapp.utils.AndroidUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standins.QueenServer;
import standins.StandIns;

import static com.quaravex.mmplaylistapp.BillingTest.settings;
import static org.junit.Assert.assertEquals;

/**
 * The analytics messages that the player (listened) and MyTracksManager (downloaded,
 * removed) send to the app's AnalyticsHandler reach Queen through QueenAnalyticsPlugin and its
 * database, where a report that fails stays.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Test
    public void songReportsReachQueen() throws Exception {
        Host.start();
        send(50, new QueenAnalyticsEventTrackListened("ticket-listened", 30, 25, "standin-hits", "user", false));
        send(50, new QueenAnalyticsEventTrackDownloaded("ticket-downloaded", "standin-hits"));
        send(50, new QueenAnalyticsEventTrackRemoved("ticket-removed"));
        for (String event : new String[]{"listened", "downloaded", "removed"}) {
            Host.waitUntil("the " + event + " report at Queen", () -> QueenServer.reports().stream()
                    .anyMatch(r -> r.ticket.equals("ticket-" + event) && r.body.get("type").getAsString().equals(event)));
        }
        // Zero rows means each delivered report was deleted after sending.
        Host.waitUntil("the sent reports removed from the database", () -> stored() == 0);
    }

    @Test
    public void reportFailingWhileQueenIsDownStaysStored() throws Exception {
        Host.start();
        // The finally block restarts Queen on its port so later tests in the same JVM find it
        // running.
        QueenServer.stop();
        try {
            send(50, new QueenAnalyticsEventTrackRemoved("ticket-later"));
            Host.waitUntil("the report stored", () -> stored() == 1);
            // Settling and asserting again checks that the entry is not dropped while Queen stays
            // down.
            Host.settle(1500);
            assertEquals(1, stored());
        } finally {
            QueenServer.start(StandIns.QUEEN_PORT);
        }
    }

    private static void send(int what, Object data) {
        AndroidUtils.sendHandlerMessage(settings().getLogger(), settings().getAnalyticsHandler(), what, data);
    }

    private static long stored() {
        // Counts the rows in the SongAnalyticsEntry DAO.
        return settings().getDaoSession().getSongAnalyticsEntryDao().count();
    }
}
