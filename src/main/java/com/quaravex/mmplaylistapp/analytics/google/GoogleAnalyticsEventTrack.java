/*
 * Builds Google-targeted event rows whose map holds category, action and label under "&ec", "&ea"
 * and "&el", the keys GoogleAnalyticsPlugin.trackAction reads; createLogout fills them for a
 * logout.
 */
package com.quaravex.mmplaylistapp.analytics.google;

import com.quaravex.mmplaylistapp.analytics.AnalyticsData;
import com.quaravex.mmplaylistapp.analytics.AnalyticsHandlerType;

import java.util.HashMap;
import java.util.Map;

public class GoogleAnalyticsEventTrack extends AnalyticsData {
    public static GoogleAnalyticsEventTrack createLogout() {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("&ec", "client_action");
        parameters.put("&ea", "lcm_response");
        parameters.put("&el", "logout");
        return new GoogleAnalyticsEventTrack(parameters);
    }

    public GoogleAnalyticsEventTrack(Map<String, Object> parameters) {
        setType(AnalyticsHandlerType.GOOGLE);
        // The map must contain "&el"; without it get returns null and toString throws
        // NullPointerException.
        setAction(parameters.get("&el").toString());
        setParameters(parameters);
    }
}
