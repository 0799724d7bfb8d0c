/*
 * Builds a Google-targeted screen-view row: the event field holds the key "&cd" and the map stores
 * the page under it, so GoogleAnalyticsPlugin.trackEvent finds the page by event name.
 */
package com.quaravex.mmplaylistapp.analytics.google;

import com.quaravex.mmplaylistapp.analytics.AnalyticsData;
import com.quaravex.mmplaylistapp.analytics.AnalyticsHandlerType;

import java.util.HashMap;
import java.util.Map;

public class GoogleAnalyticsPageViewTrack extends AnalyticsData {
    public GoogleAnalyticsPageViewTrack(String page) {
        setType(AnalyticsHandlerType.GOOGLE);
        setEvent("&cd");
        Map<String, Object> map = new HashMap<>();
        map.put("&cd", page);
        setParameters(map);
    }
}
