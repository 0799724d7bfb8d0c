/*
 * Maps an active voucher to PaidSubscribed, and a missing or inactive one to
 * LoggedInNotSubscribed.
 */
package com.quaravex.mmplaylistapp.scenario;

import com.quaravex.mmplaylistapp.apis.lifecycle.data.UserSubscription;

/**
 * Extract Scenario from Voucher Object
 */
public class VoucherResolutionStrategy implements IScenarioResolutionStrategy {

    @Override
    public Scenario resolve(ISubscription subscription) {
        // Any other ISubscription implementation fails here with a ClassCastException.
        VoucherSubscriptionType voucherSubscriptionType = (VoucherSubscriptionType) subscription;
        UserSubscription voucherSubscription = voucherSubscriptionType.getVoucherSubscription();

        if (voucherSubscription == null)
            return Scenario.LoggedInNotSubscribed;
        else if (voucherSubscription.isActive()) {
            // This sets the message on the shared PaidSubscribed constant itself, so it persists
            // for every later holder of that constant.
            Scenario paidSubscribed = Scenario.PaidSubscribed;
            paidSubscribed.setSubscriptionAreaMessage(voucherSubscription.getDescription());
            return paidSubscribed;
        } else
            return Scenario.LoggedInNotSubscribed;

    }

}
