/*
 * Row for a completed purchase; the no-argument constructor passes a null id, so no event item is
 * attached.
 */
package com.quaravex.mmplaylistapp.analytics.mobileapptracking;

public class MobileAppTrackingEventPurchase extends MobileAppTrackingEventPurchaseBase {

    public MobileAppTrackingEventPurchase() {
        this(null);
    }

    public MobileAppTrackingEventPurchase(String subscriptionTypeId) {
        super(MobileAppTrackingEvent.PURCHASE.getEventName(), subscriptionTypeId);
    }
}
