/*
 * Builds the Queen analytics record for a removed track, carrying only the ticket. During
 * conversion the plugin sets usage and maxUsage to 0, the playlist key to "MyTracks", the trigger
 * to null and offline to false.
 */
package com.quaravex.mmplaylistapp.analytics.queen;

import com.quaravex.mmplaylistapp.analytics.AnalyticsData;
import com.quaravex.mmplaylistapp.analytics.AnalyticsHandlerType;

import java.util.HashMap;
import java.util.Map;

public class QueenAnalyticsEventTrackRemoved extends AnalyticsData {
    public QueenAnalyticsEventTrackRemoved(String ticket) {

        setType(AnalyticsHandlerType.QUEEN);
        setAction(QueenAnalyticsPlugin.QUEEN_ARTICLE_REPORT_ACTION);
        setEvent(QueenAnalyticsPlugin.QUEEN_ARTICLE_REPORT_EVENTS.removed.toString());

        Map<String, Object> params = new HashMap<>();
        params.put(QueenAnalyticsPlugin.QUEEN_ARTICLE_REPORT_TICKET, ticket);

        setParameters(params);
    }
}
