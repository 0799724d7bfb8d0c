package com.quaravex.mmplaylistapp.scenario;

import com.quaravex.mmplaylistapp.apis.lifecycle.data.UserSubscription;
import com.quaravex.mmplaylistapp.subscriptions.google.Purchase;

/**
 * Same as the anonymous strategy, but for a logged-in user, so a missing purchase gives
 * LoggedInNotSubscribed.
 */
public class GoogleResolutionStrategy implements IScenarioResolutionStrategy {


    @Override
    public Scenario resolve(ISubscription subscriptionType) {
        // Callers must pass a GoogleSubscriptionType or this cast throws.
        GoogleSubscriptionType googleSubscriptionType = (GoogleSubscriptionType) subscriptionType;
        Purchase googlePurchase = googleSubscriptionType.getGooglePurchase();
        
        Scenario scenario;

        // check for a google purchase
        if (googlePurchase != null) {
            scenario = Scenario.PaidSubscribed;

            UserSubscription mirroredLcmSubscription = googleSubscriptionType.getMirroredLcmSubscription();

            // if the purchase has a mirrored lcm subscription, then display the subscription name using the lcm subscription description
            if (mirroredLcmSubscription != null) {
                scenario.setSubscriptionAreaMessage(mirroredLcmSubscription.getDescription());
            }
            // otherwise if the google purchase has SKU details then display the SKU details description
            else if (googlePurchase.getSkuDetails() != null) {
                scenario.setSubscriptionAreaMessage(googlePurchase.getSkuDetails().getDescription());
            } else {
                // Clears any message left on the shared scenario value by an earlier resolution.
                scenario.setSubscriptionAreaMessage("");
            }

        } else {
            scenario = Scenario.LoggedInNotSubscribed;
        }

        return scenario;
    }
}
