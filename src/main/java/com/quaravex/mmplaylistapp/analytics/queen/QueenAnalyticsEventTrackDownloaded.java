/*
 * Builds the Queen analytics record for a downloaded track. It uses the QUEEN handler type, the
 * shared article-report action and the "downloaded" event. QueenAnalyticsPlugin later converts its
 * ticket and playlist key into a stored row and sets both usage counts to 0.
 */
package com.quaravex.mmplaylistapp.analytics.queen;

import com.quaravex.mmplaylistapp.analytics.AnalyticsData;
import com.quaravex.mmplaylistapp.analytics.AnalyticsHandlerType;

import java.util.HashMap;
import java.util.Map;

public class QueenAnalyticsEventTrackDownloaded extends AnalyticsData {
    public QueenAnalyticsEventTrackDownloaded(String ticket, String playlistKey) {

        setType(AnalyticsHandlerType.QUEEN);
        setAction(QueenAnalyticsPlugin.QUEEN_ARTICLE_REPORT_ACTION);
        setEvent(QueenAnalyticsPlugin.QUEEN_ARTICLE_REPORT_EVENTS.downloaded.toString());

        Map<String, Object> params = new HashMap<>();
        params.put(QueenAnalyticsPlugin.QUEEN_ARTICLE_REPORT_TICKET, ticket);
        // A null or empty playlist key is replaced by "MyTracks" when the plugin converts this
        // record.
        params.put(QueenAnalyticsPlugin.QUEEN_ARTICLE_PLAYLIST_KEY, playlistKey);

        setParameters(params);
    }
}
