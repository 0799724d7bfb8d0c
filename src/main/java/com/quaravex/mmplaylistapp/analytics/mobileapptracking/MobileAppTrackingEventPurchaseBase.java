/*
 * Stores a non-null subscription type id under PARAM_SUBSCRIPTION_TYPE_ID, which the plugin turns
 * into one MATEventItem; a null id adds nothing.
 */
package com.quaravex.mmplaylistapp.analytics.mobileapptracking;

public abstract class MobileAppTrackingEventPurchaseBase extends MobileAppTrackingEventBase {

    public MobileAppTrackingEventPurchaseBase(String eventName, String subscriptionTypeId) {
        super(eventName);
        if (subscriptionTypeId != null) {
            getParameters().put(PARAM_SUBSCRIPTION_TYPE_ID, subscriptionTypeId);
        }
    }
}
