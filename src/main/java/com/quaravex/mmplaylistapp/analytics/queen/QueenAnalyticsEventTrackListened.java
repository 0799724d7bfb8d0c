/*
 * Builds the Queen analytics record for a listened track. It carries the full parameter set: the
 * ticket, the maximum and current usage, the playlist key, the trigger and the offline flag.
 * QueenAnalyticsPlugin reads these back by the same key constants when it turns the record into a
 * database row.
 */
package com.quaravex.mmplaylistapp.analytics.queen;

import com.quaravex.mmplaylistapp.analytics.AnalyticsData;
import com.quaravex.mmplaylistapp.analytics.AnalyticsHandlerType;

import java.util.HashMap;
import java.util.Map;

public class QueenAnalyticsEventTrackListened extends AnalyticsData {
    public QueenAnalyticsEventTrackListened(String ticket, int maxusage, int usage, String playlistKey, String trigger, boolean offline) {

        setType(AnalyticsHandlerType.QUEEN);
        setAction(QueenAnalyticsPlugin.QUEEN_ARTICLE_REPORT_ACTION);
        setEvent(QueenAnalyticsPlugin.QUEEN_ARTICLE_REPORT_EVENTS.listened.toString());

        Map<String, Object> params = new HashMap<>();
        params.put(QueenAnalyticsPlugin.QUEEN_ARTICLE_REPORT_TICKET, ticket);
        // The counts are boxed as Integer, and the plugin unboxes them with an (int) cast, so
        // these keys must keep holding integers.
        params.put(QueenAnalyticsPlugin.QUEEN_ARTICLE_REPORT_MAXUSAGE, maxusage);
        params.put(QueenAnalyticsPlugin.QUEEN_ARTICLE_REPORT_USAGE, usage);
        params.put(QueenAnalyticsPlugin.QUEEN_ARTICLE_PLAYLIST_KEY, playlistKey);
        params.put(QueenAnalyticsPlugin.QUEEN_ARTICLE_TRIGGER, trigger);
        // The plugin reads this back through toString().equals("true"), so a boxed true gives
        // offline = true.
        params.put(QueenAnalyticsPlugin.QUEEN_ARTICLE_OFFLINE, offline);

        setParameters(params);
    }
}
