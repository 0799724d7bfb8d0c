/*
 * Row for a completed login, named by LOGIN, with no parameters added.
 */
package com.quaravex.mmplaylistapp.analytics.mobileapptracking;

public class MobileAppTrackingEventLogin extends MobileAppTrackingEventBase {

    public MobileAppTrackingEventLogin() {
        super(MobileAppTrackingEvent.LOGIN.getEventName());
    }

}
