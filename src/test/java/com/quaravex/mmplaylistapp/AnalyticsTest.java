package com.quaravex.mmplaylistapp;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;

import com.quaravex.mmplaylistapp.analytics.google.GoogleAnalyticsEventTrack;
import com.quaravex.mmplaylistapp.analytics.google.GoogleAnalyticsPageViewTrack;
import com.quaravex.mmplaylistapp.analytics.mobileapptracking.MobileAppTrackingEventPurchase;
import com.quaravex.mmplaylistapp.analytics.queen.QueenAnalyticsEventTrackDownloaded;
import com.quaravex.mmplaylistapp.analytics.queen.QueenAnalyticsEventTrackListened;
import com.quaravex.mmplaylistapp.analytics.queen.QueenAnalyticsEventTrackRemoved;
import com.quaravex.mmplaylistapp.utils.AndroidUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import standins.QueenServer;
import standins.StandIns;

import static com.quaravex.mmplaylistapp.BillingTest.settings;
import static org.junit.Assert.assertEquals;

/**
 * Job 29: the analytics messages that the player (listened) and MyTracksManager (downloaded,
 * removed) send to the app's AnalyticsHandler reach Queen through QueenAnalyticsPlugin and its
 * database; the Google and MobileAppTracking messages are dispatched to their plugins.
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
        Host.waitUntil("the sent reports removed from the database", () -> stored() == 0);
    }

    @Test
    public void reportFailingWhileQueenIsDownIsSentLater() throws Exception {
        Host.start();
        QueenServer.stop();
        send(50, new QueenAnalyticsEventTrackRemoved("ticket-later"));
        Host.waitUntil("the report stored", () -> stored() == 1);
        Host.settle(1500);
        assertEquals(1, stored());

        QueenServer.start(StandIns.QUEEN_PORT);
        // The device announces its network again.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.waitUntil("the report at Queen", () -> !QueenServer.reports().isEmpty());
        assertEquals("ticket-later", QueenServer.reports().get(0).ticket);
        Host.waitUntil("the report removed from the database", () -> stored() == 0);
    }

    @Test
    public void otherAnalyticsMessagesAreDispatched() throws Exception {
        Host.start();
        Map<String, Object> event = new HashMap<>();
        event.put("&ec", "be_action");
        event.put("&ea", "lcm_response");
        event.put("&el", "login_successful");
        send(10, null);
        send(51, new GoogleAnalyticsPageViewTrack("Settings"));
        send(51, new GoogleAnalyticsEventTrack(event));
        send(51, new MobileAppTrackingEventPurchase("standin_premium_monthly"));
        send(11, null);
        Host.settle(500);
    }

    private static void send(int what, Object data) {
        Handler handler = settings().getAnalyticsHandler();
        if (data == null) {
            handler.sendEmptyMessage(what);
        } else {
            AndroidUtils.sendHandlerMessage(settings().getLogger(), handler, what, data);
        }
    }

    private static long stored() {
        return settings().getDaoSession().getSongAnalyticsEntryDao().count();
    }
}
