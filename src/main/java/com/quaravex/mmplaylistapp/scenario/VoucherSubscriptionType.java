/*
 * Wraps a single LCM user subscription so it can be handed to VoucherResolutionStrategy.
 */
package com.quaravex.mmplaylistapp.scenario;

import com.quaravex.mmplaylistapp.apis.lifecycle.data.UserSubscription;

import lombok.Getter;

/**
 * Encapsulates an LCM UserSubscription for Vouchers
 */
public class VoucherSubscriptionType implements ISubscription {

    @Getter
    private UserSubscription mVoucherSubscription;

    public VoucherSubscriptionType(UserSubscription voucherSubscription) {
        // The reference is stored as given; null is accepted.
        mVoucherSubscription = voucherSubscription;
    }

}
