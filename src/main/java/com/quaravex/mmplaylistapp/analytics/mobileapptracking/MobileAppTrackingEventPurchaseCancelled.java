/*
 * Row for a cancelled purchase; the no-argument constructor passes a null id, so the plugin
 * attaches no event item.
 */
package com.quaravex.mmplaylistapp.analytics.mobileapptracking;

public class MobileAppTrackingEventPurchaseCancelled extends MobileAppTrackingEventPurchaseBase {

    public MobileAppTrackingEventPurchaseCancelled() {
        this(null);
    }

    public MobileAppTrackingEventPurchaseCancelled(String subscriptionTypeId) {
        super(MobileAppTrackingEvent.PURCHASE_CANCELLED.getEventName(), subscriptionTypeId);
    }

}
