/*
 * Holds one subscription view that combines an end date, title, contingent, a Purchase and a list
 * of UserSubscription records, tagged with a state handed to the base response class. Lombok
 * generates the getters, plus equals, hashCode and toString that include the base class.
 */
package com.quaravex.mmplaylistapp.subscriptions;

import com.quaravex.mmplaylistapp.apis.ApiResponseObject;
import com.quaravex.mmplaylistapp.apis.lifecycle.data.UserSubscription;
import com.quaravex.mmplaylistapp.subscriptions.google.Purchase;

import java.util.List;

import org.joda.time.DateTime;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class UnifiedSubscription extends ApiResponseObject {

    /**
     * Shared instances that carry only a state, leaving objects null and ints zero; generated
     * equality also compares the fields, so a populated object with the same state does not equal
     * them.
     */
    public final static UnifiedSubscription Unknown = new UnifiedSubscription(STATE.UNKNOWN);
    public final static UnifiedSubscription Empty = new UnifiedSubscription(STATE.EMPTY);
    public final static UnifiedSubscription Error = new UnifiedSubscription(STATE.ERROR);
    public final static UnifiedSubscription Ready = new UnifiedSubscription(STATE.READY);
    public final static UnifiedSubscription Loading = new UnifiedSubscription(STATE.LOADING);


    private DateTime mEndDate;
    private String mTitle;
    private int mContingent;
    private Purchase mGoogleSubscription;
    private List<UserSubscription> mLcmSubscriptions;
    private int mPrimarySubscriptionId;
    private int mOrdinal;

    public UnifiedSubscription(STATE state) {
        super(state);
    }

    /**
     * Sets the base state through the one-argument constructor, then stores each argument as
     * given, with the list kept by reference.
     */
    public UnifiedSubscription(STATE state,DateTime mEndDate, String title, int contingent, Purchase googleSubscription, List<UserSubscription> lcmSubscriptions, int primarySubscription, int ordinal) {
        this(state);
        this.mEndDate = mEndDate;
        mTitle = title;
        mContingent = contingent;
        mGoogleSubscription = googleSubscription;
        mLcmSubscriptions = lcmSubscriptions;
        mPrimarySubscriptionId = primarySubscription;
        mOrdinal = ordinal;
    }

}
