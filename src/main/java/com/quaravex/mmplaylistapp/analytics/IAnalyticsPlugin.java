/*
 * Lifecycle and tracking calls shared by the analytics backends; both plugins here ignore track
 * calls until init has run.
 */
package com.quaravex.mmplaylistapp.analytics;

import com.quaravex.mmplaylistapp.managers.SettingsManager;

public interface IAnalyticsPlugin {
    void init(SettingsManager pManager);
    void deInit();
    void startTracking();
    void stopTracking();
    void trackAction(AnalyticsData pData);
    void trackEvent(AnalyticsData pData);
}
