/*
 * Row for a started login, named by LOGIN_INITIATED, with no parameters added.
 */
package com.quaravex.mmplaylistapp.analytics.mobileapptracking;

public class MobileAppTrackingEventLoginInitiated extends MobileAppTrackingEventBase {

    public MobileAppTrackingEventLoginInitiated() {
        super(MobileAppTrackingEvent.LOGIN_INITIATED.getEventName());
    }

}
