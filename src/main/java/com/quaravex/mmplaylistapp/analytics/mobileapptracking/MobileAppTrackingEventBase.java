/*
 * Common base for MobileAppTracking rows: sets the MOBILE_APP_TRACKING type and stores the event
 * name that the plugin turns into the MATEvent name.
 */
package com.quaravex.mmplaylistapp.analytics.mobileapptracking;

import com.quaravex.mmplaylistapp.analytics.AnalyticsData;
import com.quaravex.mmplaylistapp.analytics.AnalyticsHandlerType;

public abstract class MobileAppTrackingEventBase extends AnalyticsData {

    public static final String PARAM_SUBSCRIPTION_TYPE_ID = "subscriptionTypeId";

    public MobileAppTrackingEventBase(String eventName) {
        setType(AnalyticsHandlerType.MOBILE_APP_TRACKING);
        setEvent(eventName);
    }

}
