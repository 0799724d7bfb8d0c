/*
 * Login and purchase milestones, each mapped to the lowercase name that the event row classes pass
 * on and the plugin uses as the MATEvent name.
 */
package com.quaravex.mmplaylistapp.analytics.mobileapptracking;

public enum MobileAppTrackingEvent {
    LOGIN_INITIATED("login_initiated"),
    LOGIN("login"),
    LOGIN_CANCELLED("login_cancelled"),
    LOGIN_ERROR("login_error"),

    PURCHASE_INITIATED("purchase_initiated"),
    PURCHASE("purchase"),
    PURCHASE_CANCELLED("purchase_cancelled"),
    PURCHASE_ERROR("purchase_error"),
    PURCHASE_ALREADY_SUBSCRIBED("purchase_already_subscribed");

    private String mEventName;

    public String getEventName() {
        return mEventName;
    }

    MobileAppTrackingEvent(String eventName) {
        mEventName = eventName;
    }
}
