/*
 * Sends analytics rows to Google Analytics through a Tracker obtained in init for the api key
 * given to the constructor. Event rows put the value stored under the row's event key on the
 * tracker, then send an app-view hit. Action rows send an event hit built from the "&ec", "&ea"
 * and "&el" parameters. Both track methods do nothing before init creates a tracker, after deInit,
 * or while the usage-statistics preference is off.
 */
package com.quaravex.mmplaylistapp.analytics.google;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.quaravex.mmplaylistapp.analytics.AnalyticsData;
import com.quaravex.mmplaylistapp.analytics.IAnalyticsPlugin;
import com.quaravex.mmplaylistapp.managers.SettingsManager;
import com.quaravex.mmplaylistapp.managers.SharedPreferencesManager;

public class GoogleAnalyticsPlugin implements IAnalyticsPlugin {
    private SettingsManager mSettingsManager;
    private Tracker mTracker = null;
    private boolean isInitialized = false;
    private String mGoogleAnalyticsApiKey;

    public GoogleAnalyticsPlugin(String googleAnalyticsApiKey) {
        mGoogleAnalyticsApiKey = googleAnalyticsApiKey;
    }

    @Override
    public void init(SettingsManager pManager) {
        mSettingsManager = pManager;
        // A tracker is created once per init/deInit cycle and only for a non-empty key; a repeated
        // init while initialised reaches the last branch and just logs, and an empty key with no
        // tracker logs a warning.
        if (mGoogleAnalyticsApiKey.equals("") == false && isInitialized == false) {
            mSettingsManager.getLogger().debug("initializing with api key");
            mTracker = GoogleAnalytics.getInstance(mSettingsManager.getContext()).getTracker(mGoogleAnalyticsApiKey);
            isInitialized = true;
        } else if (mTracker == null) {
            mSettingsManager.getLogger().warning("no tracker, no api key - no tracking!");
        } else {
            mSettingsManager.getLogger().debug("initTracking");
        }
    }

    @Override
    public void deInit() {
        if (isInitialized) {
            mSettingsManager.getLogger().debug("deInitTracking");
            mTracker = null;
            isInitialized = false;
        }
    }

    @Override
    public void startTracking() {
    }

    @Override
    public void stopTracking() {
    }

    @Override
    public void trackEvent(AnalyticsData pData) {
        if (mTracker != null && isInitialized && SharedPreferencesManager.getInstance().loadEnableUsageStatistics()) {
            mSettingsManager.getLogger().debug("track " + pData.getParameters().get(pData.getEvent()));
            // The cast expects a String value; a page-view row stores the page name under its
            // "&cd" event key.
            mTracker.set(pData.getEvent(), (String) pData.getParameters().get(pData.getEvent()));
            // This screen name value will remain set on the tracker and sent with all hits.
            mTracker.send(MapBuilder.createAppView().build());
        }
    }

    @Override
    public void trackAction(AnalyticsData pData) {
        if (mTracker != null && isInitialized && SharedPreferencesManager.getInstance().loadEnableUsageStatistics()) {
            mSettingsManager.getLogger().debug("track " + pData.getAction());
            // All three parameters must be present or toString throws; the event value argument is
            // passed as null.
            mTracker.send(MapBuilder.createEvent(pData.getParameters().get("&ec").toString(), pData.getParameters().get("&ea").toString(), pData.getParameters().get("&el").toString(), null).build());
        }
    }
}
