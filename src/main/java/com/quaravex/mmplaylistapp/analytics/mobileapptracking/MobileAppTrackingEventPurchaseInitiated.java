/*
 * Row for a started purchase; the no-argument constructor passes a null id, so the plugin attaches
 * no event item.
 */
package com.quaravex.mmplaylistapp.analytics.mobileapptracking;

public class MobileAppTrackingEventPurchaseInitiated extends MobileAppTrackingEventPurchaseBase {

    public MobileAppTrackingEventPurchaseInitiated() {
        this(null);
    }

    public MobileAppTrackingEventPurchaseInitiated(String subscriptionTypeId) {
        super(MobileAppTrackingEvent.PURCHASE_INITIATED.getEventName(), subscriptionTypeId);
    }

}
