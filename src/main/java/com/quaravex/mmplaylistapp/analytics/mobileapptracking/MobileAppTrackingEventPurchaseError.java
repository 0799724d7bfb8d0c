/*
 * Row for a failed purchase; the no-argument constructor passes a null id, so the plugin attaches
 * no event item.
 */
package com.quaravex.mmplaylistapp.analytics.mobileapptracking;

public class MobileAppTrackingEventPurchaseError extends MobileAppTrackingEventPurchaseBase {

    public MobileAppTrackingEventPurchaseError() {
        this(null);
    }

    public MobileAppTrackingEventPurchaseError(String subscriptionTypeId) {
        super(MobileAppTrackingEvent.PURCHASE_ERROR.getEventName(), subscriptionTypeId);
    }

}
