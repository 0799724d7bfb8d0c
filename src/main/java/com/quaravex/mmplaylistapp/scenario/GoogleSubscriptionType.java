/*
 * Carries a store purchase and the subscription record mirroring it, fixed at construction, as the
 * input that the Google resolution strategies cast to and read; those strategies check each value
 * for null.
 */
package com.quaravex.mmplaylistapp.scenario;

import com.quaravex.mmplaylistapp.apis.lifecycle.data.UserSubscription;
import com.quaravex.mmplaylistapp.subscriptions.google.Purchase;

public class GoogleSubscriptionType implements ISubscription {
    private Purchase mGooglePurchase;
    private UserSubscription mMirroredLcmSubscription;

    public Purchase getGooglePurchase() {
        return mGooglePurchase;
    }

    public UserSubscription getMirroredLcmSubscription() {
        return mMirroredLcmSubscription;
    }

    public GoogleSubscriptionType(Purchase googlePurchase, UserSubscription mirroredLcmSubscription) {
        mGooglePurchase = googlePurchase;
        mMirroredLcmSubscription = mirroredLcmSubscription;
    }

}
