/*
 * Input for LcmResolutionStrategy: the user's subscription records plus the id marking which
 * record is primary, both fixed at construction. List order matters, because the resolver inspects
 * the first record matching each search.
 */
package com.quaravex.mmplaylistapp.scenario;

import com.quaravex.mmplaylistapp.apis.lifecycle.data.UserSubscription;

import java.util.List;

public class LcmSubscriptionType implements ISubscription {
    private List<UserSubscription> mLcmSubscriptions;
    private int mPrimarySubscriptionId;

    public List<UserSubscription> getLcmSubscriptions() {
        return mLcmSubscriptions;
    }

    public int getPrimarySubscriptionId() {
        return mPrimarySubscriptionId;
    }

    public LcmSubscriptionType(List<UserSubscription> lcmSubscriptions, int primarySubscriptionId) {
        mLcmSubscriptions = lcmSubscriptions;
        mPrimarySubscriptionId = primarySubscriptionId;
    }

}
