package com.quaravex.mmplaylistapp.scenario;

import com.quaravex.mmplaylistapp.apis.lifecycle.data.UserSubscription;
import com.quaravex.mmplaylistapp.subscriptions.google.Purchase;

/**
 * Resolves the scenario for a user who is not logged in, based only on a store purchase.
 */
public class AnonymousGoogleResolutionStrategy implements IScenarioResolutionStrategy {

    @Override
    public Scenario resolve(ISubscription subscriptionType) {
        // The caller must pass a GoogleSubscriptionType; any other ISubscription throws
        // ClassCastException.
        GoogleSubscriptionType googleSubscriptionType = (GoogleSubscriptionType) subscriptionType;
        Purchase googlePurchase = googleSubscriptionType.getGooglePurchase();

        Scenario scenario;

        // check for a google purchase
        if (googlePurchase != null) {
            scenario = Scenario.AnonymousSubscribed;

            UserSubscription mirroredLcmSubscription = googleSubscriptionType.getMirroredLcmSubscription();

            // if the purchase has a mirrored lcm subscription, then display the subscription name using the lcm subscription description
            if (mirroredLcmSubscription != null) {
                scenario.setSubscriptionAreaMessage(mirroredLcmSubscription.getDescription());
            }
            // otherwise if the google purchase has SKU details then display the SKU details description
            else if (googlePurchase.getSkuDetails() != null) {
                scenario.setSubscriptionAreaMessage(googlePurchase.getSkuDetails().getDescription());
            } else {
                // An empty message is set so no text from an earlier resolution stays on the
                // shared scenario value.
                scenario.setSubscriptionAreaMessage("");
            }

        } else {
            scenario = Scenario.AnonymousUnsubscribed;
        }

        return scenario;
    }
}
