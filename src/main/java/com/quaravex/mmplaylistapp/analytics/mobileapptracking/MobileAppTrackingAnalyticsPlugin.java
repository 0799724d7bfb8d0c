/*
 * Forwards analytics event rows to the MobileAppTracker SDK. The static init decides whether an
 * instance exists and whether events should be tracked; getInstance returns null if it was never
 * called with enabled true. The instance init must then run with a settings manager: it creates
 * the tracker, sets the debug and duplicate options, and registers a listener that logs success
 * and failure payloads in chunks. trackEvent builds an MATEvent named by the row's event and
 * attaches a subscription type id, when present, as one event item; trackAction does nothing.
 */
package com.quaravex.mmplaylistapp.analytics.mobileapptracking;

import android.app.Activity;
import android.content.Context;

import com.alterego.advancedandroidlogger.interfaces.IAndroidLogger;
import com.mobileapptracker.MATEvent;
import com.mobileapptracker.MATEventItem;
import com.mobileapptracker.MATResponse;
import com.mobileapptracker.MobileAppTracker;
import com.quaravex.mmplaylistapp.analytics.AnalyticsData;
import com.quaravex.mmplaylistapp.analytics.IAnalyticsPlugin;
import com.quaravex.mmplaylistapp.managers.SettingsManager;
import com.quaravex.mmplaylistapp.managers.SharedPreferencesManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MobileAppTrackingAnalyticsPlugin implements IAnalyticsPlugin {

    /**
     * Maximum characters per debug log line; longer responses are split across several lines.
     */
    private static final int MAX_LOG_LENGTH = 2000;

    /**
     * True only when the last static init call had both enabled and trackEvents set.
     */
    private static boolean sShellTrackEvents;
    /**
     * Not replaced when static init is called with enabled false, so an instance made by an
     * earlier call stays returned by getInstance.
     */
    private static MobileAppTrackingAnalyticsPlugin sInstance;

    private MobileAppTracker mMobileAppTracker = null;
    private boolean mIsInitialized;
    private Context mAppContext;
    private IAndroidLogger mLogger;

    private String mAdvertiserId;
    private String mConversionKey;
    private boolean mDebugMode;
    private boolean mAllowDuplicates;

    public static MobileAppTrackingAnalyticsPlugin getInstance() {
        return sInstance;
    }

    public static void init(boolean enabled, String advertiserId, String conversionKey, boolean trackEvents, boolean debugMode, boolean allowDuplicates) {
        sShellTrackEvents = enabled && trackEvents;

        if (enabled) {
            sInstance = new MobileAppTrackingAnalyticsPlugin(advertiserId, conversionKey, debugMode, allowDuplicates);
        }
    }

    /**
     * trackEvent does not read this flag; it only reports what static init stored.
     */
    public static boolean shallTrackEvents() {
        return sShellTrackEvents;
    }

    private MobileAppTrackingAnalyticsPlugin(String advertiserId, String conversionKey, boolean debugMode, boolean allowDuplicates) {
        mAdvertiserId = advertiserId;
        mConversionKey = conversionKey;
        mDebugMode = debugMode;
        mAllowDuplicates = allowDuplicates;
    }

    @Override
    public void init(SettingsManager pManager) {
        mAppContext = pManager.getContext();
        mLogger = pManager.getLogger();
        // Replaces any tracker from an earlier call; the listener and options below are applied to
        // this new tracker.
        mMobileAppTracker = MobileAppTracker.init(mAppContext, mAdvertiserId, mConversionKey);
        mMobileAppTracker.setMATResponse(new MATResponse() {
            @Override
            public void enqueuedActionWithRefId(String refId) {
            }

            @Override
            public void didSucceedWithData(JSONObject data) {
                String response = (data == null) ? "null" : data.toString();
                logMobileAppTrackingResponseInChunks("MobileAppTracking success response", response);
            }

            @Override
            public void didFailWithError(JSONObject error) {
                String response = (error == null) ? "null" : error.toString();
                logMobileAppTrackingResponseInChunks("MobileAppTracking failure response", response);
            }

            @Override
            public void didReceiveDeeplink(String deeplink) {
            }
        });
        mMobileAppTracker.setDebugMode(mDebugMode);
        mMobileAppTracker.setAllowDuplicates(mAllowDuplicates);

        // Set only after configuration, so trackEvent cannot fire on a half-configured tracker.
        mIsInitialized = true;
    }

    private void logMobileAppTrackingResponseInChunks(String key, String response) {
        mLogger.debug("TOPS_MAT", key);

        int length = response.length();
        // Example: a 4500-character response gives ceil(2.25) = 3 chunks of 2000, 2000 and 500
        // characters; an empty response gives 0 chunks, so only the key line is logged.
        int chunkCount = (int) Math.ceil(length * 1.0 / MAX_LOG_LENGTH);

        for (int i = 0; i < chunkCount; ++i) {
            int substringStartIndex = i * MAX_LOG_LENGTH;
            // Math.min clamps the final chunk's end to the string length so substring stays in
            // range.
            int substringEndIndex = Math.min((i + 1) * MAX_LOG_LENGTH, length);

            String chunk = response.substring(substringStartIndex, substringEndIndex);
            mLogger.debug("TOPS_MAT", "Chunk " + (i + 1) + "/" + chunkCount + ": " + chunk);
        }
    }

    @Override
    public void deInit() {
    }

    @Override
    public void startTracking() {
    }

    @Override
    public void stopTracking() {
    }

    @Override
    public void trackEvent(AnalyticsData pData) {
        // Skipped until the instance init has run, or while the usage-statistics preference is
        // off.
        if (mMobileAppTracker != null && mIsInitialized && SharedPreferencesManager.getInstance().loadEnableUsageStatistics()) {
            mLogger.debug("track " + pData.getEvent());

            MATEvent matEvent = new MATEvent(pData.getEvent());

            trackEventProcessPurchaseItemInfo(matEvent, pData);

            // Fire event
            mMobileAppTracker.measureEvent(matEvent);
        }
    }

    private void trackEventProcessPurchaseItemInfo(MATEvent matEvent, AnalyticsData pData) {
        // The cast expects a String, which purchase rows store; rows without the entry, such as
        // login rows, are measured with no event items.
        String subscriptionTypeId = (String) pData.getParameters().get(MobileAppTrackingEventBase.PARAM_SUBSCRIPTION_TYPE_ID);
        if (subscriptionTypeId != null) {
            List<MATEventItem> eventItems = new ArrayList<>(1);
            eventItems.add(new MATEventItem(subscriptionTypeId));
            matEvent.withEventItems(eventItems);
        }
    }

    @Override
    public void trackAction(AnalyticsData pData) {
    }

    /**
     * Requires the instance init to have run, since the tracker field is null before it.
     */
    public void setReferralSources(Activity activity) {
        mMobileAppTracker.setReferralSources(activity);
    }

    /**
     * Same precondition: the instance init must have created the tracker first.
     */
    public void measureSession() {
        mMobileAppTracker.measureSession();
    }
}
