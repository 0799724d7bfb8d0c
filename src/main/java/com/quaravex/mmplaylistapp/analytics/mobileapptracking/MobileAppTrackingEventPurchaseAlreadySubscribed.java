/*
 * Row for a purchase attempt by an existing subscriber; the no-argument constructor passes a null
 * id, so the plugin attaches no event item.
 */
package com.quaravex.mmplaylistapp.analytics.mobileapptracking;

public class MobileAppTrackingEventPurchaseAlreadySubscribed extends MobileAppTrackingEventPurchaseBase {

    public MobileAppTrackingEventPurchaseAlreadySubscribed() {
        this(null);
    }

    public MobileAppTrackingEventPurchaseAlreadySubscribed(String subscriptionTypeId) {
        super(MobileAppTrackingEvent.PURCHASE_ALREADY_SUBSCRIBED.getEventName(), subscriptionTypeId);
    }

}
