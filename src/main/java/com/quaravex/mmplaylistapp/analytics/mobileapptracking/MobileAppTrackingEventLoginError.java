/*
 * Row for a failed login, named by LOGIN_ERROR, with no parameters added.
 */
package com.quaravex.mmplaylistapp.analytics.mobileapptracking;

public class MobileAppTrackingEventLoginError extends MobileAppTrackingEventBase {

    public MobileAppTrackingEventLoginError() {
        super(MobileAppTrackingEvent.LOGIN_ERROR.getEventName());
    }

}
