/*
 * Row for a cancelled login, named by LOGIN_CANCELLED, with no parameters added.
 */
package com.quaravex.mmplaylistapp.analytics.mobileapptracking;

public class MobileAppTrackingEventLoginCancelled extends MobileAppTrackingEventBase {

    public MobileAppTrackingEventLoginCancelled() {
        super(MobileAppTrackingEvent.LOGIN_CANCELLED.getEventName());
    }

}
