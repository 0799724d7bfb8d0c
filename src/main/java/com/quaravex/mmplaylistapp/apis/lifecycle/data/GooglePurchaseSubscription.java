/*
 * An immutable value holding a Google Play subscription id, an order id and a purchase token.
 * Lombok generates the getters, equality and toString.
 */
package com.quaravex.mmplaylistapp.apis.lifecycle.data;

import com.quaravex.mmplaylistapp.subscriptions.google.Purchase;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString
public class GooglePurchaseSubscription {

    @NonNull
    private String subscriptionId;
    @NonNull
    private String orderId;
    @NonNull
    private String purchaseToken;

    /**
     * Every argument is checked before any field is set. A null argument throws
     * NullPointerException with that argument's name as the message.
     */
    public GooglePurchaseSubscription(@NonNull String subscriptionId, @NonNull String orderId, @NonNull String purchaseToken) {
        if (subscriptionId == null) throw new NullPointerException("subscriptionId");
        if (orderId == null) throw new NullPointerException("orderId");
        if (purchaseToken == null) throw new NullPointerException("purchaseToken");
        this.subscriptionId = subscriptionId;
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
    }

    /**
     * The purchase's SKU becomes subscriptionId. Any null value from the purchase fails in the
     * constructor.
     */
    public static GooglePurchaseSubscription from(Purchase purchase) {
        return new GooglePurchaseSubscription(purchase.getSku(), purchase.getOrderId(), purchase.getToken());
    }
}
